package app.geometry;

import app.util.CompareUtils;
import app.util.Selectable;

/**
 * Selectable entry keyed by code; setters with empty bodies accept values and keep nothing.
 */
public class Choice implements Selectable
{
    private Integer sortOrder;
    private Integer enabledFlag;
    private int code;
    private String label;
    private Float weight;

    @Override
    public int getId() {
        return code;
    }

    @Override
    public String getName() {
        return label;
    }

    public Float getWeight() {
        return weight;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * The value is dropped; getters never see it.
     */
    public void setScoreA(Double scoreA) {
    }

    public void setScoreB(Double scoreB) {
    }

    public void setScoreC(Double scoreC) {
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSpareCount(Integer spareCount) {
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setEnabledFlag(Integer enabledFlag) {
        this.enabledFlag = enabledFlag;
    }

    public Integer getEnabledFlag() {
        return enabledFlag;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public Choice()
    {
    }

    /**
     * A Choice built this way starts disabled, not with an unknown state.
     */
    public Choice(int code, String label)
    {
        this.code = code;
        this.label = label;
        this.enabledFlag = 0;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Null leaves the state unknown, which isEnabled reports as false.
     */
    public void setEnabled(Boolean enabled)
    {
        if (enabled == null)
            enabledFlag = null;
        else if (enabled == true)
            enabledFlag = 1;
        else
            enabledFlag = 0;
    }

    public Boolean isEnabled()
    {
        // Any non-zero flag counts as enabled, not only 1.
        return enabledFlag != null && enabledFlag != 0;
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
