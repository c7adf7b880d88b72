/*
 * Switches tool power by sending one-line secondary programs that call set_tool_voltage with 0, 24
 * or 12; setSendRobotProgram must be called first.
 */
package ixvaTec;

public class ToolVoltage {
    private SendRobotProgram sendRobotProgram;

    public void powerGripperOFF() {
        sendRobotProgram.secondaryProgram("set_tool_voltage(0)");
    }

    public void powerGripperON() {
        sendRobotProgram.secondaryProgram("set_tool_voltage(24)");
    }

    public void powerGripperLow() {
        sendRobotProgram.secondaryProgram("set_tool_voltage(12)");
    }

    public void setSendRobotProgram(SendRobotProgram sendRobotProgram) {
        this.sendRobotProgram = sendRobotProgram;
    }
}
