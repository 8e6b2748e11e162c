package com.obvato.connect;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.BluetoothCamera;
import standin.UsbCamera;
import standin.WebStandIn;

/**
 * The app's start in Robolectric: MainActivity from its launcher intent, or with -Dcard=DIR the
 * card screen that mounting DIR opens. -Dsteps="A,B,..." then taps what shows each text in turn
 * ("type:TEXT" types into an open dialog). Prints each screen and writes target/screen.png.
 * With -Dusb=1 the stand-in USB camera is attached before MainActivity starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UsbCamera.Connection.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		WebStandIn.start();
		String card = System.getProperty("card");
		Activity activity;
		if (card != null) {
			// mountCard gives null when the folder holds no camera files.
			activity = AppScreen.mountCard(new File(card));
			if (activity == null) {
				System.out.println("No camera files in " + card + ": the card opens nothing.");
				return;
			}
		} else {
			BluetoothCamera.pair();
			// Protocol 80 is the one the app claims, so this camera is taken up. Its lines show on
			// the screen.
			UsbCamera camera = System.getProperty("usb") == null ? null
					: new UsbCamera(80, "CAM0001", "Battery 80%", "Card 12 GB free", "Video 1080p30");
			if (camera != null) {
				// The camera is attached before the launch, so MainActivity finds it at start.
				camera.attach();
			}
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			if (camera != null) {
				// Waits at most 10 s for the app to read every line. A timeout is not treated as
				// an error here.
				camera.awaitLinesRead(10000);
			}
			AppScreen.settle();
		}
		System.out.println(AppScreen.describe(activity));
		String steps = System.getProperty("steps", "");
		// An empty property gives no steps; split would otherwise yield one empty step and tap "".
		for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
			System.out.println("> " + step);
			AppScreen.tap(activity, step.trim());
			AppScreen.settleScreen(activity);
			// A step may close the activity, and then there is no screen to describe.
			System.out.println(activity.isFinishing() ? "(the activity has finished)\n" : AppScreen.describe(activity));
		}
		AppScreen.screenshot(activity, new File("target/screen.png"));
	}
}
