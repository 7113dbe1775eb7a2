// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link com.kabira.platform.management.Target} subclass as a management target.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ManagementTarget {
    /**
     * @return the target name an operator types
     */
    String name();

    /**
     * @return what the target manages
     */
    String description();

    /**
     * @return the entities it manages
     */
    ManagedEntity[] managedEntities();
}
