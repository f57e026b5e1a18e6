package app.content;

import m5.b_2;
import m5.d_2;

public final class ProvideContainerApiUrlFactory implements b_2<String> {
  private final AppModule module;

  public ProvideContainerApiUrlFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideContainerApiUrl(module);
  }

  public static String provideContainerApiUrl(AppModule instance) {
    // Returns the container endpoint, which is distinct from the general API URL.
    return d_2.c(instance.getContainerApiUrl(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
