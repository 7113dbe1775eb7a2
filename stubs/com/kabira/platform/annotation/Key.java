// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a key of a managed class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Key {
    /** @return the key name */
    String name();

    /** @return the key fields, in key order */
    String[] fields();

    /** @return whether at most one object may hold a set of values */
    boolean unique() default true;

    /** @return whether results may be ordered by the key */
    boolean ordered() default false;
}
