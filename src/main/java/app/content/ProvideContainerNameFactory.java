package app.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideContainerNameFactory implements Factory<String> {
  private final AppModule module;

  public ProvideContainerNameFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideContainerName(module);
  }

  public static String provideContainerName(AppModule instance) {
    // Returns the module's fixed container name.
    return Preconditions.checkNotNull(instance.getContainerName(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
