/*
 * Polls a scaled voltage in a loop, maps each reading to a SafetyActivation through the injected
 * ranges, and sends level changes to the injected handler. A new safety level is reported only
 * after 15 matching readings taken 10 ms apart. A return to a non-safety level is reported once,
 * as NO_SWITCHES_ACTIVATED. All three setters must be called before run(), which stops on
 * setRunning(false) or a thread interrupt.
 */
package com.valrovio.safetyswitches.analoginput;

import com.valrovio.debug.DebugLog;
import com.valrovio.safetyswitches.SafetyActivation;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Read the gripper's analog in voltage and raise Safety.
 * <ul>
 * <li>read() the voltage
 * <li>determine the SafetyActivation level
 * <li>determine if reading is stable
 * <li>if changed activation, report it to the safety activation handler
 * </ul>
 *
 */
public class AnalogSafetyVoltageHandler implements Runnable
{
    private IScaledAnalogVoltageProvider scaledAnalogVoltageProvider;

    private AnalogVoltageSafetyRanges analogVoltageSafetyRanges;
    
    private ISafetyActivationHandler safetyActivationHandler;

    /**
     * Shared across instances: it goes up on each construction and down when a run loop ends.
     */
    private static AtomicInteger instanceId = new AtomicInteger();
    /**
     * Volatile so that a setRunning(false) call from another thread is seen by the loop.
     */
    private volatile boolean running;
    private int myInstanceId;

    public AnalogSafetyVoltageHandler()
    {
        myInstanceId = instanceId.incrementAndGet();
        DebugLog.log(this, "started instance",myInstanceId);
    }

    /**
     * An interrupt here is printed and the thread's interrupt flag set again, so the run loop ends.
     */
    private void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * The float is widened to double for the lookup. A NaN reading matches no range, and the
     * IllegalStateException it raises ends run().
     */
    private SafetyActivation convertVoltageToSafety(float voltage)
    {
        return analogVoltageSafetyRanges.findVoltageRange(voltage).getSafetyActivation();
    }
    
    /**
     * The last level passed to the handler, or null when none is active, so an unchanged level is
     * not reported again.
     */
    private SafetyActivation reportedSafety = null;
    
    @Override
    public void run()
    {
        // Setting running to true here means a setRunning(false) made before run() starts has no
        // effect.
        running = true;
        reportedSafety = null;
        DebugLog.log(this,"starting run() loop",myInstanceId);
        // An interrupt caught in sleep() sets the flag again, so this check ends the loop on the
        // next pass.
        while(running && !Thread.interrupted())
        {
            float volt = scaledAnalogVoltageProvider.getScaledVoltage();

            SafetyActivation safety = convertVoltageToSafety(volt);
            
            if (!safety.isSafetyLevel())
            {
                // NO_SWITCHES_ACTIVATED is sent only on the change away from a reported safety
                // level, not on every quiet reading.
                if (reportedSafety != null)
                {
                    DebugLog.log(this,"No safety is activated now",myInstanceId);
                    try
                    {
                        safetyActivationHandler.safetyActivated(SafetyActivation.NO_SWITCHES_ACTIVATED,volt);
                    } catch (InterruptedException e)
                    {
                        DebugLog.log(this,"AnalogSafetyVoltageHandler: caught InterruptedException and stopping run() loop");
                        Thread.currentThread().interrupt();
                        running = false;
                    }
                    // Cleared even if the handler was interrupted, so the next safety level counts
                    // as new.
                    reportedSafety = null;
                }
                sleep(20);
                continue;
            }

            if (safety.equals(reportedSafety))
            {
                // safety is already activated so do nothing
                sleep(20);
                continue;
            }
            DebugLog.log(this,"Safety voltage read: "+ safety,myInstanceId);
            
            // read that sensed safety voltage 15 times
            int countDown = 15;
            int sleepMS = 10;
            boolean sameRead = false;
            float volt2;
            SafetyActivation safety2;
            // The loop keeps going while the readings match. With countDown at 15, the loop stops
            // after the 15th matching read, when countDown reaches 0, after about 150 ms of
            // sleeps. The first mismatch stops it early with sameRead false.
            do
            {
                sleep(sleepMS);
                volt2 = scaledAnalogVoltageProvider.getScaledVoltage();
                safety2 = convertVoltageToSafety(volt2);
                
                sameRead = safety.equals(safety2);
            } while (sameRead && --countDown > 0);
            
            // if the voltages are the same 15 times in a row, a safety was really activated
            
            if (sameRead)
            {
                // The reported voltage is the last confirming reading, volt2.
                try
                {
                    reportSafety(safety,volt2); // yes, report the safety activation
                } catch (InterruptedException e)
                {
                    DebugLog.log(this,"AnalogSafetyVoltageHandler: caught InterruptedException from reportSafety stopping run() loop");
                    Thread.currentThread().interrupt();
                    running = false;
                }
            }
            else
            {
                // Nothing is reported, and the outer loop starts again with a fresh reading.
                DebugLog.log(this, "Not sameRead"+", countDown="+countDown+" first="+safety+", different="+safety2);
            }
        }
        DebugLog.log(this,"run() loop ended",myInstanceId);
        instanceId.decrementAndGet();
    }
    
    private void reportSafety(SafetyActivation safety, float voltage) throws InterruptedException
    {
        // reportedSafety is updated only after the handler returns normally, so an interrupted
        // call leaves the previous level recorded.
        if (safety.equals(reportedSafety))
        {
            // the same safety is already activated so do nothing
        }
        else
        // safety is different so report it

        {
            safetyActivationHandler.safetyActivated(safety,voltage);
            reportedSafety = safety;
        }
    }

    /////////////////////////////////////////////////////////////////
    //
    // Dependency injection setters
    //
    /////////////////////////////////////////////////////////////////

    public void setScaledAnalogVoltageProvider(IScaledAnalogVoltageProvider scaledAnalogVoltageProvider)
    {
        this.scaledAnalogVoltageProvider = scaledAnalogVoltageProvider;
    }

    public void setAnalogVoltageSafetyRanges(AnalogVoltageSafetyRanges analogVoltageSafetyRanges)
    {
        this.analogVoltageSafetyRanges = analogVoltageSafetyRanges;
    }

    public void setSafetyActivationHandler(ISafetyActivationHandler safetyActivationHandler) { this.safetyActivationHandler = safetyActivationHandler; }

    /**
     * Used to stop the loop from outside; the loop checks the flag before each reading.
     */
    public void setRunning(boolean running)
    {
        this.running = running;
    }
}
