/*
 * Supplies an assortment cache by passing the provider's current Context to
 * AppModule.createAssortmentCache, which builds a new DataSourceImpl each time. DaggerAppComponent
 * calls the static method directly, so nothing caches the result.
 */
package app.content;

import android.content.Context;

import app.database.AssortmentCache;
import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideAssortmentCacheFactory implements Factory<AssortmentCache> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public ProvideAssortmentCacheFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AssortmentCache get() {
    return provideAssortmentCache(module, contextProvider.get());
  }

  public static AssortmentCache provideAssortmentCache(AppModule instance, Context context) {
    // A null result throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.createAssortmentCache(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
