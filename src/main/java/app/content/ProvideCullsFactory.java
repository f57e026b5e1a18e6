/*
 * Supplies the cull repository by handing the provider's Context to AppModule.createCulls;
 * DaggerAppComponent.getCulls goes through the static method.
 */
package app.content;

import android.content.Context;

import app.database.CullRepository;
import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideCullsFactory implements Factory<CullRepository> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public ProvideCullsFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public CullRepository get() {
    return provideCulls(module, contextProvider.get());
  }

  public static CullRepository provideCulls(AppModule instance, Context context) {
    // createCulls throws NotImplementedError before returning, so this null check never runs and
    // every get and provideCulls call fails.
    return Preconditions.checkNotNull(instance.createCulls(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
