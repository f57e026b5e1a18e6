/*
 * Supplies the item repository: on every get it resolves a Context and a registration store from
 * their providers and passes both to AppModule.createProfile. DaggerAppComponent calls the static
 * method instead, with a freshly built registration store.
 */
package app.content;

import android.content.Context;

import app.database.ItemRepository;
import app.util.RegistrationStore;
import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideProfileFactory implements Factory<ItemRepository> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<RegistrationStore> registrationStoreProvider;

  public ProvideProfileFactory(AppModule module, Provider<Context> contextProvider,
      Provider<RegistrationStore> registrationStoreProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.registrationStoreProvider = registrationStoreProvider;
  }

  @Override
  public ItemRepository get() {
    return provideProfile(module, contextProvider.get(), registrationStoreProvider.get());
  }

  public static ItemRepository provideProfile(AppModule instance, Context context, RegistrationStore registrationStore) {
    // In this module createProfile throws NotImplementedError, so this null check is not reached.
    return Preconditions.checkNotNull(instance.createProfile(context, registrationStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
