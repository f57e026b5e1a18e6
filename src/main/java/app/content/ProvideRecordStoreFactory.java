package app.content;

import android.content.Context;

import app.database.DetectionStore;
import k8.a_2;
import m5.b_2;
import m5.d_2;

public final class ProvideRecordStoreFactory implements b_2<DetectionStore> {
  private final AppModule module;

  private final a_2<Context> contextProvider;

  public ProvideRecordStoreFactory(AppModule module, a_2<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public DetectionStore get() {
    // A new SqlDetectionStore is created on every get, with the context fetched anew.
    return provideRecordStore(module, contextProvider.get());
  }

  public static DetectionStore provideRecordStore(AppModule instance, Context context) {
    return d_2.c(instance.createRecordStore(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
