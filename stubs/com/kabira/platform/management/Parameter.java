// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a command parameter, given on the command line as {@code name=value}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {
    /**
     * @return the parameter name
     */
    String name();

    /**
     * @return what the parameter means
     */
    String description();

    /**
     * @return whether the parameter must be given
     */
    boolean required() default false;

    /**
     * @return the value used when the parameter is not given
     */
    Default defaultValue() default @Default(Default.NO_DEFAULT);
}
