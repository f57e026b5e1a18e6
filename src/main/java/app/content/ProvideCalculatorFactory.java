package app.content;

import app.util.PrefsSource;
import app.util.RegistrationStore;
import k8.a_2;
import m5.b_2;
import m5.d_2;

public final class ProvideCalculatorFactory implements b_2<RegistrationStore> {
  private final AppModule module;

  private final a_2<PrefsSource> prefsProvider;

  public ProvideCalculatorFactory(AppModule module, a_2<PrefsSource> prefsProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public RegistrationStore get() {
    return provideCalculator(module, prefsProvider.get());
  }

  public static RegistrationStore provideCalculator(AppModule instance, PrefsSource prefs) {
    // Every call builds a new PrefsRegistrationStore through the module, with no instance kept
    // here.
    return d_2.c(instance.createCalculator(prefs), "Cannot return null from a non-@Nullable @Provides method");
  }
}
