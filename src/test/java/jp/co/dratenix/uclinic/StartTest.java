/*
 * Robolectric tests drive the app's screens against the stub server managed by the shared base.
 * They cover the start screen, login checks, connection errors and tabs. Several tests hold or
 * stop the server so that a screen is left before its request finishes. Each such case then lets
 * the late answer run and checks that no alert appears.
 */
package jp.co.dratenix.uclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.Arrays;

import com.google.firebase.FirebaseApp;

import jp.co.dratenix.uclinic.activity.BarcodeActivity;
import jp.co.dratenix.uclinic.activity.LoginActivity;
import jp.co.dratenix.uclinic.activity.MainActivity;
import jp.co.dratenix.uclinic.activity.MyClinicActivity;
import jp.co.dratenix.uclinic.activity.NewsListActivity;
import jp.co.dratenix.uclinic.activity.ScheduleActivity;
import jp.co.dratenix.uclinic.common.PreferencesAccess;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsVersionButtonsAndAnnouncement() throws Exception {
		// Left before the announcement arrives, the start screen shows it nowhere.
		holdServer(true);
		// The activity runs its full lifecycle and is destroyed while its request is still held.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		holdServer(false);
		// Releasing the server and waiting lets the late answer reach the main thread, so a stray
		// alert would exist before the assertion.
		awaitAnswer();
		settle();
		assertNull(alert());

		// On the second launch the server answers normally, so the announcement dialog appears.
		MainActivity main = start(MainActivity.class, null);
		assertEquals("version:1.0", text(main, R.id.version));
		assertTrue(shown(main, R.id.titleBtnRegist));
		assertEquals("アプリからのお知らせ", shadowOf(alert()).getTitle().toString());
		assertEquals("年末年始(12/29〜1/3)は休診いたします。", alertMessage());

		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel("default"));
		// No Firebase project config exists here: no app, so the token stays unset.
		assertTrue(FirebaseApp.getApps(main).isEmpty());
		assertEquals("", PreferencesAccess.readStr(main, "regid"));

		click(main, R.id.titleBtnLogin);
		follow(main, LoginActivity.class);
	}

	@Test
	public void loginChecksFieldsAndPassword() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.titleBtnLogin);
		// With both fields empty, the empty-field error shows before any credentials are checked.
		assertEquals(login.getString(R.string.err_empty), alertMessage());

		type(login, R.id.editTextMail, "taro@example.com");
		type(login, R.id.editTextPwd, "wrong");
		click(login, R.id.titleBtnLogin);
		assertEquals(login.getString(R.string.err_login), alertMessage());
		// A wrong password shows the login error and starts no next screen.
		assertNull(shadowOf(login).getNextStartedActivity());

		BarcodeActivity card = loginTaro();
		assertEquals(1, PreferencesAccess.readInt(card, "status"));
		assertEquals(1, PreferencesAccess.readInt(card, "clinicid"));
	}

	@Test
	public void screensShowConnectErrorWithoutServer() throws Exception {
		BarcodeActivity card = loginTaro();
		// The server is stopped before the tab click, so the schedule screen's request fails and
		// shows the connection error.
		stopServer();
		click(card, R.id.tab_schedule);
		follow(card, ScheduleActivity.class);
		assertEquals(card.getString(R.string.err_connect), alertMessage());
		alert().dismiss();

		// A screen left before its request fails shows no alert.
		for (Class<? extends Activity> screen : Arrays.asList(BarcodeActivity.class, ScheduleActivity.class, MyClinicActivity.class)) {
			// The server is restarted on each pass because killServer ends it at the close of the
			// previous one.
			startServer();
			holdServer(true);
			Robolectric.buildActivity(screen).setup().get().finish();
			killServer();
			awaitAnswer();
			// Idling the main looper runs any callback the failed request posted; the screen's
			// class name labels which case failed.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(screen.getName(), alert());
		}
		// This leaves a running server behind for later tests.
		startServer();
	}

	@Test
	public void tabsOpenOtherScreensAndBadgeHidesAtZero() throws Exception {
		BarcodeActivity card = loginTaro();
		// The stub server's data gives a badge count of 2.
		assertEquals("2", text(card, R.id.badge));
		assertTrue(shown(card, R.id.badge));

		click(card, R.id.tab_barcode);
		click(card, R.id.bottom_btn1);
		click(card, R.id.tab_point);
		// Tapping the current tab, the matching bottom button or the point tab starts no screen
		// and keeps this one open.
		assertNull(shadowOf(card).getNextStartedActivity());
		assertFalse(card.isFinishing());

		click(card, R.id.bottom_btn3);
		NewsListActivity news = follow(card, NewsListActivity.class);
		// Opening the news list finishes the card screen, so a later return creates a new
		// instance.
		assertTrue(card.isFinishing());

		click(news, R.id.bottom_btn1);
		BarcodeActivity again = follow(news, BarcodeActivity.class);
		// Once the news list has been opened, the new card screen hides the badge.
		assertFalse(shown(again, R.id.badge));
	}
}
