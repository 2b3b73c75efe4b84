/*
 * Holds three strings describing a desktop entry, set once by the constructor and never changed
 * afterwards since there are no setters, and exposes them through getters and a debug string.
 */
package cz.valnovik.startDesktop.entity;

public class Desktop {
    private String adgName;
    private String adgConfName;
    private String description;

    public String getAdgName() {
        return adgName;
    }

    public String getAdgConfName() {
        return adgConfName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * No argument is checked, so nulls are stored as given.
     */
    public Desktop(String adgName, String adgConfName, String description) {
        this.adgName = adgName;
        this.adgConfName = adgConfName;
        this.description = description;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as the text null instead of throwing.
        return "Desktop{adgName='" + this.adgName + "', adgConfName='" + this.adgConfName + "', description='" + this.description + "'}";
    }
}
