/*
 * Sets up the application. It supplies one fixed feature provider and builds the dependency
 * component from a module bound to this application. In onCreate it publishes that component to a
 * shared holder and then initializes IntercomHelper.
 */
package ee.almemex;

import java.util.Collections;
import java.util.List;

import app.content.AppComponent;
import app.content.AppComponentHolder;
import app.content.AppModule;
import app.content.DaggerAppComponent;
import ui.BaseApplication;
import app.util.IntercomHelper;

import app.feature.FeatureProvider;
import app.feature.HardcodedFeatureProvider;

public class Application2 extends BaseApplication {
    private AppComponent appComponent;
    @Override
    protected List<FeatureProvider> getFeatureProviders() {
        return Collections.singletonList(HardcodedFeatureProvider.INSTANCE);
    }

    @Override
    protected AppComponent getAppComponent() {
        // The component is built on the first call and cached, so every later call returns the
        // same instance.
        if (appComponent == null) {
            appComponent = DaggerAppComponent
                    .builder()
                    .module(new AppModule(this))
                    .build();
        }
        return appComponent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs after super.onCreate(), so the holder receives the same cached instance that
        // getAppComponent returns.
        AppComponentHolder.setComponent(getAppComponent());
        IntercomHelper.initialize(this);
    }
}
