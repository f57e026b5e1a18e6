package app.content;

import android.content.Context;

import ee.almemex.db.ContainerStore;
import k8.a_2;
import m5.b_2;
import m5.d_2;

@SuppressWarnings("rawtypes")
public final class DbFactory implements b_2<ContainerStore> {
    private final AppModule module;

    private final a_2<Context> contextProvider;

    public DbFactory(AppModule module, a_2<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public ContainerStore get() {
        return provideDb(module, contextProvider.get());
    }

    /**
     * Static creator used by DaggerAppComponent when it wires the database provider during init.
     */
    public static DbFactory create(AppModule module, a_2<Context> contextProvider) {
        return new DbFactory(module, contextProvider);
    }

    public static ContainerStore provideDb(AppModule instance, Context context) {
        // Each call to this static method constructs a new ContainerRepository; any sharing comes
        // from how the component stores the provider.
        return d_2.c(instance.createDb(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
