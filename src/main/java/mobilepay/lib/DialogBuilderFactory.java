package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;

import payment.lib.model.ServiceConfig;

/**
 * Rebuilds a saved dialog builder by the type it wrote: "DCB" form or "CCB" card dialogs.
 */
public class DialogBuilderFactory {
	public static DialogBuilder fromBundle(Context context, ServiceConfig config, Bundle bundle) {
		// The type key written by toBundle; a missing or unknown type gives null, so callers must
		// check.
		String type = bundle.getString("com.fortumo.android.key.ATYPE");
		if ("DCB".equals(type))
			return new ActionDialogBuilder(bundle);
		if ("CCB".equals(type))
			return new CcbDialogBuilder(context, config, bundle);
		Log2.Logger.error("unknown dialog builder type " + type);
		return null;
	}
}
