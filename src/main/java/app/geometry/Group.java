/*
 * Holds a selectable group made of a code, a label and a list of member ids.
 */
package app.geometry;

import app.util.Selectable;

import java.util.ArrayList;

public class Group implements Selectable {
    private Integer code;
    private String label;
    private ArrayList<Integer> members;

    public Group() {
    }

    @Override
    public int getId() {
        return code;
    }

    @Override
    public String getName() {
        return label;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show in the group.
     */
    public ArrayList<Integer> getMembers() { return members; }
}
