/*
 * Identifies the database product by name, with Unknown for anything else.
 */
package com.valletra.repository;

public enum DBProductionType {
    Mysql("mysql"),
    SqlServer("sqlserver"),
    Unknown("unknown");

    private String name;

    private DBProductionType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares ignoring case, so SQLSERVER gives SqlServer; unmatched names give Unknown, and name
     * must not be null.
     */
    public static DBProductionType getByName(String name) {
        for (DBProductionType t : DBProductionType.values()) {
            if (name.equalsIgnoreCase(t.getName()))
                return t;
        }
        return Unknown;
    }
}
