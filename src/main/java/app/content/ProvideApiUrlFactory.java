/*
 * Supplies the API URL from AppModule.getApiUrl on each get; the static method lets
 * DaggerAppComponent skip creating the factory, and a null URL throws NullPointerException.
 */
package app.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideApiUrlFactory implements Factory<String> {
  private final AppModule module;

  public ProvideApiUrlFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideApiUrl(module);
  }

  public static String provideApiUrl(AppModule instance) {
    return Preconditions.checkNotNull(instance.getApiUrl(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
