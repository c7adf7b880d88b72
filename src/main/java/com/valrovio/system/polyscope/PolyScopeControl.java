/*
 * restart runs pkill -f java, which signals every process whose full command line contains java;
 * if it cannot be launched, its output is logged.
 */
package com.valrovio.system.polyscope;

import com.valrovio.process.ExternalProcess;

import java.io.IOException;

public class PolyScopeControl
{
    public void restart() {
        ExternalProcess p = new ExternalProcess("pkill","-f","java");
        try {
            p.start();
        } catch (IOException e) {
            System.out.println("pkill -f java failed: ["+p.getStdErrAsString() + "], [" + p.getStdOutAsString() + "]\n");
            return;
        }
    }
}
