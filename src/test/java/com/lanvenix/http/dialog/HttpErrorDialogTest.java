/*
 * Checks the three ways of showing the no-network and no-data dialogs: plain dialogs from
 * HttpErrorDialogFactory with an explicit listener, and platform and support DialogFragments that
 * call back their hosting activity. Each test reads the message view, clicks a button and counts
 * the callbacks; the fragment tests also expect a ClassCastException when the host does not
 * implement the listener.
 */
package com.lanvenix.http.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpErrorDialogTest {

  /** A caller's activity that hosts the fragment dialogs, platform and support alike. */
  public static class Host extends FragmentActivity implements HttpErrorDialogListener {
    /**
     * Counters that the fragment tests read after a click.
     */
    int retries;
    int cancels;

    @Override
    public void onRetryClicked() {
      retries++;
    }

    @Override
    public void onCancelClicked() {
      cancels++;
    }
  }

  private static String message(Dialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  /**
   * Showing a fragment only queues a transaction; executing the pending transactions creates the
   * dialog so that getDialog returns it.
   */
  private static Dialog show(Activity host, android.app.DialogFragment fragment) {
    fragment.show(host.getFragmentManager(), "error");
    host.getFragmentManager().executePendingTransactions();
    return fragment.getDialog();
  }

  /**
   * The same for support fragments, through the support fragment manager.
   */
  private static Dialog show(FragmentActivity host, android.support.v4.app.DialogFragment fragment) {
    fragment.show(host.getSupportFragmentManager(), "error");
    host.getSupportFragmentManager().executePendingTransactions();
    return fragment.getDialog();
  }

  private static void click(Dialog dialog, int button) {
    ((AlertDialog) dialog).getButton(button).performClick();
    // An AlertDialog delivers a button click to its listener through a message on the main looper,
    // so the looper is idled before the counters are checked.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void factoryDialogsShowTheirMessageAndCallTheListenerBack() {
    // A plain Activity is enough, since the factory dialogs take their listener directly instead
    // of from the host.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // calls[0] counts retries and calls[1] counts cancels.
    final int[] calls = new int[2];
    HttpErrorDialogFactory.HttpErrorDialogListener listener =
        new HttpErrorDialogFactory.HttpErrorDialogListener() {
          @Override
          public void onRetryClicked() {
            calls[0]++;
          }

          @Override
          public void onCancelClicked() {
            calls[1]++;
          }
        };

    Dialog noNetwork = HttpErrorDialogFactory.createNoNetworkDialog(activity, listener);
    noNetwork.show();
    assertEquals(activity.getString(com.lanvenix.http.R.string.no_network_error_msg), message(noNetwork));
    assertEquals("Retry", ((AlertDialog) noNetwork).getButton(Dialog.BUTTON_POSITIVE).getText());
    click(noNetwork, Dialog.BUTTON_POSITIVE);

    Dialog noData = HttpErrorDialogFactory.createNoDataDialog(activity, listener);
    noData.show();
    assertEquals(activity.getString(com.lanvenix.http.R.string.no_data_error_msg), message(noData));
    click(noData, Dialog.BUTTON_NEGATIVE);

    // The positive button maps to retry and the negative one to cancel, giving one call of each.
    assertEquals(1, calls[0]);
    assertEquals(1, calls[1]);
  }

  @Test
  public void platformFragmentCallsItsHostBack() {
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    Dialog noData = show(host, HttpErrorDialogFragmentFactory.createNoDataDialog());
    assertEquals(host.getString(com.lanvenix.http.R.string.no_data_error_msg), message(noData));
    // On the no-data dialog the positive button reaches the host's onRetryClicked.
    click(noData, Dialog.BUTTON_POSITIVE);
    assertEquals(1, host.retries);

    Dialog noNetwork = show(host, HttpErrorDialogFragmentFactory.createNoNetworkDialog());
    assertEquals(host.getString(com.lanvenix.http.R.string.no_network_error_msg), message(noNetwork));
    click(noNetwork, Dialog.BUTTON_NEGATIVE);
    assertEquals(1, host.cancels);
  }

  @Test
  public void platformFragmentRefusesAHostWithoutTheListener() {
    Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
    // The plain Activity does not implement HttpErrorDialogListener.
    assertThrows(ClassCastException.class, () -> show(plain, HttpErrorDialogFragmentFactory.createNoDataDialog()));
  }

  @Test
  public void compatFragmentCallsItsHostBack() {
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    Dialog noNetwork = show(host, HttpErrorDialogFragmentCompatFactory.createNoNetworkDialog());
    assertEquals(host.getString(com.lanvenix.http.R.string.no_network_error_msg), message(noNetwork));
    click(noNetwork, Dialog.BUTTON_NEGATIVE);
    assertEquals(1, host.cancels);
    // Cancelling must not also count as a retry.
    assertEquals(0, host.retries);
  }

  @Test
  public void compatFragmentRefusesAHostWithoutTheListener() {
    FragmentActivity plain = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    assertThrows(ClassCastException.class, () -> show(plain, HttpErrorDialogFragmentCompatFactory.createNoDataDialog()));
  }
}
