/*
 * Orders for RadioManager: DEFAULT keeps the server's order, and the rest sort by popularity or by
 * name.
 */
package hu.welvirel.onlineradioapplication.model;

public enum OrderState {
    DEFAULT, POP_ASC, POP_DESC, LETTER_ASC, LETTER_DESC
}
