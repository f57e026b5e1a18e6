/*
 * Translates a list of integer feature codes into feature flags through one fixed lookup table.
 * Codes without an entry are dropped, while the order and any repeats of the input are kept.
 */
package app.features

import app.feature.Feature
import app.feature.FeatureFlag
import app.feature.FeatureType

object FeatureMapper {
    /**
     * Codes are not contiguous: values such as 5, 9, 15 and 32 have no entry, and Feature and
     * FeatureType values share this map as FeatureFlag.
     */
    private val featuresByCode: Map<Int, FeatureFlag> = mapOf(
        1 to FeatureType.LOG_ASSORTMENT,
        2 to FeatureType.SETTINGS_FROM_MEASUREMENT,
        3 to FeatureType.DITCH,
        4 to Feature.PANO_CAPTURE,
        6 to FeatureType.DEFAULT_HINTS,
        7 to FeatureType.CAPTURE_MODE_POPUP,
        8 to FeatureType.HELP_HINTS,
        10 to Feature.DIAMETER_PROFILE,
        11 to FeatureType.SETTINGS_ADVANCED_FIELDS,
        12 to FeatureType.AUTOMATIC_SYNC,
        13 to FeatureType.GPS_DIALOG,
        14 to FeatureType.PANO_ALIGN_SUCCESS_ALERT,
        16 to Feature.LOADING_ALGORITHM,
        18 to Feature.WEIGHT_FIELD,
        21 to Feature.SAP_FORMULAS,
        22 to Feature.ONTARIO_WITH_TAPER,
        23 to Feature.SHOW_LOG_VOLUMES,
        24 to Feature.MULTIPLE_ACCOUNTS,
        25 to Feature.COPY_DB,
        26 to Feature.QR_DETECTION,
        27 to Feature.PANO_PORTRAIT,
        28 to FeatureType.FILTER_LOGS,
        29 to Feature.CLEAR_ALL_LOGS,
        30 to Feature.SLOVENIAN_FORMULA,
        31 to Feature.QR_REF,
        34 to FeatureType.CHANGE_REF_TYPE,
        35 to FeatureType.CHANGE_AUTO_CONTOUR_CHECKBOX,
        36 to Feature.CUSTOM_FIELDS,
        37 to Feature.PILE_WITH_CULLS,
        38 to Feature.AVERAGE_HEIGHT_LINE
    )

    /**
     * For example, [1, 5, 1] yields LOG_ASSORTMENT twice, since 5 finds nothing and mapNotNull
     * skips it.
     */
    fun featuresForCodes(featureCodes: List<Int>): List<FeatureFlag> =
        featureCodes.mapNotNull { featuresByCode[it] }
}
