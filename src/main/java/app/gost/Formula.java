package app.gost;

import android.content.Context;

import app.util.Selectable;
import app.util.SimpleItem;

/**
 * A log volume formula, kept in FormulaRegistry under its id. The ids are those the migrations
 * leave behind (PreferenceMigrator, DatabaseMigrations): 1 the round log, 2 added later, 3 the
 * ruler cluster (shown with 3 decimals, DecimalPattern) and 4 the ruler. The maths of each is a
 * stand-in chosen from its name: the code gives only the ids, the names' places and the decimals.
 */
public abstract class Formula {

    private final int id;
    private final int nameRes;

    protected Formula(int id, int nameRes) {
        this.id = id;
        this.nameRes = nameRes;
    }

    public int getId() {
        return id;
    }

    public String getName(Context context) {
        return context.getString(nameRes);
    }

    /**
     * Every formula is offered unless a subclass overrides this.
     */
    public boolean isAvailable(Context context) {
        return true;
    }

    public Selectable toSelectable(Context context) {
        return new SimpleItem(id, getName(context));
    }

    /**
     * Whether the formula may be used for the timber type (species id of TimberTypes).
     */
    public boolean isSpeciesAllowed(int timberType) {
        return true;
    }

    /**
     * Volume of one log in m³ from its end radius in cm and its length in metres.
     */
    public abstract double volumeAt(double cmRadius, double logLength, int interceptMode, int timberType, Double taper);

    /**
     * Only forwards to volumeAt. Subclasses implement volumeAt, and callers may use either method.
     */
    public double volumeOf(double cmRadius, double logLength, int interceptMode, int timberType, Double taper) {
        return volumeAt(cmRadius, logLength, interceptMode, timberType, taper);
    }

    /**
     * Cylinder of the given diameter (cm) and length (m), in m³.
     */
    protected static double cylinder(double diameterCm, double logLength) {
        // Converts cm to metres, then computes π/4·d²·L. For 40 cm over 5 m: 0.4² · 0.7854 · 5 ≈
        // 0.628 m³.
        double d = diameterCm / 100.0;
        return Math.PI / 4.0 * d * d * logLength;
    }
}
