/*
 * Supplies the app type string by asking AppModule again on each get(). checkNotNull turns a null
 * from the module into a NullPointerException.
 */
package app.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideAppTypeFactory implements Factory<String> {
  private final AppModule module;

  public ProvideAppTypeFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideAppType(module);
  }

  public static String provideAppType(AppModule instance) {
    // Returns the module's fixed app type.
    return Preconditions.checkNotNull(instance.getAppType(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
