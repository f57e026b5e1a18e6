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

  private final Provider<RegistrationStore> calculatorProvider;

  public ProvideProfileFactory(AppModule module, Provider<Context> contextProvider,
      Provider<RegistrationStore> calculatorProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.calculatorProvider = calculatorProvider;
  }

  @Override
  public ItemRepository get() {
    // Both dependencies are resolved before the module is called, and the module then always
    // throws.
    return provideProfile(module, contextProvider.get(), calculatorProvider.get());
  }

  public static ItemRepository provideProfile(AppModule instance, Context context, RegistrationStore calculator) {
    return Preconditions.checkNotNull(instance.createProfile(context, calculator), "Cannot return null from a non-@Nullable @Provides method");
  }
}
