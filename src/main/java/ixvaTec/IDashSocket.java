/*
 * Dashboard connection that can send a command on its own, or send it and return the reply as a
 * string.
 */
package ixvaTec;

public interface IDashSocket {
    void connectDash() throws InterruptedException;
    boolean isDashConnected();
    void disconnectDash();
    void writeDash(String command) throws InterruptedException;
    String writeReadDashString(String command) throws InterruptedException;
}
