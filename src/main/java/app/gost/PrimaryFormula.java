package app.gost;

import app.res.R;

/**
 * Id 1, the "round log" formula: the log as a cylinder of its measured end diameter,
 * V = π·r²·L.
 */
public class PrimaryFormula extends Formula {

    public PrimaryFormula() {
        super(1, R.string.formula_round_log);
    }

    @Override
    public double volumeAt(double cmRadius, double logLength, int interceptMode, int timberType, Double taper) {
        // The radius is doubled to a diameter. r = 20 cm and L = 4 m give about 0.503 m³.
        return cylinder(2 * cmRadius, logLength);
    }
}
