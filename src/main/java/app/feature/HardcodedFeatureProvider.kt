/*
 * Fixed provider that knows only PANO_CAPTURE and reports it as disabled; its version is 4.
 */
package app.feature

object HardcodedFeatureProvider : FeatureProvider {

    override val version = 4

    private val features = mapOf<FeatureFlag, Boolean>(Feature.PANO_CAPTURE to false)

    override fun hasFeature(feature: FeatureFlag): Boolean = (feature in features)
    override fun isFeatureEnabled(feature: FeatureFlag): Boolean = features.getValue(feature)
}
