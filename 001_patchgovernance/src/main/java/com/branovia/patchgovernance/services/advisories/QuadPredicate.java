/*
 * A boolean test of four arguments, usable as a lambda.
 */
package com.branovia.patchgovernance.services.advisories;

@FunctionalInterface
public interface QuadPredicate<A, B, C, D> {

    boolean test(A a, B b, C c, D d);
}
