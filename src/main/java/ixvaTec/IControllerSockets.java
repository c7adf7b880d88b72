/*
 * Controller connection lifecycle: connect, connect only when needed, disconnect, and reconnect
 * the dashboard.
 */
package ixvaTec;

public interface IControllerSockets {
    void connect() throws InterruptedException;
    void connectIfNeeded() throws InterruptedException;
    void disconnect();

    void dashReconnect() throws InterruptedException;
}
