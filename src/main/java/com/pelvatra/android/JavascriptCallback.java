/*
 * Empty marker interface implemented by the JavaScript bridge classes.
 */
package com.pelvatra.android;

public interface JavascriptCallback {
}
