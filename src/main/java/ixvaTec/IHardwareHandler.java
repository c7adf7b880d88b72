/*
 * Contract for the gripper hardware controller: grip and stop commands, payload, status LED, grip
 * direction, controller and gripper status, and robot halt. It also has start, interrupt, join,
 * getState and isAlive, mirroring java.lang.Thread, so an implementation can be a thread.
 */
package ixvaTec;

import obtaVex.ControllerStatus;

public interface IHardwareHandler {

    void clearGripDirection();

    void kill() throws InterruptedException;

    void setPaylod(float payload, boolean slave);

    boolean gripper_action(int width, int force, boolean slave, boolean interrupt_able, boolean depthCompensate);

    boolean stop_gripper_action();

    LED getStatusLED();

    boolean isAction_flag();

    GripDirection getGripDirection();

    boolean isAlive();

    void interrupt();
    void start();

    Thread.State getState();

    void join() throws InterruptedException;
    void join(long time) throws InterruptedException;

    ControllerStatus getControllerStatus();
    GripperStatus getGripperStatus();

    void haltRobot() throws InterruptedException;

}
