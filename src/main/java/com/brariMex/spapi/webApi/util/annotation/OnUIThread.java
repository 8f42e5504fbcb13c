package com.brariMex.spapi.webApi.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that a method <em>must</em> be called on the UI thread of an Activity-based
 * application, when and if applicable.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface OnUIThread {
    /**
     * Provides a human-readable annotation explaining why the method is annotated as using UI.
     */
    String value();
}
