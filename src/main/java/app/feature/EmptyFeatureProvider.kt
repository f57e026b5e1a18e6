package app.feature

/**
 * Fallback feature provider that knows every [FeatureType] and reports its default state
 */
internal class EmptyFeatureProvider : FeatureProvider {

    /**
     * Version 0 sorts it first, so later providers never decide a FeatureType.
     */
    override val version = 0

    override fun hasFeature(feature: FeatureFlag): Boolean =
        feature is FeatureType

    override fun isFeatureEnabled(feature: FeatureFlag): Boolean =
        hasFeature(feature) && feature.isEnabledByDefault
}
