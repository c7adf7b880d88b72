package obtaVex;

import com.ur.urcap.api.domain.io.AnalogIO;
import com.ur.urcap.api.domain.io.DigitalIO;
import com.ur.urcap.api.domain.io.IOFilterFactory;
import com.ur.urcap.onrobot.impl.URCapAPIHolder;

/**
 * Reads the gripper's tool IOs through the URCap API. The tool IO list is ordered: [0] tool
 * analog in 2, [1] tool analog in 3, [2] tool digital in 8, [3] tool digital in 9, [4] tool
 * digital out 8, [5] tool digital out 9.
 */
public class GripperIO {

	private GripperIO() {
	}

	private static Object toolIO(int index) {
		return URCapAPIHolder.getInstance().getAPI().getIOs().getIOs(IOFilterFactory.toolFilter()).toArray()[index];
	}

	/**
	 * Tool analog input 2 in volts: the finger position feedback.
	 */
	public static double getToolAn2() {
		return ((AnalogIO) toolIO(0)).getValue();
	}

	/**
	 * Tool analog input 3 in volts: the safety switch and slave grip signal.
	 */
	public static double getToolAn3() {
		return ((AnalogIO) toolIO(1)).getValue();
	}

	/**
	 * Tool digital input 8: high when the gripper has gripped.
	 */
	public static boolean getToolIn8() {
		return ((DigitalIO) toolIO(2)).getValue();
	}
}
