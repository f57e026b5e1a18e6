/*
 * An IOException that carries a numeric error code and fatal and retryable flags; the shorter
 * constructor sets retryable to true. describe turns the code into fixed text, and codes -74, -9
 * and 21 return the message given to the constructor instead.
 */
package mobilepay.lib;

import java.io.IOException;

public class ServiceException extends IOException {
	private int code;
	private boolean fatal, retryable;
	
	/**
	 * CachingBundleServicePoller uses this form with fatal set to true, code 2 for a 404 and code
	 * 1 for a 403.
	 */
	public ServiceException(boolean fatal, int code, String friendlyMessage) {
		this(fatal, code, friendlyMessage, true);
	}
	
	public ServiceException(boolean fatal, int code, String friendlyMessage, boolean retryable) {
		super(friendlyMessage);
		this.fatal = fatal;
		this.code = code;
		this.retryable = retryable;
	}
	
	public boolean isFatal() {
		return fatal;
	}
	
	public boolean isRetryable() {
		return retryable;
	}
	
	public int getCode() {
		return code;
	}
	
	/**
	 * Any code not listed, zero included, gives unknown reason.
	 */
	public String describe() {
		switch (code) {
		case -74:
		case -9:
		case 21:
			return getMessage();
		case 1:
			return "server-side signature check failed";
		case 4:
			return "XML not available from the server";
		case 2:
			return "server-side lookup for service failed";
		case 3:
			return "service inactive";
		case -4:
			return "parsed service from xml is not valid";
		case 5:
			return "country not supported";
		case 6:
			return "mcc not found";
		case 7:
			return "mnc not found";
		case 51:
			return "countries not supported";
		case 31:
			return "country is archived";
		case 32:
			return "countries are archived";
		case -7:
			return "mcc/mnc detection failed";
		case 71:
			return "no message data";
		case 72:
			return "no message data for mnc";
		case -6:
			return "the xml has an unsupported version";
		case -5:
			return "parsed xml is not valid paylib xml";
		case -3:
			return "service id does not match the requested serviceid";
		case -2:
			return "no data connection";
		case 11:
			return "request was missing some parameters";
		case 8:
			return "server error";
		default:
			return "unknown reason";
		}
	}
}
