/*
 * Robolectric tests that drive Sanguo through its static entry points and check the effects only
 * through log messages, filtered by tag, from SFOnlineHelper, TalkingDataGA, PSNative and
 * Cocos2dxLuaJavaBridge. Every test starts from a freshly set-up activity with Lua callback ID 7,
 * which prefixes each bridge message. Sign-in and pay outcomes come from SFOnlineHelper, whose
 * static user and paid flag persist from call to call. The login-check tests also run
 * LoginCheckServer, reached as an HTTPS proxy on the port given by the checkServerPort system
 * property.
 */
package cn.norviren.sango;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import checkserver.LoginCheckServer;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONObject;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SanguoTest {

	private ActivityController<Sanguo> controller;
	private Sanguo activity;

	/**
	 * setup() runs create, start and resume, so SDK init and TalkingDataGA's first onResume are
	 * already logged; the callback ID is set afterwards, before any message is sent.
	 */
	@Before
	public void start() {
		controller = Robolectric.buildActivity(Sanguo.class).setup();
		activity = controller.get();
		Sanguo.setCallBackFun(7);
	}

	/**
	 * Message texts for one tag, in logged order, since the test began or since the last
	 * ShadowLog.clear().
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Messages that reached Lua, each shaped as "callbackId text".
	 */
	private static List<String> lua() {
		return logs("Cocos2dxLuaJavaBridge");
	}

	@Test
	public void startShowsGameViewUnderWebLayerAndInitialisesSdk() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The game view's EGL config chooser is read reflectively and must ask for a 16-bit depth
		// buffer; child 1, above it, is the layer that later holds the web view.
		Object chooser = ReflectionHelpers.getField(content.getChildAt(0), "mEGLConfigChooser");
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertEquals(16, (int) ReflectionHelpers.<Integer>getField(chooser, "mDepthSize"));
		assertTrue(content.getChildAt(1) instanceof LinearLayout);
		assertEquals(Arrays.asList("init Sanguo"), logs("PSNative"));
		assertEquals("init YOUR_TALKINGDATA_APP_ID ANDROID_YIJIE", logs("TalkingDataGA").get(0));
		assertTrue(logs("Sanguo").contains("initSDK success ======================"));
		assertTrue(logs("Sanguo").contains("sdk setLoginListener ======================"));
	}

	@Test
	public void lifecycleReachesSdkAndAnalytics() {
		ShadowLog.clear();
		// After the clear, the SDK must see all seven lifecycle steps in order, while analytics
		// gets only pauses and resumes; the resume from setup was cleared, which leaves pause,
		// resume, pause.
		controller.pause().stop().restart().resume().pause().stop().destroy();
		assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onResume", "onPause", "onStop", "onDestroy"),
				logs("SFOnlineHelper"));
		assertEquals(Arrays.asList("onPause", "onResume", "onPause"), logs("TalkingDataGA"));
	}

	@Test
	public void openingVideoPlaysCopiedFileAndTellsLuaWhenDone() throws Exception {
		// g_playVideo posts its work to the main looper, so idling it runs both the copy of
		// open.mp4 from assets into the data directory and the start of AntsVideo for a result.
		Sanguo.g_playVideo();
		shadowOf(Looper.getMainLooper()).idle();
		File copied = new File(activity.getFilesDir().getParentFile(), "open.mp4");
		assertArrayEquals(activity.getAssets().open("open.mp4").readAllBytes(), Files.readAllBytes(copied.toPath()));
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AntsVideo.class.getName(), started.getComponent().getClassName());

		// The captured intent drives AntsVideo directly; completion is fired by hand through the
		// shadow's listener and must give finish with result 99.
		AntsVideo video = Robolectric.buildActivity(AntsVideo.class, started).setup().get();
		VideoView view = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(copied.getAbsolutePath(), shadowOf(view).getVideoPath());
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());
		assertEquals(99, shadowOf(video).getResultCode());

		// Handing result 99 back to Sanguo and idling must send exactly one SKIPMOVIE to callback
		// 7.
		shadowOf(activity).receiveResult(started, 99, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("7 SKIPMOVIE"), lua());
	}

	@Test
	public void callbackFunctionReceivesLaterMessages() {
		// A later setCallBackFun replaces 7, so loginExit goes to callback 3; SFOnlineHelper.exit
		// answers true, which also finishes the activity.
		Sanguo.setCallBackFun(3);
		Sanguo.exit(activity, null);
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList("3 loginExit"), lua());
	}

	@Test
	public void loginTellsLuaTheSignedInUser() {
		// The channel user ID "player 1" reaches Lua URL-encoded as "player+1", joined by commas
		// with the channel ID, the random UUID token (hence read back from Sanguo._user) and the
		// product code.
		Sanguo.login();
		assertEquals(Arrays.asList("7 loginSuccess,{5A3C0E71-B24D9F08},player+1," + Sanguo._user.getToken() + ",sango"),
				lua());
	}

	@Test
	public void logoutTellsLuaOnceAndOnlyWhileSignedIn() {
		// The clear drops loginSuccess; the second logout finds no user in SFOnlineHelper, fires
		// no onLogout, and so Lua hears loginOut only once.
		Sanguo.login();
		ShadowLog.clear();
		Sanguo.logout(null, null);
		Sanguo.logout(null, null);
		assertEquals(Arrays.asList("7 loginOut"), lua());
	}

	@Test
	public void payTellsLuaOnlyWhenPaid() {
		// The logged line shows Sanguo passing count 1, the sign as callBackInfo and the order as
		// callBackUrl; with paid false the failure is only logged and Lua hears nothing.
		Sanguo.pay(600, "Gold", "order-1", "sign-1");
		assertTrue(logs("SFOnlineHelper").contains("pay 600 Gold 1 sign-1 order-1"));
		assertTrue(logs("Sanguo").contains("sdk pay onFailed======================"));
		assertTrue(lua().isEmpty());

		// paid is private and static, so it is set reflectively and reset in finally, leaving
		// payments unpaid for later tests.
		ReflectionHelpers.setStaticField(SFOnlineHelper.class, "paid", true);
		try {
			Sanguo.pay(600, "Gold", "order-1", "sign-1");
		} finally {
			ReflectionHelpers.setStaticField(SFOnlineHelper.class, "paid", false);
		}
		assertEquals(Arrays.asList("7 PAYSUCCEED"), lua());
	}

	@Test
	public void roleLevelAndAnyDataReachSdk() {
		ShadowLog.clear();
		// setRoleData must yield two SDK calls, the five-string role call and an enterServer
		// setData carrying JSON; setLevelUpData adds a levelup JSON and setData passes key and
		// value straight through.
		Sanguo.setRoleData("12", "Hero One", "7", "3", "Zone 3", 500, 2, "Guild");
		Sanguo.setLevelUpData(8);
		Sanguo.setData("k", "v");
		List<String> sdk = logs("SFOnlineHelper");
		assertEquals("setRoleData 12 Hero One 7 3 Zone 3", sdk.get(0));
		JSONObject role = JSONObject.fromObject(sdk.get(1).substring("setData enterServer ".length()));
		// The two time fields change from run to run, so they are only checked as present and
		// removed before the rest is compared.
		assertTrue(role.remove("roleCTime") != null && role.remove("roleLevelMTime") != null);
		assertEquals(JSONObject.fromObject("{roleId:12,roleName:'Hero One',roleLevel:7,zoneId:3,zoneName:'Zone 3',"
				+ "balance:500,vip:2,partyName:'Guild'}"), role);
		assertEquals(8, JSONObject.fromObject(sdk.get(2).substring("setData levelup ".length())).getInt("roleLevel"));
		assertEquals("setData k v", sdk.get(3));
	}

	@Test
	public void loginCheckAcceptedByServerTellsLuaAgain() throws Exception {
		// Integer.getInteger gives null when checkServerPort is unset, and unboxing that throws;
		// closing in finally frees the port for the next test.
		Closeable server = LoginCheckServer.start(Integer.getInteger("checkServerPort"));
		try {
			Sanguo.login();
			Sanguo.LoginCheck(Sanguo._user);
		} finally {
			server.close();
		}
		// The sdk parameter is the channel ID with braces and hyphen removed, and uin and sess
		// match what loginSuccess carried.
		assertTrue(logs("ganga").contains("https://sync.1sdk.cn/login/check.html?app=YOUR_APP_ID&sdk=5A3C0E71B24D9F08"
				+ "&uin=player+1&sess=" + Sanguo._user.getToken()));
		// An accepted check sends Lua a second message equal to the loginSuccess that login sent.
		assertEquals(2, lua().size());
		assertEquals(lua().get(0), lua().get(1));
	}

	@Test
	public void loginCheckRefusedOrDebugTellsLuaNothing() throws Exception {
		Closeable server = LoginCheckServer.start(Integer.getInteger("checkServerPort"));
		try {
			// An empty token leaves sess empty, so the server answers 1; the second check, run
			// with the app marked debuggable, must add no ganga lines and nothing for Lua.
			Sanguo.LoginCheck(Sanguo._user = new SFOnlineUser("{5A3C0E71-B24D9F08}", "player 1", "", "sango"));
			activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
			Sanguo.LoginCheck(Sanguo._user);
		} finally {
			server.close();
		}
		assertEquals(Arrays.asList("LoginCheck result:1", "result error"), logs("ganga").subList(3, 5));
		assertEquals(5, logs("ganga").size());
		assertTrue(lua().isEmpty());
	}

	@Test
	public void webViewShowsLoadsAndLeavesBackKeyWhileShown() {
		// The web view lands in child 1 with x and y as left and top margins, width and height as
		// its size, and JavaScript enabled.
		activity.displayWebView(10, 20, 300, 200);
		LinearLayout layer = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		WebView web = (WebView) layer.getChildAt(0);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) web.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 300, 200),
				Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
		assertTrue(web.getSettings().getJavaScriptEnabled());
		activity.updateURL("http://127.0.0.1/notice.html");
		assertEquals("http://127.0.0.1/notice.html", shadowOf(web).getLastLoadedUrl());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// While the web view is shown, onKeyDown returns false for back; once removeWebView has
		// emptied the layer, it returns true.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		activity.removeWebView();
		assertEquals(0, layer.getChildCount());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
	}
}
