package ixvaTec;

import java.util.ArrayList;
import java.util.List;

public class SendRobotProgram {
    private IControllerSockets controllerSockets;
    private IControllerSocket controllerSocket;

    private void connectIfNeeded() {
        try {
            controllerSockets.connectIfNeeded();
        } catch (Exception e) {
            System.out.println("Socket connection failed: ");
            e.printStackTrace();
        }
    }

    /**
     * A failed connect is only logged, and the write is still attempted.
     */
    private void writeToRobot(String cmd) {
        connectIfNeeded();
        controllerSocket.writeBytes(cmd);
    }

    /**
     * Sent unchanged, so the caller must supply a complete program.
     */
    public void primaryProgram(String program) {
        writeToRobot(program);
    }

    /**
     * Each line is tab-indented inside "def prog():" and "end".
     */
    public void primaryProgram(ArrayList<String> input) {
        String s = "def prog():\n";
        for (String line: input) {
            s += "\t" + line + "\n";
        }
        s += "end\n";
        writeToRobot(s);
    }

    /**
     * Only the first line of a multi-line input gets indented.
     */
    public void secondaryProgram(String input) {
        String s = "sec prog():\n";
        s += "\t";
        s += input;
        s += "\n";
        s += "end\n";
        writeToRobot(s);
    }


    /**
     * Wraps the given lines in a secondary program and sends it to the controller.
     *
     * @param progBody is the "body of the program", not a complete secondary program.
     *                 Each line is indented with "\t" and gets a "\n" appended if it has none.
     */
    public void secondaryProgram(List<String> progBody) {
        StringBuilder sb = new StringBuilder();
        sb.append("sec prog():\n");
        for (String line : progBody) {
            sb.append("\t").append(line);
            if (!line.endsWith("\n"))
                sb.append("\n");
        }
        sb.append("end\n");
        writeToRobot(sb.toString());
    }

    /**
     * No wrapping is added.
     */
    public void sendLine(String cmd) {
        writeToRobot(cmd);
    }

    public void setControllerSockets(IControllerSockets controllerSockets) {
        this.controllerSockets = controllerSockets;
    }

    public void setControllerSocket(IControllerSocket controllerSocket) {
        this.controllerSocket = controllerSocket;
    }
}
