/*
 * Drives the member card, the tab screens, profile editing, clinic choice, shop details and the
 * my-clinic list against the stub server. It checks views, started intents, stored preferences and
 * alerts. Several tests hold the server to press back or rotate while a wait dialog shows, then
 * check that the later load or change still completes. Rows are read through the adapters'
 * getView, so these checks also cover the list adapters.
 */
package jp.co.dratenix.uclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import jp.co.dratenix.uclinic.activity.BarcodeActivity;
import jp.co.dratenix.uclinic.activity.EtcActivity;
import jp.co.dratenix.uclinic.activity.MainActivity;
import jp.co.dratenix.uclinic.activity.MyClinicActivity;
import jp.co.dratenix.uclinic.activity.MyClinicAddActivity;
import jp.co.dratenix.uclinic.activity.MyClinicDeleteActivity;
import jp.co.dratenix.uclinic.activity.MyEditActivity;
import jp.co.dratenix.uclinic.activity.NewsDetailActivity;
import jp.co.dratenix.uclinic.activity.NewsListActivity;
import jp.co.dratenix.uclinic.activity.ScheduleActivity;
import jp.co.dratenix.uclinic.activity.SelectClinicActivity;
import jp.co.dratenix.uclinic.activity.ShopDetailActivity;
import jp.co.dratenix.uclinic.activity.ShopListActivity;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.PreferencesAccess;
import jp.co.dratenix.uclinic.data.ClinicData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ScreensTest extends AppTestBase {

	/** The text of view id in the list's row at position, as the adapter draws it. */
	static String row(Activity activity, int position, int id) {
		// A null convertView makes the adapter build a fresh row, so the text comes from getView
		// for this item alone and not from a row the list laid out or reused.
		View row = list(activity).getAdapter().getView(position, null, list(activity));
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void memberCardShowsUserBarcodeAndNextReservation() throws Exception {
		// taro has a next reservation, so the reservation fields and the list button all show.
		BarcodeActivity card = loginTaro();
		assertEquals("山田 太郎 様", text(card, R.id.userName));
		assertEquals("診察券番号：A-00001", text(card, R.id.medicalNo));
		assertEquals("0000000001", text(card, R.id.userid));
		assertNotNull(((ImageView) card.findViewById(R.id.barcodeImg)).getDrawable());
		assertEquals("2031-01-10", text(card, R.id.reserveDate));
		assertEquals("10:00", text(card, R.id.reserveTime));
		assertEquals("青葉クリニック 本院", text(card, R.id.reserveShopName));
		assertTrue(shown(card, R.id.reserveListBtn));

		// hanako has no reservation. The time view carries the no_reaserve text, the list button
		// becomes INVISIBLE rather than GONE, and the name view stays empty.
		BarcodeActivity other = login("hanako@example.com", "hana5678");
		assertEquals(other.getString(R.string.no_reaserve), text(other, R.id.reserveTime));
		assertEquals(View.INVISIBLE, other.findViewById(R.id.reserveListBtn).getVisibility());
		assertEquals("", text(other, R.id.userName));
	}

	@Test
	public void memberCardFallsBackToStoredDataWhenServerRefuses() throws Exception {
		BarcodeActivity card = loginTaro();
		// Choosing user 99 makes the card's fetch be refused. The card then hides the reservation
		// block, shows the name and medical number stored earlier, and raises no alert.
		PreferencesAccess.writeInt(card, "select_userid", 99);
		BarcodeActivity refused = start(BarcodeActivity.class, null);
		assertEquals(View.INVISIBLE, refused.findViewById(R.id.reserveLayout).getVisibility());
		assertEquals("山田 太郎 様", text(refused, R.id.userName));
		assertEquals("診察券番号：A-00001", text(refused, R.id.medicalNo));
		// The shown id is the chosen id padded to ten digits, so 99 becomes 0000000099.
		assertEquals("0000000099", text(refused, R.id.userid));
		assertNull(alert());

		// With the stored name and medical number blank, the card shows the not-set texts instead.
		PreferencesAccess.writeStr(card, "medicalno", "");
		PreferencesAccess.writeStr(card, "username", "");
		refused = start(BarcodeActivity.class, null);
		assertEquals("診察券番号：未設定", text(refused, R.id.medicalNo));
		assertEquals(card.getString(R.string.user_no_setting), text(refused, R.id.userName));

		// With no family member chosen, the card and its fetch use the logged-in user.
		PreferencesAccess.writeInt(card, "select_userid", 0);
		BarcodeActivity own = start(BarcodeActivity.class, null);
		assertEquals("0000000001", text(own, R.id.userid));
		assertEquals("2031-01-10", text(own, R.id.reserveDate));
	}

	@Test
	public void scheduleTabListsVisitHistoryByDate() throws Exception {
		BarcodeActivity card = loginTaro();
		click(card, R.id.tab_schedule);
		ScheduleActivity schedule = follow(card, ScheduleActivity.class);
		// Row 0 holds the later visit and row 2 the earlier one, so the list runs newest first.
		assertEquals(3, list(schedule).getCount());
		assertEquals("2026-11-20", row(schedule, 0, R.id.date));
		assertEquals("再診", row(schedule, 0, R.id.treatment));
		assertEquals("2026-10-02", row(schedule, 2, R.id.date));
		assertEquals("青葉クリニック 本院", row(schedule, 2, R.id.shopName));
	}

	@Test
	public void newsTabListsNewsClearsBadgeAndOpensDetail() throws Exception {
		BarcodeActivity card = loginTaro();
		click(card, R.id.bottom_btn3);
		NewsListActivity news = follow(card, NewsListActivity.class);
		assertEquals(3, list(news).getCount());
		assertEquals("年末年始の休診", row(news, 0, R.id.news_title));
		// Opening the news list resets the stored badge count to 0.
		assertEquals(0, PreferencesAccess.readInt(news, "badge"));

		tapRow(news, 1);
		NewsDetailActivity detail = follow(news, NewsDetailActivity.class);
		assertEquals("駅前院オープン", text(detail, R.id.news_title));
		// Item 1's detail shows the web button with its label, and clicking it starts an
		// ACTION_VIEW intent for its page.
		assertEquals("地図を見る", text(detail, R.id.webBtn));
		click(detail, R.id.webBtn);
		Intent web = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:8089/aoba/ekimae", web.getDataString());

		// Back starts the news list again as a new screen, which follow checks and starts; item
		// 0's detail then hides the web button.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		news = follow(detail, NewsListActivity.class);
		tapRow(news, 0);
		detail = follow(news, NewsDetailActivity.class);
		assertFalse(shown(detail, R.id.webBtn));

		click(detail, R.id.bottom_btn1);
		// After the list has been read, the card opened from the bottom bar hides its unread
		// badge.
		assertFalse(shown(follow(detail, BarcodeActivity.class), R.id.badge));
	}

	@Test
	public void otherMenuActsByType() throws Exception {
		BarcodeActivity card = loginTaro();
		click(card, R.id.bottom_btn5);
		EtcActivity etc = follow(card, EtcActivity.class);
		// The menu has four rows, and each tap is checked against the intent it started.
		// getNextStartedActivity takes that intent off Robolectric's queue, so each check sees
		// only the latest tap.
		assertEquals(4, list(etc).getCount());
		assertEquals("ホームページ", row(etc, 0, R.id.name));

		tapRow(etc, 0);
		assertEquals("http://127.0.0.1:8089/aoba", shadowOf(etc).getNextStartedActivity().getDataString());
		tapRow(etc, 1);
		assertEquals(MyEditActivity.class.getName(), shadowOf(etc).getNextStartedActivity().getComponent().getClassName());
		tapRow(etc, 2);
		follow(etc, SelectClinicActivity.class);

		tapRow(etc, 3);
		// Logging out asks first. A yes sets status to 0 and opens the main screen.
		assertEquals(etc.getString(R.string.msg_logout), alertMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, PreferencesAccess.readInt(etc, "status"));
		assertEquals(MainActivity.class.getName(), shadowOf(etc).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myEditChecksInputAndSavesChanges() throws Exception {
		loginTaro();
		MyEditActivity edit = start(MyEditActivity.class, null);
		// Each case gives the mail, the current, new and repeated passwords, then the expected
		// string resource name. Each case trips one check: mail present, some change made, all
		// three password fields filled, current password right, new ones equal, new one at least
		// four characters ("abc" fails, "abcd" passes), and the mail not held by another user.
		String[][] cases = {
				{"", "", "", "", "err_no_mail"},
				{"taro@example.com", "", "", "", "warn_no_edit"},
				{"taro@example.com", "", "abcd", "abcd", "err_no_now_pass"},
				{"taro@example.com", "pass1234", "", "abcd", "err_no_new_pass"},
				{"taro@example.com", "pass1234", "abcd", "", "err_no_renew_pass"},
				{"taro@example.com", "wrong", "abcd", "abcd", "err_now_pass"},
				{"taro@example.com", "pass1234", "abcd", "abce", "err_not_same_pass"},
				{"taro@example.com", "pass1234", "abc", "abc", "err_short_pass"},
				{"hanako@example.com", "", "", "", "err_login"},
		};
		for (String[] c : cases) {
			type(edit, R.id.editMail, c[0]);
			type(edit, R.id.editNowPwd, c[1]);
			type(edit, R.id.editNewPwd, c[2]);
			type(edit, R.id.editRenewPwd, c[3]);
			click(edit, R.id.editBtn);
			int id = edit.getResources().getIdentifier(c[4], "string", edit.getPackageName());
			assertEquals(c[4], edit.getString(id), alertMessage());
			alert().dismiss();
		}

		// A change of mail alone keeps the password, so a later password change still passes,
		// also when back was pressed while the change before it ran.
		type(edit, R.id.editMail, "new@example.com");
		// Changing only the mail needs no password fields, and the edit screen reopened afterwards
		// shows the new mail.
		click(edit, R.id.editBtn);
		assertEquals(edit.getString(R.string.update_success), alertMessage());
		edit = start(MyEditActivity.class, null);
		assertEquals("new@example.com", text(edit, R.id.editMail));
		type(edit, R.id.editMail, "next@example.com");
		holdServer(true);
		// With the server held, the wait dialog stays up, so the click uses performClick rather
		// than click, whose settle would wait out its 15 second limit.
		edit.findViewById(R.id.editBtn).performClick();
		pressBackWhileWaiting();
		// The alert that answers the mail change is closed so that the next check reads the
		// password change's own alert.
		alert().dismiss();
		type(edit, R.id.editNowPwd, "pass1234");
		type(edit, R.id.editNewPwd, "newpass");
		type(edit, R.id.editRenewPwd, "newpass");
		click(edit, R.id.editBtn);
		assertEquals(edit.getString(R.string.update_success), alertMessage());
		// login asserts the card opens, so logging in with the last mail and the new password
		// shows that both changes were kept.
		login("next@example.com", "newpass");
	}

	@Test
	public void selectClinicStoresPickAndItsTabsWork() throws Exception {
		loginTaro();
		SelectClinicActivity select = start(SelectClinicActivity.class, null);
		assertEquals(3, list(select).getCount());
		assertEquals("桜台皮膚科", row(select, 1, R.id.name));
		tapRow(select, 1);
		// Tapping row 1 stores its clinic id, 2, and the choice screen finishes after opening the
		// card.
		assertEquals(2, PreferencesAccess.readInt(select, "clinicid"));
		assertTrue(select.isFinishing());
		follow(select, BarcodeActivity.class);

		select = start(SelectClinicActivity.class, null);
		// A second choice screen still answers its bottom bar: button 3 opens the news list.
		click(select, R.id.bottom_btn3);
		follow(select, NewsListActivity.class);
	}

	@Test
	public void shopDetailShowsShopActsAndHidesWhatItLacks() throws Exception {
		BarcodeActivity card = loginTaro();
		click(card, R.id.bottom_btn2);
		ShopListActivity shops = follow(card, ShopListActivity.class);
		tapRow(shops, 0);
		ShopDetailActivity shop = follow(shops, ShopDetailActivity.class);
		assertEquals("青葉クリニック 本院", text(shop, R.id.shopNameText));
		// Shop 0 fills the zip and the second address line. Its tel, mail and map buttons start
		// tel:, mailto: and geo: intents built from its data.
		assertEquals("〒100-0001", text(shop, R.id.zip));
		assertEquals("青葉ビル2階", text(shop, R.id.address2));
		click(shop, R.id.telBtn);
		assertEquals("tel:03-0000-0001", shadowOf(shop).getNextStartedActivity().getDataString());
		click(shop, R.id.mailBtn);
		assertEquals("mailto:honin@example.com", shadowOf(shop).getNextStartedActivity().getDataString());
		click(shop, R.id.mapBtn);
		assertEquals("geo:35.6812,139.7671?q=35.6812,139.7671&z=16", shadowOf(shop).getNextStartedActivity().getDataString());

		shop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back starts the shop list again. Rows 1 and 2 then check that the mail button and the
		// map text hide per shop while the other contact still shows.
		shops = follow(shop, ShopListActivity.class);
		tapRow(shops, 1);
		shop = follow(shops, ShopDetailActivity.class);
		assertFalse(shown(shop, R.id.mailBtn));
		assertTrue(shown(shop, R.id.mapBtn));
		shop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shops = follow(shop, ShopListActivity.class);
		tapRow(shops, 2);
		shop = follow(shops, ShopDetailActivity.class);
		assertFalse(shown(shop, R.id.mapText));
		assertTrue(shown(shop, R.id.mailBtn));
	}

	/** Taps a title menu item of MyClinicActivity and returns the screen it opens, still loading. */
	static <T extends Activity> T menu(MyClinicActivity my, int item, Class<T> screen) throws Exception {
		// titleMenuBtn shows a popup. The children of its content view are the menu rows, and item
		// picks one by index.
		click(my, R.id.titleMenuBtn);
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		items.getChildAt(item).performClick();
		Intent next = shadowOf(my).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// There is no settle here, so a caller holding the server can press back on the new
		// screen's wait dialog.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	@Test
	public void myClinicListsClinicsAndAddsAndDeletes() throws Exception {
		loginTaro();
		// Back pressed on a wait dialog stops neither the later reload nor the add.
		holdServer(true);
		MyClinicActivity my = Robolectric.buildActivity(MyClinicActivity.class).setup().get();
		pressBackWhileWaiting();
		// After back, the list still loads two clinics: row 0 shows badge 2 and a decoded icon,
		// and 3 is stored as sum_badge.
		assertEquals(2, list(my).getCount());
		assertEquals("2", row(my, 0, R.id.badgeNum));
		View first = list(my).getAdapter().getView(0, null, list(my));
		assertNotNull(((ImageView) first.findViewById(R.id.icon)).getDrawable());
		assertEquals(3, PreferencesAccess.readInt(my, "sum_badge"));

		holdServer(true);
		MyClinicAddActivity add = menu(my, 0, MyClinicAddActivity.class);
		pressBackWhileWaiting();
		// The add screen, loaded despite back, lists one clinic. Tapping and confirming it ends
		// the screen with RESULT_FIRST_USER.
		assertEquals(1, list(add).getCount());
		assertEquals("緑町歯科", row(add, 0, R.id.name));
		tapRow(add, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(add).getResultCode());
		// Robolectric does not return to my by itself, so the add screen's result is delivered by
		// hand. The request intent names the add screen to match the call that opened it, and
		// settle lets the reload finish.
		shadowOf(my).receiveResult(new Intent(my, MyClinicAddActivity.class), Activity.RESULT_FIRST_USER, null);
		settle();
		assertEquals(my.getString(R.string.msg_add_success), alertMessage());
		// The reload shows the success alert and three clinics.
		assertEquals(3, list(my).getCount());

		MyClinicDeleteActivity del = menu(my, 1, MyClinicDeleteActivity.class);
		assertEquals(3, list(del).getCount());
		// A deletion that fails (the clinic is already gone) does not spoil the next one.
		new DBA().delMyClinic(((ClinicData) list(del).getItemAtPosition(0)).getId(), 1);
		tapRow(del, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(del.getString(R.string.err_getinfo), alertMessage());
		alert().dismiss();
		// The next deletion, of row 1, still succeeds and ends the screen with RESULT_FIRST_USER.
		tapRow(del, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(del).getResultCode());
		shadowOf(my).receiveResult(new Intent(my, MyClinicDeleteActivity.class), Activity.RESULT_FIRST_USER, null);
		settle();
		assertEquals(my.getString(R.string.msg_del_success), alertMessage());
		assertEquals(1, list(my).getCount());
		// Of the three clinics, one was removed directly in the store and one through the screen,
		// leaving only the clinic added above.
		assertEquals("緑町歯科", row(my, 0, R.id.name));
	}

	@Test
	public void listScreensRotatedWhileLoadingShowTheirList() throws Exception {
		loginTaro();
		// Each screen is built while the server is held and recreated, as on rotation, before its
		// first answer arrives.
		for (Class<? extends Activity> screen : Arrays.asList(NewsListActivity.class, ScheduleActivity.class,
				EtcActivity.class, SelectClinicActivity.class)) {
			holdServer(true);
			Activity rotated = Robolectric.buildActivity(screen).setup().recreate().get();
			holdServer(false);
			// awaitAnswer comes first because settle stops as soon as no wait dialog shows, which
			// can happen on the recreated screen before the held answer is queued.
			awaitAnswer();
			settle();
			// The recreated screen, not the first instance, must show at least one row.
			assertTrue(screen.getName(), list(rotated).getCount() > 0);
		}
	}
}
