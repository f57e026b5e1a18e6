/*
 * Declares the accessors shared by app variants: stores, caches, formulas, preferences, URLs and
 * naming constants, each resolved by the component implementation. Default methods give
 * alternative names that forward to a primary getter and so return whatever it returns.
 */
package app.content;

import android.content.Context;

import app.database.AssortmentCache;
import app.database.CullRepository;
import app.database.ItemRepository;
import app.units.UnitFormatter;
import app.util.PrefsSource;
import app.util.RegistrationStore;

/**
 * Accessor set used through BaseComponentHolder.
 */
public interface BaseComponent {
    AssortmentCache getAssortmentCache();

    /**
     * In DaggerAppComponent this and getProfileStore reach module builders that throw
     * NotImplementedError.
     */
    CullRepository getCulls();

    ItemRepository getProfileStore();

    ItemSource getLocaleSource();

    ContextInitializer getWoodTypesSeeder();

    Context getContext();

    String getApiUrl();

    TutorialStepProvider getTutorialStepProvider();

    RegistrationStore getRegistrationStore();

    PrefsSource getPrefsSource();

    UnitFormatter getUnitFormatter();

    /**
     * Implementations may return a fresh registry per call; DaggerAppComponent does, so each call
     * rebuilds the formula table.
     */
    FormulaRegistry getFormulas();

    String getSuffix();

    String getAppType();

    // The names the callers use for the accessors above.
    default AssortmentCache assortmentCache() { return getAssortmentCache(); }
    default AssortmentCache getAssortmentRepo() { return getAssortmentCache(); }
    default CullRepository cullRepository() { return getCulls(); }
    default String getApiHost() { return getApiUrl(); }
    default String deviceIdSuffix() { return getSuffix(); }
    default FormulaRegistry getFormulaRegistry() { return getFormulas(); }
    default FormulaRegistry getTimberFormulas() { return getFormulas(); }
}
