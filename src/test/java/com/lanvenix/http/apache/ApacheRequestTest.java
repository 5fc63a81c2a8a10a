/*
 * Runs the Apache HttpClient requests against a local TestServer and checks gzip decoding,
 * caching, the bodies of POST, PUT and DELETE, the return of pooled connections on cancellation,
 * the shared cookie store and credentials, and the handling of unexpected statuses. A fresh server
 * serves each test and is stopped afterwards.
 */
package com.lanvenix.http.apache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvenix.http.HttpErrorCode;
import com.lanvenix.http.NameValuePair;
import com.lanvenix.http.TestServer;
import com.lanvenix.http.cache.Cache;
import com.lanvenix.http.converter.TextConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.request.HttpRequestErrorListener;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApacheRequestTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final TestServer server;

  /**
   * JUnit makes a new instance for each test, so each test gets its own server, which stopServer
   * closes.
   */
  public ApacheRequestTest() throws Exception {
    server = new TestServer();
  }

  @After
  public void stopServer() {
    server.close();
  }

  /**
   * Builds the Apache GET request class directly, without going through a builder, with a
   * converter that yields text.
   */
  private ApacheHttpGetRequest<String> get(String path) {
    return new ApacheHttpGetRequest<String>(context, server.url(path), TextConverter.instance);
  }

  @Test
  public void getUnzipsConvertsAndCaches() throws Exception {
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
      out.write("zipped text".getBytes(StandardCharsets.UTF_8));
    }
    // The body is gzip-compressed by hand and labelled with Content-Encoding, so the request must
    // inflate it before conversion; X-Reply is there to test header lookup.
    server.on("/gz", exchange -> TestServer.send(exchange, 200, zipped.toByteArray(),
        "Content-Encoding", "gzip", "Content-Type", "text/plain", "X-Reply", "yes"));

    ApacheHttpGetRequest<String> request = get("/gz");
    assertEquals("zipped text", request.fetchResult());
    assertNull(request.getError());
    // The request itself advertises gzip.
    assertEquals("gzip", server.last().headers.getFirst("Accept-Encoding"));
    // Header lookup ignores case: x-reply finds X-Reply.
    assertEquals("yes", request.getResponseHeader("x-reply"));
    assertEquals(Arrays.asList("yes"), request.getResponseHeaders("X-Reply"));

    // A second request for the same url is answered from the cache, so the server counts a single
    // hit.
    assertEquals("zipped text", get("/gz").fetchResult());
    assertEquals(1, server.hits("/gz"));
  }

  @Test
  public void aResponseCutShortIsNeitherReturnedNorCached() {
    server.on("/cut", exchange -> {
      // The response promises 100 bytes but sends 10, then TestServer closes the exchange; the
      // test expects the short body to be reported as a conversion error and to leave no cache
      // entry.
      exchange.sendResponseHeaders(200, 100);
      exchange.getResponseBody().write("0123456789".getBytes(StandardCharsets.UTF_8));
      exchange.getResponseBody().flush();
    });
    ApacheHttpGetRequest<String> request = get("/cut");
    assertNull(request.fetchResult());
    assertEquals(HttpErrorCode.EXCEPTION_WHILE_CONVERTING, request.getError().getErrorCode());
    Cache cache = new Cache(context);
    try {
      assertFalse(cache.isUrlCached(server.url("/cut")));
    } finally {
      cache.close();
    }
  }

  @Test
  public void postPutAndDeleteSendTheirBodies() {
    server.on("/r", TestServer.answer(200, "done"));

    ApacheHttpPostRequest<String> form = new ApacheHttpPostRequest<String>(context, server.url("/r"), TextConverter.instance);
    // Parameters are form-encoded in order: the space becomes + and the & is escaped, giving
    // a=1+2&b=%26.
    form.setPostParameters(Arrays.asList(new NameValuePair("a", "1 2"), new NameValuePair("b", "&")));
    assertEquals("done", form.fetchResult());
    assertEquals("POST", server.last().method);
    assertEquals("a=1+2&b=%26", server.last().body);
    assertTrue(server.last().headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));

    ApacheHttpPostRequest<String> json = new ApacheHttpPostRequest<String>(context, server.url("/r"), TextConverter.instance);
    // As in the java.net tests, the Content-Type header is set before the raw body.
    json.addHeader("Content-Type", "application/json");
    json.setPostBody("{\"a\":1}");
    // The clone is taken before the original runs and must still send the same body afterwards.
    BaseHttpRequest<String> clone = json.cloneInstance(context);
    json.fetchResult();
    assertEquals("{\"a\":1}", server.last().body);
    assertEquals("application/json", server.last().headers.getFirst("Content-Type"));
    clone.fetchResult();
    assertEquals("{\"a\":1}", server.last().body);

    ApacheHttpPutRequest<String> put = new ApacheHttpPutRequest<String>(context, server.url("/r"), TextConverter.instance);
    put.addHeader("Content-Type", "text/plain");
    put.setPostBody("new");
    assertEquals("done", put.fetchResult());
    assertEquals("PUT", server.last().method);
    assertEquals("new", server.last().body);
    ApacheHttpPutRequest<String> text = new ApacheHttpPutRequest<String>(context, server.url("/r"), TextConverter.instance);
    text.addHeader("Content-Type", "text/plain; charset=utf-8");
    text.setPostBody("caf\u00e9 \u65e5\u672c");
    text.fetchResult();
    // TestServer keeps the body as ISO-8859-1, so turning it back into bytes and decoding them as
    // UTF-8 shows that the request encoded the text with the charset its Content-Type names.
    assertEquals("caf\u00e9 \u65e5\u672c", new String(server.last().body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));

    ApacheHttpDeleteRequest<String> delete = new ApacheHttpDeleteRequest<String>(context, server.url("/r"), TextConverter.instance);
    assertEquals("done", delete.fetchResult());
    assertEquals("DELETE", server.last().method);
  }

  @Test
  public void requestsCancelledAfterTheResponseGiveBackTheirConnections() {
    server.on("/c", TestServer.answer(200, "body"));
    for (int i = 0; i < 2; i++) { // the pool holds two connections for one host
      ApacheHttpGetRequest<String> cancelled = get("/c");
      // The array lets the lambda count cancellation checks: the first two checks pass and the
      // third and later ones report cancelled.
      int[] checks = {0};
      cancelled.setOnCheckCancellationListener(() -> ++checks[0] > 2); // once the response is in
      assertNull(cancelled.fetchResult());
      assertEquals(HttpErrorCode.REQUEST_CANCELLED, cancelled.getError().getErrorCode());
    }
    // Had either cancelled request kept its connection, both pooled connections would be taken and
    // this request would wait until its timeout instead of getting the body.
    ApacheHttpGetRequest<String> next = get("/c");
    next.setHttpTimeout(2000); // also bounds the wait for a pooled connection
    assertEquals("body", next.fetchResult());
  }

  @Test
  public void aCookieSetByOneResponseGoesWithTheNext() {
    server.on("/login", TestServer.answer(200, "in", "Set-Cookie", "session=abc123; Path=/"))
        .on("/page", TestServer.answer(200, "page"));
    get("/login").fetchResult();
    get("/page").fetchResult();
    // The cookie set by /login comes back on /page through the cookie store that all Apache
    // requests share.
    assertTrue(server.last().headers.getFirst("Cookie").contains("session=abc123"));
  }

  @Test
  public void registeredCredentialsAnswerBasicAuthentication() {
    String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
    server.on("/private", exchange -> {
      if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        TestServer.send(exchange, 200, "granted".getBytes(StandardCharsets.UTF_8));
      } else {
        TestServer.send(exchange, 401, new byte[0], "WWW-Authenticate", "Basic realm=\"test\"");
      }
    });

    // Before any credentials are registered, the 401 challenge surfaces as an unexpected status,
    // and the status code is kept.
    ApacheHttpGetRequest<String> refused = get("/private");
    assertNull(refused.fetchResult());
    assertEquals(HttpErrorCode.UNEXPECTED_HTTP_RESPONSE_STATUS, refused.getError().getErrorCode());
    assertEquals(401, refused.getStatusCode());

    // Scoped to the server's host and port, the credentials let the next request answer the
    // challenge.
    ApacheCredentialManager.getInstance().setCredentials(new AuthScope("127.0.0.1", server.port()),
        new UsernamePasswordCredentials("user", "secret"));
    assertEquals("granted", get("/private").fetchResult());
  }

  @Test
  public void badStatusesGiveAnErrorOrTheListenersResult() {
    server.on("/fail", TestServer.answer(500, "boom")).on("/empty", TestServer.answer(204, ""));

    ApacheHttpGetRequest<String> fail = get("/fail");
    assertNull(fail.fetchResult());
    assertEquals(HttpErrorCode.UNEXPECTED_HTTP_RESPONSE_STATUS, fail.getError().getErrorCode());
    assertTrue(fail.getError().toString().contains("500"));

    // A 204 yields no result and also no error.
    ApacheHttpGetRequest<String> empty = get("/empty");
    assertNull(empty.fetchResult());
    assertNull(empty.getError());

    ApacheHttpGetRequest<String> handled = get("/fail");
    // With a listener set, a bad status goes to the overload that takes the Apache response, and
    // its return value becomes the result with no error recorded.
    handled.setHttpRequestErrorListener(new HttpRequestErrorListener<String>() {
      @Override
      public String onHandleBadResponseCode(BaseHttpRequest<String> request, HttpResponse response) {
        return "fallback " + response.getStatusLine().getStatusCode();
      }

      @Override
      public String onHandleBadResponseCode(BaseHttpRequest<String> request, HttpURLConnection connection) {
        throw new AssertionError("Apache requests pass their response");
      }
    });
    assertEquals("fallback 500", handled.fetchResult());
    assertNull(handled.getError());
  }
}
