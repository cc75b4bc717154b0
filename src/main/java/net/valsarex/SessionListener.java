/*
 * Declares what a session's owner implements: two state checks, isOpen and isClosed, a set of on…
 * callbacks taking Session, request, response, frame, header or String arguments, and accessors
 * for the underlying java.net.Socket and the current Session. Behaviour comes from
 * implementations.
 */
package net.valsarex;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

import r2.F_2;
import r2.K_2;
import r2.x_2;
import r2.z_2;

public interface SessionListener {
    boolean isClosed();

    boolean isOpen();

    void onAck(z_2 frame);

    void onCancel(K_2 request);

    void onData(r2.k_2 headers);

    void onEnd(Session stream);

    /**
     * This is the only callback here that also receives an IOException.
     */
    void onFailure(K_2 request, F_2 response, IOException exception);

    void onFrames(z_2 frame, List frames);

    void onGoAway(Ping ping);

    void onHeaders(r2.k_2 headers);

    void onMessage(String str);

    void onOpen();

    void onPing(Ping ping);

    void onRequest(r2.k_2 headers, K_2 request);

    void onReset(Session stream);

    void onResponse(K_2 request, F_2 response);

    void onSettingsReceived(x_2 settings);

    void onStatus(String str, List frames);

    void onStreamClosed(Session stream);

    void onStreamReset(Session stream);

    void onTrailers(K_2 headers);

    void onWindowUpdate(Session stream);

    Socket socket();

    Session stream();
}
