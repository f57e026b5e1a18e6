package app.geometry;

import app.util.Selectable;

import java.io.Serializable;

/**
 * Unlike Choice, code defaults to -1 until set.
 */
public class Toggle implements Serializable, Selectable
{
    private int code = -1;
    private String label;
    private Integer sortOrder;
    private Integer enabledFlag;
    private Integer selectedFlag;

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

    public Integer getEnabledFlag() {
        return enabledFlag;
    }

    public Integer getSelectedFlag() {
        return selectedFlag;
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

    public void setEnabledFlag(Integer enabledFlag) {
        this.enabledFlag = enabledFlag;
    }

    public void setSelectedFlag(Integer selectedFlag) {
        this.selectedFlag = selectedFlag;
    }

    public void setEnabled(Boolean enabled)
    {
        if (enabled == null)
            enabledFlag = null;
        else if (enabled == true)
            enabledFlag = 1;
        else
            enabledFlag = 0;
    }

    /**
     * Only a flag of exactly 1 counts as enabled; 2 is disabled here though it would be selected
     * in isSelected.
     */
    public Boolean isEnabled()
    {
        if (enabledFlag == null)
            return false;
        return enabledFlag == 1;
    }

    /**
     * Here any non-zero value counts, unlike isEnabled.
     */
    public boolean isSelected()
    {
        return selectedFlag != null && selectedFlag != 0;
    }

    public void setSelected(boolean selected)
    {
        selectedFlag = selected ? 1 : 0;
    }
}
