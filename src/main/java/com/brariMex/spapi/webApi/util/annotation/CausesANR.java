package com.brariMex.spapi.webApi.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Identifies operations that are known to potentially cause an Application Not Responding (ANR)
 * error.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface CausesANR {
    /**
     * Describes why the operation may cause an ANR. It is required because there is no default.
     */
    String value();
}
