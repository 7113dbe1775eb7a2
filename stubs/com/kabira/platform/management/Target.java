// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.management;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of management targets. A command sets its columns, adds rows and ends with
 * {@link #commandComplete()} or {@link #commandFailed(String)}: the first of these decides the
 * outcome, later calls change nothing.
 */
public abstract class Target {
    private final Object m_lock = new Object();
    private final List<String> m_columns = new ArrayList<>();
    private final List<String[]> m_rows = new ArrayList<>();
    private boolean m_done;
    private boolean m_failed;
    private String m_message;

    /**
     * Sets the output columns.
     * @param columns the columns, in row value order
     */
    protected void setColumns(List<ColumnInfo> columns) {
        synchronized (m_lock) {
            m_columns.clear();
            for (ColumnInfo column : columns) {
                m_columns.add(column.getName());
            }
        }
    }

    /**
     * Adds an output row.
     * @param row one value per column
     */
    protected void addRow(String[] row) {
        synchronized (m_lock) {
            m_rows.add(row);
        }
    }

    /**
     * Ends the command with a failure, unless it has already ended.
     * @param message the failure text
     */
    protected void commandFailed(String message) {
        end(true, message);
    }

    /**
     * Ends the command successfully, unless it has already ended.
     */
    protected void commandComplete() {
        end(false, null);
    }

    private void end(boolean failed, String message) {
        synchronized (m_lock) {
            if (!m_done) {
                m_done = true;
                m_failed = failed;
                m_message = message;
                m_lock.notifyAll();
            }
        }
    }

    // Waits until the command has ended, at most timeoutMillis, and gives its result.
    CommandRunner.Result awaitResult(long timeoutMillis) {
        final long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (m_lock) {
            while (!m_done) {
                final long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return CommandRunner.Result.failed("command did not complete");
                }
                try {
                    m_lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return CommandRunner.Result.failed("interrupted while waiting for the command");
                }
            }
            return new CommandRunner.Result(!m_failed, m_message, m_columns, m_rows);
        }
    }
}
