/*
 * Converts this library's name/value pairs into Apache HttpClient pairs, keeping their order, for
 * form entities and URL formatting.
 */
package com.lanvenix.http.apache;

import com.lanvenix.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public final class ApacheUtils {
	private ApacheUtils() {
	}

	public static List<org.apache.http.NameValuePair> toApacheNameValuePair(List<NameValuePair> postParameters) {
		// Null input yields null, not an empty list.
		if (postParameters == null) {
			return null;
		}

		List<org.apache.http.NameValuePair> apacheParams = new ArrayList<org.apache.http.NameValuePair>(postParameters.size());

		for (NameValuePair pair : postParameters) {
			apacheParams.add(new BasicNameValuePair(pair.getName(), pair.getValue()));
		}

		return apacheParams;
	}
}
