package app.feature

/**
 * Manages the registered feature providers that decide what is available in the app
 */
object FeatureFlags {

    /** Java callers reach the object as FeatureFlags.instance. */
    @JvmField
    val instance = this

    private var fallbackProvider: EmptyFeatureProvider? = null
    private var currentProviders: List<FeatureProvider> = listOf()
    private var currentFallbackProviders: List<FeatureProvider> = listOf()

    fun setExtraProviders(extraProviders: List<FeatureProvider>) {
        val providers = ArrayList<FeatureProvider>()
        // SharedPrefsFeatures is always included, whatever the extra list holds.
        providers.add(SharedPrefsFeatures)
        for (provider in extraProviders) {
            providers.add(provider)
        }
        currentProviders = providers
        // isEnabled relies on this sorted list, so re-sort after every change.
        updateFallbackProviders()
    }

    private fun updateFallbackProviders() {
        // providers with a lower version are asked first
        currentFallbackProviders = (currentProviders + listOfNotNull(fallbackProvider)).sortedBy { it.version }
    }

    /**
     * The first provider that knows the feature decides whether it is enabled.
     * Fallback to enabled by default if none of the providers know about it
     */
    fun isEnabled(feature: FeatureFlag): Boolean {
        // Before setExtraProviders the list is empty, and every flag falls back to its default.
        val provider = currentFallbackProviders.firstOrNull {
            it.hasFeature(feature)
        }
        return provider?.isFeatureEnabled(feature) ?: feature.isEnabledByDefault
    }
}
