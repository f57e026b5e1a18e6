package app.content;

import android.content.Context;

import app.database.AssortmentCache;
import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideDataSourceFactory implements Factory<AssortmentCache> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public ProvideDataSourceFactory(AppModule module, Provider<Context> contextProvider) {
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
    return Preconditions.checkNotNull(instance.createDataSource(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
