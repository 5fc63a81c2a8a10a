/*
 * Tests the asynchronous task layer: HttpGetTask, HttpBitmapLoadTask and AssetLoadTask, run under
 * Robolectric against a local TestServer. Work runs on background threads while callbacks such as
 * onPostExecute reach the main looper. The HTTP tests therefore poll awaitOnMainThread, which
 * idles that looper until a flag set in a callback turns true. Latches hold slow server handlers
 * open so that cancellation and replacement can be seen mid-request. Bitmap tests check the
 * ImageView, the BitmapCache singleton and the task registered on the view.
 */
package com.lanvenix.http.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.lanvenix.http.HttpErrorCode;
import com.lanvenix.http.TestServer;
import com.lanvenix.http.cache.BitmapCache;
import com.lanvenix.http.converter.TextConverter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final TestServer server;

  /**
   * A fresh server for each test instance; it is closed after each test.
   */
  public TaskTest() throws Exception {
    server = new TestServer();
  }

  @After
  public void stopServer() {
    server.close();
  }

  /** Runs the main looper until the condition holds, as the UI thread would. */
  private static void awaitOnMainThread(BooleanSupplier condition) throws InterruptedException {
    // Polls for up to 10 seconds and fails with "timed out" instead of hanging the build.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.nanoTime() < deadline);
      Thread.sleep(10);
      // Runs the callbacks that background threads posted to the main looper, so onPostExecute or
      // onCancelled can set the flag being polled.
      ShadowLooper.idleMainLooper();
    }
  }

  private static byte[] png(int width, int height) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // An empty ARGB image of the given size; the tests only check its width and height.
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
    return out.toByteArray();
  }

  /**
   * finished is volatile because the callback writes it while the polling loop reads it;
   * onCancelled sets it too, so a cancelled task ends the wait and leaves result null.
   */
  static class TextTask extends HttpGetTask<Void, String> {
    volatile boolean finished;
    String result;

    TextTask(Context context, String url) {
      super(context, url, TextConverter.instance);
    }

    @Override
    protected void onPostExecute(String result) {
      this.result = result;
      finished = true;
    }

    @Override
    protected void onCancelled(String result) {
      finished = true;
    }
  }

  static class ImageTask extends HttpBitmapLoadTask {
    volatile boolean finished;
    int errors;

    ImageTask(String url, ImageView view, int errorDrawableId) {
      super(url, view, NO_DISPLAY_RESOURCE_ID, errorDrawableId);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      // The superclass runs first, so the view is already updated when finished becomes true.
      super.onPostExecute(result);
      finished = true;
    }

    @Override
    protected void onError() {
      // Counts onError calls so a test can check it fired exactly once.
      errors++;
    }
  }

  private static Bitmap shown(ImageView view) {
    // Assumes the view holds a BitmapDrawable and throws ClassCastException otherwise.
    return ((BitmapDrawable) view.getDrawable()).getBitmap();
  }

  @Test
  public void getTaskHandsItsResultToOnPostExecute() throws Exception {
    server.on("/t", TestServer.answer(200, "fetched"));
    TextTask task = new TextTask(context, server.url("/t"));
    task.execute();
    awaitOnMainThread(() -> task.finished);
    assertEquals("fetched", task.result);
    // A successful run leaves no error.
    assertNull(task.getError());
  }

  @Test
  public void aCancelledGetTaskStopsItsRequest() throws Exception {
    CountDownLatch arrived = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    server.on("/slow", exchange -> {
      arrived.countDown();
      release.await(10, TimeUnit.SECONDS);
      TestServer.send(exchange, 200, "late".getBytes());
    });
    TextTask task = new TextTask(context, server.url("/slow"));
    task.execute();
    // Waiting until the request reaches the server makes the cancel land mid-request rather than
    // before it starts.
    assertTrue(arrived.await(10, TimeUnit.SECONDS));
    // cancel(false) does not interrupt; release then lets the handler answer, and the task must
    // still end through onCancelled.
    task.cancel(false);
    release.countDown();
    awaitOnMainThread(() -> task.finished);
    assertNull(task.result);
    assertEquals(HttpErrorCode.REQUEST_CANCELLED, task.getError().getErrorCode());
  }

  @Test
  public void bitmapTaskLoadsIntoTheViewAndTheBitmapCache() throws Exception {
    server.on("/image.png", exchange -> TestServer.send(exchange, 200, png(4, 3), "Content-Type", "image/png"));
    String url = server.url("/image.png");
    ImageView view = new ImageView(context);
    ImageTask task = new ImageTask(url, view, HttpBitmapLoadTask.NO_DISPLAY_RESOURCE_ID);
    task.executeOnThreadPool();
    // The task registers itself with the view as soon as it starts; it is unregistered once it
    // finishes.
    assertSame(task, HttpBitmapLoadTask.getCurrentBitmapTask(view));
    awaitOnMainThread(() -> task.finished);

    Bitmap bitmap = shown(view);
    assertEquals(4, bitmap.getWidth());
    assertEquals(3, bitmap.getHeight());
    // The same Bitmap instance is shown and cached.
    assertSame(bitmap, BitmapCache.getSingleton().getBitmap(url));
    assertNull(HttpBitmapLoadTask.getCurrentBitmapTask(view));

    ImageView other = new ImageView(context);
    ImageTask cached = new ImageTask(url, other, HttpBitmapLoadTask.NO_DISPLAY_RESOURCE_ID);
    // With the URL already in BitmapCache, the bitmap is set during executeOnThreadPool itself and
    // the task is cancelled, so no second request is sent.
    cached.executeOnThreadPool();
    assertSame(bitmap, shown(other));
    assertTrue(cached.isCancelled());
    assertEquals(1, server.hits("/image.png"));
  }

  @Test
  public void aFailedLoadShowsTheErrorDrawable() throws Exception {
    server.on("/missing.png", TestServer.answer(404, "not here"));
    ImageView view = new ImageView(context);
    ImageTask task = new ImageTask(server.url("/missing.png"), view, android.R.color.black);
    task.executeOnThreadPool();
    awaitOnMainThread(() -> task.finished);

    // A 404 becomes UNEXPECTED_HTTP_RESPONSE_STATUS, calls onError once and shows the error
    // drawable, here a color resource as a ColorDrawable.
    assertEquals(HttpErrorCode.UNEXPECTED_HTTP_RESPONSE_STATUS, task.getError().getErrorCode());
    assertEquals(1, task.errors);
    assertEquals(context.getColor(android.R.color.black), ((ColorDrawable) view.getDrawable()).getColor());
  }

  @Test
  public void aSecondTaskOnTheViewCancelsTheFirst() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    byte[] image = png(2, 2);
    server.on("/slow.png", exchange -> {
      // Holds the first response until release, so the second task starts while the first is still
      // loading.
      release.await(10, TimeUnit.SECONDS);
      TestServer.send(exchange, 200, image);
    }).on("/fast.png", exchange -> TestServer.send(exchange, 200, png(5, 5)));
    ImageView view = new ImageView(context);
    ImageTask first = new ImageTask(server.url("/slow.png"), view, HttpBitmapLoadTask.NO_DISPLAY_RESOURCE_ID);
    first.executeOnThreadPool();
    ImageTask second = new ImageTask(server.url("/fast.png"), view, HttpBitmapLoadTask.NO_DISPLAY_RESOURCE_ID);
    second.executeOnThreadPool();

    // Starting a second task on the same view cancels the first and takes its place on the view.
    assertTrue(first.isCancelled());
    assertSame(second, HttpBitmapLoadTask.getCurrentBitmapTask(view));
    awaitOnMainThread(() -> second.finished);
    // The slow response is freed only after the second task has finished; the view must still show
    // the 5-pixel-wide image.
    release.countDown();
    assertEquals(5, shown(view).getWidth());
  }

  @Test
  public void assetTaskConvertsAnAssetOrReportsItMissing() throws Exception {
    AssetLoadTask<Void, Void, String> task = new AssetLoadTask<Void, Void, String>(context, "greeting.txt", TextConverter.instance);
    // get blocks on the background result for up to 10 seconds, so no looper polling is needed
    // here.
    assertEquals("Hello asset\n", task.execute().get(10, TimeUnit.SECONDS));
    assertNull(task.getError());

    AssetLoadTask<Void, Void, String> missing = new AssetLoadTask<Void, Void, String>(context, "missing.txt", TextConverter.instance);
    assertNull(missing.execute().get(10, TimeUnit.SECONDS));
    // A missing asset yields null and EXCEPTION_WHILE_CONVERTING.
    assertEquals(HttpErrorCode.EXCEPTION_WHILE_CONVERTING, missing.getError().getErrorCode());
  }
}
