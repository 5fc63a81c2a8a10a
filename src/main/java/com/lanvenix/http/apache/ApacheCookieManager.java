package com.lanvenix.http.apache;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Holds the cookies of every Apache request, so that a cookie a server sets on one request goes
 * with the next.
 */
public final class ApacheCookieManager {

	private static final CookieStore cookieStore = new BasicCookieStore();

	private ApacheCookieManager() {
	}

	/**
	 * @return the one cookie store that all Apache requests share
	 */
	public static CookieStore getCookieStore() {
		return cookieStore;
	}
}
