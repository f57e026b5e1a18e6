package app.gost;

import app.res.R;

/**
 * Id 4, the "ruler": the diameter as read off a ruler, in whole cm with the fraction dropped, and
 * the log as a cylinder of that diameter.
 */
public class QuaternaryFormula extends Formula {

    public QuaternaryFormula() {
        super(4, R.string.formula_ruler);
    }

    @Override
    public double volumeAt(double cmRadius, double logLength, int interceptMode, int timberType, Double taper) {
        // floor drops the fraction. r = 12.4 cm is 24.8 cm, which is read as 24 cm.
        return cylinder(Math.floor(2 * cmRadius), logLength);
    }
}
