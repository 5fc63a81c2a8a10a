/*
 * Checks HttpUtil's URL encoding and its reading of the connectivity state, the latter by swapping
 * the active network that Robolectric's ConnectivityManager shadow reports.
 */
package com.lanvenix.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

  @Test
  public void encodesValuesAndUrls() throws Exception {
    // Form encoding turns a space into + and escapes & and =, so the value cannot split into
    // further parameters.
    assertEquals("a+b%26c%3Dd", HttpUtil.urlEncode("a b&c=d"));
    assertEquals("%E9", HttpUtil.urlEncode("\u00e9", "ISO-8859-1"));
    // An unknown charset gives an empty string rather than an exception.
    assertEquals("", HttpUtil.urlEncode("x", "no-such-charset"));
    // createEncodedURL percent-encodes path and query, with a space as %20 here rather than +, and
    // the boolean picks https over http.
    assertEquals("https://example.com/a%20b?q=%C3%A9%20x",
        HttpUtil.createEncodedURL(true, "example.com", "/a b", "q=\u00e9 x"));
    // A ? inside the path is escaped, so it cannot start a query when no query argument is given.
    assertEquals("http://example.com/what%3F", HttpUtil.createEncodedURL(false, "example.com", "/what?"));
    assertTrue(HttpUtil.isUsingJavaNet());
  }

  @Test
  public void readsConnectivity() {
    Context context = RuntimeEnvironment.getApplication();
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);

    // The default Robolectric network counts as connected but not as WiFi.
    assertTrue(HttpUtil.isConnected(context));
    assertFalse(HttpUtil.isConnectedWiFi(context));

    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    assertTrue(HttpUtil.isConnectedWiFi(context));

    // A network that is still connecting counts neither as connected nor as WiFi.
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
    assertFalse(HttpUtil.isConnected(context));
    assertFalse(HttpUtil.isConnectedWiFi(context));

    shadowOf(manager).setActiveNetworkInfo(null);
    assertFalse(HttpUtil.isConnected(context));
  }
}
