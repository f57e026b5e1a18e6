/*
 * Builds the objects the dependency graph hands out. The create methods that return build a new
 * instance on every call, and the URL and naming getters return fixed values. The Context given to
 * the constructor is held in a static field, which ProvideContextFactory reads through getContext.
 * The culls and profile builders throw NotImplementedError, so anything resolving them fails when
 * it is called, not when the graph is built.
 */
package app.content;

import android.annotation.SuppressLint;
import android.content.Context;

import app.database.AssortmentCache;
import app.database.ContainerRepository;
import app.database.ContentMeasurementStore;
import app.database.CullRepository;
import app.database.DataSourceImpl;
import app.database.DetectionStore;
import app.database.ItemRepository;
import app.database.LocalDbImpl;
import app.database.MeasurementStore;
import app.database.SqlDetectionStore;
import app.units.UnitFormatter;
import app.util.PrefsRegistrationStore;
import app.util.PrefsSource;
import app.util.PrefsSourceImpl;
import app.util.RegistrationStore;
import app.util.WoodTypesSeeder;
import ee.almemex.db.BolStore;
import ee.almemex.db.ContainerStore;
import kotlin.NotImplementedError;

public class AppModule {

    /**
     * The context is static, so every AppModule instance shares it and the last constructor call
     * wins; the Context passed to the create methods below comes from here via
     * ProvideContextFactory.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    public AppModule(Context context) {
        AppModule.context = context;
    }

    public AssortmentCache createAssortmentCache(Context context) {
        return new DataSourceImpl(context);
    }

    public BolStore createBolStore(Context context) {
        return new LocalDbImpl(context);
    }

    public ContainerStore createContainerStore(Context context) {
        return new ContainerRepository(context);
    }

    public CullRepository createCulls(Context context) {
        // Thrown before any store exists, so ProvideCullsFactory's null check is never reached and
        // getCulls always throws.
        throw new NotImplementedError("Culls are not implemented in the container app");
    }

    /**
     * Always throws as well, whatever registration store is passed.
     */
    public ItemRepository createProfile(Context context, RegistrationStore registrationStore) {
        throw new NotImplementedError("Diameter profiles are not implemented in the container app");
    }

    public ContextInitializer createWoodTypesSeeder() {
        return new WoodTypesSeeder();
    }

    public ItemSource createLocaleSource() {
        return new DefaultItemSource();
    }

    public TutorialStepProvider createTutorialStepProvider() {
        return new StubTutorialStepProvider();
    }

    /**
     * The fixed URL goes through ServerSetting.apply on every call, so the result is whatever that
     * method returns at call time, not a cached value.
     */
    public String getApiUrl() {
        return app.util.ServerSetting.apply("https://app.example/api/v2");
    }

    public String getContainerApiUrl() {
        return app.util.ServerSetting.apply("https://app.example/containers/api/v2");
    }

    public String getAppType() {
        return "app_container";
    }

    /**
     * The same constant is returned through BaseComponent.deviceIdSuffix as well as getSuffix.
     */
    public String getSuffix() {
        return "_CONT";
    }

    public Context getContext() {
        return context;
    }

    public UnitFormatter createUnitFormatter(Context context) {
        return new UnitFormatter(context);
    }

    public PrefsSource createPrefsSource() {
        return new PrefsSourceImpl();
    }

    public RegistrationStore createRegistrationStore(PrefsSource prefs) {
        return new PrefsRegistrationStore(prefs);
    }

    public FormulaRegistry createFormulas() {
        return new DefaultFormulaRegistry();
    }

    public DetectionStore createDetectionStore(Context context) {
        return new SqlDetectionStore(context);
    }

    public MeasurementStore createMeasurementStore(Context context) {
        return new ContentMeasurementStore(context);
    }


}
