// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.annotation;

import com.kabira.platform.Transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a void instance method whose calls are queued and run later by the engine.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Asynchronous {
    /** @return the isolation level the call runs with (accepted, changes nothing) */
    Transaction.IsolationLevel isolationLevel() default Transaction.IsolationLevel.SERIALIZABLE;
}
