/*
 * Supplies a unit formatter by passing the provider's current Context to
 * AppModule.createUnitFormatter, which constructs a new UnitFormatter each time.
 * DaggerAppComponent calls the static method, so every getUnitFormatter call returns a new
 * formatter.
 */
package app.content;

import android.content.Context;

import app.units.UnitFormatter;
import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideUnitFormatterFactory implements Factory<UnitFormatter> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public ProvideUnitFormatterFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public UnitFormatter get() {
    return provideUnitFormatter(module, contextProvider.get());
  }

  public static UnitFormatter provideUnitFormatter(AppModule instance, Context context) {
    // A null formatter triggers NullPointerException with this message.
    return Preconditions.checkNotNull(instance.createUnitFormatter(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
