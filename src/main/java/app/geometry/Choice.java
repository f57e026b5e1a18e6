package app.geometry;

import app.util.CompareUtils;
import app.util.Selectable;

/**
 * An assortment (wood characteristic) keyed by code; setters with empty bodies accept values and keep nothing.
 */
public class Choice implements Selectable
{
    private Integer timberType;
    private Integer hiddenFlag;
    private int code;
    private String label;
    private Float logLength;

    @Override
    public int getId() {
        return code;
    }

    @Override
    public String getName() {
        return label;
    }

    public Float getLogLength() {
        return logLength;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * The value is dropped; getters never see it.
     */
    public void setMax(Double max) {
    }

    public void setMin(Double min) {
    }

    public void setWeightDensity(Double weightDensity) {
    }

    public void setLogLength(Float logLength) {
        this.logLength = logLength;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setWoodQualityId(Integer woodQualityId) {
    }

    public void setTimberType(Integer timberType) {
        this.timberType = timberType;
    }

    public void setHiddenFlag(Integer hiddenFlag) {
        this.hiddenFlag = hiddenFlag;
    }

    public Integer getHiddenFlag() {
        return hiddenFlag;
    }

    public Integer getTimberType() {
        return timberType;
    }

    public Choice()
    {
    }

    /**
     * A Choice built this way starts shown, not with an unknown state.
     */
    public Choice(int code, String label)
    {
        this.code = code;
        this.label = label;
        this.hiddenFlag = 0;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Null leaves the state unknown, which isHidden reports as false.
     */
    public void setHidden(Boolean hidden)
    {
        if (hidden == null)
            hiddenFlag = null;
        else if (hidden == true)
            hiddenFlag = 1;
        else
            hiddenFlag = 0;
    }

    public Boolean isHidden()
    {
        // Any non-zero flag counts as enabled, not only 1.
        return hiddenFlag != null && hiddenFlag != 0;
    }

    /**
     * Equality rests on code alone, so two choices with different labels but the same code are
     * equal; hashCode is the code to match.
     */
    @Override
    public boolean equals(Object o)
     {
        if (!(o instanceof Choice))
        {
            return false;
        }

        Choice other = (Choice) o;
        return CompareUtils.areEqual(other.code, code);
    }

    @Override
    public int hashCode()
    {
        return code;
    }
}
