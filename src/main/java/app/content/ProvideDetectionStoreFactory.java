/*
 * Supplies a detection store by passing the provider's current Context to
 * AppModule.createDetectionStore, which returns a new SqlDetectionStore per call. Nothing caches
 * it here or in DaggerAppComponent, so each request gets its own store.
 */
package app.content;

import android.content.Context;

import app.database.DetectionStore;
import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideDetectionStoreFactory implements Factory<DetectionStore> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public ProvideDetectionStoreFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public DetectionStore get() {
    return provideDetectionStore(module, contextProvider.get());
  }

  public static DetectionStore provideDetectionStore(AppModule instance, Context context) {
    // A null store becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.createDetectionStore(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
