// Stand-in for the engine's native helper (the engine is not rebuilt).
package org.cocos2dx.utils;

import android.app.Activity;
import android.util.Log;

public class PSNative {
	public static void init(Activity activity) {
		Log.i("PSNative", "init " + activity.getClass().getSimpleName());
	}
}
