/*
 * Holds two values, with chained setters that return the pair itself. equals and hashCode both use
 * the two values, so a pair changed after it is put in a hash set or map may no longer be found
 * there.
 */
package com.branovia.utils;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

// Mutable pair of two values; equal when both values are equal, so it serves as a map key.
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Pair<F, S> {

    private F first;
    private S sec;

    public static <F, S> Pair<F, S> of(F first, S sec) {
        return new Pair<>(first, sec);
    }

    public Pair<F, S> setFirst(F first) {
        this.first = first;
        return this;
    }

    public Pair<F, S> setSec(S sec) {
        this.sec = sec;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Type arguments are erased at run time, so two pairs with equal values are equal whatever
        // their declared types.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(sec, other.sec);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, sec);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + sec + ")";
    }
}
