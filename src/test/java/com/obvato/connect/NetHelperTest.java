/*
 * Calls NetHelper's fixed URLs with WebStandIn answering them and checks what reaches each
 * callback. A test either mounts a copied card folder and reads back the file written to it, or
 * makes a request, collects its callbacks into a list, and settles the main looper until the list
 * fills. A closed port set as the HTTP proxy port makes a download fail on purpose, and the old
 * value is put back afterwards.
 */
package com.obvato.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.obvato.api.CameraInfo;
import com.obvato.net.NetHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.WebStandIn;

/**
 * The fixed URLs of NetHelper, answered by the web stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetHelperTest {

	/**
	 * Card copies go here so the written AGPS.ALP never touches the checked-in card folders.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Before
	public void startWeb() throws Exception {
		WebStandIn.start();
	}

	@Test
	public void cardStartWritesTheServedAssistFileExceptOnRoam() throws Exception {
		File plus = AppScreen.copyCard("plus", mTmp.newFolder());
		File agps = new File(plus, "AGPS.ALP");
		// Writes known old content first, so only a real overwrite can make the file equal to the
		// served bytes.
		Files.write(agps.toPath(), "old".getBytes());
		byte[] served = Files.readAllBytes(Paths.get("stubs/web/current_14d.alp"));
		AppScreen.mountCard(plus);
		settle(() -> Arrays.equals(served, Files.readAllBytes(agps.toPath())));
		assertArrayEquals(served, Files.readAllBytes(agps.toPath()));
		// Exactly one AGPS file means the data replaced the old file rather than adding a second
		// one beside it.
		assertEquals(1, plus.list((dir, name) -> name.startsWith("AGPS")).length);

		File roam = AppScreen.copyCard("roam", mTmp.newFolder());
		// The Roam card still opens a screen but gets no assist file.
		assertNotNull(AppScreen.mountCard(roam));
		assertFalse(new File(roam, "AGPS.ALP").exists());
	}

	@Test
	public void versionsOfTheThreeModelsReachTheCallback() throws Exception {
		List<String> got = new ArrayList<String>();
		NetHelper.createInstance(RuntimeEnvironment.getApplication()).getVersioningData(
				new NetHelper.VersionInfoDownloadCallback() {
					public void onCameraVersionDownloaded(CameraInfo c) {
						got.add(c.modelNumber + ": " + c.majorVersion + "." + c.minorVersion + "." + c.buildVersion);
					}

					public void onCameraVersionDownloadedFailed() {
						got.add("failed");
					}
				});
		settle(() -> !got.isEmpty());
		// Each of the three models reaches the callback once, in model order 0, 1, 2, with
		// major.minor.build.
		assertEquals(Arrays.asList("0: 2.3.14", "1: 1.9.2", "2: 1.4.7"), got);
	}

	@Test
	public void cuidCheckAnswersFromTheRegisteredList() throws Exception {
		// A registered ID answers success then true; an unregistered one answers success then
		// false, so the call itself succeeds either way.
		assertEquals(Arrays.asList(true, true), cuidExists("1234567890"));
		assertEquals(Arrays.asList(true, false), cuidExists("1234567891"));
	}

	@Test
	public void failedDownloadReachesTheFailedCallback() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 picks a free port; closing it right away leaves one that refuses
		// connections, so requests through that proxy port fail.
		ServerSocket nobody = new ServerSocket(0);
		nobody.close();
		System.setProperty("http.proxyPort", String.valueOf(nobody.getLocalPort()));
		List<String> got = new ArrayList<String>();
		try {
			NetHelper.createInstance(RuntimeEnvironment.getApplication()).getGpsAssistData(
					new NetHelper.GpsAssistDownloadCallback() {
						public void onGpsAssistDownloaded(byte[] data, int length) {
							got.add("downloaded");
						}

						public void onGpsAssistDownloadFailed() {
							got.add("failed");
						}
					});
			settle(() -> !got.isEmpty());
		} finally {
			// Restores the proxy port even when the wait throws, so later tests reach the web
			// server again.
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(Arrays.asList("failed"), got);
	}

	/** @return whether the call completed, then whether the CUID exists */
	private static List<Boolean> cuidExists(String cuid) throws Exception {
		List<Boolean> got = new ArrayList<Boolean>();
		NetHelper.createInstance(RuntimeEnvironment.getApplication()).sendCUIDExistsRequest(cuid,
				new NetHelper.CuidExistsCallback() {
					public void onWebApiComplete(boolean success) {
						got.add(success);
					}

					public void cuidExistsResponse(boolean exists) {
						got.add(exists);
					}
				});
		settle(() -> !got.isEmpty());
		return got;
	}

	/** Settles the main thread until the condition holds, for at most about 15 s. */
	private static void settle(Callable<Boolean> done) throws Exception {
		// Stops at most after 100 settles even if the condition never holds; callers then assert
		// on what arrived.
		for (int i = 0; i < 100 && !done.call(); i++) {
			AppScreen.settle();
		}
	}
}
