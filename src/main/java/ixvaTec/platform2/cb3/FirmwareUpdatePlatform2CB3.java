/*
 * Reports firmware update as unavailable: isFirmwareUpdateAvailable is false, while updateFW,
 * getUpdateProgress and getConfirmUpdatePart2 throw UnsupportedOperationException, so callers must
 * check availability first. Resetting progress does nothing, and the query pause is a fixed 100.
 */
package ixvaTec.platform2.cb3;

import ixvaTec.IFirmwareUpdate;

/**
 * FW update is not supported on RG 2.0 when used on CB3
 *
 */
public class FirmwareUpdatePlatform2CB3 implements IFirmwareUpdate {

	@Override
	public boolean updateFW() {
		throw new UnsupportedOperationException("Firmware Update is not supported for RG 2.0 on CB3");
	}

	@Override
	public int getUpdateProgress() {
		throw new UnsupportedOperationException("Firmware Update is not supported for RG 2.0 on CB3");
	}

	@Override
	public void resetUpdateProgress() {
	}

	@Override
	public boolean isFirmwareUpdateAvailable() {
		return false;
	}

	@Override
	public String getConfirmUpdatePart2() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getProgressQueryPause() {
		return 100;
	}

}
