/*
 * Tests how HardwareVersion parses the bracketed, comma-separated report that readHWInfo takes,
 * for both platforms and for a report without version fields. It also tests the static
 * compareVersions, which compares dotted versions.
 */
package ixvaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valrovio.model.ModelId;

import org.junit.Test;

public class HardwareVersionTest {

	@Test
	public void readsPlatform1Report() {
		HardwareVersion hv = new HardwareVersion();
		// HW 1, FW 1.4, firmware and production date 2019-03-05 (7134), RG2, running number 1234
		hv.readHWInfo("[129,1,4,27,222,0,4,210,27,222,0,0,0,0,7,0,0,0,0,0]");
		assertEquals(ModelId.RG2, hv.getModelId());
		assertEquals(1, hv.getVersionHW());
		assertEquals("1.1.4 (2019-03-05)", hv.getVersion());
		assertEquals("1.1.4", hv.getGripperFirmwareVersionTriple());
		assertEquals("1000001234 (2019-03-05)", hv.getSerialNumber());
	}

	@Test
	public void readsPlatform2Report() {
		HardwareVersion hv = new HardwareVersion();
		// DOS dates 2019-03-05 (0x2665), P2RG6 (0x21), FW 1.2 build 3
		hv.readHWInfo("[129,1,2,38,101,33,4,210,38,101,0,0,0,0,3,0,0,0,0,0]");
		assertEquals(ModelId.P2RG6, hv.getModelId());
		assertEquals("1.2.3 (2019-03-05)", hv.getVersion());
		assertEquals("1.2.3", hv.getGripperFirmwareVersionTriple());
		assertEquals("1000001234 (2019-03-05)", hv.getSerialNumber());
	}

	@Test
	public void oldFirmwareReportsNoVersionFields() {
		HardwareVersion hv = new HardwareVersion();
		// This report gives "<1.4" and UNKNOWN where a version and a model would be.
		hv.readHWInfo("[1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]");
		assertEquals("<1.4", hv.getVersion());
		assertEquals(ModelId.UNKNOWN, hv.getModelId());
	}

	@Test
	public void comparesVersionsSegmentBySegment() {
		// A missing segment compares as 0, so 1.2 equals 1.2.0; segments compare as numbers, so
		// 1.10 is greater than 1.9, which string order would reverse.
		assertEquals(0, HardwareVersion.compareVersions("1.2", "1.2.0"));
		assertEquals(1, HardwareVersion.compareVersions("1.10", "1.9"));
		assertEquals(-1, HardwareVersion.compareVersions("1.1.4", "1.2.0"));
		try {
			// The empty segment after the last dot fails number parsing.
			HardwareVersion.compareVersions("1.2.", "1.2");
			fail("a trailing dot must throw");
		} catch (NumberFormatException expected) {
		}
	}
}
