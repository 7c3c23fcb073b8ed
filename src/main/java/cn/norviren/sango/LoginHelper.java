/*
 * Singleton over Sanguo's static state: it reports from Sanguo.mContext whether the app is
 * debuggable and hands out Sanguo._user, and it offers a blocking HTTP GET that returns the body
 * as UTF-8 text.
 */
package cn.norviren.sango;

import android.content.pm.ApplicationInfo;

import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoginHelper {

	private static LoginHelper helper = new LoginHelper();
	private boolean isLogin = false;

	public static LoginHelper instance() {
		return helper;
	}

	public boolean isDebug() {
		return (Sanguo.mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public void setLogin(boolean login) {
		isLogin = login;
	}

	public SFOnlineUser getOnlineUser() {
		return Sanguo._user;
	}

	/**
	 * Blocks the calling thread; a status of 400 or above makes getInputStream throw IOException,
	 * and the connection is disconnected either way.
	 */
	public static String executeHttpGet(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
