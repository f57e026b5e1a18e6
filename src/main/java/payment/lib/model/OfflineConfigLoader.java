package payment.lib.model;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import mobilepay.lib.BundleUtils;
import mobilepay.lib.Log2;
import mobilepay.lib.MsisdnProvider.OperatorInfo;
import mobilepay.lib.ServiceException;

/**
 * The offline service configuration: the service's XML in the last bundle zip the payment server sent
 * (files/fortumo_bundle.zip), used when neither the server nor the operator's stored copy answers.
 */
class OfflineConfigLoader {
	private final Context context;
	private final String serviceId;
	private final String secret;

	OfflineConfigLoader(Context context, String serviceId, String secret) {
		this.context = context;
		this.serviceId = serviceId;
		this.secret = secret;
	}

	/**
	 * @return null when the bundle has no XML for the service
	 */
	ServiceConfig loadOffline(OperatorInfo operatorInfo) throws ServiceException {
		InputStream in;
		try {
			in = BundleUtils.openEntry(context, "fortumo_bundle.zip", "/xml/" + serviceId + ".xml");
		} catch (IOException e) {
			// A missing or unreadable bundle counts as no offline configuration rather than an
			// error, so the caller gets null just as when the service has no XML.
			Log2.Logger.warn("offline bundle not readable", e);
			return null;
		}
		// A null stream means the zip has no entry for this service. A malformed entry can still
		// fail in parse with a ServiceException.
		return in == null ? null : ConfigLoader.parse(context, in, serviceId, secret);
	}

	void deleteOffline() {
		// The result is ignored, so a bundle that is already gone is not an error.
		new File(context.getFilesDir(), "fortumo_bundle.zip").delete();
	}
}
