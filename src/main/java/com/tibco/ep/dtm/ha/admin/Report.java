package com.tibco.ep.dtm.ha.admin;

import com.tibco.ep.dtm.management.ColumnType;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Report holding column names, column types and rows.
 */
public class Report {

    /**
     * These are parallel structures. Column names and column types match by index, and each row
     * holds one value per column name.
     */
    final ArrayList<String> m_columnNames = new ArrayList<>();
    final ArrayList<ColumnType> m_columnTypes;
    final ArrayList<String[]> m_rows;

    /**
     * Constructs a report object with the given column names.
     *
     * @param columnNames the column names
     * @param columnTypes the column types
     */
    public Report(String[] columnNames, ColumnType[] columnTypes) {
        // The array contents are copied into the lists, so later changes to the caller's arrays do
        // not alter the columns.
        m_columnNames.addAll(Arrays.asList(columnNames));
        m_columnTypes = new ArrayList<>();
        m_columnTypes.addAll(Arrays.asList(columnTypes));
        m_rows = new ArrayList<>();
    }

    /**
     * Adds a row to the report.  Each row is expected to
     * contain the same number of values as there are columns.
     * @param row the row to be added
     */
    public void addRow(String[] row) {
        // Checked only when assertions are enabled. Otherwise a row of the wrong length is stored
        // as is.
        assert (row.length == m_columnNames.size());

        m_rows.add(row);
    }

}
