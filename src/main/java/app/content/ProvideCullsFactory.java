package app.content;

import android.content.Context;

import app.database.CullRepository;
import k8.a_2;
import m5.b_2;
import m5.d_2;

public final class ProvideCullsFactory implements b_2<CullRepository> {
  private final AppModule module;

  private final a_2<Context> contextProvider;

  public ProvideCullsFactory(AppModule module, a_2<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public CullRepository get() {
    // This get always throws, because AppModule.createCulls throws for this app.
    return provideCulls(module, contextProvider.get());
  }

  public static CullRepository provideCulls(AppModule instance, Context context) {
    return d_2.c(instance.createCulls(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
