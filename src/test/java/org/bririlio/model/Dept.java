/*
 * A second record type for the query tests. code is its primary key, while city and the Boolean
 * open carry no index annotation.
 */
package org.bririlio.model;

import org.bririlio.annotation.Indexed;

/** A second table for inner selects. */
public class Dept {
    private String code;
    private String city;
    private Boolean open;

    /**
     * An empty constructor plus setters lets a Dept be built empty and filled, like the other
     * model records.
     */
    public Dept() {
    }

    public Dept(String code, String city, Boolean open) {
        this.code = code;
        this.city = city;
        this.open = open;
    }

    @Indexed(primaryKey = true)
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Boolean getOpen() {
        return open;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }
}
