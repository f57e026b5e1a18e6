package app.gost;

import app.res.R;
import app.util.WoodType;
import app.util.WoodTypeMapper;

/**
 * Id 2: the top-diameter-and-taper method: the mid diameter is the measured end
 * diameter plus half the taper over the log length, V = π/4·(d + c·L/2)²·L, with the given taper
 * c in cm/m, else the usual average taper of 1 cm/m. Only for species of a known wood group
 * (softwood or hardwood, WoodTypeMapper).
 */
public class SecondaryFormula extends Formula {

    private static final double DEFAULT_TAPER = 1.0;

    public SecondaryFormula() {
        super(2, R.string.formula_top_taper);
    }

    @Override
    public boolean isSpeciesAllowed(int timberType) {
        // Species that map to UNKNOWN are refused. The other formulas accept every species.
        return WoodTypeMapper.typeForCode(timberType) != WoodType.UNKNOWN;
    }

    @Override
    public double volumeAt(double cmRadius, double logLength, int interceptMode, int timberType, Double taper) {
        // Only a null taper falls back to 1 cm/m. A given taper, even 0, is used as is.
        double c = taper != null ? taper : DEFAULT_TAPER;
        // For d = 30 cm, L = 4 m and c = 1, the mid diameter is 30 + 1·4/2 = 32 cm.
        return cylinder(2 * cmRadius + c * logLength / 2, logLength);
    }
}
