/*
 * Sends signed form posts to the cloud-print open API and reads back its JSON reply. The two
 * public calls each name an apiname and add their own parameters, and postToCloud prefixes the
 * vendor user, a timestamp in seconds and a SHA-1 signature built from user, key and timestamp. A
 * non-200 status or any exception gives null, and the public calls read null, or a "ret" other
 * than 0, as failure. Each call blocks for up to 30 seconds to connect and 30 more to read.
 */
package com.dalradex.print;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Prints to the cloud printers and asks for their state, through the cloud-print service's open
 * API (飞鹅云). Both calls block, so they run on the print queue's thread. The service's address
 * is the system property feie.server, the vendor account's user and key feie.user and feie.ukey.
 */
public class FeiECloudPrinter {
	private static final String TAG = "FeiECloudPrinter";

	//打印内容，成功返回true
	public static boolean gotoPrintContent(String sn, String content) {
		// The content is URL-encoded so that its line breaks and markup reach the service intact;
		// times=1 asks for a single copy.
		JSONObject ret = postToCloud("Open_printMsg", "&sn=" + sn + "&content=" + encode(content) + "&times=1");
		// A reply without a "ret" field reads as -1, so it counts as failure just as a null reply
		// does.
		return ret != null && 0 == ret.optInt("ret", -1);
	}

	//查询打印机状态，在线且正常返回true
	public static boolean queryPrinterFeiECloudState(String sn) {
		JSONObject ret = postToCloud("Open_queryPrinterStatus", "&sn=" + sn);
		// Success needs both ret 0 and a data text that starts with the online-and-normal status,
		// so any other printer status returns false.
		return ret != null && 0 == ret.optInt("ret", -1) && ret.optString("data").startsWith("在线，工作状态正常");
	}

	private static JSONObject postToCloud(String apiname, String params) {
		String user = System.getProperty("feie.user", "");
		// Seconds since the epoch: the same stime goes both into the form and into the signed
		// text, so the two always agree.
		String stime = String.valueOf(System.currentTimeMillis() / 1000);
		String body = "user=" + encode(user) + "&stime=" + stime + "&sig=" + sha1(user + System.getProperty("feie.ukey", "") + stime)
				+ "&apiname=" + apiname + params;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(System.getProperty("feie.server", "http://api.feieyun.cn") + "/Api/Open/").openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("utf-8"));
			os.close();
			// Any status other than 200 skips reading the body, and the caller gets null.
			if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int len;
			while ((len = is.read(b)) != -1) {
				reply.write(b, 0, len);
			}
			is.close();
			// A body that is not a JSON object makes this throw, and the catch below turns that
			// into null.
			return new JSONObject(reply.toString("utf-8"));
		} catch (Exception e) {
			Log.e(TAG, apiname + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Returns "" when encoding fails, so the field is still sent, only empty.
	 */
	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "utf-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static String sha1(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte one : MessageDigest.getInstance("SHA-1").digest(text.getBytes("utf-8"))) {
				// Two lowercase hex digits per byte, so the signature is always 40 characters
				// long; it is "" if SHA-1 or UTF-8 is unavailable.
				sb.append(String.format("%02x", one));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
