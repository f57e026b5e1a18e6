package app.content;

import android.content.Context;

import app.units.UnitFormatter;
import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideImageLoaderFactory implements Factory<UnitFormatter> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public ProvideImageLoaderFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public UnitFormatter get() {
    return provideImageLoader(module, contextProvider.get());
  }

  public static UnitFormatter provideImageLoader(AppModule instance, Context context) {
    // A new UnitFormatter is built for the current context on every get.
    return Preconditions.checkNotNull(instance.createImageLoader(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
