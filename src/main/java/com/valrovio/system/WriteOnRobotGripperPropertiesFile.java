/*
 * Records the chosen gripper model as a one-line properties file in the location the Activator
 * reads at start.
 */
package com.valrovio.system;

import com.valrovio.model.ModelId;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class WriteOnRobotGripperPropertiesFile
{
    private static final File propertyFilePath = new File("/home/onrobot/onrobot.gripper.properties");

    public void writePropertiesFile(ModelId modelId)
    {
        File parentDirs = propertyFilePath.getParentFile();
        // The isDirectory check afterwards covers both a folder that already existed and one just
        // created.
        parentDirs.mkdirs();
        if (!parentDirs.isDirectory()) {
            System.out.println("Failed to "+parentDirs+".mkdirs()");
            return;
        }

        try {
            PrintWriter writer = new PrintWriter(propertyFilePath);
            // Writes gripper.model=<enum name>, which the Activator parses back with
            // ModelId.valueOf.
            writer.print("gripper.model="+modelId.name()+"\n");
            writer.close();
        } catch (FileNotFoundException e) {
            System.out.println("Failed to write "+propertyFilePath);
            e.printStackTrace();
            return;
        }

    }
}
