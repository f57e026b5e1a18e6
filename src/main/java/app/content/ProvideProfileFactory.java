package app.content;

import android.content.Context;

import app.database.ItemRepository;
import app.util.RegistrationStore;
import k8.a_2;
import m5.b_2;
import m5.d_2;

public final class ProvideProfileFactory implements b_2<ItemRepository> {
  private final AppModule module;

  private final a_2<Context> contextProvider;

  private final a_2<RegistrationStore> calculatorProvider;

  public ProvideProfileFactory(AppModule module, a_2<Context> contextProvider,
      a_2<RegistrationStore> calculatorProvider) {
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
    return d_2.c(instance.createProfile(context, calculator), "Cannot return null from a non-@Nullable @Provides method");
  }
}
