/*
 * Eagerly created single instance that stores one IHardwareHandler. getHardwareHandler throws
 * IllegalArgumentException through Spring's Assert until setHardwareHandler has been given a
 * non-null handler.
 */
package ixvaTec;

import org.springframework.util.Assert;

/*
 * Singleton holder for the hardware handler.
 */
public class HardwareHandlerHolder {
    private static final HardwareHandlerHolder HARDWAREHANDLER_HOLDER = new HardwareHandlerHolder();
    private IHardwareHandler hardwareHandler;
    
    private HardwareHandlerHolder() {
        
    }
    
    public static HardwareHandlerHolder getInstance() {
        return HARDWAREHANDLER_HOLDER;
    }
    
    public IHardwareHandler getHardwareHandler() {
        Assert.notNull(hardwareHandler, "hardwareHandler is not set yet");
        return hardwareHandler;
    }
    
    public void setHardwareHandler(IHardwareHandler hardwareHandler) {
        this.hardwareHandler = hardwareHandler;
    }
}
