/*
 * Tests the HTTP GET cache against a local TestServer under Robolectric. Each test registers
 * canned answers, fetches through HttpGetRequest with TextConverter, then checks how often the
 * server was reached and what Cache reports for each URL. The server and cache are built with each
 * test instance and closed after it, so entries never carry over between tests. The tests cover
 * header handling, directive parsing, stale data while offline, and pinning and clearing.
 */
package com.lanvenix.http.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanvenix.http.HttpErrorCode;
import com.lanvenix.http.TestServer;
import com.lanvenix.http.cache.Cache;
import com.lanvenix.http.cache.DataUtils;
import com.lanvenix.http.converter.TextConverter;

import java.util.Date;

import org.apache.http.client.utils.DateUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResponseCacheTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final TestServer server;
  private final Cache cache;

  /**
   * JUnit builds a new instance for each test method, so every test gets a fresh server and cache.
   */
  public ResponseCacheTest() throws Exception {
    server = new TestServer();
    cache = new Cache(context);
  }

  @After
  public void close() {
    cache.close();
    server.close();
  }

  private HttpGetRequest<String> get(String path) {
    return HttpGetRequestBuilder.getRequestBuilder().buildRequest(context, server.url(path), TextConverter.instance);
  }

  /** Fetches the path twice and gives how often the server was reached. */
  private int hitsForTwoGets(String path) {
    // One server hit for two fetches means the second came from the cache; two hits means the
    // response was not stored.
    assertEquals("body", get(path).fetchResult());
    assertEquals("body", get(path).fetchResult());
    return server.hits(path);
  }

  private static String httpDate(long millisFromNow) {
    // A negative offset gives a date already in the past, e.g. -60000 is one minute ago.
    return DateUtils.formatDate(new Date(System.currentTimeMillis() + millisFromNow));
  }

  @Test
  public void aSecondGetIsAnsweredFromTheCache() {
    server.on("/c", TestServer.answer(200, "body"));
    assertEquals(1, hitsForTwoGets("/c"));
    assertTrue(cache.isUrlCached(server.url("/c")));
  }

  @Test
  public void cacheControlAndExpiresDecideWhetherAndHowLong() {
    server.on("/no-cache", TestServer.answer(200, "body", "Cache-Control", "no-cache"))
        .on("/expired", TestServer.answer(200, "body", "Expires", httpDate(-60000)))
        .on("/unreadable", TestServer.answer(200, "body", "Expires", "soon"))
        .on("/max-age", TestServer.answer(200, "body", "Cache-Control", "max-age=60"))
        .on("/expires", TestServer.answer(200, "body", "Expires", httpDate(120000)))
        .on("/long", TestServer.answer(200, "body", "Cache-Control", "max-age=7200"));
    assertEquals(2, hitsForTwoGets("/no-cache"));
    assertEquals(2, hitsForTwoGets("/expired"));
    // An Expires value that cannot be parsed still lets the response be cached.
    assertEquals(1, hitsForTwoGets("/unreadable"));

    HttpGetRequest<String> maxAge = get("/max-age");
    maxAge.fetchResult();
    // max-age=60 is read as 60 seconds, which is 60000 ms.
    assertEquals(60000, maxAge.getMinimumExpirationInterval());
    HttpGetRequest<String> cached = get("/max-age");
    cached.fetchResult();
    long left = cached.getMinimumExpirationInterval();
    // The cached copy reports the time left rather than the full 60000, so the lower bound leaves
    // room for elapsed test time.
    assertTrue(left + " ms", left > 50000 && left <= 60000);

    HttpGetRequest<String> expires = get("/expires");
    expires.fetchResult();
    long interval = expires.getMinimumExpirationInterval();
    // Expires two minutes ahead gives at most 120000 ms, shrinking while the test runs.
    assertTrue(interval + " ms", interval > 100000 && interval <= 120000);

    HttpGetRequest<String> capped = get("/long");
    // max-age=7200 would give 7200000 ms, but the smaller set interval of 5000 wins.
    capped.setExpirationInterval(5000);
    capped.fetchResult();
    assertEquals(5000, capped.getMinimumExpirationInterval());

    HttpGetRequest<String> ignoring = get("/no-cache");
    // With directives ignored, even a no-cache response is stored.
    ignoring.setIgnoringCacheDirectives(true);
    ignoring.fetchResult();
    assertTrue(cache.isUrlCached(server.url("/no-cache")));
  }

  @Test
  public void cacheControlRules() {
    assertEquals(60000, HttpRequest.processCacheControl("max-age=60"));
    // s-maxage=300 outranks max-age, giving 300000 ms.
    assertEquals(300000, HttpRequest.processCacheControl("max-age=60, s-maxage=300"));
    // Adding private brings back the max-age value of 60000.
    assertEquals(60000, HttpRequest.processCacheControl("max-age=60, s-maxage=300, private"));
    assertEquals(0, HttpRequest.processCacheControl("max-age=60, no-store"));
    // no-store, or no-cache with a field name, gives 0 and stops caching.
    assertEquals(0, HttpRequest.processCacheControl("no-cache=\"Set-Cookie\""));
    // -1 means no lifetime is stated; an unparseable date also gives -1, while the epoch gives 0.
    assertEquals(-1, HttpRequest.processCacheControl("public"));
    assertEquals(-1, DataUtils.getExpirationTime("0"));
    assertEquals(0, DataUtils.getExpirationTime("Thu, 01 Jan 1970 00:00:00 GMT"));
  }

  @Test
  public void staleDataComesBackOfflineWhenAllowed() {
    server.on("/stale", TestServer.answer(200, "body"));
    String url = server.url("/stale");
    assertEquals("body", get("/stale").fetchResult());
    // A null active network makes the request see no connectivity.
    shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    cache.unpinUrl(url, "none"); // marks the entry expired
    assertFalse(cache.isUrlCached(url));

    HttpGetRequest<String> strict = get("/stale");
    strict.setAllowStaleReturnData(false);
    assertNull(strict.fetchResult());
    assertEquals(HttpErrorCode.NO_NETWORK, strict.getError().getErrorCode());
    // Stale data is allowed by default, so the expired body comes back and the server is still
    // reached only once.
    assertEquals("body", get("/stale").fetchResult());
    assertEquals(1, server.hits("/stale"));
  }

  @Test
  public void cacheManagementThroughCache() {
    server.on("/a", TestServer.answer(200, "body")).on("/b", TestServer.answer(200, "body"));
    String a = server.url("/a");
    String b = server.url("/b");
    get("/a").fetchResult();
    get("/b").fetchResult();

    cache.pinUrl(a, "pin");
    cache.unpinUrl(a, "other"); // expires the entry, while "pin" still holds it
    assertTrue(cache.isUrlPinned(a));
    assertFalse(cache.isUrlCached(a));
    assertEquals("body", get("/a").fetchResult()); // pinned data is served though expired
    assertEquals(1, server.hits("/a"));

    // Removing the last pin tag lets the expired entry be refetched, giving a second hit.
    cache.unpinUrl(a, "pin");
    assertFalse(cache.isUrlPinned(a));
    assertEquals("body", get("/a").fetchResult());
    assertEquals(2, server.hits("/a"));

    assertTrue(cache.isUrlCached(b));
    // Clearing one URL leaves the others, so a, just refetched, is still cached.
    cache.clearCacheForUrl(b);
    assertFalse(cache.isUrlCached(b));
    assertTrue(cache.isUrlCached(a));
    cache.pinUrl(a, "pin");
    // clearCache drops stored entries and pins alike.
    cache.clearCache();
    assertFalse(cache.isUrlCached(a));
    assertFalse(cache.isUrlPinned(a));
  }
}
