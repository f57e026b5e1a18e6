package app.geometry;

import java.io.Serializable;

import app.util.Selectable;

/**
 * A row of the country table (app.util.CountryList): id, name and two-letter code, which is also
 * the phone number region of the country.
 */
public class Country implements Selectable, Serializable {
    private final int id;
    private final String name;
    private final String code;

    public Country(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the same field as getCode, so changing the code changes the phone region too.
     */
    public String getRegionCode() {
        return code;
    }
}
