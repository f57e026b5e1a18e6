package app.content;

import android.content.Context;

import m5.b_2;
import m5.d_2;

public final class ProvideContextFactory implements b_2<Context> {
  private final AppModule module;

  public ProvideContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext(module);
  }

  /**
   * The factory holds no state besides the module, so each created instance yields the same static
   * context.
   */
  public static ProvideContextFactory create(AppModule module) {
    return new ProvideContextFactory(module);
  }

  public static Context provideContext(AppModule instance) {
    // Returns the module's static context, which is whichever context an AppModule was last
    // constructed with.
    return d_2.c(instance.getContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
