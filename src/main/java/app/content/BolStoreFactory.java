/*
 * Supplies the bill of lading store to the dependency graph. Each get() takes a Context from the
 * provider and hands it to AppModule.createBolStore, so every call can yield a new store.
 */
package app.content;

import android.content.Context;

import ee.almemex.db.BolStore;
import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings("rawtypes")
public final class BolStoreFactory implements Factory<BolStore> {
    private final AppModule module;

    private final Provider<Context> contextProvider;

    public BolStoreFactory(AppModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public BolStore get() {
        return provideBolStore(module, contextProvider.get());
    }

    /**
     * Static creator used by DaggerAppComponent when it wires the bill of lading store provider
     * during init.
     */
    public static BolStoreFactory create(AppModule module, Provider<Context> contextProvider) {
        return new BolStoreFactory(module, contextProvider);
    }

    /**
     * A null store from the module fails here with a NullPointerException carrying the message
     * below, so it never reaches callers.
     */
    public static BolStore provideBolStore(AppModule instance, Context context) {
        return Preconditions.checkNotNull(instance.createBolStore(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
