package com.evtatra.control.model;

/**
 * Database id shared by the stored entities: the int field named id is the table's
 * auto-increment key, so an entity read back keeps its row on saveOrUpdate.
 */
public class DBEntity {
    /**
     * Java's default of 0 on an entity built in code rather than read back.
     */
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
