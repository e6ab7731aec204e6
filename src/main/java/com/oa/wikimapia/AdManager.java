package com.oa.wikimapia;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.adnetwork.ads.AdView;
import com.billing.service.BillingClient;

/**
 * Shows the ad banners and sells their removal; ads show until the "remove_ads" item is bought.
 */
public class AdManager {
	/**
	 * Product id checked by shouldShowAds and bought by purchaseRemoveAds; both must use the same
	 * id.
	 */
	static final String SKU_REMOVE_ADS = "remove_ads";
	/**
	 * Request code the purchase result comes back with in onActivityResult.
	 */
	static final int REQUEST_REMOVE_ADS = 10001;

	public BillingClient billing;

	public AdManager() {
		billing = new BillingClient();
	}

	/**
	 * True until the ad-removal item is bought.
	 */
	public boolean shouldShowAds() {
		return !billing.isPurchased(SKU_REMOVE_ADS);
	}

	/** Puts the banner into the top container of the main screen. */
	public void attachTopAd(Activity activity, int containerId) {
		loadAd(activity, containerId);
	}

	/**
	 * Puts a banner into the container with that id and loads it while ads show; otherwise the
	 * container is hidden.
	 */
	public void loadAd(Activity activity, int containerId) {
		ViewGroup container = (ViewGroup) activity.findViewById(containerId);
		// Once the item is bought, the container is hidden so it takes no space.
		if (!shouldShowAds()) {
			container.setVisibility(View.GONE);
			return;
		}
		AdView ad = new AdView(activity);
		// Emptying the container first means repeated calls leave a single banner.
		container.removeAllViews();
		container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ad.loadAd();
	}

	/** Starts buying ad removal; the result comes back to the activity's onActivityResult. */
	public void purchaseRemoveAds(Activity activity) {
		billing.launchPurchaseFlow(activity, SKU_REMOVE_ADS, REQUEST_REMOVE_ADS);
	}
}
