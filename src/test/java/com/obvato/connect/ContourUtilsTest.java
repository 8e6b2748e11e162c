/*
 * Checks ContourUtils.isFirmwareVersionOld against four camera models. The private helper builds a
 * CameraInfo for one model, sets its major and minor version, and asks the check using the
 * Robolectric application as context.
 */
package com.obvato.connect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvato.api.CameraInfo;
import com.obvato.utils.ContourUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContourUtilsTest {

	@Test
	public void firmwareBelowTheModelsMinimumIsOld() {
		// Only the GPS model at 2.0 is judged old; PLUS at 1.4, PLUS_2 at 2.0 and ROAM_1 at 0.0
		// are not, so the minimum is kept per model.
		assertTrue(old(CameraInfo.MODEL_GPS, 2, 0));
		assertFalse(old(CameraInfo.MODEL_PLUS, 1, 4));
		assertFalse(old(CameraInfo.MODEL_PLUS_2, 2, 0));
		assertFalse(old(CameraInfo.MODEL_ROAM_1, 0, 0));
	}

	private static boolean old(int model, int major, int minor) {
		CameraInfo info = new CameraInfo(model);
		info.majorVersion = major;
		info.minorVersion = minor;
		return ContourUtils.isFirmwareVersionOld(RuntimeEnvironment.getApplication(), info);
	}
}
