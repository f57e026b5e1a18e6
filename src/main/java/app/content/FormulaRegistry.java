/*
 * Indexes formulas by their integer id at construction, then serves lookups, names, and a list of
 * the formulas available for a Context, sorted with Selectable.ItemNameComparator.
 */
package app.content;

import android.content.Context;

import androidx.collection.SparseArrayCompat;
import app.gost.Formula;
import app.util.Selectable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FormulaRegistry {

    private SparseArrayCompat<Formula> formulas = new SparseArrayCompat<>();

    public FormulaRegistry() {
        // createFormulas runs from this constructor, before any subclass field initializers, so
        // overrides must not read subclass fields; with append, a repeated id replaces the earlier
        // formula.
        for (Formula formula : createFormulas()) {
            formulas.append(formula.getId(), formula);
        }
    }

    public abstract List<Formula> createFormulas();

    public Formula getFormula(int id) {
        Formula formula = formulas.get(id);
        // Unknown ids fail here, so getFormulaName throws too.
        if (formula == null) throw new IllegalArgumentException("Illegal formula id: " + id);
        return formula;
    }

    public String getFormulaName(Context context, int id) {
        return getFormula(id).getName(context);
    }

    public List<Selectable> getAvailableFormulas(Context context) {
        List<Selectable> out = new ArrayList<>();
        for (int i = 0; i < formulas.size(); i++) {
            Formula f = formulas.valueAt(i);
            if (f.isAvailable(context)) out.add(f.toSelectable(context));
        }
        Collections.sort(out, new Selectable.ItemNameComparator());
        return out;
    }
}
