/*
 * Connection to the robot controller that sends raw strings through writeBytes.
 */
package ixvaTec;

public interface IControllerSocket {
    void connectController() throws InterruptedException;
    boolean isConnected();
    void disconnectControl();
    void writeBytes(String sendString);
}
