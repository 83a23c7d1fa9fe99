/*
 * Names the two database processing modes and resolves a mode from its name.
 */
package com.valletra.repository;

public enum DBProcessingType {
    Indexing("indexing"),
    Background("background");

    private String name;

    DBProcessingType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches ignoring case, so INDEXING gives Indexing; an unknown name falls back to Indexing,
     * and name must not be null.
     */
    public static DBProcessingType getByName(String name) {
        for (DBProcessingType t : DBProcessingType.values()) {
            if (name.equalsIgnoreCase(t.getName()))
                return t;
        }
        return Indexing;
    }
}
