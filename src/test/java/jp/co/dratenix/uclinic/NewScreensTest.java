/*
 * Tests registration, the shop tab and booking against the stub server. Each test drives the
 * screens through AppTestBase and checks the alerts, the screens opened and the stored
 * preferences.
 */
package jp.co.dratenix.uclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import jp.co.dratenix.uclinic.activity.BarcodeActivity;
import jp.co.dratenix.uclinic.activity.MainActivity;
import jp.co.dratenix.uclinic.activity.RegistActivity;
import jp.co.dratenix.uclinic.activity.ReserveActivity;
import jp.co.dratenix.uclinic.activity.ReserveListActivity;
import jp.co.dratenix.uclinic.activity.ShopDetailActivity;
import jp.co.dratenix.uclinic.activity.ShopListActivity;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.PreferencesAccess;
import jp.co.dratenix.uclinic.data.ShopData;

import org.junit.Test;

public class NewScreensTest extends AppTestBase {

	/**
	 * Types the mail, the password and the repeated password into the registration screen and
	 * presses register. click settles, so any alert or started screen is ready to check.
	 */
	static void fill(RegistActivity regist, String mail, String pwd, String repwd) {
		type(regist, R.id.editTextMail, mail);
		type(regist, R.id.editTextPwd, pwd);
		type(regist, R.id.editTextRepwd, repwd);
		click(regist, R.id.titleBtnRegist);
	}

	@Test
	public void registrationLogsInAndOpensTheCard() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		click(main, R.id.titleBtnRegist);
		RegistActivity regist = follow(main, RegistActivity.class);
		fill(regist, "jiro@example.com", "jiro1234", "jiro1234");
		BarcodeActivity card = follow(regist, BarcodeActivity.class);
		// The card opened after registering shows the new user's id, and preferences hold status 1
		// and the typed password.
		assertEquals("0000000003", text(card, R.id.userid));
		assertEquals(1, PreferencesAccess.readInt(card, "status"));
		assertEquals("jiro1234", PreferencesAccess.readStr(card, "pass"));
	}

	@Test
	public void registrationChecksInputAndTakenMail() throws Exception {
		RegistActivity regist = start(RegistActivity.class, null);
		// Each case gives the mail, the password, the repeated password and the name of the string
		// resource the alert must show. The last case reuses the mail loginTaro logs in with, and
		// it passes every check the earlier cases trip.
		String[][] cases = {
				{"", "abcd", "abcd", "err_no_mail"},
				{"a@example.com", "", "abcd", "err_no_new_pass"},
				{"a@example.com", "abcd", "", "err_no_renew_pass"},
				{"a@example.com", "abcd", "abce", "err_not_same_pass"},
				{"a@example.com", "abc", "abc", "err_short_pass"},
				{"taro@example.com", "abcd", "abcd", "err_regist"},
		};
		for (String[] c : cases) {
			fill(regist, c[0], c[1], c[2]);
			// The name is turned into its resource id so that the expected text is the app's own
			// string. The name also labels a failing assertion.
			int id = regist.getResources().getIdentifier(c[3], "string", regist.getPackageName());
			assertEquals(c[3], regist.getString(id), alertMessage());
			// A case that shows no alert would otherwise read the previous alert; dismissing it
			// makes that case fail instead.
			alert().dismiss();
		}
		// None of the six failures may have opened a screen.
		assertNull(shadowOf(regist).getNextStartedActivity());
	}

	@Test
	public void shopTabListsShopsAndOpensTheTappedOne() throws Exception {
		BarcodeActivity card = loginTaro();
		click(card, R.id.bottom_btn2);
		ShopListActivity shops = follow(card, ShopListActivity.class);
		// Items in this list compare equal to plain strings. Tapping row 1 hands its ShopData to
		// the detail screen in the shop_data extra.
		assertEquals(3, list(shops).getCount());
		assertEquals("青葉クリニック 駅前院", list(shops).getItemAtPosition(1));
		tapRow(shops, 1);
		ShopDetailActivity shop = follow(shops, ShopDetailActivity.class);
		assertEquals("03-0000-0002", ((ShopData) shop.getIntent().getSerializableExtra("shop_data")).getTel());
		assertEquals("青葉クリニック 駅前院", text(shop, R.id.shopNameText));
	}

	@Test
	public void reservationListShowsTheUsersReservations() throws Exception {
		BarcodeActivity card = loginTaro();
		click(card, R.id.reserveListBtn);
		ReserveListActivity reserves = follow(card, ReserveListActivity.class);
		assertEquals(1, list(reserves).getCount());
		assertEquals("2031-01-10 10:00 青葉クリニック 本院", list(reserves).getItemAtPosition(0));
	}

	@Test
	public void bookingASlotShowsOnTheCardAndInTheList() throws Exception {
		BarcodeActivity card = loginTaro();
		click(card, R.id.bottom_btn4);
		ReserveActivity reserve = follow(card, ReserveActivity.class);
		assertEquals(2, list(reserve).getCount());
		tapRow(reserve, 0);
		// The confirmation names the slot's time and shop, followed by msg_reserve. After a yes,
		// the booked slot leaves the list, going from 2 rows to 1.
		assertEquals("2031-01-08 14:00 青葉クリニック 本院" + reserve.getString(R.string.msg_reserve), alertMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(reserve.getString(R.string.msg_reserve_success), alertMessage());
		assertEquals(1, list(reserve).getCount());

		// Another user takes the last slot before this one is confirmed.
		tapRow(reserve, 0);
		new DBA().addReserve(1, 2, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(reserve.getString(R.string.err_reserve), alertMessage());

		click(reserve, R.id.bottom_btn1);
		card = follow(reserve, BarcodeActivity.class);
		// The card's next reservation is the 2031-01-08 booking, which is earlier than the one
		// already held for 2031-01-10.
		assertEquals("2031-01-08", text(card, R.id.reserveDate));
		assertEquals("14:00", text(card, R.id.reserveTime));
		click(card, R.id.reserveListBtn);
		ReserveListActivity reserves = follow(card, ReserveListActivity.class);
		// The list holds the old and the new booking, with the earlier one first; the failed
		// booking added nothing.
		assertEquals(2, list(reserves).getCount());
		assertEquals("2031-01-08 14:00 青葉クリニック 本院", list(reserves).getItemAtPosition(0));
	}
}
