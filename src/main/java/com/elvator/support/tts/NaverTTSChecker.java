package com.elvator.support.tts;

import com.elvator.common.CommonUtils;
import com.elvator.support.Fusion;

/**
 * Whether the Naver Clova voice can be used now: it is a cloud voice, so it needs a network
 * connection.
 */
public class NaverTTSChecker {
	private static final NaverTTSChecker instance = new NaverTTSChecker();

	public static NaverTTSChecker getInstance() {
		return instance;
	}

	public boolean check() {
		return CommonUtils.appContext != null && Fusion.getNetworkType(CommonUtils.appContext) != -1;
	}
}
