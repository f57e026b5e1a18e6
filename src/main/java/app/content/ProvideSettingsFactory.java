package app.content;

import m5.b_2;
import m5.d_2;

public final class ProvideSettingsFactory implements b_2<ContextInitializer> {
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
    return d_2.c(instance.createSettings(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
