package app.feature

/**
 * Feature flags handle the availability of features in the app. These features can be turned on/off
 * from a [FeatureProvider]. For the purpose of knowing what the feature is, please add an inline
 * description
 */
enum class FeatureType(
    description: String,
    override val key: String,
    enabledByDefault: Boolean = true
) : FeatureFlag {
    /**
     * Every entry is enabled by default, since none passes the third argument.
     */
    DITCH("Ditch tool", "ditch"),
    SETTINGS_FROM_MEASUREMENT("Settings from measurement", "settings_from_measurement"),
    /**
     * Keys are preference names; renaming one leaves previously stored values under the old key.
     */
    DEFAULT_HINTS("Show default hints", "default hints"),
    CAPTURE_MODE_POPUP("Show capture mode popup", "capture_mode_popup"),
    HELP_HINTS("Show help hints", "help_hints"),
    SETTINGS_ADVANCED_FIELDS("Advanced fields in settings", "settings_advanced_fields"),
    AUTOMATIC_SYNC("Automatic sync", "automatic_sync"),
    GPS_DIALOG("GPS dialog", "gps_dialog"),
    PANO_ALIGN_SUCCESS_ALERT("Notify on pano align success", "pano_align_success_alert"),
    CHANGE_REF_TYPE("Change ref type", "change_ref_type"),
    CHANGE_AUTO_CONTOUR_CHECKBOX("Change auto-contour checkbox", "change_auto_contour"),
    LOG_ASSORTMENT("Log assortment and cull", "log_assortment"),
    FILTER_LOGS("Filter logs tool", "filter_logs");

    /**
     * Assigned in init from the constructor parameter.
     */
    @Suppress("JoinDeclarationAndAssignment")
    override val isEnabledByDefault: Boolean

    /**
     * applyFeatureKeys removes only Feature keys, so stored values for these entries persist.
     */
    init {
        isEnabledByDefault = enabledByDefault
    }
}
