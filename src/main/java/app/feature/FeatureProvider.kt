package app.feature

interface FeatureProvider {

    /**
     * FeatureFlags asks providers with lower versions first.
     */
    val version: Int

    /**
     * @return true if the feature is known
     */
    fun hasFeature(feature: FeatureFlag): Boolean

    /**
     * FeatureFlags only calls this after hasFeature returned true.
     */
    fun isFeatureEnabled(feature: FeatureFlag): Boolean
}
