// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

/**
 * Describes one column of a command's output.
 */
public final class ColumnInfo {
    private final String m_name;
    private final ColumnType m_type;
    private final String m_uniqueIdentifierParameter;

    private ColumnInfo(String name, ColumnType type, String uniqueIdentifierParameter) {
        m_name = name;
        m_type = type;
        m_uniqueIdentifierParameter = uniqueIdentifierParameter;
    }

    /**
     * @return the column name
     */
    public String getName() {
        return m_name;
    }

    /**
     * Builds column descriptions; reusable after {@link #reset()}.
     */
    public static class Builder {
        private String m_name;
        private ColumnType m_type;
        private String m_uniqueIdentifierParameter;

        /**
         * @param name the column name
         * @return this builder
         */
        public Builder withName(String name) {
            m_name = name;
            return this;
        }

        /**
         * @param type the column type
         * @return this builder
         */
        public Builder withType(ColumnType type) {
            m_type = type;
            return this;
        }

        /**
         * @param parameter the command parameter whose values this column holds
         * @return this builder
         */
        public Builder withUniqueIdentifierParameter(String parameter) {
            m_uniqueIdentifierParameter = parameter;
            return this;
        }

        /**
         * @return a column with the settings given so far
         */
        public ColumnInfo build() {
            return new ColumnInfo(m_name, m_type, m_uniqueIdentifierParameter);
        }

        /**
         * Clears every setting.
         * @return this builder
         */
        public Builder reset() {
            m_name = null;
            m_type = null;
            m_uniqueIdentifierParameter = null;
            return this;
        }
    }
}
