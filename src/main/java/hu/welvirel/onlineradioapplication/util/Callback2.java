/*
 * A single-method listener that receives two values at once and can be written as a lambda.
 */
package hu.welvirel.onlineradioapplication.util;

public interface Callback2<A, B> {
    void handle(A first, B second);
}
