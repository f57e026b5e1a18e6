package app.content;

import android.content.Context;

import app.database.MeasurementStore;
import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideSurveyStoreFactory implements Factory<MeasurementStore> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public ProvideSurveyStoreFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public MeasurementStore get() {
    // A new ContentMeasurementStore is created on every get; no instance is kept between calls.
    return provideSurveyStore(module, contextProvider.get());
  }

  public static MeasurementStore provideSurveyStore(AppModule instance, Context context) {
    return Preconditions.checkNotNull(instance.createSurveyStore(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
