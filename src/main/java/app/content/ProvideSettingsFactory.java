package app.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideSettingsFactory implements Factory<ContextInitializer> {
  private final AppModule module;

  public ProvideSettingsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ContextInitializer get() {
    return provideSettings(module);
  }

  public static ContextInitializer provideSettings(AppModule instance) {
    // A new WoodTypesSeeder is created on every call.
    return Preconditions.checkNotNull(instance.createSettings(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
