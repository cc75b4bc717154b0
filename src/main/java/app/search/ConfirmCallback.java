/*
 * Action that SearchFragment's confirm dialog runs when its neutral button is pressed.
 */
package app.search;

interface ConfirmCallback {
    void run();
}
