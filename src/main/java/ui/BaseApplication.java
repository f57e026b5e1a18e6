package ui;

import android.app.Application;

import java.util.List;

import app.content.BaseComponent;
import app.content.BaseComponentHolder;
import app.feature.FeatureFlags;
import app.feature.FeatureProvider;
import app.locale.LocaleManager;
import app.util.CrashReporter;

/**
 * Publishes the subclass's component and feature providers when the process starts, before any
 * activity runs.
 */
public abstract class BaseApplication extends Application {

    /**
     * Called from onCreate before any activity exists, so a provider can't depend on one.
     */
    protected abstract List<FeatureProvider> getFeatureProviders();

    protected abstract BaseComponent getAppComponent();

    @Override
    public void onCreate() {
        super.onCreate();
        // OpenCV's natives, once for the process: the camera preview, the detector and the
        // results' image fallback all call into OpenCV.
        nu.pattern.OpenCV.loadLocally();
        // The shared prefs, and so everything below, read through this component.
        BaseComponentHolder.setComponent(getAppComponent());
        // Set after the component, since the comment above says everything below reads through it.
        FeatureFlags.INSTANCE.setExtraProviders(getFeatureProviders());
        CrashReporter.init(this);
        // Last, once the component and flags are in place.
        LocaleManager.INSTANCE.fixLocaleIfNeeded(this);
    }
}
