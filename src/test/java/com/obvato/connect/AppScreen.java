package com.obvato.connect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvato.connect.usb.UsbStorageReceiver;
import com.obvato.utils.api.actionbarcompat.ActionBarActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Drives the app as a user does: starts it, reads the screen, taps what shows a text.
 */
public class AppScreen {

	/**
	 * Hands MEDIA_MOUNTED for the folder to the receiver as the system does, and builds the
	 * activity that it starts, or returns null when it starts none.
	 */
	public static Activity mountCard(File dir) {
		// An absolute file URI is used, as the system sends for a mounted volume.
		Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(dir.getAbsoluteFile()));
		new UsbStorageReceiver().onReceive(RuntimeEnvironment.getApplication(), mounted);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (started == null) {
			return null;
		}
		// Only ExternalStorageActivity is built, whatever intent the receiver started.
		Activity activity = Robolectric.buildActivity(ExternalStorageActivity.class, started).setup().get();
		settle();
		return activity;
	}

	/**
	 * Runs what the main thread has due, and waits for the work of background threads to come
	 * back to it: a turn is quiet only when the main thread has nothing due and no AsyncTask runs.
	 */
	public static void settle() {
		int quiet = 0;
		// Six quiet turns with 25 ms sleeps mean about 150 ms of calm. There are 200 turns at
		// most, so a screen that never settles does not hang the test.
		for (int i = 0; i < 200 && quiet < 6; i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				quiet = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0 ? quiet + 1 : 0;
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					// An interrupt ends settling at once.
					return;
				}
			} else {
				// Any due main-thread work restarts the quiet count.
				quiet = 0;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Settles until the screen has stayed the same for a while with no progress dialog open, or
	 * for half a minute at most.
	 */
	public static void settleScreen(Activity activity) {
		String screen = null;
		for (int i = 0, same = 0; i < 200 && same < 4; i++) {
			settle();
			// A finishing activity counts as an empty screen, so settling ends soon after
			// finish().
			String now = activity.isFinishing() ? "" : describe(activity);
			// An open progress dialog keeps the count at zero, since its work has not come back
			// yet.
			same = now.equals(screen) && !(dialog() instanceof ProgressDialog) ? same + 1 : 0;
			screen = now;
		}
	}

	public static String title(Activity activity) {
		View titleView = ((ActionBarActivity) activity).getActionBarHelper().getTitleView();
		// Without a text title view, this falls back to the activity's own title.
		return titleView instanceof TextView ? ((TextView) titleView).getText().toString()
				: String.valueOf(activity.getTitle());
	}

	/**
	 * @return the dialog shown now, or null
	 */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/**
	 * The title bar text, the texts on screen (list rows with their summaries), an open dialog
	 * and the last toast.
	 */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder();
		// This line reads "Title: ..."; texts() keeps the prefix, so the bare title is not one of
		// its entries.
		sb.append("Title: ").append(title(activity)).append('\n');
		collect(activity.getWindow().getDecorView().findViewById(android.R.id.content), sb, "  ");
		Dialog d = dialog();
		if (d != null) {
			sb.append("Dialog:\n");
			collect(d.getWindow().getDecorView(), sb, "  ");
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) {
			sb.append("Toast: ").append(toast).append('\n');
		}
		return sb.toString();
	}

	/**
	 * @return every text shown on screen and in an open dialog
	 */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		for (String line : describe(activity).split("\n")) {
			// A list row "- Mode | 720p 30 fps" gives "Mode" and "720p 30 fps".
			for (String part : line.trim().replaceFirst("^- ", "").split(" \\| ")) {
				// Only a check mark at the end of a part is removed: "Camera beeps [x]" gives
				// "Camera beeps".
				texts.add(part.replaceFirst(" \\[[x ]\\]$", ""));
			}
		}
		return texts;
	}

	private static void collect(View v, StringBuilder sb, String indent) {
		// A hidden view hides its whole subtree.
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		// AbsListView is tested before ViewGroup because it is one. Rows are built through the
		// adapter, so rows off screen are listed too.
		if (v instanceof AbsListView) {
			AbsListView list = (AbsListView) v;
			Adapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				rowTexts(adapter.getView(i, null, list), row);
				if (row.length() > 0) {
					sb.append(indent).append("- ").append(row).append('\n');
				}
			}
		} else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
			sb.append(indent).append("Progress: ").append(((ProgressBar) v).getProgress()).append('/')
					.append(((ProgressBar) v).getMax()).append('\n');
		} else if (v instanceof TextView && !(v instanceof EditText)) {
			CharSequence text = ((TextView) v).getText();
			if (text.length() > 0) {
				// The indent never grows; nesting is flattened.
				sb.append(indent).append(text).append('\n');
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb, indent);
			}
		}
	}

	private static void rowTexts(View v, StringBuilder row) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// CompoundButton comes before TextView because it is one. The mark has no separator, so it
		// sticks to the text before it.
		if (v instanceof CompoundButton) {
			row.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			row.append(row.length() > 0 ? " | " : "").append(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				rowTexts(g.getChildAt(i), row);
			}
		}
	}

	/**
	 * Taps what shows the text: a button or row of an open dialog, else of the screen, else a
	 * menu item. "type:TEXT" types into the open dialog's text field.
	 */
	public static void tap(Activity activity, String text) {
		Dialog d = dialog();
		if (text.startsWith("type:")) {
			// The "type:" form requires an open dialog with a text field.
			EditText field = find(d.getWindow().getDecorView(), EditText.class);
			// "type:" alone clears the field.
			field.setText(text.substring(5));
		} else if (!(d != null && click(d.getWindow().getDecorView(), text))
				&& !click(activity.getWindow().getDecorView(), text)) {
			Menu menu = shadowOf(activity).getOptionsMenu();
			for (int i = 0; menu != null && i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (text.equals(String.valueOf(item.getTitle()))) {
					activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
					settle();
					return;
				}
			}
			// The failure message carries the whole screen, so a failed tap shows what was there.
			throw new AssertionError("Nothing on screen shows \"" + text + "\":\n" + describe(activity));
		}
		settle();
	}

	private static boolean click(View v, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			Adapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				rowTexts(adapter.getView(i, null, list), row);
				// The padding makes a text match a whole part only. "Mode | 720p 30 fps" matches
				// "Mode" but not "720p".
				if ((" | " + row + " | ").replace(" [x]", "").replace(" [ ]", "").contains(" | " + text + " | ")) {
					// The row view is built afresh from the adapter, so the row need not be on
					// screen.
					list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
					return true;
				}
			}
		} else if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isClickable()) {
			v.performClick();
			return true;
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (click(g.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static <T extends View> T find(View v, Class<T> type) {
		// The search is depth-first, in child order, and includes v itself; the first match wins.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Draws the screen, and an open dialog over it, into a PNG file.
	 */
	public static void screenshot(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// Bitmap sizes must be positive, so a view not yet laid out still gets a 1×1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		// the views that fragment transitions take away stay drawn until their fade ends, which
		// no frame clock advances here
		clearDisappearingChildren(decor);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog d = dialog();
		if (d != null) {
			View dialogDecor = d.getWindow().getDecorView();
			// The dialog is drawn centred over the screen.
			canvas.translate((bitmap.getWidth() - dialogDecor.getWidth()) / 2f,
					(bitmap.getHeight() - dialogDecor.getHeight()) / 2f);
			dialogDecor.draw(canvas);
		}
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	private static void clearDisappearingChildren(View v) {
		if (v instanceof ViewGroup) {
			((ViewGroup) v).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				clearDisappearingChildren(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/**
	 * Copies a card folder of the test data into a new folder.
	 */
	public static File copyCard(String name, File dir) throws IOException {
		// Only the folder's own files are copied flat; the target folder must exist and must not
		// already hold them.
		File[] files = new File("src/test/resources/cards/" + name).listFiles();
		for (File f : files) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		return dir;
	}
}
