/*
 * Attaches a USB camera, with its interface's protocol chosen per test, and checks how
 * MainActivity links to it. A camera attached before launch is answered once the app claims its
 * interface, and launchWithCamera runs the looper until the app has acknowledged every line. The
 * tests then check the screen texts, and after destroy or detach, that the link's reader thread
 * named UsbContourDevice.TAG has ended. A camera with the wrong protocol must get no USB fragment
 * at all.
 */
package com.obvato.connect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.obvato.connect.usb.UsbContourDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.UsbCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCamera.Connection.class)
public class UsbHostTest {

	/**
	 * setup runs create, start and resume from the launcher intent, then settles so the USB screen
	 * has shown any lines read.
	 */
	private static ActivityController<MainActivity> launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		AppScreen.settle();
		return controller;
	}

	/** The link's reader thread has ended. */
	private static void assertLinkStopped() throws InterruptedException {
		// Scans every live thread, because the reader thread is found only by its name; each match
		// gets up to 1.5 s to end.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(UsbContourDevice.TAG)) {
				thread.join(1500);
				assertFalse(thread.isAlive());
			}
		}
	}

	/**
	 * Attaching first means the device is already listed when the activity starts; awaitLinesRead
	 * runs the main looper for up to 10 s, since the app's main thread takes part in the exchange.
	 */
	private static ActivityController<MainActivity> launchWithCamera(UsbCamera camera) throws InterruptedException {
		camera.attach();
		ActivityController<MainActivity> controller = launch();
		assertTrue(camera.awaitLinesRead(10000));
		return controller;
	}

	@Test
	public void attachedCameraShowsItsStatusAndLines() throws Exception {
		ActivityController<MainActivity> controller = launchWithCamera(
				new UsbCamera(80, "CAM0042", "Battery 80%", "Card 12 GB free"));
		List<String> texts = AppScreen.texts(controller.get());
		assertTrue(texts.toString(), texts.contains("USB Connected to Camera. Loading..."));
		assertTrue(texts.toString(), texts.contains("device online: CAM0042"));
		assertTrue(texts.toString(), texts.contains("Battery 80%"));
		assertTrue(texts.toString(), texts.contains("Card 12 GB free"));
		// Destroying the activity must end the link thread too, not only hide the screen.
		controller.pause().stop().destroy();
		assertLinkStopped();
	}

	@Test
	public void detachedCameraStopsTheLink() throws Exception {
		UsbCamera camera = new UsbCamera(80, "CAM0007", "Hello");
		ActivityController<MainActivity> controller = launchWithCamera(camera);
		// Detach removes the device from the USB manager and broadcasts USB_DEVICE_DETACHED while
		// the activity is running.
		camera.detach();
		AppScreen.settle();
		assertTrue(AppScreen.texts(controller.get()).contains("Camera Disconnected from USB"));
		assertLinkStopped();
	}

	@Test
	public void deviceWithoutMatchingInterfaceIsLeftAlone() throws Exception {
		// Protocol 98 is mass storage over UAS, not the bulk-only protocol 80 that the app claims.
		new UsbCamera(98, "UAS0001", "Hello").attach();
		FragmentActivity activity = launch().get();
		// A second camera attached while the app runs checks the attach broadcast too, not only
		// the device list read at launch.
		new UsbCamera(98, "UAS0002", "Hello").attach();
		AppScreen.settle();
		// No UsbHostFragment is added for either device, so the app never tried to link.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(UsbHostFragment.TAG));
		assertFalse(AppScreen.texts(activity).contains("USB Connected to Camera. Loading..."));
	}
}
