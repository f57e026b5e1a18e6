/*
 * Upgrades stored SharedPreferences when the app moves from an older version, keyed on the
 * app_version integer. On a first launch it does nothing; otherwise it runs each version block
 * whose threshold the stored version falls under, so a very old install runs every block in order.
 * The steps remap formula codes, set reference-type and container-size keys, move account keys
 * from the default preferences into account preferences, copy feature codes into per-account
 * feature preferences, and rename a key.
 */
package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import app.content.BaseComponent;
import app.content.BaseComponentHolder;
import app.features.FeatureMapper;
import app.feature.FeatureFlag;
import app.util.IntListPrefs;
import app.util.RefTypes;
import app.util.RegistrationStore;
import app.util.SharedPrefs;

/**
 * Utility class for various preference updates
 */
public class PreferenceMigrator {
	public PreferenceMigrator() {
	}

	/**
	 * Returns false on every path, both after a first launch and after the migrations.
	 */
	public static boolean migrateSettings(Context context) {
		final SharedPreferences prefs = SharedPrefs.getDefaultPrefs(context);
		int appVersion = prefs.getInt("app_version", 0);
		// A missing first_launch key counts as a first launch, so no migration runs.
		if (prefs.getBoolean("first_launch", true)) {
			return false;
		}
		if (appVersion < 12) {
			//Если значение volumeFormula старое, то заменяем его на соответствующее маленькое
			final String PREF_FORMULA = "volumeFormula";
			final int ROUND_LOG_FORMULA = 0x100;
			final int RULER_CLUSTER_FORMULA = 0x300;
			final int RULER_FORMULA = 0x400;
			int formula = prefs.getInt(PREF_FORMULA, 0);
			SharedPreferences.Editor ed = prefs.edit();
			// Codes other than the three listed are left unchanged; apply with no put commits
			// nothing new.
			if (formula == ROUND_LOG_FORMULA) {
				ed.putInt(PREF_FORMULA, 1);
			} else if (formula == RULER_CLUSTER_FORMULA) {
				ed.putInt(PREF_FORMULA, 2);
			} else if (formula == RULER_FORMULA) {
				ed.putInt(PREF_FORMULA, 3);
			}
			ed.apply();
		}
		if (appVersion <= 19) {
			int refType = -1;
			// No lastUsedRefSize gives no reference, and a stored one a reference object.
			if (!prefs.contains("lastUsedRefSize")) {
				refType = RefTypes.RT_NO_REFERENCE;
			} else {
				refType = RefTypes.RT_REFERENCE_OBJECT;
			}
			prefs.edit().putInt("last_used_ref_type",refType).apply();
			// The width and height values are copied under the new keys and the old keys are kept.
			if(prefs.contains("width")){
				Float width = prefs.getFloat("width",0);
				prefs.edit().putFloat("container_width",width).apply();
			}
			if(prefs.contains("height")){
				Float height = prefs.getFloat("height",0);
				prefs.edit().putFloat("container_height",height).apply();
			}
			boolean isRegistered = prefs.getBoolean("registration_completed", false);
			if (isRegistered) {
				BaseComponent component = BaseComponentHolder.getComponent();
				RegistrationStore registrationStore = component.getRegistrationStore();
				// After the registration calls, the account keys are moved out of the default
				// preferences into the account preferences.
				int code = registrationStore.completeRegistration(context,null,null,null,null,false,null);
				registrationStore.validateAccountId(context,code);
				copyPreferences(prefs,SharedPrefs.getAccountPrefs(context));
			}
		}
		if (appVersion <= 20) {
			SharedPreferences accountPrefs = SharedPrefs.getAccountPrefs(context);
			if (accountPrefs.contains("volumeFormula")) {
				int formula = accountPrefs.getInt("volumeFormula", 0);
				int newFormula = formula;
				// Uses else-if, so a formula of 2 becomes 3 and is not moved on to 4, in line with
				// convertFormulaCodes in the database step. commit writes at once, unlike the
				// apply calls elsewhere.
				if (formula == 2) {
					newFormula = 3;
				} else if (formula == 3) {
					newFormula = 4;
				}
				accountPrefs.edit().putInt("volumeFormula", newFormula).commit();
			}
		}
		if (appVersion < 23) {
			BaseComponent component = BaseComponentHolder.getComponent();
			RegistrationStore registrationStore = component.getRegistrationStore();
			List<Integer> ids = registrationStore.getAccountIds(context);
			// For each account id, the stored feature codes are mapped to feature flags and each
			// flag's key is set true in that account's feature preferences.
			for(int id:ids){
				SharedPreferences accountPrefs = SharedPrefs.getAccountPrefsById(context,id);
				List<Integer> featuresEnabled = IntListPrefs.loadIntList(accountPrefs,"features_enabled");
				List<FeatureFlag> enabled = FeatureMapper.INSTANCE.featuresForCodes(featuresEnabled);
				SharedPreferences fp = SharedPrefs.getFeaturePrefsById(context,id);
				SharedPreferences.Editor fpe = fp.edit();
				for(FeatureFlag featureFlag:enabled){
					fpe.putBoolean(featureFlag.getKey(),true);
				}
				fpe.apply();
			}
		}
		if (appVersion < 24){
			SharedPreferences accountPrefs = SharedPrefs.getAccountPrefs(context);
			// Renames user_name to company_name in the current account's preferences, only when
			// user_name is present.
			if(accountPrefs.contains("user_name")){
				accountPrefs.edit()
						.putString("company_name",accountPrefs.getString("user_name",""))
						.remove("user_name")
						.apply();
			}
		}
		return false;
	}

	/**
	 * Moves each listed key from source to destination: present keys are written to the
	 * destination and removed from the source, and absent keys leave both sides as they were. Both
	 * editors are applied only after every key has been handled.
	 */
	private static void copyPreferences(SharedPreferences source, SharedPreferences destination) {
		SharedPreferences.Editor se = source.edit();
		SharedPreferences.Editor de = destination.edit();
		// Each copy helper reads the key with the getter for its type, so a key stored under a
		// different type makes SharedPreferences throw a ClassCastException.
		copyString("auth_token", source, se, de);
		copyBoolean("is_personal", source, se, de);
		copyString("email", source, se, de);
		copyString("user_name", source, se, de);
		copyLong("last_online", source, se, de);
		copyLong("last_online_warning", source, se, de);
		copyBoolean("measurement_disabled_last_online", source, se, de);
		copyInt("api_error", source, se, de);
		copyString("features_enabled", source, se, de);
		copyLong("last_backup_time", source, se, de);
		copyLong("last_weekly_backup_time", source, se, de);
		copyLong("last_online_mercy_time", source, se, de);
		copyLong("last_quote_request_time", source, se, de);
		copyInt("unitSystem", source, se, de);
		copyInt("volumeFormula", source, se, de);
		copyFloat("lastUsedLogLength", source, se, de);
		copyFloat("lastUsedRefSize", source, se, de);
		copyInt("timberType", source, se, de);
		copyInt("assortment", source, se, de);
		copyFloat("container_width", source, se, de);
		copyFloat("container_height", source, se, de);
		copyInt("last_used_ref_type", source, se, de);
		copyFloat("last_used_qr_size", source, se, de);
		se.apply();
		de.apply();
	}

	private static void copyString(String key, SharedPreferences source, SharedPreferences.Editor sourceEdit, SharedPreferences.Editor destinationEdit) {
		if (source.contains(key)) {
			// The key exists here, so the default passed to the getter is not returned; the same
			// holds in each helper below.
			destinationEdit.putString(key, source.getString(key, null));
			sourceEdit.remove(key);
		}
	}


	private static void copyBoolean(String key, SharedPreferences source, SharedPreferences.Editor sourceEdit, SharedPreferences.Editor destinationEdit) {
		if (source.contains(key)) {
			destinationEdit.putBoolean(key, source.getBoolean(key, true));
			sourceEdit.remove(key);
		}
	}

	private static void copyInt(String key, SharedPreferences source, SharedPreferences.Editor sourceEdit, SharedPreferences.Editor destinationEdit) {
		if (source.contains(key)) {
			destinationEdit.putInt(key, source.getInt(key, 0));
			sourceEdit.remove(key);
		}
	}

	private static void copyFloat(String key, SharedPreferences source, SharedPreferences.Editor sourceEdit, SharedPreferences.Editor destinationEdit) {
		if (source.contains(key)) {
			destinationEdit.putFloat(key, source.getFloat(key, 0));
			sourceEdit.remove(key);
		}
	}

	private static void copyLong(String key, SharedPreferences source, SharedPreferences.Editor sourceEdit, SharedPreferences.Editor destinationEdit) {
		if (source.contains(key)) {
			destinationEdit.putLong(key, source.getLong(key, 0L));
			sourceEdit.remove(key);
		}
	}

}
