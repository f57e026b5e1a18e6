/*
 * Supplies a registration store by giving the provider's PrefsSource to
 * AppModule.createRegistrationStore, which wraps it in a new PrefsRegistrationStore.
 * DaggerAppComponent calls the static method with a PrefsSource built for that call, so no
 * preferences source is reused.
 */
package app.content;

import app.util.PrefsSource;
import app.util.RegistrationStore;
import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideRegistrationStoreFactory implements Factory<RegistrationStore> {
  private final AppModule module;

  private final Provider<PrefsSource> prefsProvider;

  public ProvideRegistrationStoreFactory(AppModule module, Provider<PrefsSource> prefsProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public RegistrationStore get() {
    return provideRegistrationStore(module, prefsProvider.get());
  }

  public static RegistrationStore provideRegistrationStore(AppModule instance, PrefsSource prefs) {
    // A null result is rejected with NullPointerException.
    return Preconditions.checkNotNull(instance.createRegistrationStore(prefs), "Cannot return null from a non-@Nullable @Provides method");
  }
}
