/*
 * Start of the app on this host, which has no Android device: Robolectric plays the device.
 * It starts the API server stand-in, launches com.normetix.ui.Main and prints what the screen
 * shows; it starts the SIP engine stand-in when the app asks for it.
 * Options: -Duser=U -Dpass=P (saved login, as on a phone that logged in before), -Ddebug=true
 * (server debug mode, with Main.TEST), -Dsteps="click:Log in;type:editTextUser=ann;key:back;..."
 * (a button by its text, a field by its id name, the back key), each followed by the screen.
 */
package com.lornenia.enanny.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lornenia.enanny.R;
import com.normetix.service.SipService;
import com.normetix.ui.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static int port() {
		String server = RuntimeEnvironment.getApplication().getString(R.string.server);
		return Integer.parseInt(server.substring(server.indexOf(':') + 1));
	}

	private static final List<Runnable> held = new ArrayList<>();

	/** Holds the app's background tasks (its server calls) until release(). */
	public static void hold() {
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	public static void release() {
		ShadowPausedAsyncTask.reset();
		held.forEach(Runnable::run);
		held.clear();
	}

	/** The login a phone keeps after logging in, as Main saves it. */
	public static void saveLogin(String user, String pass) {
		RuntimeEnvironment.getApplication().getSharedPreferences(Main.PREFS, Context.MODE_PRIVATE).edit().putString(Main.PREFS_USER, user)
				.putString(Main.PREFS_PASS, pass).putBoolean(Main.PREFS_REGISTRED, true).commit();
	}

	/** Runs the main looper, the SIP engine when asked for, and waits for the condition (10 s at most). */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Application app = RuntimeEnvironment.getApplication();
			Intent service = shadowOf(app).peekNextStartedService();
			if (service != null && "com.normetix.service.SipService".equals(service.getAction()))
				Robolectric.buildService(SipService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			if (done.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** The texts, fields and buttons the activity shows, with the open dialog and the last toast. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		dump(activity.getWindow().getDecorView(), out);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			out.append("dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
		if (ShadowToast.getTextOfLatestToast() != null)
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return out.toString();
	}

	private static void dump(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), out);
		else if (v instanceof Button)
			out.append("[").append(((Button) v).getText()).append("]\n");
		else if (v instanceof EditText)
			out.append(v.getResources().getResourceEntryName(v.getId())).append(": ").append(((EditText) v).getText())
					.append(" (").append(((EditText) v).getHint()).append(")\n");
		else if (v instanceof TextView && ((TextView) v).length() > 0)
			out.append(((TextView) v).getText()).append('\n');
		else if (v instanceof ProgressBar)
			out.append("(progress)\n");
	}

	private static Button button(View v, String text) {
		if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().equals(text))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	/** Clicks the shown button with this text (on the screen, else in the open dialog), or the list row showing it. */
	public static void click(Activity activity, String text) {
		Button b = button(activity.getWindow().getDecorView(), text);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (b == null && d != null && d.isShowing())
			b = button(d.getWindow().getDecorView(), text);
		if (b != null) {
			b.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			return;
		}
		ListView list = (ListView) activity.findViewById(R.id.n08_productsList);
		for (int i = 0; list != null && i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.n08_list_title)).getText().toString().equals(text)) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no button " + text + " on\n" + screen(activity));
	}

	private static String settle(Activity main) throws InterruptedException {
		String[] last = { "" };
		int[] same = { 0 };
		waitFor(() -> {
			String now = screen(main);
			same[0] = now.equals(last[0]) ? same[0] + 1 : 0;
			last[0] = now;
			return same[0] >= 75;
		});
		return last[0];
	}

	@Test
	public void start() throws Exception {
		Main.TEST = Boolean.getBoolean("debug");
		ApiServer server = ApiServer.start(port(), Main.TEST);
		try {
			if (System.getProperty("user") != null)
				saveLogin(System.getProperty("user"), System.getProperty("pass", ""));
			hold();
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			System.out.println("== start\n" + screen(main));
			release();
			System.out.println("== answered\n" + settle(main));
			for (String step : System.getProperty("steps", "").split(";")) {
				String[] s = step.split(":", 2);
				if (s[0].equals("click"))
					click(main, s[1]);
				else if (s[0].equals("type")) {
					String[] f = s[1].split("=", 2);
					((EditText) main.findViewById(main.getResources().getIdentifier(f[0], "id", main.getPackageName()))).setText(f[1]);
				} else if (s[0].equals("key"))
					main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				else
					continue;
				StringBuilder out = new StringBuilder("== " + step + "\n" + settle(main));
				for (Intent opened; (opened = shadowOf(main).getNextStartedActivity()) != null;)
					out.append("opens: ").append(opened).append(opened.getExtras() == null ? "" : " " + opened.getExtras()).append('\n');
				System.out.println(out + (main.isFinishing() ? "(finished)\n" : ""));
			}
		} finally {
			server.stop();
		}
	}
}
