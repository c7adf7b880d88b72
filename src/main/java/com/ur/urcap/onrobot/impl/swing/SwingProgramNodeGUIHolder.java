/*
 * Keeps one shared holder for the program node's Swing GUI. The GUI reference must be set before
 * it is read, because reads fail while it is unset.
 */
package com.ur.urcap.onrobot.impl.swing;

import com.valrovio.gui.swing.programnode.URCapSwingProgramNodeGUI;

import org.springframework.util.Assert;

public class SwingProgramNodeGUIHolder {

    private static final SwingProgramNodeGUIHolder GUI_HOLDER = new SwingProgramNodeGUIHolder();

    private URCapSwingProgramNodeGUI swingProgramNodeGUI;

    private SwingProgramNodeGUIHolder() {
    }

   /**
    * Returns the single eager instance, so every caller shares one GUI reference.
    */
   public static SwingProgramNodeGUIHolder getInstance() {
           return GUI_HOLDER;
   }

    public URCapSwingProgramNodeGUI getGUI() {
        // Spring's Assert.notNull throws IllegalArgumentException when the GUI was never set.
        Assert.notNull(swingProgramNodeGUI, "swingProgramNodeGUI is not set yet");
        return swingProgramNodeGUI;
    }
    
    public void setSwingProgramNodeGUI (URCapSwingProgramNodeGUI swingProgramNodeGUI){
    		this.swingProgramNodeGUI = swingProgramNodeGUI;
    }
    
}
