/*
 * Implements the app component by delegating each accessor to a static provide method of its
 * factory, which calls the matching AppModule method and rejects null results. Only the container
 * and bill-of-lading stores are held in DoubleCheck providers, so each component instance creates
 * them once. Every other accessor calls the module again on each call, so store, cache, formatter
 * and registry objects are new each time. The Builder requires an AppModule, and init wires the
 * context provider before the store providers that depend on it.
 */
package app.content;

import android.content.Context;

import app.database.AssortmentCache;
import app.database.CullRepository;
import app.database.DetectionStore;
import app.database.ItemRepository;
import app.database.MeasurementStore;
import app.units.UnitFormatter;
import app.util.PrefsSource;
import app.util.RegistrationStore;
import ee.almemex.db.BolStore;
import ee.almemex.db.ContainerStore;
import javax.inject.Provider;
import dagger.internal.Preconditions;
import dagger.internal.DoubleCheck;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaggerAppComponent implements AppComponent {
    private final AppModule module;

    // Resolves AppModule.getContext on every get and is not memoized, so a later AppModule
    // constructor that replaces the static context affects later calls.
    private Provider<Context> contextProvider;

    // Memoized: the first get builds the store, and later gets return that same instance.
    private Provider<ContainerStore> containerStoreProvider;

    private Provider<BolStore> bolStoreProvider;

    private DaggerAppComponent(AppModule module) {
        this.module = module;
        init(module);
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private void init(final AppModule module) {
        this.contextProvider = ProvideContextFactory.create(module);
        // Order matters here: contextProvider must be assigned first, because both store factories
        // capture it when they are created.
        this.containerStoreProvider = DoubleCheck.provider(ContainerStoreFactory.create(module, contextProvider));

        this.bolStoreProvider = DoubleCheck.provider(BolStoreFactory.create(module, contextProvider));
    }

    @Override
    public ContainerStore getContainerStore() {
        return containerStoreProvider.get();
    }

    @Override
    public BolStore getBolStore() {
        // Single instance per component, like getContainerStore, through the bolStoreProvider
        // DoubleCheck.
        return bolStoreProvider.get();
    }

    @Override
    public String getSuffix() {
        return ProvideSuffixFactory.provideSuffix(module);
    }

    @Override
    public ContextInitializer getWoodTypesSeeder() {
        return ProvideWoodTypesSeederFactory.provideWoodTypesSeeder(module);
    }

    @Override
    public DetectionStore getDetectionStore() {
        // A new detection store is created on every call, because this path bypasses the
        // DoubleCheck providers.
        return ProvideDetectionStoreFactory.provideDetectionStore(module, contextProvider.get());
    }

    @Override
    public AssortmentCache getAssortmentCache() {
        return ProvideAssortmentCacheFactory.provideAssortmentCache(module, contextProvider.get());
    }

    @Override
    public FormulaRegistry getFormulas() {
        // Each call constructs a new FormulaRegistry, which reruns createFormulas and refills its
        // id table.
        return ProvideFormulasFactory.provideFormulas(module);
    }

    @Override
    public PrefsSource getPrefsSource() {
        return ProvidePrefsSourceFactory.providePrefsSource(module);
    }

    @Override
    public MeasurementStore getMeasurementStore() {
        return ProvideMeasurementStoreFactory.provideMeasurementStore(module, contextProvider.get());
    }

    @Override
    public UnitFormatter getUnitFormatter() {
        return ProvideUnitFormatterFactory.provideUnitFormatter(module, contextProvider.get());
    }

    @Override
    public CullRepository getCulls() {
        // AppModule.createCulls throws NotImplementedError, so this call always fails after the
        // context is resolved.
        return ProvideCullsFactory.provideCulls(module, contextProvider.get());
    }

    @Override
    public ItemRepository getProfileStore() {
        // getRegistrationStore builds its own prefs source, so this profile request never shares
        // state with getPrefsSource callers.
        return ProvideProfileFactory.provideProfile(module, contextProvider.get(), getRegistrationStore());
    }

    @Override
    public ItemSource getLocaleSource() {
        return ProvideLocaleSourceFactory.provideLocaleSource(module);
    }

    @Override
    public TutorialStepProvider getTutorialStepProvider() {
        return ProvideTutorialStepProviderFactory.provideTutorialStepProvider(module);
    }

    @Override
    public Context getContext() {
        return contextProvider.get();
    }

    @Override
    public String getApiUrl() {
        return ProvideApiUrlFactory.provideApiUrl(module);
    }

    public static final class Builder {
        private AppModule module;

        private Builder() {
        }

        public Builder module(AppModule module) {
            // Rejects a null module at once with NullPointerException.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public AppComponent build() {
            // Throws IllegalStateException when module was never called, so build cannot produce a
            // component without a module.
            Preconditions.checkBuilderRequirement(module, AppModule.class);
            return new DaggerAppComponent(module);
        }
    }

    @Override
    public String getContainerApiUrl() {
        return ProvideContainerApiUrlFactory.provideContainerApiUrl(module);
    }

    @Override
    public String getAppType() {
        return ProvideAppTypeFactory.provideAppType(module);
    }

    @Override
    public RegistrationStore getRegistrationStore() {
        // A new prefs source and a new registration store are built for every call.
        return ProvideRegistrationStoreFactory.provideRegistrationStore(module, ProvidePrefsSourceFactory.providePrefsSource(module));
    }
}
