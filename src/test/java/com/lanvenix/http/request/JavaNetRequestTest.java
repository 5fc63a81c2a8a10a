/*
 * Runs the requests that the builders hand out, java.net ones in this setup, against a local
 * TestServer: conversion of text, JSON and XML, the bodies and headers of POST, PUT and DELETE,
 * cloning, the rules for setting a body, bad statuses, and requests that fail before they reach
 * the network. A fresh server serves each test, and the cache is checked to stay empty after a
 * failed conversion.
 */
package com.lanvenix.http.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanvenix.http.HttpErrorCode;
import com.lanvenix.http.NameValuePair;
import com.lanvenix.http.TestServer;
import com.lanvenix.http.cache.Cache;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONArrayConverter;
import com.lanvenix.http.converter.JSONObjectConverter;
import com.lanvenix.http.converter.TextConverter;
import com.lanvenix.http.converter.XmlPullParserConverter;
import com.lanvenix.http.javanet.JavaNetHttpRequest;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class JavaNetRequestTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final TestServer server;

  public JavaNetRequestTest() throws Exception {
    server = new TestServer();
  }

  @After
  public void stopServer() {
    server.close();
  }

  /**
   * Goes through the builder, which picks the stack, rather than naming a request class.
   */
  private <T> HttpGetRequest<T> get(String path, IDataConverter<T> converter) {
    return HttpGetRequestBuilder.getRequestBuilder().buildRequest(context, server.url(path), converter);
  }

  /** Reads the title of a feed, skipping the elements before it. */
  static class TitleConverter extends XmlPullParserConverter<String> {
    @Override
    protected String convertXmlFeed(XmlPullParser parser) throws Exception {
      // Each start tag other than the title is skipped together with its whole subtree, so the
      // nested a and b inside skip are never taken for children; reaching an end tag ends the
      // search with null.
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        if (isTagNameEqual("title", parser.getName())) {
          // The test expects the text trimmed: " Hello " comes back as Hello.
          return getXmlString(parser);
        }
        skipTag(parser);
      }
      return null;
    }
  }

  @Test
  public void getConvertsTextJsonAndXml() throws Exception {
    // The body is sent as ISO-8859-1 bytes, so é is a single byte that decodes correctly only if
    // the charset named in Content-Type is honoured; /quoted checks that a quoted charset works
    // too.
    server.on("/text", exchange -> TestServer.send(exchange, 200, "h\u00e9llo".getBytes(StandardCharsets.ISO_8859_1),
            "Content-Type", "text/plain; charset=iso-8859-1"))
        .on("/quoted", exchange -> TestServer.send(exchange, 200, "h\u00e9llo".getBytes(StandardCharsets.ISO_8859_1),
            "Content-Type", "text/plain; charset=\"iso-8859-1\""))
        .on("/object", TestServer.answer(200, "{\"a\":1}", "Content-Type", "application/json"))
        .on("/array", TestServer.answer(200, "[1,2]", "Content-Type", "application/json"))
        .on("/feed", TestServer.answer(200,
            "<feed><skip><a>1</a><b/></skip><title> Hello </title></feed>", "Content-Type", "text/xml"));

    HttpGetRequest<String> text = get("/text", TextConverter.instance);
    assertEquals("h\u00e9llo", text.fetchResult());
    assertNull(text.getError());
    assertEquals(200, text.getStatusCode());
    assertEquals("h\u00e9llo", get("/quoted", TextConverter.instance).fetchResult());

    JSONObject object = get("/object", JSONObjectConverter.instance).fetchResult();
    assertEquals(1, object.getInt("a"));
    JSONArray array = get("/array", JSONArrayConverter.instance).fetchResult();
    assertEquals(2, array.getInt(1));
    assertEquals("Hello", get("/feed", new TitleConverter()).fetchResult());
  }

  @Test
  public void postPutAndDeleteSendTheirBodiesAndHeaders() throws Exception {
    server.on("/r", TestServer.answer(201, "done", "X-Reply", "yes"));

    HttpPostRequest<String> form =
        HttpPostRequestBuilder.getRequestBuilder().buildRequest(context, server.url("/r"), TextConverter.instance);
    // A null value is sent as an empty one, giving a=1+2&b=.
    form.setPostParameters(Arrays.asList(new NameValuePair("a", "1 2"), new NameValuePair("b", null)));
    assertEquals("done", form.fetchResult());
    TestServer.Received received = server.last();
    assertEquals("POST", received.method);
    assertEquals("a=1+2&b=", received.body);
    // An exact match: the form post names no charset in its content type.
    assertEquals("application/x-www-form-urlencoded", received.headers.getFirst("Content-Type"));
    assertEquals("yes", form.getResponseHeader("X-Reply"));
    // Lookup of response headers ignores case.
    assertEquals(Arrays.asList("yes"), form.getResponseHeaders("X-reply"));

    HttpPostRequest<String> json =
        HttpPostRequestBuilder.getRequestBuilder().buildRequest(context, server.url("/r"), TextConverter.instance);
    json.addHeader("Content-Type", "application/json");
    json.setPostBody("{\"a\":1}");
    json.fetchResult();
    assertEquals("{\"a\":1}", server.last().body);
    assertEquals("application/json", server.last().headers.getFirst("Content-Type"));

    HttpPutRequest<String> put =
        HttpPutRequestBuilder.getRequestBuilder().buildRequest(context, server.url("/r"), TextConverter.instance);
    put.addHeader("Content-Type", "text/plain");
    put.setPostBody("new");
    assertEquals("done", put.fetchResult());
    assertEquals("PUT", server.last().method);
    assertEquals("new", server.last().body);

    HttpDeleteRequest<String> delete =
        HttpDeleteRequestBuilder.getRequestBuilder().buildRequest(context, server.url("/r"), TextConverter.instance);
    delete.addHeader("X-Token", "t");
    // getHeader reads a request header back before the request is sent.
    assertEquals("t", delete.getHeader("X-Token"));
    assertEquals("done", delete.fetchResult());
    assertEquals("DELETE", server.last().method);
    assertEquals("t", server.last().headers.getFirst("X-Token"));
  }

  @Test
  public void cloneSendsTheSameRequestWithItsHeaders() throws Exception {
    server.on("/r", TestServer.answer(200, "ok"));
    HttpPostRequest<String> post =
        HttpPostRequestBuilder.getRequestBuilder().buildRequest(context, server.url("/r"), TextConverter.instance);
    post.addHeader("Content-Type", "application/json");
    post.addHeader("X-Token", "secret");
    post.setPostBody("{\"a\":1}");

    // Clones taken before and after the original runs must both carry the headers and body, which
    // shows that running the original leaves intact what a later clone copies.
    BaseHttpRequest<String> before = post.cloneInstance(context);
    assertEquals("application/json", before.getHeader("Content-Type"));
    post.fetchResult();
    BaseHttpRequest<String> after = post.cloneInstance(context);

    for (BaseHttpRequest<String> clone : Arrays.asList(before, after)) {
      assertEquals("ok", clone.fetchResult());
      TestServer.Received received = server.last();
      assertEquals("POST", received.method);
      assertEquals("{\"a\":1}", received.body);
      assertEquals("application/json", received.headers.getFirst("Content-Type"));
      assertEquals("secret", received.headers.getFirst("X-Token"));
    }
    // The original plus two clones.
    assertEquals(3, server.hits("/r"));
  }

  @Test
  public void bodyRulesAreEnforced() {
    HttpPostRequest<String> post =
        HttpPostRequestBuilder.getRequestBuilder().buildRequest(context, server.url("/r"), TextConverter.instance);
    // A raw body is refused when no Content-Type header has been set first, and also after form
    // parameters have been set.
    assertThrows(IllegalStateException.class, () -> post.setPostBody("no content type"));
    post.setPostParameters(Arrays.asList(new NameValuePair("a", "1")));
    assertThrows(IllegalStateException.class, () -> post.setPostBody("{}"));

    HttpGetRequest<String> get = get("/r", TextConverter.instance);
    // A GET refuses any body, with the message from the library's string resource.
    IllegalStateException e = assertThrows(IllegalStateException.class, () -> get.setPostBody("x"));
    assertEquals(context.getString(com.lanvenix.http.R.string.illegal_put_post_request), e.getMessage());
    // The status code cannot be read before the request has run.
    assertThrows(IllegalStateException.class, get::getStatusCode);
  }

  @Test
  public void badStatusesGiveAnErrorOrTheListenersResult() {
    server.on("/fail", TestServer.answer(500, "boom")).on("/empty", TestServer.answer(204, ""));

    HttpGetRequest<String> fail = get("/fail", TextConverter.instance);
    assertNull(fail.fetchResult());
    assertEquals(HttpErrorCode.UNEXPECTED_HTTP_RESPONSE_STATUS, fail.getError().getErrorCode());
    assertTrue(fail.getError().toString().contains("500"));

    // A 204 gives no result and no error, and its status stays readable.
    HttpGetRequest<String> empty = get("/empty", TextConverter.instance);
    assertNull(empty.fetchResult());
    assertNull(empty.getError());
    assertEquals(204, empty.getStatusCode());

    HttpGetRequest<String> handled = get("/fail", TextConverter.instance);
    handled.setHttpRequestErrorListener(new HttpRequestErrorListener<String>() {
      @Override
      public String onHandleBadResponseCode(BaseHttpRequest<String> request, HttpResponse response) {
        throw new AssertionError("java.net requests pass their connection");
      }

      @Override
      public String onHandleBadResponseCode(BaseHttpRequest<String> request, HttpURLConnection connection) {
        // The listener gets the very request it was set on, whose status can already be read
        // inside the callback.
        assertSame(handled, request);
        return "fallback " + request.getStatusCode();
      }
    });
    assertEquals("fallback 500", handled.fetchResult());
    assertNull(handled.getError());
  }

  @Test
  public void invalidRequestsFailBeforeTheNetwork() {
    // A null converter makes the request invalid.
    HttpGetRequest<String> noConverter = get("/r", null);
    assertNull(noConverter.fetchResult());
    assertEquals(HttpErrorCode.INVALID_REQUEST, noConverter.getError().getErrorCode());

    // A url without a scheme is invalid too, both through fetchResult and through
    // fetchResultFromNetwork on the java.net request.
    HttpGetRequest<String> malformed =
        HttpGetRequestBuilder.getRequestBuilder().buildRequest(context, "nowhere", TextConverter.instance);
    assertNull(malformed.fetchResult());
    assertEquals(HttpErrorCode.INVALID_REQUEST, malformed.getError().getErrorCode());
    assertNull(((JavaNetHttpRequest<String>) malformed).fetchResultFromNetwork());
    assertEquals(HttpErrorCode.INVALID_REQUEST, malformed.getError().getErrorCode());

    HttpGetRequest<String> cancelled = get("/r", TextConverter.instance);
    // A listener that answers true at once cancels the request before anything is sent.
    cancelled.setOnCheckCancellationListener(() -> true);
    assertNull(cancelled.fetchResult());
    assertEquals(HttpErrorCode.REQUEST_CANCELLED, cancelled.getError().getErrorCode());

    // Clearing the active network makes the request report NO_NETWORK; the empty received list
    // shows that none of these four requests reached the server.
    shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    HttpGetRequest<String> offline = get("/r", TextConverter.instance);
    assertNull(offline.fetchResult());
    assertEquals(HttpErrorCode.NO_NETWORK, offline.getError().getErrorCode());
    assertEquals(0, server.received.size());
  }

  @Test
  public void aFailedConversionLeavesNothingCached() {
    // A 200 whose body is not JSON fails in the converter.
    server.on("/bad", TestServer.answer(200, "{not json"));
    HttpGetRequest<JSONObject> request = get("/bad", JSONObjectConverter.instance);
    assertNull(request.fetchResult());
    assertEquals(HttpErrorCode.EXCEPTION_WHILE_CONVERTING, request.getError().getErrorCode());

    // A Cache opened on the same context shows that nothing was stored for the url.
    Cache cache = new Cache(context);
    try {
      assertEquals(false, cache.isUrlCached(server.url("/bad")));
    } finally {
      cache.close();
    }
  }
}
