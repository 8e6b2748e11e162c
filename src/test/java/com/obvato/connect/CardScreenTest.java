/*
 * Robolectric tests that copy a card folder from the test data into a temporary folder, mount it
 * through UsbStorageReceiver and drive the started activity with AppScreen by the texts on screen.
 * Most tests then read FW_RTC.txt back from the copied card to check what each tap wrote, and read
 * the screen texts to check that the change is shown. The TemporaryFolder rule gives each test
 * fresh folders.
 */
package com.obvato.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;

import com.obvato.connect.usb.UsbStorageReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The card jobs: a mounted card opens its settings list, and each change is written to the
 * card's FW_RTC.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class CardScreenTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Points at the card of the last openCard, or the one a test sets itself; rtcLines reads from
	 * it, so it must be set first.
	 */
	private File mCard;

	private Activity openCard(String name) throws Exception {
		mCard = AppScreen.copyCard(name, mTemp.newFolder());
		// mountCard returns null when the receiver starts no activity.
		return AppScreen.mountCard(mCard);
	}

	private List<String> rtcLines() throws Exception {
		// Reads the file again on each call, so it shows what the app has written so far.
		return Files.readAllLines(new File(mCard, "FW_RTC.txt").toPath());
	}

	@Test
	public void mountedCardWithRtcFileOpensTheCardScreen() throws Exception {
		File card = AppScreen.copyCard("plus", mTemp.newFolder());
		// The receiver is called by hand here, not through mountCard, so that the started Intent
		// itself can be checked: its activity class and the card path as data.
		new UsbStorageReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ExternalStorageActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(card.getPath(), started.getData().getPath());

		// An empty folder holds no card files and must start no activity.
		new UsbStorageReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mTemp.newFolder())));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void cardScreenListsTheSettingsAndWritesTheRtcFile() throws Exception {
		Activity activity = openCard("plus");
		assertEquals("Plus model card", AppScreen.title(activity));
		List<String> texts = AppScreen.texts(activity);
		// texts.toString() as the message lists the whole screen when the assertion fails.
		assertTrue(texts.toString(), texts.contains("720p 60 fps, GPS on"));
		assertTrue(texts.contains("Photo every 5 s, GPS off"));
		assertTrue(texts.contains("NTSC"));
		assertTrue(texts.contains("10 minutes"));
		assertTrue(texts.contains("TRIP"));
		assertTrue(rtcLines().contains("UPDATE:Y"));
		assertTrue(rtcLines().contains("2RES:P/5"));
		// ShadowLog keeps the Log output, so the helper's time zone line can be checked by its
		// tag.
		assertTrue(ShadowLog.getLogsForTag("ContourExtStoreHelper").stream()
				.anyMatch(log -> log.msg.equals("Time Zone 12 0")));
		// Once opening is done, the RTC file is present and no backup file is left beside it.
		assertTrue(new File(mCard, "FW_RTC.txt").exists() && !new File(mCard, "MOBILE_FW_RTC_BACKUP.txt").exists());
	}

	@Test
	public void cardWithOnlyTheDefaultsFileGetsItsOwnRtcFile() throws Exception {
		Activity activity = openCard("defaults_gps");
		assertEquals("GPS model card", AppScreen.title(activity));
		assertFalse(activity.isFinishing());
		assertTrue(AppScreen.texts(activity).contains("720p 50 fps, GPS on"));
		assertTrue(rtcLines().contains("UPDATE:Y"));
		// A card that has only the defaults file still opens and gets its own FW_RTC.txt, and the
		// defaults file stays.
		assertTrue(new File(mCard, "FW_RTC_DEFAULTS.txt").exists());
	}

	@Test
	public void roamCardShowsTheRoamList() throws Exception {
		Activity activity = openCard("roam");
		List<String> texts = AppScreen.texts(activity);
		assertTrue(texts.toString(), texts.contains("Camera settings"));
		assertTrue(texts.contains("Photo"));
		// Roam cards leave out the Bluetooth timeout row, and their camera settings leave out the
		// GPS rate.
		assertFalse(texts.contains("Bluetooth timeout"));
		AppScreen.tap(activity, "Camera settings");
		assertTrue(AppScreen.texts(activity).contains("Microphone"));
		assertFalse(AppScreen.texts(activity).contains("GPS update rate"));
	}

	@Test
	public void switchSettingsAreWrittenAndShownEverywhere() throws Exception {
		Activity activity = openCard("plus");
		AppScreen.tap(activity, "Switch position 1");
		AppScreen.tap(activity, "Mode");
		AppScreen.tap(activity, "720p 30 fps");
		// After the pick the title is the switch screen's again, so the value list has gone.
		assertEquals("Switch position 1", AppScreen.title(activity));
		assertTrue(AppScreen.texts(activity).contains("720p 30 fps"));
		assertTrue(rtcLines().contains("1RES:D"));

		AppScreen.tap(activity, "Camera beeps");
		// Camera beeps is a toggle row, and one tap writes the new state.
		assertTrue(rtcLines().contains("1SILENT:1"));

		AppScreen.tap(activity, "Advanced");
		// The advanced screen adds contrast first, and findViewById returns the first match in
		// tree order, so this is the contrast slider.
		SeekBar contrast = (SeekBar) activity.findViewById(R.id.slider_seekbar);
		contrast.setProgress(6);
		// setProgress ends no touch, so the stop callback is called by hand; only that callback
		// reports the value.
		shadowOf(contrast).getOnSeekBarChangeListener().onStopTrackingTouch(contrast);
		AppScreen.settle();
		assertTrue(rtcLines().toString(), rtcLines().contains("1CTST:6"));

		activity.onBackPressed();
		AppScreen.settle();
		// Two backs leave the advanced screen and then the switch screen, and the card list
		// summary shows the new mode.
		activity.onBackPressed();
		AppScreen.settle();
		assertTrue(AppScreen.texts(activity).contains("720p 30 fps, GPS on"));
	}

	@Test
	public void globalSettingsAreWritten() throws Exception {
		Activity activity = openCard("plus");
		AppScreen.tap(activity, "Video format");
		AppScreen.tap(activity, "PAL");
		assertTrue(rtcLines().contains("FPS:50"));
		assertTrue(AppScreen.texts(activity).contains("720p 50 fps, GPS on"));

		AppScreen.tap(activity, "Bluetooth timeout");
		// An entry of 95 is written and shown as 90.
		AppScreen.tap(activity, "type:95");
		AppScreen.tap(activity, "OK");
		assertTrue(rtcLines().contains("BT_TIME:90"));
		assertTrue(AppScreen.texts(activity).contains("90 minutes"));

		AppScreen.tap(activity, "File prefix");
		// ab12x is written as AB12: in upper case, with the x dropped.
		AppScreen.tap(activity, "type:ab12x");
		AppScreen.tap(activity, "OK");
		assertTrue(rtcLines().toString(), rtcLines().contains("DCF_PREFIX:AB12"));

		AppScreen.tap(activity, "Bluetooth timeout");
		// An empty entry leaves the last value, 90, in the file.
		AppScreen.tap(activity, "type:");
		AppScreen.tap(activity, "OK");
		assertTrue(rtcLines().contains("BT_TIME:90"));
	}

	@Test
	public void anEditDialogStaysOpenWhenTheActivityIsRecreated() throws Exception {
		mCard = AppScreen.copyCard("plus", mTemp.newFolder());
		new UsbStorageReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mCard)));
		// Built by hand to keep the ActivityController, which recreate needs.
		ActivityController<ExternalStorageActivity> controller = Robolectric.buildActivity(ExternalStorageActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		AppScreen.settle();
		AppScreen.tap(controller.get(), "Bluetooth timeout");
		// The dialog opened before recreate must still take the typed text afterwards and write
		// it.
		controller.recreate();
		AppScreen.settle();
		AppScreen.tap(controller.get(), "type:30");
		AppScreen.tap(controller.get(), "OK");
		assertTrue(rtcLines().contains("BT_TIME:30"));
		assertTrue(AppScreen.texts(controller.get()).contains("30 minutes"));
	}

	@Test
	public void anEmptyRtcFileIsReportedAsACardError() throws Exception {
		File card = mTemp.newFolder();
		// An empty FW_RTC.txt must finish the activity with a read error toast.
		assertTrue(new File(card, "FW_RTC.txt").createNewFile());
		Activity activity = AppScreen.mountCard(card);
		assertTrue(activity.isFinishing());
		assertEquals("Error reading the camera SD Card", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetPutsBackTheModelDefaults() throws Exception {
		Activity activity = openCard("plus");
		AppScreen.tap(activity, "Reset to defaults");
		// Reset asks for confirmation first, and OK accepts it.
		AppScreen.tap(activity, "OK");
		List<String> lines = rtcLines();
		assertTrue(lines.toString(), lines.contains("1RES:A") && lines.contains("2RES:C"));
		assertTrue(lines.contains("BT_TIME:10") && lines.contains("DCF_PREFIX:FILE"));
		assertTrue(lines.contains("CAMERA NAME:TRAIL CAM"));
	}

	@Test
	public void appInfoShowsTheCamera() throws Exception {
		Activity activity = openCard("plus");
		AppScreen.tap(activity, "App info");
		List<String> texts = AppScreen.texts(activity);
		assertTrue(texts.toString(), texts.contains("V1.5.3"));
		assertTrue(texts.contains("TRAIL CAM"));
		assertTrue(texts.contains("Plus model"));
	}

	@Test
	public void ejectQuitsAndUnmountEndsTheScreen() throws Exception {
		Activity activity = openCard("plus");
		// Eject offers a choice, and Quit ends the activity.
		AppScreen.tap(activity, "Eject");
		AppScreen.tap(activity, "Quit");
		assertTrue(activity.isFinishing());

		activity = openCard("plus");
		// Sent through the activity for the open card's folder; this unmount must end the screen.
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(mCard)));
		AppScreen.settle();
		assertTrue(activity.isFinishing());
	}
}
