/*
 * Runs as a thread that waits on loopback port 55322 for one connection from the update script and
 * turns its text messages into progress figures. run accepts a single client, then reads messages
 * until one reports DONE. readProgress maps each read to an UpdateStatus, and run stores
 * IN_PROGRESS values in the volatile updateProgress for other threads to poll. isDone turns true
 * once DONE arrives, and close lets another thread stop the wait.
 */
package ixvaTec;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class UpdateServer extends Thread {
    private volatile Socket socket;
    private volatile ServerSocket listener;
    private DataInputStream input;
    private volatile int updateProgress;
    private volatile boolean done;

    /**
     * Not synchronized on this thread object, so that join(timeout) can return while it waits.
     */
    @Override
    public void run() {
        try {
            InetAddress addr = InetAddress.getByName("127.0.0.1");
            // Backlog 1 with a loopback bind address, so only local clients can connect.
            listener = new ServerSocket(55322, 1, addr);
            socket = listener.accept();
            // The listener closes after the first accept, so no further clients are taken.
            listener.close();
            // Reads block for at most 60 s; a timeout surfaces as an IOException inside
            // readProgress, which then returns DONE and ends the loop.
            socket.setSoTimeout(60000);
            input = new DataInputStream(socket.getInputStream());
            ProgressClass progress;
            do {
                progress = readProgress();
                if (progress != null) {
                    switch (progress.status) {
                        case IN_PROGRESS:
                            // The float is truncated, so "42.7" is stored as 42.
                            updateProgress = (int) progress.value;
                            System.out.println("progress " + updateProgress);
                            break;
                        default:
                            break;
                    }
                    System.out.println(progress.status.toString());

                }
            } while (progress.status != UpdateStatus.DONE);
            // Reached only after a DONE status, which failed reads and end of stream also produce.
            input.close();
            socket.close();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                System.out.println("gripper init end waitwas interrupted:");
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("AssignmentToMethodParameter")
    private synchronized ProgressClass readProgress() {
        byte[] messageByte = new byte[1000];
        int bytesRead = 0;
        String messageString = "";
        ProgressClass returnValue = new ProgressClass();
        try {
            bytesRead = input.read(messageByte);
        } catch (IOException e) {
            return returnValue;
        }
        if (bytesRead < 0) {
            return returnValue;
        }
        messageString += new String(messageByte, 0, bytesRead);
        System.out.println("Status message: " + messageString);
        if (messageString.endsWith("DONE")) { // also when the last progress came in the same read
            returnValue.status = UpdateStatus.DONE;
            done = true;
        } else if (messageString.equals("READY")) {
            // Only an exact "READY" matches; any other text goes on to number parsing.
            returnValue.status = UpdateStatus.READY;
        } else {
            try {
                // Any other text must be a plain float such as "42.5" to count as progress.
                returnValue.value = Float.parseFloat(messageString);
                returnValue.status = UpdateStatus.IN_PROGRESS;
            } catch (NumberFormatException e) {
                returnValue.status = UpdateStatus.ERROR; // not read: the loop waits for the next message
            }
        }
        return returnValue;
    }

    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    private class ProgressClass {
        private float value;
        private UpdateStatus status = UpdateStatus.DONE;
    }

    public int getUpdateProgress() {
        return updateProgress;
    }

    public void resetUpdateProgress() {
        // Only clears the stored figure; the thread and its connection are left as they are.
        updateProgress = 0;
    }

    /**
     * True once the update script has reported DONE.
     */
    public boolean isDone() {
        return done;
    }

    /**
     * Stops waiting for the update script: closes the listener, and the connection if there is one.
     */
    public void close() {
        // Closing the listener unblocks a pending accept, and closing the socket unblocks a
        // pending read. run then ends either through its IOException handler or through the DONE
        // status that a failed read returns.
        try {
            if (listener != null) listener.close();
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
