/*
 * Supplies the suffix from AppModule.getSuffix, a constant in this module, and throws
 * NullPointerException if the module returns null; DaggerAppComponent calls the static method each
 * time.
 */
package app.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideSuffixFactory implements Factory<String> {
  private final AppModule module;

  public ProvideSuffixFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideSuffix(module);
  }

  public static String provideSuffix(AppModule instance) {
    return Preconditions.checkNotNull(instance.getSuffix(), "Cannot return null from a non-@Nullable @Provides method");
  }

}
