/*
 * Holds a numbered label with text and an integer active flag, and can format a title from a
 * localized prefix string and a number.
 */
package app.geometry;

import android.content.Context;

import app.res.StringRes;
import app.util.Selectable;

public class Label implements Selectable
{
    private int number;
    private String text;
    private Integer active;

    public Label()
    {
    }

    /**
     * Joins the prefix resource text, one space and the decimal number; with number 7 the result
     * is the prefix text followed by " 7".
     */
    public static String formatTitle(Context context, int number)
    {
        return context.getString(StringRes.label_prefix) + " " + Integer.toString(number);
    }

    @Override
    public int getId() {
        return number;
    }

    @Override
    public String getName() {
        return text;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setActive(Integer active) {
        this.active = active;
    }

    public Label(int number, String text)
    {
        this.number = number;
        this.text = text;
        this.active = 0;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Three states: null when the flag was never set, as after the no-argument constructor, false
     * for 0 (which the two-argument constructor sets), and true for any other value.
     */
    public Boolean isActive()
    {
        if (active == null)
            return null;
        return active != 0;
    }
}
