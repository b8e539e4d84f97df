// Stand-in for the Mobclix ad SDK, which can't be had here: an empty view that inflates from a
// layout and shows no ad; the settings the app makes are ignored.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows nothing here, unlike Mobclix's view, which loads ads.
 */
public class MobclixAdView extends View {

	public MobclixAdView(Context context) {
		super(context);
	}

	public MobclixAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRefreshTime(long refreshTime) {
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
	}
}
