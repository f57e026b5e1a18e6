package app.content;

import android.content.Context;

import app.units.UnitFormatter;
import k8.a_2;
import m5.b_2;
import m5.d_2;

public final class ProvideImageLoaderFactory implements b_2<UnitFormatter> {
  private final AppModule module;

  private final a_2<Context> contextProvider;

  public ProvideImageLoaderFactory(AppModule module, a_2<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public UnitFormatter get() {
    return provideImageLoader(module, contextProvider.get());
  }

  public static UnitFormatter provideImageLoader(AppModule instance, Context context) {
    // A new UnitFormatter is built for the current context on every get.
    return d_2.c(instance.createImageLoader(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
