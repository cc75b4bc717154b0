/*
 * A Retrofit Callback under its own name; it adds no methods.
 */
package app.api;

import retrofit2.Callback;

public interface WriteCallback<T> extends Callback<T> {
}
