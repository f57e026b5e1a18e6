/*
 * Only a non-null bundle whose type string is "http_request" becomes an HttpAction; a missing or
 * other type gives null.
 */
package payment.lib.model;

import android.content.Context;
import android.os.Bundle;

/**
 * Rebuilds a saved action by its type.
 */
public class ActionFactory {
	public static Action create(Context context, ServiceConfig config, Bundle bundle) {
		if (bundle != null && "http_request".equals(bundle.getString("com.fortumo.android.bundle.TYPE")))
			return new HttpAction(context, config, bundle);
		return null;
	}
}
