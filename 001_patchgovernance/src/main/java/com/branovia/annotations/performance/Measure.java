package com.branovia.annotations.performance;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a bean method whose run time is logged (see MeasureAspect). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Measure {

    /** What the method does, for the log line; the method name when empty. */
    String description() default "";
}
