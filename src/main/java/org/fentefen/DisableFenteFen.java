package org.fentefen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Suppress warnings from Fentefen for specific classes and methods.
 *
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface DisableFenteFen {

    /**
     * Warnings to suppress.
     *
     * @return the warnings to disable
     */
    String[] value();

}
