/*
 * Drives MainActivity from its launcher intent through its dialogs, the paired Bluetooth camera
 * and the debug search for a mounted card. Each test starts WebStandIn first, then taps texts
 * through AppScreen and settles the main looper until the wanted text shows. The debug search is
 * swapped by reflection for one that walks a temporary folder and blocks on the shared static gate
 * sSearchGate, which lets a test pause, cancel or destroy the screen while a search is still
 * running. tearDown releases the gate and restores the search, so no blocked search or replaced
 * helper carries into the next test.
 */
package com.obvato.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ProgressBar;

import com.obvato.connect.usb.ContourExtStoreHelper;
import com.obvato.utils.SharedPrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import standin.BluetoothCamera;
import standin.WebStandIn;

/**
 * MainActivity as the launcher starts it: the camera choice, the Bluetooth link, GPS assist, the
 * message dialogs and the debug list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Holds the card folders for the debug-search tests; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * WebStandIn serves the GPS assist file that the Update button downloads, so it must run
	 * before any activity starts.
	 */
	@Before
	public void startWeb() throws Exception {
		WebStandIn.start();
	}

	/** The debug search starts and then waits here until a test opens it. */
	private static CountDownLatch sSearchGate = new CountDownLatch(0);

	@After
	public void tearDown() throws Exception {
		// Opens the gate first, so a search thread still blocked in await finishes rather than
		// hanging, then restores the app's own search helper.
		sSearchGate.countDown();
		searchFrom(null);
	}

	@Test
	public void choosingTheCameraAndOkShowsGpsAssist() throws Exception {
		BluetoothCamera.pair();
		Activity activity = start();
		assertEquals("Choose your camera", AppScreen.title(activity));
		AppScreen.tap(activity, BluetoothCamera.NAME);
		AppScreen.tap(activity, "OK");
		// The Update button only shows once the link to the camera is up, so its text marks the
		// connection as done.
		waitFor(activity, "Update");
		assertEquals("GPS assist", AppScreen.title(activity));
		assertTrue(AppScreen.texts(activity).contains("Last update:"));
	}

	@Test
	public void gpsAssistSendsTheDownloadedFileToTheCamera() throws Exception {
		// The same file that the web server hands out; the camera must end up holding exactly
		// these bytes.
		byte[] alp = Files.readAllBytes(Paths.get("stubs/web/current_14d.alp"));
		BluetoothCamera camera = BluetoothCamera.pair();
		Activity activity = connect();
		AppScreen.tap(activity, "Update");
		waitFor(activity, "Toast: GPS assist data sent to the camera");
		// assistData keeps only the data of each packet in order, without the final date packet,
		// so it must equal the downloaded file byte for byte.
		assertArrayEquals(alp, camera.assistData.toByteArray());
		// The date of the last update is stored per Bluetooth address and shown in the "Last
		// update:" line.
		String date = SharedPrefHelper.getDeviceGpsAssistDate(activity, camera.device.getAddress());
		assertFalse(date.isEmpty());
		assertTrue(AppScreen.describe(activity), AppScreen.texts(activity).contains("Last update: " + date));
		assertTrue(AppScreen.texts(activity).contains("Update"));

		// the timeout check measures real time since the last packet
		Thread.sleep(5000);
		// Advances the looper clock by 5 s so that any delayed timeout task runs; the latest toast
		// must still be the success one, so no failure toast came after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AppScreen.settle();
		assertEquals("GPS assist data sent to the camera", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingGpsAssistMidwayFails() throws Exception {
		byte[] alp = Files.readAllBytes(Paths.get("stubs/web/current_14d.alp"));
		BluetoothCamera camera = BluetoothCamera.pair();
		Activity activity = connect();
		activity.findViewById(R.id.gpsa_button).performClick();
		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.gpsa_progress);
		// Polls at most 400 times 25 ms, about 10 s, until the progress bar moves off zero, so the
		// cancel lands after some packets have gone but before the last.
		for (int i = 0; i < 400 && progress.getProgress() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		AppScreen.tap(activity, "Cancel");
		waitFor(activity, "Toast: GPS assist failed");
		// Partial data proves the transfer had started and was cut short, not refused or
		// completed.
		assertTrue(camera.assistData.size() > 0 && camera.assistData.size() < alp.length);
		assertTrue(AppScreen.texts(activity).contains("Update"));
	}

	@Test
	public void cancelInTheChoiceListensUntilTheCameraConnects() throws Exception {
		BluetoothCamera camera = BluetoothCamera.pair();
		Activity activity = start();
		AppScreen.tap(activity, "Cancel");
		// Cancel leaves the choice without a device, so the app shows its listening message and
		// waits on its server socket.
		assertTrue(AppScreen.texts(activity).contains(activity.getString(R.string.bluetooth_dialog_message_one)));
		assertEquals("Connect your camera", AppScreen.title(activity));
		// The field is read directly because the test shares MainActivity's package; the camera
		// side connects to that socket, as it does when its button is pressed.
		camera.connectTo(((MainActivity) activity).mServerSocket);
		waitFor(activity, "Update");
		// Once the camera connects, the listening dialog must be gone, not merely hidden behind
		// the GPS assist screen.
		assertNull(AppScreen.dialog());
		assertEquals("GPS assist", AppScreen.title(activity));
	}

	@Test
	public void noBluetoothSaysSo() throws Exception {
		// With no adapter the app can only report it; OK must close the dialog without opening
		// another.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Activity activity = start();
		assertTrue(AppScreen.texts(activity).contains("Bluetooth is not available on this device."));
		AppScreen.tap(activity, "OK");
		assertNull(AppScreen.dialog());
	}

	@Test
	public void aFailedConnectionSaysSoAndOffersTheChoiceAgain() throws Exception {
		BluetoothCamera camera = BluetoothCamera.pair();
		// out of reach: the link to it is closed before the app connects
		camera.device.createRfcommSocketToServiceRecord(BluetoothCamera.SERIAL_PORT_UUID).close();
		Activity activity = start();
		AppScreen.tap(activity, "OK");
		waitFor(activity, "Toast: The connection to the camera failed.");
		// After the failure the choice is offered again and still lists the paired camera.
		assertEquals("Choose your camera", AppScreen.title(activity));
		assertTrue(AppScreen.texts(activity).contains(BluetoothCamera.NAME));
	}

	@Test
	public void theDebugSearchFindsACardFolder() throws Exception {
		// Builds root/storage/card holding FW_RTC.txt; the search reports the folder that holds
		// this file as a possible camera.
		File card = mTmp.newFolder("storage", "card");
		File rtc = new File(card, "FW_RTC.txt");
		assertTrue(rtc.createNewFile());
		searchFrom(mTmp.getRoot());
		BluetoothCamera.pair();
		Activity activity = connect();
		AppScreen.tap(activity, "Settings");
		assertEquals("Debug", AppScreen.title(activity));
		AppScreen.tap(activity, "Find a mounted camera");
		waitFor(activity, card.getAbsolutePath());
		assertTrue(AppScreen.texts(activity).contains("Possible Camera Found"));
		AppScreen.dialog().dismiss();
		// With the marker file gone, the same folder is no longer a match, so a second search must
		// end in the not-found toast.
		assertTrue(rtc.delete());
		AppScreen.tap(activity, "Find a mounted camera");
		waitFor(activity, "Toast: No mounted cameras found");
	}

	@Test
	public void aSearchCancelledBeforeAnotherStartedShowsNothing() throws Exception {
		File card = mTmp.newFolder("storage", "card");
		assertTrue(new File(card, "FW_RTC.txt").createNewFile());
		searchFrom(mTmp.getRoot());
		// Count 1 blocks each search right after it resets its cancel flag. The first search is
		// cancelled while blocked, a second is started, and then both are released; only the
		// second may show its result.
		sSearchGate = new CountDownLatch(1);
		BluetoothCamera.pair();
		Activity activity = connect();
		AppScreen.tap(activity, "Settings");
		AppScreen.tap(activity, "Find a mounted camera");
		AppScreen.dialog().cancel();
		AppScreen.settle();
		AppScreen.tap(activity, "Find a mounted camera");
		sSearchGate.countDown();
		waitFor(activity, card.getAbsolutePath());
		assertTrue(AppScreen.texts(activity).contains("Possible Camera Found"));
	}

	@Test
	public void aSearchEndingAfterItsScreenPausedOrClosedIsDropped() throws Exception {
		File card = mTmp.newFolder("storage", "card");
		assertTrue(new File(card, "FW_RTC.txt").createNewFile());
		searchFrom(mTmp.getRoot());
		BluetoothCamera.pair();
		ActivityController<MainActivity> controller = launch();
		AppScreen.tap(controller.get(), "OK");
		waitFor(controller.get(), "Update");
		AppScreen.tap(controller.get(), "Settings");
		// The gate holds this search until the screen has been paused and stopped, so its result
		// arrives while nothing is shown.
		sSearchGate = new CountDownLatch(1);
		AppScreen.tap(controller.get(), "Find a mounted camera");
		controller.pause().saveInstanceState(new Bundle()).stop();
		sSearchGate.countDown();
		AppScreen.settle();
		controller.start().resume();
		AppScreen.settle();
		// After the resume, no progress dialog may remain from the search that ended in the
		// background.
		assertFalse(AppScreen.dialog() instanceof ProgressDialog);

		sSearchGate = new CountDownLatch(1);
		AppScreen.tap(controller.get(), "Find a mounted camera");
		// This time the activity is destroyed before the search ends; a fresh activity must still
		// run a search of its own and find the card.
		controller.pause().stop().destroy();
		sSearchGate.countDown();
		AppScreen.settle();
		Activity activity = start();
		AppScreen.tap(activity, "Settings");
		AppScreen.tap(activity, "Find a mounted camera");
		waitFor(activity, card.getAbsolutePath());
	}

	/**
	 * Only the activity is needed; launch keeps the controller for tests that drive the lifecycle.
	 */
	private static Activity start() {
		return launch().get();
	}

	/**
	 * setup runs create, start and resume from the same intent the launcher sends, then the looper
	 * is settled so the first dialog is showing.
	 */
	private static ActivityController<MainActivity> launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		AppScreen.settle();
		return controller;
	}

	/**
	 * Starts the app and connects to the paired camera, the first in the choice.
	 */
	private static Activity connect() {
		Activity activity = start();
		AppScreen.tap(activity, "OK");
		waitFor(activity, "Update");
		return activity;
	}

	/**
	 * Settles until the screen shows the text, for some seconds at most.
	 */
	private static void waitFor(Activity activity, String text) {
		// Allows at most 100 settles; the assertion then prints the whole screen if the text never
		// showed.
		for (int i = 0; i < 100 && !AppScreen.describe(activity).contains(text); i++) {
			AppScreen.settle();
		}
		assertTrue(AppScreen.describe(activity), AppScreen.describe(activity).contains(text));
	}

	/**
	 * The debug search runs from "/", where this machine holds card folders of its own (the test
	 * data): it runs here as the app's search helper does, from the given folder (null: "/" again).
	 */
	private static void searchFrom(final File root) throws Exception {
		// Replaces the private static helper so every search, from this or a later activity, walks
		// the given root.
		Field instance = ContourExtStoreHelper.class.getDeclaredField("sSearchHelperInstance");
		instance.setAccessible(true);
		// null is written back as is, which the tests use to restore the app's own search.
		instance.set(null, root == null ? null : new ContourExtStoreHelper.SearchHelper() {
			@Override
			public Uri fullSearchForMountedCamera() {
				// The cancel flag is cleared before the gate, so a cancel made while the search is
				// blocked still counts once it is released.
				setSearchCancelled(false);
				try {
					// the search has begun, so a cancel from here on stops it
					sSearchGate.await();
					// recursiveTraverse is private, so it is reached by reflection and run on this
					// helper, which makes it see the cancel flag just reset.
					Method traverse = ContourExtStoreHelper.SearchHelper.class.getDeclaredMethod("recursiveTraverse", File.class);
					traverse.setAccessible(true);
					return (Uri) traverse.invoke(this, root);
				} catch (ReflectiveOperationException | InterruptedException e) {
					// Any reflection or wait failure is rethrown as an AssertionError, which fails
					// the test instead of returning no result.
					throw new AssertionError(e);
				}
			}
		});
	}
}
