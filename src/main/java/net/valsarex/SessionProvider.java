/*
 * Exposes a JsonUtil and a Session to callers through two getters.
 */
package net.valsarex;

public interface SessionProvider {
    JsonUtil getJsonUtil();

    Session getSession();
}
