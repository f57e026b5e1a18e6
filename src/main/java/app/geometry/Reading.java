/*
 * Holds a selectable record made of a code and label plus a bill of lading id, a width, a height,
 * and hidden and offline flags stored as integers. The boolean readers treat any non-zero flag as
 * true. The two boolean setters store different values for false: 0 for offline and null for
 * hidden.
 */
package app.geometry;

import app.util.Selectable;

import java.io.Serializable;

public class Reading implements Serializable, Selectable
{
    /**
     * Starts at -1, so getId returns -1 until setCode is called.
     */
    private int code = -1;
    private String label;
    private Integer billOfLadingId;
    private Double height;
    private Integer hiddenFlag;
    private Integer offlineFlag;
    private Double width;

    @Override
    public int getId() {
        return code;
    }

    @Override
    public String getName() {
        return label;
    }

    public Integer getBillOfLadingId() {
        return billOfLadingId;
    }

    public Double getHeight() {
        return height;
    }

    public Integer getHiddenFlag() {
        return hiddenFlag;
    }

    public Integer getOfflineFlag() {
        return offlineFlag;
    }

    public Double getWidth() {
        return width;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setBillOfLadingId(Integer billOfLadingId) {
        this.billOfLadingId = billOfLadingId;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public void setHiddenFlag(Integer hiddenFlag) {
        this.hiddenFlag = hiddenFlag;
    }

    public void setOfflineFlag(Integer offlineFlag) {
        this.offlineFlag = offlineFlag;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    /**
     * Null and 0 both read as not offline; 1 or any other non-zero value reads as offline.
     */
    public boolean isOffline()
    {
        return offlineFlag != null && offlineFlag !=0;
    }
    /**
     * Stores 0 for false, unlike setHidden, which stores null.
     */
    public void setOffline(boolean offline)
    {
        this.offlineFlag = offline ? 1 : 0;
    }

    public boolean isHidden()
    {
        return hiddenFlag != null && hiddenFlag != 0;
    }

    /**
     * False stores null rather than 0, so getHiddenFlag returns null for an unset or cleared flag
     * alike.
     */
    public void setHidden(boolean hidden)
    {
        this.hiddenFlag = hidden ? 1 : null;
    }
}
