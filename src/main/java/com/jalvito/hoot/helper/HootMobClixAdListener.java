/*
 * Receives ad view callbacks and reports successful loads, failed loads and clicks as Flurry
 * events along with log lines. The remaining callbacks return null or false, or do nothing.
 */
package com.jalvito.hoot.helper;

import com.flurry.android.FlurryAgent;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.jalvito.hoot.logger.Logger;

public class HootMobClixAdListener implements MobclixAdViewListener {

	@Override
	public String keywords() {
		return null;
	}

	@Override
	public String query() {
		return null;
	}

	@Override
	public boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode) {
		 return false;
	}

	@Override
	public void onCustomAdTouchThrough(MobclixAdView view, String string) {
		
	}

	@Override
	public void onFailedLoad(MobclixAdView view, int errorCode) {
		// The event name is fixed, so errorCode is not recorded.
		FlurryAgent.onEvent("Failed to load ad");
		Logger.Info("MobClix - AdFailed");
	}

	@Override
	public void onSuccessfulLoad(MobclixAdView view) {
		FlurryAgent.onEvent("AdLoaded");
		Logger.Info("MobClix - AdLoaded");
	}

	@Override
	public void onAdClick(MobclixAdView view) {
		FlurryAgent.onEvent("MobClix - AdClicked");
		Logger.Info("MobClix - AdClicked");
	}

}
