package app.content;

import m5.b_2;
import m5.d_2;

public final class ProvideApiUrlFactory implements b_2<String> {
  private final AppModule module;

  public ProvideApiUrlFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideApiUrl(module);
  }

  public static String provideApiUrl(AppModule instance) {
    // The fixed URL from the module is returned on every call.
    return d_2.c(instance.getApiUrl(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
