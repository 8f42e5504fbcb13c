package com.lanmelin.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to indicate that it can result in an ANR
 * (freezes and force-closes).
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface CausesANR {
	/**
	 * Get a description stating the reason for this method causing an ANR.
	 * @return a descriptive explanation for why this method causes ANRs.
	 */
	String value() default "";
}
