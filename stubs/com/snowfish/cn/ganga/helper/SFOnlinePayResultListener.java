// Stand-in for the sign-in and pay SDK's listener (the SDK is not rebuilt).
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener {
	void onSuccess(String message);
	void onFailed(String message);
	void onOderNo(String orderNo);
}
