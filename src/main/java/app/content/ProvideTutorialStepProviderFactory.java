/*
 * Supplies the tutorial step provider through AppModule.createTutorialStepProvider, called again
 * on every get() with no caching. Preconditions.checkNotNull rejects a null result with
 * NullPointerException.
 */
package app.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideTutorialStepProviderFactory implements Factory<TutorialStepProvider> {
  private final AppModule module;

  public ProvideTutorialStepProviderFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public TutorialStepProvider get() {
    return provideTutorialStepProvider(module);
  }

  public static TutorialStepProvider provideTutorialStepProvider(AppModule instance) {
    return Preconditions.checkNotNull(instance.createTutorialStepProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
