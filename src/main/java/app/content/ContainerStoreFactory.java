/*
 * Supplies the container store to the component: each get resolves a Context from its provider and
 * passes it to AppModule.createContainerStore. DaggerAppComponent wraps this factory in
 * DoubleCheck, so get runs once per component.
 */
package app.content;

import android.content.Context;

import ee.almemex.db.ContainerStore;
import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings("rawtypes")
public final class ContainerStoreFactory implements Factory<ContainerStore> {
    private final AppModule module;

    private final Provider<Context> contextProvider;

    public ContainerStoreFactory(AppModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public ContainerStore get() {
        return provideContainerStore(module, contextProvider.get());
    }

    public static ContainerStoreFactory create(AppModule module, Provider<Context> contextProvider) {
        return new ContainerStoreFactory(module, contextProvider);
    }

    public static ContainerStore provideContainerStore(AppModule instance, Context context) {
        // A null from the module becomes a NullPointerException carrying this message, so a null
        // store never reaches callers.
        return Preconditions.checkNotNull(instance.createContainerStore(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
