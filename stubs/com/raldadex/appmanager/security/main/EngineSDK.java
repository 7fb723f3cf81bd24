/*
 * Stand-in for the push-ad SDK (EngineSDK), which no package registry serves. It only lets
 * MonitorService's call run: it starts nothing and shows no ads.
 */
package com.raldadex.appmanager.security.main;

import android.content.Context;

public class EngineSDK {

	public static void init(Context context, String channel, int interval) {
	}
}
