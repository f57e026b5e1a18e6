package app.content;

import m5.b_2;
import m5.d_2;

public final class ProvideDefaultsFactory implements b_2<ItemSource> {
  private final AppModule module;

  public ProvideDefaultsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ItemSource get() {
    return provideDefaults(module);
  }

  public static ItemSource provideDefaults(AppModule instance) {
    // A new DefaultItemSource is created on every call.
    return d_2.c(instance.createDefaults(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
