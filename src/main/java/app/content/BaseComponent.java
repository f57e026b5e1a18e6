package app.content;

import android.content.Context;

import app.database.AssortmentCache;
import app.database.CullRepository;
import app.database.ItemRepository;
import app.units.UnitFormatter;
import app.util.PrefsSource;
import app.util.RegistrationStore;

/**
 * Accessor set used through BaseComponentHolder. The method names do not match the returned types,
 * for example getCalculator returns a RegistrationStore.
 */
public interface BaseComponent {
    AssortmentCache getDataSource();

    CullRepository getCulls();

    ItemRepository getProfileStore();

    ItemSource getDefaults();

    ContextInitializer getSettings();

    Context getContext();

    String getApiUrl();

    TutorialStepProvider getLoader();

    RegistrationStore getCalculator();

    PrefsSource getTaskQueue();

    UnitFormatter getImageLoader();

    FormulaRegistry getFormulas();

    String getSuffix();

    String getContainerName();

    // The names the callers use for the accessors above.
    default AssortmentCache assortmentCache() { return getDataSource(); }
    default AssortmentCache getAssortmentCache() { return getDataSource(); }
    default AssortmentCache getAssortmentRepo() { return getDataSource(); }
    default CullRepository cullRepository() { return getCulls(); }
    default UnitFormatter getUnitFormatter() { return getImageLoader(); }
    default RegistrationStore getRegistrationStore() { return getCalculator(); }
    default String getApiHost() { return getApiUrl(); }
    default String getAppType() { return getContainerName(); }
    default String deviceIdSuffix() { return getSuffix(); }
    default FormulaRegistry getFormulaRegistry() { return getFormulas(); }
    default FormulaRegistry getTimberFormulas() { return getFormulas(); }
}
