/*
 * Supplies the PrefsSource by calling AppModule.createPrefsSource on each get(). Nothing is cached
 * here, and a null from the module throws NullPointerException in checkNotNull.
 */
package app.content;

import app.util.PrefsSource;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvidePrefsSourceFactory implements Factory<PrefsSource> {
  private final AppModule module;

  public ProvidePrefsSourceFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public PrefsSource get() {
    return providePrefsSource(module);
  }

  public static PrefsSource providePrefsSource(AppModule instance) {
    return Preconditions.checkNotNull(instance.createPrefsSource(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
