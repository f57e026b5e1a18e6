package app.content;

import android.content.Context;

import ee.almemex.db.BolStore;
import k8.a_2;
import m5.b_2;
import m5.d_2;

@SuppressWarnings("rawtypes")
public final class LocalDbFactory implements b_2<BolStore> {
    private final AppModule module;

    private final a_2<Context> contextProvider;

    public LocalDbFactory(AppModule module, a_2<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public BolStore get() {
        return provideLocalDb(module, contextProvider.get());
    }

    /**
     * Static creator used by DaggerAppComponent when it wires the local database provider during
     * init.
     */
    public static LocalDbFactory create(AppModule module, a_2<Context> contextProvider) {
        return new LocalDbFactory(module, contextProvider);
    }

    public static BolStore provideLocalDb(AppModule instance, Context context) {
        // Each call to this static method constructs a new LocalDbImpl; any sharing comes from how
        // the component stores the provider.
        return d_2.c(instance.createLocalDb(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
