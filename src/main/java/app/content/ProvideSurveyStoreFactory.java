package app.content;

import android.content.Context;

import app.database.MeasurementStore;
import k8.a_2;
import m5.b_2;
import m5.d_2;

public final class ProvideSurveyStoreFactory implements b_2<MeasurementStore> {
  private final AppModule module;

  private final a_2<Context> contextProvider;

  public ProvideSurveyStoreFactory(AppModule module, a_2<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public MeasurementStore get() {
    // A new ContentMeasurementStore is created on every get; no instance is kept between calls.
    return provideSurveyStore(module, contextProvider.get());
  }

  public static MeasurementStore provideSurveyStore(AppModule instance, Context context) {
    return d_2.c(instance.createSurveyStore(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
