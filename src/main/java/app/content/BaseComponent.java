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
}
