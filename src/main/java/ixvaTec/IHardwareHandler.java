package ixvaTec;

import obtaVex.ControllerStatus;

/**
 * The start, join, interrupt, isAlive and getState methods mirror java.lang.Thread. haltRobot is
 * invoked on safety activation before the dialog script starts.
 */
public interface IHardwareHandler {

    void clearGripDirection();

    void kill() throws InterruptedException;

    void setPaylod(float weight, boolean set);

    boolean gripper_action(int input_force, int input_position, boolean update_dword, boolean check_joints_still, boolean check_position_reached);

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
