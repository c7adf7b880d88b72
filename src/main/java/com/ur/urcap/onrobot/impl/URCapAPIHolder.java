package com.ur.urcap.onrobot.impl;

import com.ur.urcap.api.domain.URCapAPI;

import org.springframework.util.Assert;

/**
 * Singleton holder for the URCap API. Spring creates the bean through getInstance, so code that
 * is not injected can reach the same API with URCapAPIHolder.getInstance().getAPI().
 */
public class URCapAPIHolder {

	private static final URCapAPIHolder URCAP_API_HOLDER = new URCapAPIHolder();

	private volatile URCapAPI api;

	private URCapAPIHolder() {
	}

	public static URCapAPIHolder getInstance() {
		return URCAP_API_HOLDER;
	}

	/**
	 * Spring's Assert throws IllegalArgumentException until the installation node service has
	 * called setAPI.
	 */
	public URCapAPI getAPI() {
		Assert.notNull(api, "api is not set yet");
		return api;
	}

	public void setAPI(URCapAPI api) {
		this.api = api;
	}
}
