package app.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideLoaderFactory implements Factory<TutorialStepProvider> {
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
    return Preconditions.checkNotNull(instance.createLoader(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
