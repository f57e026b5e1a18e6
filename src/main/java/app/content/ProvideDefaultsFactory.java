package app.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideDefaultsFactory implements Factory<ItemSource> {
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
    return Preconditions.checkNotNull(instance.createDefaults(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
