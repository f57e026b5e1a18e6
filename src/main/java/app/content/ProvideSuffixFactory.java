package app.content;

import m5.b_2;
import m5.d_2;

public final class ProvideSuffixFactory implements b_2<String> {
  private final AppModule module;

  public ProvideSuffixFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideSuffix(module);
  }

  public static String provideSuffix(AppModule instance) {
    // Returns the module's fixed suffix on each call.
    return d_2.c(instance.getSuffix(), "Cannot return null from a non-@Nullable @Provides method");
  }

}
