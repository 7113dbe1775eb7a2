// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a management target as a command; the method name is the command name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {
    /**
     * @return what the command does
     */
    String description();

    /**
     * @return whether the command is listed to operators
     */
    boolean visible() default true;
}
