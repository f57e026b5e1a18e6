package app.content;

import m5.b_2;
import m5.d_2;

public final class ProvideFormulasFactory implements b_2<FormulaRegistry> {
  private final AppModule module;

  public ProvideFormulasFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public FormulaRegistry get() {
    return provideFormulas(module);
  }

  public static FormulaRegistry provideFormulas(AppModule instance) {
    // A new DefaultFormulaRegistry is built on every call, so its formulas are registered again
    // each time.
    return d_2.c(instance.createFormulas(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
