/*
 * Three named states, ORDER, LIKE and SEARCH, carrying no data of their own.
 */
package hu.welvirel.onlineradioapplication.model;

public enum ListState {
    ORDER, LIKE, SEARCH
}
