package app.content;

import app.util.PrefsSource;
import m5.b_2;
import m5.d_2;

public final class ProvideTaskQueueFactory implements b_2<PrefsSource> {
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
    return d_2.c(instance.createTaskQueue(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
