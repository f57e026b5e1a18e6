package app.content;

import m5.b_2;
import m5.d_2;

public final class ProvideLoaderFactory implements b_2<TutorialStepProvider> {
  private final AppModule module;

  public ProvideLoaderFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public TutorialStepProvider get() {
    return provideLoader(module);
  }

  public static TutorialStepProvider provideLoader(AppModule instance) {
    // A new StubTutorialStepProvider is created on every call.
    return d_2.c(instance.createLoader(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
