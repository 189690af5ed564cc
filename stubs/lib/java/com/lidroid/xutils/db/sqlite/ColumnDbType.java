// Stand-in for xUtils 2 (com.lidroid.xutils): SQLite column types of DbUtils tables.
package com.lidroid.xutils.db.sqlite;

public enum ColumnDbType {
    /**
     * Only two types here. xUtils 2 also has REAL and BLOB.
     */
    INTEGER, TEXT
}
