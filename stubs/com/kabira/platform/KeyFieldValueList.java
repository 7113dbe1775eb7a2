// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Field names and values, in the order added.
 */
public class KeyFieldValueList {
    private final Map<String, Object> m_values = new LinkedHashMap<>();

    /**
     * Creates an empty list.
     */
    public KeyFieldValueList() {
    }

    /**
     * Adds a field value.
     * @param fieldName the field name
     * @param value the value
     */
    public void add(String fieldName, Object value) {
        m_values.put(fieldName, value);
    }

    Map<String, Object> values() {
        return m_values;
    }
}
