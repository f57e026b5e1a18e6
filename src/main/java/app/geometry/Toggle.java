/*
 * Holds a selectable, Serializable record with a code, a label, an assortment id, and integer
 * hidden and offline flags, with boolean readers and setters over both flags.
 */
package app.geometry;

import app.util.Selectable;

import java.io.Serializable;

public class Toggle implements Serializable, Selectable
{
    /**
     * Starts at -1, so getId returns -1 until setCode is called.
     */
    private int code = -1;
    private String label;
    private Integer assortmentId;
    private Integer hiddenFlag;
    private Integer offlineFlag;

    @Override
    public int getId() {
        return code;
    }

    @Override
    public String getName() {
        return label;
    }

    public Integer getAssortmentId() {
        return assortmentId;
    }

    public Integer getHiddenFlag() {
        return hiddenFlag;
    }

    public Integer getOfflineFlag() {
        return offlineFlag;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAssortmentId(Integer assortmentId) {
        this.assortmentId = assortmentId;
    }

    public void setHiddenFlag(Integer hiddenFlag) {
        this.hiddenFlag = hiddenFlag;
    }

    public void setOfflineFlag(Integer offlineFlag) {
        this.offlineFlag = offlineFlag;
    }

    /**
     * A null argument resets the flag to null, which isHidden then reports as false; true stores 1
     * and false stores 0.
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

    /**
     * Only a flag of exactly 1 counts as hidden; 2 is not hidden here though it would count as
     * offline in isOffline.
     */
    public Boolean isHidden()
    {
        if (hiddenFlag == null)
            return false;
        return hiddenFlag == 1;
    }

    /**
     * Here any non-zero value counts, unlike isHidden.
     */
    public boolean isOffline()
    {
        return offlineFlag != null && offlineFlag != 0;
    }

    /**
     * Stores 0 for false, so, unlike setHidden, this setter never leaves the flag null.
     */
    public void setOffline(boolean offline)
    {
        offlineFlag = offline ? 1 : 0;
    }
}
