/*
 * Supplies the ContextInitializer that the module builds with createWoodTypesSeeder. Each get()
 * calls the module again, and a null initializer throws NullPointerException from checkNotNull.
 */
package app.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideWoodTypesSeederFactory implements Factory<ContextInitializer> {
  private final AppModule module;

  public ProvideWoodTypesSeederFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ContextInitializer get() {
    return provideWoodTypesSeeder(module);
  }

  public static ContextInitializer provideWoodTypesSeeder(AppModule instance) {
    return Preconditions.checkNotNull(instance.createWoodTypesSeeder(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
