/*
 * Holds a selectable item with a code, a label, a float lower and upper bound, and an integer
 * enabled flag. toString shows the label.
 */
package app.geometry;

import app.util.CompareUtils;
import app.util.Selectable;

public class Selection implements Selectable
{
    private int code;
    private String label;
    private Float lowerBound;
    private Float upperBound;
    private Integer enabledFlag;

    public Selection()
    {
    }

    @Override
    public int getId() {
        return code;
    }

    @Override
    public String getName() {
        return label;
    }

    public Float getLowerBound() {
        return lowerBound;
    }

    public Float getUpperBound() {
        return upperBound;
    }

    public Selection(int code, String label)
    {
        this.code = code;
        this.label = label;
        // This constructor sets the flag to 0, so isEnabled returns false; the no-argument
        // constructor leaves it null.
        this.enabledFlag = 0;
    }

    /**
     * Returns the label, which is null after the no-argument constructor.
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * Three states: null when the flag was never set, false for 0, and true for any other value.
     */
    public Boolean isEnabled()
    {
        if (enabledFlag == null)
            return null;
        return enabledFlag != 0;
    }

    /**
     * Equal by code alone; hashCode is the code to match.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Selection))
        {
            return false;
        }

        Selection other = (Selection) o;
        return CompareUtils.areEqual(other.code, code);
    }

    @Override
    public int hashCode()
    {
        return code;
    }

}
