/*
 * Base class for the Robolectric UI tests. It starts MainActivity, finds views the way a user
 * would (by visible text or input hint), taps them, and polls until the screen or the stub server
 * reaches an expected state. Before each test, resetStub reloads the one shared server from its
 * seed data, while the class-level hooks run once around each test class. Lookups always search
 * the window on top, so while a dialog shows, only that dialog's views are found.
 */
package com.ralrevia.admin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrevia.stub.AdminApiStub;
import com.ralrevia.stub.AndroidKeyStoreStandIn;
import com.ralrevia.stub.HostHttp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives MainActivity as a user would, against the stub admin API on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
  /**
   * These must equal the admin username and password in the stub's seed state; its login answers
   * 403 to any other pair.
   */
  protected static final String USER = "ops.admin";
  protected static final String PASSWORD = "centre-desk-42";
  protected AdminApiStub stub;
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;

  @BeforeClass public static void installStandIns() {
    AndroidKeyStoreStandIn.install();
    HostHttp.allowPatch();
  }

  @AfterClass public static void removeKeyStore() { AndroidKeyStoreStandIn.remove(); }

  @Before public void resetStub() throws Exception {
    stub = AdminApiStub.shared();
    // The reset also clears the request log, the last cookie and every session, so count() and
    // stub.requests see only this test's traffic.
    stub.reset();
  }

  protected void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    idle();
  }

  protected void relaunch() {
    // The old activity is taken through pause, stop and destroy before a new one is built. The new
    // instance therefore has only what the app kept in shared preferences, which Robolectric keeps
    // for the whole test.
    controller.pause().stop().destroy();
    launch();
  }

  protected void signIn() {
    launch();
    type("Username", USER);
    type("Password", PASSWORD);
    tap("Sign in");
    // Home counts as loaded only once the Centres metric no longer reads "-", which means the
    // overview answer has been shown.
    waitFor("home metrics", () -> shows("Admin cockpit") && !metric("Centres").equals("-"));
  }

  protected void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  protected void waitFor(String what, BooleanSupplier done) {
    // Answers from the server arrive asynchronously and reach the screen only when the main looper
    // runs. The loop therefore idles, checks, and sleeps 15 ms for up to 15 seconds; a timeout
    // message lists the screen texts and the latest toast.
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what + "; screen shows " + texts() + ", toast " + toast());
      try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  /** The window a user sees: the latest dialog while one is showing, else the activity. */
  protected View window() {
    // getLatestAlertDialog keeps returning a dialog after it closes, so isShowing decides whether
    // the dialog or the activity is searched.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
  }

  protected List<TextView> textViews() {
    List<TextView> out = new ArrayList<>();
    collect(window(), out);
    return out;
  }

  private void collect(View view, List<TextView> out) {
    // A hidden view and everything under it are left out, so views in inactive tabs or sections
    // are never matched.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) out.add((TextView) view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
  }

  protected List<String> texts() {
    List<String> out = new ArrayList<>();
    for (TextView view : textViews()) if (view.getText().length() > 0) out.add(view.getText().toString());
    return out;
  }

  protected boolean shows(String text) {
    for (String shown : texts()) if (shown.contains(text)) return true;
    return false;
  }

  /** The labels and buttons (not inputs) whose text is exactly this. */
  protected List<TextView> views(String text) {
    List<TextView> out = new ArrayList<>();
    // Matching is exact and against the whole text, so a multi-line label, such as a checkbox with
    // its subtitle, must be given in full, including the newline.
    for (TextView view : textViews()) if (!(view instanceof EditText) && view.getText().toString().equals(text)) out.add(view);
    return out;
  }

  protected EditText input(String hint) {
    // getHint can be null, and String.valueOf turns that into a string rather than throwing; the
    // first input in tree order with the hint wins.
    for (TextView view : textViews()) if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) return (EditText) view;
    throw new AssertionError("No input '" + hint + "' on screen " + texts());
  }

  protected TextView view(String text) {
    List<TextView> found = views(text);
    if (found.isEmpty()) throw new AssertionError("No view '" + text + "' on screen " + texts());
    return found.get(0);
  }

  /** Taps the first such text that is, or sits on, something tappable. */
  protected void tap(String text) {
    // Views are tried in tree order, and the first one that is itself clickable or sits inside
    // something clickable is tapped.
    for (TextView view : views(text)) if (tappable(view) != null) { tap(view); return; }
    throw new AssertionError("Nothing tappable shows '" + text + "' on screen " + texts());
  }

  /** Taps the view's own button or the card or tile that holds it. */
  protected void tap(View view) {
    // The view must have a click listener on itself or an ancestor, because tappable gives null
    // otherwise.
    tappable(view).performClick();
    idle();
  }

  /**
   * Climbs parents until one has a click listener. The climb stops at the view root, whose parent
   * is not a View, and null then means nothing tappable holds the view.
   */
  private static View tappable(View view) {
    while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
    return view.hasOnClickListeners() ? view : null;
  }

  /** The number shown above a home or health metric's caption. */
  protected String metric(String caption) {
    // The caption is looked up in upper case, and the number is the first child of the caption's
    // parent, so the number view must precede the caption in the same container. For example,
    // metric("Centres") finds the view reading CENTRES and returns its sibling at index 0.
    return ((TextView) ((ViewGroup) view(caption.toUpperCase()).getParent()).getChildAt(0)).getText().toString();
  }

  protected AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

  protected void type(String hint, String value) {
    // setText notifies the field's text watchers as typing would, but sends no key events.
    input(hint).setText(value);
  }

  protected String toast() { return ShadowToast.getTextOfLatestToast(); }

  /**
   * Only the latest toast is compared, so a matching toast that has already been replaced by
   * another does not count.
   */
  protected void waitForToast(String text) { waitFor("toast " + text, () -> text.equals(toast())); }

  protected int count(String request) {
    int count = 0;
    // The request list is a synchronized list that server threads keep appending to, so it must be
    // iterated under its own lock. Matching is by prefix, so a path without a query also counts
    // calls that carry one.
    synchronized (stub.requests) { for (String line : stub.requests) if (line.startsWith(request)) count++; }
    return count;
  }
}
