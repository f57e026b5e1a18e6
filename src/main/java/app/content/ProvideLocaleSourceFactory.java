/*
 * Supplies the locale item source by calling AppModule.createLocaleSource on each get(), so every
 * request may get a new source. A null result throws NullPointerException.
 */
package app.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideLocaleSourceFactory implements Factory<ItemSource> {
  private final AppModule module;

  public ProvideLocaleSourceFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ItemSource get() {
    return provideLocaleSource(module);
  }

  public static ItemSource provideLocaleSource(AppModule instance) {
    return Preconditions.checkNotNull(instance.createLocaleSource(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
