// Stand-in for the Mobclix ad SDK, which can't be had here: the listener interface the app
// implements.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {

	String keywords();

	String query();

	boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode);

	void onCustomAdTouchThrough(MobclixAdView view, String string);

	void onFailedLoad(MobclixAdView view, int errorCode);

	void onSuccessfulLoad(MobclixAdView view);

	void onAdClick(MobclixAdView view);
}
