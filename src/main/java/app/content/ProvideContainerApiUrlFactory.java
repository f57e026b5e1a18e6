/*
 * Supplies the container API URL from AppModule.getContainerApiUrl and throws NullPointerException
 * if it is null. DaggerAppComponent calls the static method, so each access queries the module
 * again.
 */
package app.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideContainerApiUrlFactory implements Factory<String> {
  private final AppModule module;

  public ProvideContainerApiUrlFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideContainerApiUrl(module);
  }

  public static String provideContainerApiUrl(AppModule instance) {
    return Preconditions.checkNotNull(instance.getContainerApiUrl(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
