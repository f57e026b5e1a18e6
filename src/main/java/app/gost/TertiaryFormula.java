package app.gost;

import app.res.R;

/**
 * Id 3, the "ruler cluster": the diameter is put in the GOST 2292 classes, then the log is a
 * cylinder of that diameter. Below 14 cm the classes are 1 cm (half a cm and more rounds up);
 * from 14 cm they are 2 cm (the fraction is dropped and an odd cm rounds up to the next even one).
 */
public class TertiaryFormula extends Formula {

    public TertiaryFormula() {
        super(3, R.string.formula_gost_classes);
    }

    @Override
    public double volumeAt(double cmRadius, double logLength, int interceptMode, int timberType, Double taper) {
        double d = 2 * cmRadius;
        double classed = Math.floor(d);
        // For example, 13.4 cm gives 13 and 13.6 gives 14. 14.9 floors to 14, while 15.2 floors to
        // 15 and then becomes 16.
        if (classed < 14) {
            classed = Math.floor(d + 0.5);
        } else if (classed % 2 == 1) {
            classed++;
        }
        return cylinder(classed, logLength);
    }
}
