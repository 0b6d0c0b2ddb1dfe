/*
 * Offers one method per server API. Each method maps its arguments to form field names and hands
 * them to post, which sends one blocking HTTP POST to SERVER_URL followed by the API name and
 * parses the reply body as a JSONObject. No state is kept between calls; the screens shown create
 * a new DBA for each request and run it on a worker thread. Input/output and parse failures come
 * back as null instead of being thrown.
 */
package jp.co.dratenix.uclinic.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * クリニックサーバーとの通信。各呼び出しはフォーム形式の POST で、返答の JSON を返す。
 * 接続できないとき、または返答が JSON でないときは null を返す。
 */
public class DBA {

	/** サーバーの URL。このマシンで動くサーバー(stubs/server.py)を指す。 */
	public static final String SERVER_URL = "http://127.0.0.1:8089/";

	/**
	 * In milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 10000;

	public JSONObject login(String mail, String pwd, String regid) {
		return post("login", "mail", mail, "pwd", pwd, "regid", regid);
	}

	public JSONObject registUser(String mail, String pwd, String regid) {
		return post("registUser", "mail", mail, "pwd", pwd, "regid", regid);
	}

	public JSONObject getAnnounce(String version) {
		return post("getAnnounce", "version", version);
	}

	public JSONObject getAllClinic() {
		return post("getAllClinic");
	}

	public JSONObject getNextReserve(int clinicId, int userId) {
		// Int arguments go through String.valueOf in post, so a clinic id of 12 is sent as
		// clinic_id=12.
		return post("getNextReserve", "clinic_id", clinicId, "user_id", userId);
	}

	public JSONObject getBadge(int clinicId, int userId) {
		return post("getBadge", "clinic_id", clinicId, "user_id", userId);
	}

	public JSONObject getEtcMenu(int clinicId) {
		return post("getEtcMenu", "clinic_id", clinicId);
	}

	public JSONObject getMyClinic(int userId) {
		return post("getMyClinic", "user_id", userId);
	}

	public JSONObject getAddSearchMyClinic(int userId) {
		return post("getAddSearchMyClinic", "user_id", userId);
	}

	public JSONObject addMyClinic(int clinicId, int userId) {
		return post("addMyClinic", "clinic_id", clinicId, "user_id", userId);
	}

	public JSONObject delMyClinic(int clinicId, int userId) {
		return post("delMyClinic", "clinic_id", clinicId, "user_id", userId);
	}

	public JSONObject updateMyData(int userId, String mail, String pwd) {
		return post("updateMyData", "user_id", userId, "mail", mail, "pwd", pwd);
	}

	public JSONObject getNewsAndClearBadge(int clinicId, int userId) {
		return post("getNewsAndClearBadge", "clinic_id", clinicId, "user_id", userId);
	}

	public JSONObject getAccount(int clinicId, int userId) {
		return post("getAccount", "clinic_id", clinicId, "user_id", userId);
	}

	public JSONObject getShopList(int clinicId) {
		return post("getShopList", "clinic_id", clinicId);
	}

	public JSONObject getReserveList(int clinicId, int userId) {
		return post("getReserveList", "clinic_id", clinicId, "user_id", userId);
	}

	public JSONObject getOpenReserve(int clinicId) {
		return post("getOpenReserve", "clinic_id", clinicId);
	}

	public JSONObject addReserve(int clinicId, int userId, int slotId) {
		return post("addReserve", "clinic_id", clinicId, "user_id", userId, "slot_id", slotId);
	}

	/** 名前と値の組を交互に受け取り、api に POST する */
	private JSONObject post(String api, Object... params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// params alternate name and value, so its length must be even; an odd count reads
			// params[i + 1] past the end and throws ArrayIndexOutOfBoundsException, which is not
			// caught. Only the values are URL-encoded: mail "a b" with pwd "x&y" becomes
			// mail=a+b&pwd=x%26y.
			for (int i = 0; i < params.length; i += 2) {
				if (i > 0) {
					body.append('&');
				}
				body.append(params[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(SERVER_URL + api).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			// The body is written as UTF-8 bytes, matching the UTF-8 used by URLEncoder above.
			os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			os.close();
			// An HTTP error status makes getInputStream throw an IOException, so it ends as null,
			// the same as a connection failure.
			InputStream is = conn.getInputStream();
			String reply = new String(Util.getBytes(is), StandardCharsets.UTF_8);
			is.close();
			// A reply that is not a JSON object throws JSONException here and also leads to null.
			return new JSONObject(reply);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// The connection is released on success and on failure alike.
				conn.disconnect();
			}
		}
	}
}
