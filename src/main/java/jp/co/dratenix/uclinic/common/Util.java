/*
 * Two small helpers: one returns the installed package's versionName, or an empty string if the
 * package lookup fails, and the other reads a stream to its end into a byte array.
 */
package jp.co.dratenix.uclinic.common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {

	/** マニフェストの versionName */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** ストリームを最後まで読み、バイト配列にする */
	public static byte[] getBytes(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		// read returns -1 only at the end of the stream, and each pass copies only the len bytes
		// just read. The stream is left open for the caller to close.
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}
}
