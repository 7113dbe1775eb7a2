// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The default value of a command parameter, as text.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Default {
    /**
     * The value meaning "no default".
     */
    String NO_DEFAULT = "\u0000no default\u0000";

    /**
     * @return the default value
     */
    String value();
}
