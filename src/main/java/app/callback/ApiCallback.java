/*
 * WriteCallback, and so a Retrofit Callback, under another name; it adds nothing.
 */
package app.callback;

import app.api.WriteCallback;

public interface ApiCallback<T> extends WriteCallback<T> {
}
