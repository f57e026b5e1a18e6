/*
 * Supplies the four formulas that FormulaRegistry's constructor indexes by getId; each call builds
 * new instances, and list order does not affect lookup.
 */
package app.content;

import app.gost.Formula;
import app.gost.PrimaryFormula;
import app.gost.SecondaryFormula;
import app.gost.TertiaryFormula;
import app.gost.QuaternaryFormula;

import java.util.ArrayList;
import java.util.List;

public class DefaultFormulaRegistry extends FormulaRegistry {
    @Override
    public List<Formula> createFormulas() {
        List<Formula> list = new ArrayList<>();
        list.add(new PrimaryFormula());
        list.add(new SecondaryFormula());
        list.add(new TertiaryFormula());
        list.add(new QuaternaryFormula());
        return list;
    }
}
