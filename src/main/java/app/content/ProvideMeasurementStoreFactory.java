/*
 * Supplies a measurement store by passing the provider's current Context to
 * AppModule.createMeasurementStore, which builds a new ContentMeasurementStore per call.
 * DaggerAppComponent invokes the static method on each accessor call, so the component hands out a
 * new store each time.
 */
package app.content;

import android.content.Context;

import app.database.MeasurementStore;
import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideMeasurementStoreFactory implements Factory<MeasurementStore> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public ProvideMeasurementStoreFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public MeasurementStore get() {
    return provideMeasurementStore(module, contextProvider.get());
  }

  public static MeasurementStore provideMeasurementStore(AppModule instance, Context context) {
    // A null result is rejected with NullPointerException.
    return Preconditions.checkNotNull(instance.createMeasurementStore(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
