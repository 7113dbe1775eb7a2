// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method pinned to the local engine (accepted, changes nothing).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Pinned {
}
