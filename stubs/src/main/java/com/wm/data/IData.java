// Stand-in for the Integration Server's pipeline, not the real class: see the README.
package com.wm.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A pipeline: named values, in the order they were put.
 */
public class IData {
    private final Map<String, Object> m_values = new LinkedHashMap<String, Object>();

    /**
     * The stub reads and writes values by key directly, while the Integration Server's IData is an
     * interface that reads and writes them through an IDataCursor.
     */
    public void put(String key, Object value) {
        m_values.put(key, value);
    }

    public Object get(String key) {
        return m_values.get(key);
    }

    public String toString() {
        return m_values.toString();
    }
}
