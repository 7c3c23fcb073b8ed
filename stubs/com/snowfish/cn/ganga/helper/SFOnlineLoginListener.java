// Stand-in for the sign-in and pay SDK's listener (the SDK is not rebuilt).
package com.snowfish.cn.ganga.helper;

public interface SFOnlineLoginListener {
	void onLoginSuccess(SFOnlineUser user, Object customParams);
	void onLoginFailed(String reason, Object customParams);
	void onLogout(Object customParams);
}
