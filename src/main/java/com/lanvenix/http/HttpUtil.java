package com.lanvenix.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * Static helpers for checking connectivity, URL-encoding values, building http or https URLs, and
 * choosing between the java.net and Apache HTTP stacks by platform level.
 */
public class HttpUtil {
	/**
	 * Gets whether an active network connection exists.
	 * 
	 * @param context
	 * 
	 * @return A boolean where true indicates that an active network connection
	 *         exists.
	 */
	public static boolean isConnected(Context context) {
		return getConnectedNetwork(context) != null;
	}

	/**
	 * Encode a string as URL UTF-8 encoded string. UTF-8 handles all normal URL
	 * special characters such as '=', ''', '&', and ';'.
	 */
	public static String urlEncode(String stringToEncode) {
		return urlEncode(stringToEncode, "UTF-8");
	}

	/**
	 * Encode a string as URL encoded string using the given encoding. Returns an
	 * empty string if the encoding is not supported.
	 */
	public static String urlEncode(String stringToEncode, String encoding) {
		// An unsupported encoding name yields this empty string, the same as encoding an empty
		// input.
		String urlEncodedString = "";

		try {
			// Spaces become '+' and reserved characters are escaped, e.g. "a b&c" becomes
			// "a+b%26c".
			urlEncodedString = URLEncoder.encode(stringToEncode, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return urlEncodedString;
	}

	/**
	 * Gets the full URL including query string where the individual pieces are
	 * provided escaped (if required).
	 * 
	 * As per the java.net.URI constructor API, if the provided path or query is
	 * already escaped (as is the case when accepting client input), then you
	 * can empty out the double-encoding that may occur as escaped sequences may
	 * be regarded as literals when creating this instance just by specifying
	 * the path and query portions of the URL and not the scheme or host so that
	 * the path willl be parsed.
	 */
	@SuppressWarnings("deprecation")
	public static final String createEncodedURL(boolean https, String host, String path, String params) throws URISyntaxException {
		final String scheme = https ? "https" : "http";

		// This constructor quotes every '%', so an already escaped "a%20b" becomes "a%2520b". A
		// host with a non-empty path not starting with '/' throws URISyntaxException.
		URI uri = new URI(scheme, host, path, params, null);

		// Non-ASCII characters come out as UTF-8 percent escapes, e.g. "é" becomes "%C3%A9".
		return uri.toASCIIString();
	}

	/**
	 * Gets the full URL including query string where the individual pieces are
	 * provided escaped (if required).
	 * 
	 * As per the java.net.URI constructor API, if the provided path is already
	 * escaped (as may be the case when accepting client input), then you can
	 * empty out the double-encoding that may occur as escaped sequences may be
	 * regarded as literals when creating this instance just by specifying the
	 * path portion of the URL and not the scheme or host so that the path will
	 * be parsed.
	 */
	@SuppressWarnings("deprecation")
	public static final String createEncodedURL(boolean https, String host, String path) throws URISyntaxException {
		final String scheme = https ? "https" : "http";

		// There is no query argument here, so a '?' inside path is quoted as "%3F" rather than
		// starting a query string.
		URI uri = new URI(scheme, host, path, null);

		return uri.toASCIIString();
	}

	/**
	 * Determines whether the Java.net API's should be used for HTTP comms based
	 * on the platform version currently running. The Java.net interface is the
	 * preferred source for Android API version 9 (Gingerbread) and later, while
	 * the Apache Http is used for API versions earlier than 9.
	 * 
	 * @return A boolean where true indicates that Java.net should be used
	 *         instead of Apache Http for HTTP communication.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isUsingJavaNet() {
		// GINGERBREAD is API level 9, so this is true on 9 and above.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Determines whether the Apache Http API's should be used for HTTP comms
	 * based on the platform version currently running. The Apache Http
	 * interface is used for API versions earlier than 9 (GB).
	 * 
	 * @return A boolean where true indicates that Apache Http should be used
	 *         instead of Java.net for HTTP communication.
	 */
	public static boolean isUsingApacheHttp() {
		return !isUsingJavaNet();
	}

	/**
	 * Gets whether the client appears to be connected to the network via Wi-Fi.
	 * 
	 * @param context
	 * @return true if the phone/tablet is connected to the network via Wi-Fi;
	 *         otherwise false indicating either no network connection or use of
	 *         another type of network all together.
	 */
	public static boolean isConnectedWiFi(Context context) {
		NetworkInfo connectedNetwork = getConnectedNetwork(context);

		// A null network means no connection, so it returns false without reading a type.
		if (connectedNetwork != null && connectedNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}

		return false;
	}

	/**
	 * Gets the currently connected network object.
	 * 
	 * @param context
	 * @return the connected network; otherwise null if no network connections
	 *         are present.
	 */
	public static NetworkInfo getConnectedNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// There may be no active network, which gives null. A network that is still connecting
		// also counts as not connected.
		if (netInfo != null && netInfo.isConnected()) {
			return netInfo;
		}

		return null;
	}
}
