/*
 * Supplies a formula registry from AppModule.createFormulas. Each get builds a new
 * DefaultFormulaRegistry, whose constructor indexes the formulas, and a null result throws
 * NullPointerException.
 */
package app.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideFormulasFactory implements Factory<FormulaRegistry> {
  private final AppModule module;

  public ProvideFormulasFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public FormulaRegistry get() {
    return provideFormulas(module);
  }

  public static FormulaRegistry provideFormulas(AppModule instance) {
    return Preconditions.checkNotNull(instance.createFormulas(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
