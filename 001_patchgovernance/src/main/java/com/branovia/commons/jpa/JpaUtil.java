package com.branovia.commons.jpa;

import java.math.BigDecimal;

/** Reads the numbers native queries return (BigInteger, BigDecimal, Integer, Long...) as Long or Integer. */
public final class JpaUtil {

    private JpaUtil() {
    }

    /** Null stays null. */
    public static Long castToLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return new BigDecimal(value.toString().trim()).longValueExact();
    }

    /** Null stays null. */
    public static Integer castToInteger(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return new BigDecimal(value.toString().trim()).intValueExact();
    }
}
