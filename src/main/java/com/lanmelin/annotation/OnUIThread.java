package com.lanmelin.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to indicate that it will execute on the UI thread.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface OnUIThread {
	/**
	 * Get a description stating the reason for this method operating on the UI thread.
	 * @return a descriptive explanation for why this method operates on the UI thread.
	 */
	String value() default "";
}
