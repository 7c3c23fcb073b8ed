// Stand-in for the sign-in and pay SDK's listener (the SDK is not rebuilt).
package com.snowfish.cn.ganga.helper;

public interface SFOnlineExitListener {
	void onSDKExit(boolean exit);
	void onNoExiterProvide();
}
