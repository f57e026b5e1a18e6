package app.geometry;

import app.util.Selectable;

import java.io.Serializable;

/**
 * Code defaults to -1 until set; flags are stored as Integer and read as booleans below.
 */
public class Reading implements Serializable, Selectable
{
    private int code = -1;
    private String label;
    private Integer sortOrder;
    private Double weight;
    private Integer primaryFlag;
    private Integer secondaryFlag;
    private Double score;

    @Override
    public int getId() {
        return code;
    }

    @Override
    public String getName() {
        return label;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public Double getWeight() {
        return weight;
    }

    public Integer getPrimaryFlag() {
        return primaryFlag;
    }

    public Integer getSecondaryFlag() {
        return secondaryFlag;
    }

    public Double getScore() {
        return score;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public void setPrimaryFlag(Integer primaryFlag) {
        this.primaryFlag = primaryFlag;
    }

    public void setSecondaryFlag(Integer secondaryFlag) {
        this.secondaryFlag = secondaryFlag;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public boolean isSecondaryFlag()
    {
        return secondaryFlag != null && secondaryFlag !=0;
    }
    /**
     * False stores 0, not null.
     */
    public void setSecondaryFlagFromBool(boolean flag)
    {
        this.secondaryFlag = flag ? 1 : 0;;
    }

    public boolean isPrimaryFlag()
    {
        return primaryFlag != null && primaryFlag != 0;
    }

    /**
     * False stores null rather than 0, so getPrimaryFlag returns null for an unset or cleared flag
     * alike.
     */
    public void setPrimaryFlagFromBool(boolean flag)
    {
        this.primaryFlag = flag ? 1 : null;;
    }
}
