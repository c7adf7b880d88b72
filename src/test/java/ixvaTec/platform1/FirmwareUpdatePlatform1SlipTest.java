package ixvaTec.platform1;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import ixvaTec.UpdateServer;

/** Resetting the progress before a new update clears what the last update server reported. */
public class FirmwareUpdatePlatform1SlipTest {
	@Test
	public void resetClearsProgressOfEarlierUpdate() throws Exception {
		FirmwareUpdatePlatform1 update = new FirmwareUpdatePlatform1();
		UpdateServer earlier = new UpdateServer() {
			private int progress = 100;

			@Override
			public int getUpdateProgress() {
				return progress;
			}

			@Override
			public void resetUpdateProgress() {
				progress = 0;
			}
		};
		Field f = FirmwareUpdatePlatform1.class.getDeclaredField("updateServer");
		f.setAccessible(true);
		f.set(update, earlier);

		update.resetUpdateProgress();

		assertEquals(0, update.getUpdateProgress());
	}
}
