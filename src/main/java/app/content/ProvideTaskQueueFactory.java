package app.content;

import app.util.PrefsSource;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideTaskQueueFactory implements Factory<PrefsSource> {
  private final AppModule module;

  public ProvideTaskQueueFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public PrefsSource get() {
    return provideTaskQueue(module);
  }

  public static PrefsSource provideTaskQueue(AppModule instance) {
    // A new PrefsSourceImpl is created on every call, so callers do not share one.
    return Preconditions.checkNotNull(instance.createTaskQueue(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
