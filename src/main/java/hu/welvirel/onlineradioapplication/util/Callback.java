/*
 * A single-method listener that receives one value and can be written as a lambda.
 */
package hu.welvirel.onlineradioapplication.util;

public interface Callback<T> {
    void handle(T value);
}
