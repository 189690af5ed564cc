// Stand-in for xUtils 2 (com.lidroid.xutils): the global registry of field types DbUtils stores through a ColumnConverter.
package com.lidroid.xutils.db.converter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ColumnConverterFactory {
    /**
     * Starts empty here. xUtils 2 registers converters for primitives, String, Date and others up
     * front.
     */
    private static final Map<Class, ColumnConverter> converters = new ConcurrentHashMap<Class, ColumnConverter>();

    public static void registerColumnConverter(Class columnType, ColumnConverter columnConverter) {
        converters.put(columnType, columnConverter);
    }

    /** The converter registered for columnType, or null. */
    public static ColumnConverter getColumnConverter(Class columnType) {
        return converters.get(columnType);
    }
}
