package jp.co.dratenix.uclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

import jp.co.dratenix.uclinic.activity.BarcodeActivity;
import jp.co.dratenix.uclinic.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the stub server from stubs/ with fresh data for each test, and drives screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static Process server;

	@Before
	public void startServer() throws Exception {
		server = new ProcessBuilder("python3", "stubs/server.py")
				.redirectError(ProcessBuilder.Redirect.to(new File("target/stub-server.log"))).start();
		// The server prints one line once it listens.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@After
	public void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/** Stops or resumes the stub server's answers, as a slow network would hold them. */
	static void holdServer(boolean hold) throws Exception {
		new ProcessBuilder("kill", hold ? "-STOP" : "-CONT", String.valueOf(server.pid())).start().waitFor();
	}

	/** Ends the stub server at once, so that the requests it holds fail. */
	static void killServer() throws Exception {
		server.destroyForcibly().waitFor();
	}

	/** Waits until the workers' answers are queued on the main thread, without handling them. */
	static void awaitAnswer() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end && pause());
		Thread.sleep(300);
	}

	/** Lets the held server answer, and presses back on the wait dialog before the answer shows. */
	static void pressBackWhileWaiting() throws Exception {
		holdServer(false);
		awaitAnswer();
		Dialog wait = ShadowDialog.getLatestDialog();
		wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Starts a screen as the app does, and waits for its first load. */
	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	/** Starts the screen that activity opened last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity activity, Class<T> expected) throws Exception {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no screen was opened", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return start(expected, next);
	}

	/** Lets worker threads answer until no wait dialog shows. */
	static void settle() {
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (waiting() && System.currentTimeMillis() < end && pause());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean waiting() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	private static boolean pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	/** The alert showing now, a wait dialog aside; null when none. */
	static AlertDialog alert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	static String alertMessage() {
		AlertDialog dialog = alert();
		assertNotNull("no alert shows", dialog);
		return shadowOf(dialog).getMessage().toString();
	}

	/** Presses a button of the alert showing now. */
	static void press(int which) {
		alert().getButton(which).performClick();
		settle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	static void tapRow(Activity activity, int position) {
		ListView list = list(activity);
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		settle();
	}

	/** Logs in through LoginActivity and returns the member card it opens. */
	static BarcodeActivity login(String mail, String pwd) throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.editTextMail, mail);
		type(login, R.id.editTextPwd, pwd);
		click(login, R.id.titleBtnLogin);
		return follow(login, BarcodeActivity.class);
	}

	static BarcodeActivity loginTaro() throws Exception {
		return login("taro@example.com", "pass1234");
	}
}
