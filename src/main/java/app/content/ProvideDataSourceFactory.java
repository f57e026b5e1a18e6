package app.content;

import android.content.Context;

import app.database.AssortmentCache;
import k8.a_2;
import m5.b_2;
import m5.d_2;

public final class ProvideDataSourceFactory implements b_2<AssortmentCache> {
  private final AppModule module;

  private final a_2<Context> contextProvider;

  public ProvideDataSourceFactory(AppModule module, a_2<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AssortmentCache get() {
    // The context is fetched from the provider on every get, and a new DataSourceImpl is created
    // each time.
    return provideDataSource(module, contextProvider.get());
  }

  public static AssortmentCache provideDataSource(AppModule instance, Context context) {
    return d_2.c(instance.createDataSource(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
