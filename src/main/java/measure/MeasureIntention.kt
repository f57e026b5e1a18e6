package measure

/** Why a measuring or settings screen was opened; passed as the "measure_intention" extra. */
enum class MeasureIntention {
    /**
     * Enums are serialized by name, so renaming a constant changes what the receiving screen
     * reads.
     */
    SAVE_WITHOUT_MEASURING,
    MEASURE_AFTER_CAPTURE,
    MEASURE_SAVED_IMAGE,
    MEASURE_AGAIN_NEW,
    EDIT_EXISTING,
    EDIT_SETTINGS_ONLY
}
