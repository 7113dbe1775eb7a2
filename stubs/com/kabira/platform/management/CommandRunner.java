// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.management;

import com.kabira.platform.Engine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs administration commands typed as an operator would:
 * {@code COMMAND TARGET [name=value ...]}, for example {@code display partition name=P1}.
 * Values may not contain spaces.
 */
public final class CommandRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandRunner.class);
    private static final long TIMEOUT_MILLIS = 60_000;

    private final Map<String, Class<? extends Target>> m_targets = new HashMap<>();

    /**
     * Creates a runner for the given targets.
     * @param targets classes annotated with {@link ManagementTarget}
     */
    @SafeVarargs
    public CommandRunner(Class<? extends Target>... targets) {
        for (Class<? extends Target> target : targets) {
            m_targets.put(target.getAnnotation(ManagementTarget.class).name(), target);
        }
    }

    /**
     * Runs one command on a new instance of its target with {@link Engine#run(Runnable)} and
     * waits, at most 60 seconds, for it to complete or fail.
     * @param line the command line
     * @return the outcome; errors in the line are reported as a failed result
     */
    public Result run(String line) {
        LOGGER.debug("Running command: {}", line);
        final String[] words = line.trim().split("\\s+");
        if (words.length < 2) {
            return Result.failed("usage: COMMAND TARGET [name=value ...]");
        }
        final Class<? extends Target> targetClass = m_targets.get(words[1]);
        if (targetClass == null) {
            return Result.failed("unknown target " + words[1]);
        }
        Method command = null;
        for (Method method : targetClass.getMethods()) {
            if (method.getName().equals(words[0]) && method.isAnnotationPresent(Command.class)) {
                command = method;
            }
        }
        if (command == null) {
            return Result.failed("unknown command " + words[0] + " for target " + words[1]);
        }

        final Map<String, String> given = new LinkedHashMap<>();
        for (String word : Arrays.asList(words).subList(2, words.length)) {
            final int equals = word.indexOf('=');
            if (equals <= 0) {
                return Result.failed("expected name=value, got " + word);
            }
            given.put(word.substring(0, equals), word.substring(equals + 1));
        }

        final java.lang.reflect.Parameter[] parameters = command.getParameters();
        final Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            final Parameter spec = parameters[i].getAnnotation(Parameter.class);
            String text = given.remove(spec.name());
            if (text == null && !spec.defaultValue().value().equals(Default.NO_DEFAULT)) {
                text = spec.defaultValue().value();
            }
            if (text != null) {
                arguments[i] = convert(parameters[i].getType(), text);
                if (arguments[i] == null) {
                    return Result.failed("invalid value " + text + " for parameter " + spec.name());
                }
            }
        }
        if (!given.isEmpty()) {
            return Result.failed("unknown parameter " + given.keySet().iterator().next()
                    + " for command " + words[0] + " " + words[1]);
        }

        final Method method = command;
        final Target[] target = new Target[1];
        try {
            Engine.run(() -> target[0] = invoke(targetClass, method, arguments));
        } catch (RuntimeException e) {
            LOGGER.debug("Command failed: {}", line, e);
            return Result.failed(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return target[0].awaitResult(TIMEOUT_MILLIS);
    }

    // A String, Boolean, Long or enum from its text, or null if the text is not valid for the type.
    private static Object convert(Class<?> type, String text) {
        if (type == String.class) {
            return text;
        }
        if (type == Boolean.class) {
            return text.equalsIgnoreCase("true") ? Boolean.TRUE
                    : text.equalsIgnoreCase("false") ? Boolean.FALSE : null;
        }
        if (type == Long.class) {
            try {
                return Long.valueOf(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(text)) {
                    return constant;
                }
            }
        }
        return null;
    }

    // Makes the target and runs the command; a failure inside the command is rethrown unchecked.
    private static Target invoke(Class<? extends Target> targetClass, Method method, Object[] arguments) {
        try {
            final Constructor<? extends Target> constructor = targetClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            final Target target = constructor.newInstance();
            method.setAccessible(true);
            method.invoke(target, arguments);
            return target;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run " + method.getName() + ": " + e, e);
        }
    }

    /**
     * The outcome of a command.
     */
    public static final class Result {
        /** Whether the command completed rather than failed. */
        public final boolean ok;
        /** The failure text, or null. */
        public final String message;
        /** The column names. */
        public final List<String> columns;
        /** The rows, one value per column. */
        public final List<String[]> rows;

        Result(boolean ok, String message, List<String> columns, List<String[]> rows) {
            this.ok = ok;
            this.message = message;
            this.columns = List.copyOf(columns);
            this.rows = List.copyOf(rows);
        }

        static Result failed(String message) {
            return new Result(false, message, List.of(), List.of());
        }

        /**
         * @return the columns and rows as an aligned text table, or the failure, or
         *         "Command completed." for a command without output
         */
        @Override
        public String toString() {
            if (!ok) {
                return "Command failed: " + message;
            }
            final List<String[]> lines = new ArrayList<>();
            lines.add(columns.toArray(new String[0]));
            lines.add(null);
            lines.addAll(rows);
            int count = 0;
            for (String[] cells : lines) {
                count = Math.max(count, cells == null ? 0 : cells.length);
            }
            final int[] widths = new int[count];
            for (String[] cells : lines) {
                for (int i = 0; cells != null && i < cells.length; i++) {
                    widths[i] = Math.max(widths[i], cell(cells, i).length());
                }
            }
            final StringBuilder table = new StringBuilder();
            for (String[] cells : lines) {
                final StringBuilder text = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    final String value = cells == null ? "-".repeat(widths[i]) : cell(cells, i);
                    text.append(value).append(" ".repeat(widths[i] - value.length() + 2));
                }
                table.append(text.toString().stripTrailing()).append('\n');
            }
            return columns.isEmpty() && rows.isEmpty() ? "Command completed.\n" : table.toString();
        }

        private static String cell(String[] cells, int i) {
            return i < cells.length && cells[i] != null ? cells[i] : "";
        }
    }
}
