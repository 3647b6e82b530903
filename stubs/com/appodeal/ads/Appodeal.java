// Stand-in for the Appodeal ad SDK, which is not rebuilt here: it takes the calls
// that m and f make, loads no ad and so never has one to show.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;

public class Appodeal {

	public static void disableNetwork(Context context, String network) { }

	public static void disableLocationPermissionCheck() { }

	public static void initialize(Activity activity, String key, int adTypes) { }

	public static void setBannerViewId(int id) { }

	public static boolean show(Activity activity, int adTypes) {
		return false;
	}

	public static void onResume(Activity activity, int adTypes) { }

	public static boolean isLoaded(int adTypes) {
		return false;
	}

}
