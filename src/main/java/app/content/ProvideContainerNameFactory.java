package app.content;

import m5.b_2;
import m5.d_2;

public final class ProvideContainerNameFactory implements b_2<String> {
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
    return d_2.c(instance.getContainerName(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
