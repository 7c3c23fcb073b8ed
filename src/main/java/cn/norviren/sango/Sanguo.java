/*
 * Hosts a Cocos2d-x game and connects its Lua side to a channel SDK for init, login, payment, role
 * reporting and exit, to TalkingData analytics, to a video activity and to an embedded web view.
 * Lua registers one callback id through setCallBackFun, and every result (login string, payment
 * success, logout, exit, skipped movie) goes back to that id as a string. Static fields hold the
 * running activity, its context, the logged-in user and a role JSON object, so the static methods
 * only work after onCreate has set them. Video start and web view changes are moved onto the main
 * thread through a Handler or runOnUiThread.
 */
package cn.norviren.sango;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineInitListener;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.PSNative;

public class Sanguo extends Cocos2dxActivity {
	
	private WebView _webView;
	/**
	 * User from the last successful login callback; createLoginURL reads it, so LoginCheck needs a
	 * completed login first.
	 */
	static SFOnlineUser _user;
	private LinearLayout _webLayout;

	// ===========================================================
	// Fields
	// ===========================================================

	static {
		// Loads the native game library once, when the class is first initialised, before any
		// instance exists.
		System.loadLibrary("game");
	}
    /**
     * Stays -1 until Lua calls setCallBackFun; every call back into Lua uses this id.
     */
    private static int luaFunID = -1;
	public static Sanguo actInstance;
	public static Context mContext = null;

	/**
	 * Message codes for the handler; only their being distinct matters.
	 */
	private static int START_PLAY_VIDEO = 30;
	private static int START_PLAY_OVER = 31;
	/**
	 * Comma-joined login string built in onLoginSuccess and reused by LoginCheck.
	 */
	static String param;
	/**
	 * Maps message codes to actions: START_PLAY_VIDEO starts AntsVideo for a result with request
	 * code 0, and START_PLAY_OVER tells Lua "SKIPMOVIE".
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if (msg.what == START_PLAY_VIDEO)
			{
				Log.e("", "begin START_PLAY_VIDEO all ======================");
				Intent intent = new Intent(mContext, AntsVideo.class);
				// REORDER_TO_FRONT brings an existing AntsVideo instance forward instead of
				// stacking a second one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				((Activity) mContext).startActivityForResult(intent, 0);
				Log.e("", "LOGIN_SUCCESS all ======================");

			} else if (msg.what == START_PLAY_OVER) // 播放完毕
			{
				Log.e("", "=========333=============");
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunID,"SKIPMOVIE");
				Log.e("", "=========6666666=============");
			}
		}
	};

	public static Sanguo getJavaActivity()
	{
		return actInstance;
	}
	
	
 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 99 from the video activity counts as playback finished; requestCode is
		// not checked and every other code is ignored.
		switch (resultCode) {
		case 99:
			sendMsg(START_PLAY_OVER);
			Log.e("", " =====START_PLAY_OVER=============");
			break;
		default:
			break;
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================
	public static void setCallBackFun(int callBack) {
		luaFunID = callBack;
	}

	/**
	 * A new Message per call; the handler processes messages in the order they were sent.
	 */
	private static void sendMsg(int what) {
		Message msg = new Message();
		msg.what = what; 
		handler.sendMessage(msg);
	}

	/**
	 * App data directory, set in onCreate; it is null before then.
	 */
	private static String folderDir = null;

	
	/**
	 * Copies the asset named outFileName to folderDir + childDir; the parts are joined with no
	 * separator, so an empty childDir puts the file directly in folderDir. With cover false an
	 * existing file is kept and nothing is copied.
	 */
	private static void copyFileFromApkAssets(String folderDir,
			String childDir, String outFileName, boolean cover) {
		try {
			Log.e("", "folderDir: " + folderDir);
			Log.e("", "folderDir: " + folderDir + childDir + ", file name: "
					+ outFileName);
			File toFile = new File(folderDir + childDir, outFileName);
			if (toFile.exists()) {
				Log.e("", "outFile exists");
				if (cover) {
					toFile.delete();
					toFile = new File(folderDir + childDir, outFileName);
				} else {
					return;
				}
			}
			Log.e("", "outFile not exists");
			try (InputStream in = mContext.getAssets().open(
					outFileName);
					OutputStream out = new FileOutputStream(toFile)) {
				Log.e("", "open getAssets");
				// Copies in chunks of about 1 MB; the return on a read of zero or less leaves the
				// try-with-resources block, which closes both streams.
				byte[] buffer = new byte[1024 * 1000];
				while (true) {
					int length = in.read(buffer);
					if (length <= 0) {
						return;
					}
					Log.e("", "read len...............");
					out.write(buffer, 0, length);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return;
		}
	}

 
	private static Map getAllChannel() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("", "");
		return map;
	}
  
	/**
	 * The copy runs synchronously with cover true, so the file is rewritten on every call and
	 * exists before START_PLAY_VIDEO is posted.
	 */
	public static void g_playVideo() {
		AntsVideo.VideoName = "open.mp4";
		copyFileFromApkAssets(folderDir, "", AntsVideo.VideoName, true);
		sendMsg(START_PLAY_VIDEO);
	}
	
	/**
	 * Passes orderSign before orderId to the SDK. Only onSuccess reaches Lua, as "PAYSUCCEED";
	 * failures and order numbers are just logged.
	 */
	public static void pay(int money, String productName, String orderId, final String orderSign){
		Log.e("Sanguo", "sdk pay ======================");
		Log.e("Sanguo", orderSign);
		Log.e("Sanguo", orderId);
		Log.e("Sanguo", productName);
		order = orderSign;//保存订单号
		SFOnlineHelper.pay(getJavaActivity(), money, productName, 1, orderSign, orderId, new SFOnlinePayResultListener() {

			public void onSuccess(String message) {
				Log.e("Sanguo", "sdk pay onSuccess======================");
				Log.e("Sanguo", message);
				Log.e("Sanguo", orderSign);
				 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunID,"PAYSUCCEED");
			}
			
			public void onOderNo(String orderNo) {
				Log.e("Sanguo", "sdk pay onOderNo======================");
				Log.e("Sanguo", orderNo);
			}
			
			public void onFailed(String message) {
				Log.e("Sanguo", "sdk pay onFailed======================");
				Log.e("Sanguo", message);
			}
		});
	}
	
	/**
	 * playerId, playerRank and serverId must be decimal integers, or Integer.parseInt throws
	 * NumberFormatException to the caller after SFOnlineHelper.setRoleData has already run.
	 */
	public static void setRoleData(String playerId, String playerName,String playerRank, String serverId, 
			String serverName, int amount, int VipLvl, String partyName){
		Log.e("Sanguo", "sdk setRoleData ======================");
		SFOnlineHelper.setRoleData(getJavaActivity(), playerId, playerName, playerRank, serverId, serverName);
		roleInfo.put("roleId", Integer.parseInt(playerId));
		roleInfo.put("roleName", playerName);
		roleInfo.put("roleLevel", Integer.parseInt(playerRank));
		roleInfo.put("zoneId", Integer.parseInt(serverId));
		roleInfo.put("zoneName", serverName);
		Log.e("Sanguo", "sdk setRoleData 1 ======================");
		Log.e("Sanguo", roleInfo.getString("zoneId"));
		
		roleInfo.put("balance", amount);
		roleInfo.put("vip", VipLvl);
		roleInfo.put("partyName", partyName);
		// Both timestamps get the current time in milliseconds, read twice.
		roleInfo.put("roleCTime", System.currentTimeMillis());
		roleInfo.put("roleLevelMTime", System.currentTimeMillis());
		SFOnlineHelper.setData(getJavaActivity(), "enterServer", roleInfo.toString());
	}
	
	/**
	 * Shared role state: setLevelUpData changes only the level and the two times, so every other
	 * field comes from the last setRoleData call. If that never ran, the JSON holds only those
	 * three keys.
	 */
	static JSONObject roleInfo = new JSONObject();
	public static void setLevelUpData(int playerRank){
		roleInfo.element("roleLevel", playerRank);
		roleInfo.element("roleCTime", System.currentTimeMillis());
		roleInfo.element("roleLevelMTime", System.currentTimeMillis());
        SFOnlineHelper.setData(getJavaActivity(), "levelup", roleInfo.toString());
	}
	public static void setData(String strType, Object valueInfo){
		Log.e("Sanguo", "sdk setData ======================");
		SFOnlineHelper.setData(getJavaActivity(), strType, valueInfo);
	}
	
	public static void login(){
		Log.e("Sanguo", "sdk login ======================");
		SFOnlineHelper.login(getJavaActivity(), "Login");
	}
	
	/**
	 * Both parameters are ignored; the SDK call always uses the static activity.
	 */
	public static void logout(Activity activity, Object extra){
		Log.e("Sanguo", "sdk logout ======================");
		SFOnlineHelper.logout(getJavaActivity(), "LoginOut");
	}
	
	public static void exit(Activity activity, SFOnlineExitListener exitListener){
		Log.e("Sanguo", "sdk exit ======================");
		// When the SDK confirms exit, the activity finishes and then Lua gets "loginExit";
		// onNoExiterProvide only logs, so the game is told nothing in that case.
		SFOnlineHelper.exit(activity, new SFOnlineExitListener() {
			public void onSDKExit(boolean exit) {
				if (exit) {
					Log.e("Sanguo", "sdk onSDKExit ======================");
					getJavaActivity().finish();
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunID, "loginExit");
				}
			}
			
			public void onNoExiterProvide() {
				Log.e("Sanguo", "sdk onNoExiterProvide ======================");
			}
		});
	}
	public static void setLoginListener(Activity activity, SFOnlineLoginListener loginListener){
		Log.e("Sanguo", "sdk setLoginListener ======================");
		// Called from onCreate with a null argument; the listener is always the anonymous one
		// built here.
		SFOnlineHelper.setLoginListener(getJavaActivity(), new SFOnlineLoginListener() {
			
			public void onLoginSuccess(SFOnlineUser user, Object obj) {
				_user = user;
				Log.e("Sanguo", "sdk onLoginSuccess ======================");
				try{
					// Fields are channel id, URL-encoded channel user id, URL-encoded token and
					// product code. Encoding turns any comma inside the id or token into %2C and a
					// space into "+", so the fields stay split on commas.
					param = user.getChannelId() + ","    +URLEncoder.encode(user.getChannelUserId(),"utf-8") + ","+
							URLEncoder.encode(user.getToken(), "utf-8") +"," + user.getProductCode();
					Log.e("Sanguo", param);
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunID, "loginSuccess," + param);
				}catch(IOException es){};

			}
			
			public void onLoginFailed(String reason, Object obj) {
				Log.e("Sanguo", "sdk onLoginFailed ======================");
			}
			
			// Asks the SDK to log out through logout, then sends "loginOut" to Lua.
			public void onLogout(Object obj) {
				Log.e("Sanguo", "sdk onLogout ======================");
				logout(null, null);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunID, "loginOut");
			}
		});
	}
	
	private void initSDK(){
		Log.e("Sanguo", "initSDK ======================");
		// The init result is only logged; nothing reaches Lua.
		SFOnlineHelper.onCreate(this, new SFOnlineInitListener() {
			
			public void onResponse(String result, String message) {
				if (result.equalsIgnoreCase("success"))
					Log.e("Sanguo", "initSDK success ======================");
				else if (result.equalsIgnoreCase("fail"))
					Log.e("Sanguo", "initSDK fail ======================");
			}
		});
	}
	
	static LoginHelper helper=null;

	/**
	 * In debug mode the login is marked valid with no request and no Lua callback. Otherwise the
	 * query from createLoginURL is sent as an HTTP GET, and only the reply "0" marks the login
	 * valid and sends "loginSuccess," plus the stored param. Any exception, including one from a
	 * missing _user, is logged and swallowed.
	 */
	public static void LoginCheck(SFOnlineUser user) {
		helper = LoginHelper.instance();
		if (helper == null) {
			Toast.makeText(getJavaActivity(), "Error, helper为null",
					Toast.LENGTH_SHORT).show();
		} else {
			if (helper.isDebug()) {
				helper.setLogin(true);
			} else {
				Log.e("ganga", "LoginCheck user:" + user.toString());
				try {

					String requestUrl = "https://sync.1sdk.cn/login/check.html"
							+ createLoginURL();
					Log.e("ganga", requestUrl);
					if (requestUrl != null) {
						String result = LoginHelper
								.executeHttpGet(requestUrl);
						Log.e("ganga", "LoginCheck result:" + result);
						if (result != null
								&& result.equalsIgnoreCase("0")) {
							if (helper != null) {
								helper.setLogin(true);
							}
							   Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunID, "loginSuccess,"+param);
 							   Log.e("Sanguo", "std call game end");
						} else {
							Log.e("ganga", "result error");
							if (helper != null) {
								helper.setLogin(false);
							}
						}
					}
				} catch (Exception ex) {
					Log.e("ganga", "LoginCheck ERROR:" + ex.toString());
				}
			}
		}
	}

	/**
	 * 获取渠道URL
	 * 
	 * @return 渠道用户登入验证URL
	 * @throws UnsupportedEncodingException
	 * 
	 */
	private static String createLoginURL() throws UnsupportedEncodingException {

		if (null != helper) {
			helper.getOnlineUser();
		}
		// Builds the query string appended to the check address: app id, trimmed channel id,
		// encoded user id and encoded token.
		StringBuilder builder = new StringBuilder();
		builder.append("?app=");
		builder.append("YOUR_APP_ID");
		builder.append("&sdk=");
		String channelId = _user.getChannelId();
		// Keeps characters 1–8 and 10–17, dropping index 0, index 9 and anything from 18 on, which
		// gives 16 characters; an id shorter than 18 characters throws
		// StringIndexOutOfBoundsException.
		channelId = channelId.substring(1, 9) + channelId.substring(10, 18);
		builder.append(channelId);
		
		builder.append("&uin=");
		builder.append(URLEncoder
					.encode(_user.getChannelUserId(), "utf-8"));
		
		builder.append("&sess=");
		builder.append(URLEncoder.encode(_user.getToken(), "utf-8"));
		Log.e("ganga", builder.toString());
		return builder.toString();
	}
	private static String order = null;
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Requests RGB565 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8); // 设置成16位平台
		return glSurfaceView;
	}
	
	@Override
    public void onStop() {
        super.onStop();
        SFOnlineHelper.onStop(this);
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        SFOnlineHelper.onDestroy(this);
    }
	
	@Override
    public void onRestart() {
        super.onRestart();
        SFOnlineHelper.onRestart(this);
    }
	
	/**
	 * Pause and resume are forwarded to both the analytics library and the SDK; stop, restart and
	 * destroy go only to the SDK.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		TalkingDataGA.onPause(this);
		SFOnlineHelper.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TalkingDataGA.onResume(this);
		SFOnlineHelper.onResume(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// actInstance is set first because the static helpers called below, such as
		// setLoginListener, read it through getJavaActivity.
		actInstance = this;
		// Full-screen layout placed over the GL view; web views are added to it later.
		_webLayout = new LinearLayout(this);  
		actInstance.addContentView(_webLayout, new LinearLayout.LayoutParams(  
			LinearLayout.LayoutParams.MATCH_PARENT,   
			LinearLayout.LayoutParams.MATCH_PARENT));
  
		PSNative.init(this);
		TalkingDataGA.init(this, "YOUR_TALKINGDATA_APP_ID",
				"ANDROID_YIJIE"); 
		mContext = this;

		folderDir = mContext.getFilesDir().getAbsolutePath();

		// strip the trailing "files" to get the app data directory
		folderDir = folderDir.substring(0, folderDir.length() - 5);
		// The SDK is initialised before its login listener is installed.
		initSDK();
		setLoginListener(getJavaActivity(), null);
	}

	/**
	 * Each call creates a new WebView and adds it to the overlay; the four values are used as
	 * pixel margins and size. The cast holds because addView gives the child LinearLayout
	 * parameters.
	 */
	public void displayWebView(final int left, final int top, final int width, final int height) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_webView = new WebView(actInstance);
				_webLayout.addView(_webView);
				LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams) _webView.getLayoutParams();
				layoutParams.leftMargin = left;
				layoutParams.topMargin = top;
				layoutParams.width = width;
				layoutParams.height = height;
				_webView.setLayoutParams(layoutParams);
				_webView.setBackgroundColor(Color.TRANSPARENT);
				_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);	
				_webView.getSettings().setAppCacheEnabled(false); 
				_webView.getSettings().setJavaScriptEnabled(true);
				CookieManager.getInstance().setAcceptCookie(true);	
				_webView.setWebViewClient(new WebViewClient() {
					// Returning false keeps every navigation inside this WebView instead of
					// handing links to another app.
					public boolean shouldOverrideUrlLoading(WebView v, String url) {
						return false;
						
					}
				});
			}
		});
	}

	/**
	 * Needs a displayWebView call first; from a background thread its runnable is queued after the
	 * one displayWebView posted.
	 */
	public void updateURL(final String strUrl) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_webView.loadUrl(strUrl);
			}
		});
	}

	public void removeWebView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check makes repeated removals harmless; the view is detached before
				// being destroyed.
				if (_webView != null) {
					_webLayout.removeView(_webView); 
					_webView.destroy(); 
					_webView = null;
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While a web view exists, the back key returns false, so the activity does not consume it
		// and the base class handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK && _webView != null) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}
}
