/*
 * Declares the optional features as FeatureFlag constants, each pairing an inline description with
 * the preference key that providers look up. The description is only a constructor parameter and
 * is not kept. Every constant but PANO_CAPTURE is disabled by default. fromKey turns a stored key
 * back into its constant, and SharedPrefsFeatures.applyFeatureKeys uses it to check incoming keys.
 */
package app.feature

/**
 * Feature flags handle the availability of features in the app. These features can be turned on/off
 * from a [FeatureProvider]. For the purpose of knowing what the feature is, please add an inline
 * description
 */
enum class Feature(
    description: String,
    override val key: String,
    enabledByDefault: Boolean = false
) : FeatureFlag {
    /**
     * Providers look flags up by key, not by constant name, so changing a key leaves values stored
     * under the old key unmatched.
     */
    WEIGHT_FIELD("Weight field", "weight"),
    LOADING_ALGORITHM("Loading algorithm tool", "loading_algorithm"),
    SAP_FORMULAS("Northwind formulas", "sappi"),
    ONTARIO_WITH_TAPER("Ontario with taper formula", "ontario_taper"),
    SHOW_LOG_VOLUMES("Show log volumes option", "show_log_volumes"),
    MULTIPLE_ACCOUNTS("Multiple accounts", "multiple_accounts"),
    COPY_DB("Copy database", "copy_db"),
    QR_DETECTION("QR code detection", "qr_code"),
    CLEAR_ALL_LOGS("Clear logs tool", "clear_logs_button"),
    SLOVENIAN_FORMULA("Slovenian formula", "slovenian_formula"),
    CUSTOM_FIELDS("Custom fields", "custom_fields"),
    PILE_WITH_CULLS("Pile with culls measurement type", "pile_with_culls"),
    AVERAGE_HEIGHT_LINE("Draw average height line", "average_height_line"),
    DIAMETER_PROFILE("Diameter profiles", "diameter_profiles"),
    QR_REF("QR as reference", "qr_code_as_ref"),
    PANO_PORTRAIT("Vertical panorama", "pano_portrait"),
    MANUAL_MEASUREMENT("Manual measurement", "manual_measurement"),
    RANDOM_VALIDATION("Random validation", "random_validation"),
    RUMA_METERS("Ruma meters", "ruma_meters"),
    POLISH_INTEGRATION("Polish integration", "polish_integration"),
    REMEMBER_COEF("Remember coef", "remember_coef"),
    HEIGHT_LINES_GROSS_VOLUME("Height lines gross volume", "height_lines_gross_volume"),
    MINIMUM_DIAMETER_DETECTION("Minimum diameter detections", "minimum_diameter_detection"),
    PMT_FORMULA("PMT formula", "formula_pmt"),
    DEVPROM_GOST("Contoso GOST formula", "devprom_gost_formula"),
    HOPPUS_WITH_TAPER("Hoppus with taper", "formula_hoppus_with_taper"),
    GEORGIAN_FORMULA("Georgian formula", "formula_georgian"),
    SPECIES_DETECTION("Species detection", "species_detection"),
    TRUCK_DETECTION("Truck detection", "truck_detection"),
    ADD_CONTAINERS_IN_APP("Add containers in app", "add_containers_in_app"),
    /**
     * The only constant enabled by default; its key is also in legacyFeatureKeys, so
     * applyFeatureKeys never stores it, and HardcodedFeatureProvider reports it as disabled.
     */
    PANO_CAPTURE("Panorama capture", "panorama", true);

    @Suppress("JoinDeclarationAndAssignment")
    override val isEnabledByDefault: Boolean

    init {
        isEnabledByDefault = enabledByDefault
    }

    companion object {
        /**
         * Linear search over all constants that throws IllegalArgumentException for an unknown
         * key, so callers must catch it; fromKey("sappi") returns SAP_FORMULAS.
         */
        fun fromKey(key: String): Feature {
            return values().find {
                it.key == key
            } ?: throw IllegalArgumentException("Illegal key: $key")
        }
    }
}
