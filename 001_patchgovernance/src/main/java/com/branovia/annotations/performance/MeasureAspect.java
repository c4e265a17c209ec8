/*
 * Times each call of a method annotated with @Measure and logs the elapsed milliseconds at debug
 * level; when debug is off, the call simply proceeds untimed.
 */
package com.branovia.annotations.performance;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/** Logs the run time of @Measure methods (logger "com.branovia.performance", debug level). */
@Aspect
@Component
public class MeasureAspect {

    private static final Logger logger = LoggerFactory.getLogger("com.branovia.performance");

    @Around("@annotation(measure)")
    public Object measure(ProceedingJoinPoint joinPoint, Measure measure) throws Throwable {
        // Checking first skips the clock reads when nothing would be logged.
        if (!logger.isDebugEnabled()) {
            return joinPoint.proceed();
        }
        long start = System.nanoTime();
        try {
            return joinPoint.proceed();
        } finally {
            String what = measure.description().isEmpty() ? joinPoint.getSignature().toShortString() : measure.description();
            // The finally block logs even when the call throws. Integer division truncates, so
            // 1,999,999 ns logs as 1 ms.
            logger.debug("{} took {} ms", what, (System.nanoTime() - start) / 1_000_000);
        }
    }
}
