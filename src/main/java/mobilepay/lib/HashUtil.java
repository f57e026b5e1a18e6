package mobilepay.lib;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the UTF-8 bytes of a text, as lowercase hex (signatures) or as a non-negative number (codes).
 */
public class HashUtil {
	private static byte[] digest(String text) {
		try {
			// Every Java platform must support MD5 and UTF-8, so these failures become unchecked
			// exceptions.
			return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hash(String text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest(text))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	public static BigInteger hashNumber(String text) {
		// Signum 1 reads the 16 bytes as unsigned, so the number lies between 0 and 2^128 - 1.
		return new BigInteger(1, digest(text));
	}
}
