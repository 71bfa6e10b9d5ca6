/*
 * Runs a single-activity admin console whose screens are all built in code. Most show methods call
 * screen() to rebuild the window root, fill the shared body container and attach click handlers.
 * Network work runs through background(), which calls api() on the io pool. api() sits on
 * request(), requestOnce() and requestBlocking(), which add the session cookie, apply a 30-second
 * deadline and turn a 401 into a return to the login screen. Results reach views through ui().
 * Centre editing keeps the chosen centre in editCentre and the media screen's views in the media
 * fields, which onActivityResult() and uploadCentreMedia() read after the file picker returns.
 */
package com.ralrevia.admin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all UI and network state for the console. Fields such as root, body and activeTab are
 * rewritten by screen() on every navigation, so views captured by an earlier screen stay detached
 * and are not reused.
 */
public class MainActivity extends AppCompatActivity {
  /**
   * The admin API base URL; the system property "ralrevia.base" points it elsewhere, such as the
   * stub admin API on this machine.
   */
  private static final String BASE = System.getProperty("ralrevia.base", "https://www.exam-centre-admin.example");
  /**
   * Upper bound that requestOnce() waits for one attempt. It is separate from the connection's own
   * 12 s connect and 22 s read timeouts, and whichever limit is reached first ends the attempt.
   */
  private static final long REQUEST_DEADLINE_MS = 30_000L;
  /**
   * Request codes let onActivityResult() tell photo picks from video picks. REQ_LOCATION only tags
   * the permission request; the user is asked to tap the button again after granting.
   */
  private static final int REQ_LOCATION = 3101;
  private static final int REQ_CENTRE_PHOTO = 3102;
  private static final int REQ_CENTRE_VIDEO = 3103;
  /**
   * Palette shared by every view builder. button() compares its background against ORANGE and
   * PANEL by value to choose the gradient end and stroke, so changing these constants also changes
   * how buttons are drawn.
   */
  private static final int BG = Color.rgb(5, 14, 27);
  private static final int PANEL = Color.rgb(12, 26, 45);
  private static final int PANEL_2 = Color.rgb(16, 35, 58);
  private static final int LINE = Color.rgb(38, 67, 101);
  private static final int TEXT = Color.rgb(243, 248, 252);
  private static final int MUTED = Color.rgb(151, 169, 190);
  private static final int ORANGE = Color.rgb(249, 115, 22);
  private static final int AMBER = Color.rgb(250, 190, 92);
  private static final int TEAL = Color.rgb(76, 214, 185);
  private static final int BLUE = Color.rgb(92, 145, 255);
  private static final int DANGER = Color.rgb(239, 85, 96);
  /**
   * Parallel arrays: dropdownField() shows POI_TYPE_LABELS[i] and stores POI_TYPES[i] as the view
   * tag. Both arrays must keep the same length and order, or a label would save the wrong type.
   */
  private static final String[] POI_TYPES = {"gate", "hotel", "atm", "restaurant", "photocopy", "it-cafe", "parking", "landmark", "water", "washroom", "other"};
  private static final String[] POI_TYPE_LABELS = {"Gate", "Hotel / stay", "ATM / cash", "Restaurant / food", "Photocopy / printout", "IT cafe / internet", "Parking", "Landmark", "Water point", "Washroom", "Other place"};
  /**
   * Same parallel-array rule for source types and confidence levels. The stored value, not the
   * label, goes into the request payload.
   */
  private static final String[] SOURCE_TYPES = {"official-notice", "admit-card", "city-intimation", "candidate-report", "media", "other"};
  private static final String[] SOURCE_TYPE_LABELS = {"Official notice", "Admit card", "City intimation", "Candidate report", "Media", "Other"};
  private static final String[] CONFIDENCE_VALUES = {"low", "medium", "high"};
  private static final String[] CONFIDENCE_LABELS = {"Low", "Medium", "High"};

  /**
   * Cached pool behind background() and requestOnce(). A background task that calls api() submits
   * a second task to this same pool and blocks on it. A cached pool can serve this because it adds
   * threads as needed. onDestroy() interrupts whatever is still running.
   */
  private final ExecutorService io = Executors.newCachedThreadPool();
  private SharedPreferences prefs;
  private LinearLayout root;
  private LinearLayout body;
  /**
   * Session cookie kept as a single name=value pair. requestBlocking() writes it on background
   * threads. showLogin(), logout() and a 401 clear it, and isSignedIn() treats any non-empty value
   * as signed in.
   */
  private String cookieHeader;
  private String adminName;
  /**
   * Set by screen() before dock() is built. addDock() compares each tab key against it to
   * highlight the current section.
   */
  private String activeTab = "home";
  /**
   * Centre JSON that the overview screen renders. openCentreEditor() replaces it with the full
   * record, and successful saves merge server replies into it.
   */
  private JSONObject editCentre;
  /**
   * Caption inputs in photo order, rebuilt by rebuildPhotoCaptionRows(). currentPhotoCaptionText()
   * joins them by index, so input i must match line i of the photo URL list.
   */
  private final List<EditText> mediaPhotoCaptionInputs = new ArrayList<>();
  /**
   * Centre the media screen was opened for. Upload callbacks compare it with the centre they
   * started with, so they do not write into the views of a different centre.
   */
  private JSONObject mediaEditCentre;
  private EditText mediaPhotosInput;
  private LinearLayout mediaPhotoCaptionRows;
  private EditText mediaVideoInput;
  private TextView mediaUploadStatus;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Installs a process-wide cookie store for HttpURLConnection. The session is also carried by
    // hand in cookieHeader and sent as a Cookie header on each request.
    CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    prefs = getSharedPreferences("ralrevia_admin_native", MODE_PRIVATE);
    // Restores the saved session, so a restart goes straight to the home screen. The server does
    // not check it until the first call; a 401 there returns to login.
    cookieHeader = AdminSessionStore.read(prefs);
    adminName = prefs.getString("admin_name", null);
    applySystemBarColors(getWindow());
    if (isSignedIn()) showHome(); else showLogin("");
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Interrupts running requests and uploads when the activity goes away, and drops queued tasks.
    io.shutdownNow();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled or empty picker results are ignored, and the media status line keeps its previous
    // text.
    if (resultCode != RESULT_OK || data == null) return;
    if (requestCode == REQ_CENTRE_PHOTO || requestCode == REQ_CENTRE_VIDEO) {
      List<Uri> picked = new ArrayList<>();
      // A multi-select returns ClipData, while a single pick may arrive only through getData().
      // Both are checked, ClipData first, and null items inside the clip are skipped.
      ClipData clip = data.getClipData();
      if (clip != null) {
        for (int i = 0; i < clip.getItemCount(); i++) {
          Uri item = clip.getItemAt(i).getUri();
          if (item != null) picked.add(item);
        }
      } else if (data.getData() != null) {
        picked.add(data.getData());
      }
      if (picked.isEmpty()) return;
      // The centre is not carried in the intent. uploadCentreMedia() reads it from
      // mediaEditCentre, which showMediaEditor() set before the picker opened.
      uploadCentreMedia(requestCode == REQ_CENTRE_PHOTO ? "photo" : "video", picked);
    }
  }

  private void applySystemBarColors(Window window) {
    window.setStatusBarColor(BG);
    window.setNavigationBarColor(BG);
    // Lets content draw under the system bars. screen() makes up for this by padding root with the
    // bar and keyboard insets.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    window.getDecorView().setSystemUiVisibility(0);
  }

  private boolean isSignedIn() { return !TextUtils.isEmpty(cookieHeader); }

  /**
   * Converts density-independent pixels to whole pixels, truncating the fraction. For example, 14
   * dp at density 2.0 gives 28 px, and 15 dp at density 1.5 gives 22 px from 22.5.
   */
  private int dp(float value) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()); }

  /**
   * Like Runnable but allowed to throw, so background bodies can call api() directly and let
   * failures fall through to the toast handler.
   */
  private interface Work { void run() throws Exception; }
  private interface LocationDone { void ok(Location location); }
  private void ui(Runnable r) { runOnUiThread(r); }
  /**
   * Runs work on the io pool. Any exception that escapes is shown as a toast through cleanError()
   * on the UI thread. Callers that must re-enable buttons or show an inline error catch inside
   * their work instead.
   */
  private void background(Work work) {
    io.execute(() -> {
      try { work.run(); }
      catch (Exception e) { ui(() -> toast(cleanError(e))); }
    });
  }

  /**
   * Builds a fresh window on each call: top bar, optional title panel, a scrolling body and, when
   * signed in, the dock. root and body are replaced, so callers add content only after calling it,
   * and views from an earlier screen are no longer shown.
   */
  private void screen(String tab, String eyebrow, String title, String subtitle) {
    // Must be set before dock() runs further down, so the right tab is highlighted.
    activeTab = tab;
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(gradient(Color.rgb(3, 10, 20), BG, Color.rgb(4, 18, 30)));

    LinearLayout top = new LinearLayout(this);
    top.setOrientation(LinearLayout.VERTICAL);
    top.setPadding(dp(14), dp(5), dp(14), dp(2));
    top.addView(topBar());
    if (!TextUtils.isEmpty(title)) top.addView(titlePanel(eyebrow, title, subtitle));
    root.addView(top);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(14), dp(5), dp(14), dp(18));
    scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    // When present, the dock is root's last child. Form screens insert their footer at
    // getChildCount() - 1 so it sits just above the dock.
    if (isSignedIn()) root.addView(dock());
    setContentView(root);
    // Bottom padding is the larger of the navigation-bar and keyboard insets, so an open keyboard
    // lifts the dock and footer instead of covering them. For example, a 48 px bar and an 800 px
    // keyboard give 800 px.
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
      Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      Insets keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
      view.setPadding(0, systemBars.top, 0, Math.max(systemBars.bottom, keyboard.bottom));
      return windowInsets;
    });
    ViewCompat.requestApplyInsets(root);
  }

  private LinearLayout topBar() {
    LinearLayout row = row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    TextView mark = label("M", 13, true, Color.rgb(30, 18, 8));
    mark.setGravity(Gravity.CENTER);
    mark.setBackground(gradient(ORANGE, AMBER, ORANGE, dp(13)));
    LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(dp(34), dp(34));
    markLp.setMargins(0, 0, dp(9), 0);
    row.addView(mark, markLp);
    TextView logo = label("Ralrevia", 18, true, TEXT);
    row.addView(logo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // The Admin chip appears only while a session cookie is held.
    if (isSignedIn()) row.addView(chip("Admin", TEAL));
    return row;
  }

  private LinearLayout dock() {
    LinearLayout dock = new LinearLayout(this);
    dock.setOrientation(LinearLayout.HORIZONTAL);
    dock.setGravity(Gravity.CENTER_VERTICAL);
    dock.setPadding(dp(8), dp(4), dp(8), dp(5));
    dock.setBackground(gradient(Color.rgb(9, 24, 39), Color.rgb(4, 11, 21), Color.rgb(4, 11, 21)));
    Button logout = smallButton("Logout", PANEL_2, TEXT);
    logout.setOnClickListener(v -> logout());
    LinearLayout.LayoutParams logoutLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    logoutLp.setMargins(0, 0, dp(5), 0);
    dock.addView(logout, logoutLp);
    // The tab key passed here must equal the tab each target screen passes to screen(), or no
    // button lights up. Queue opens the suggestions tab. The modules, safety and health screens
    // all use more, so More stays highlighted for them.
    addDock(dock, "Home", "home", v -> showHome());
    addDock(dock, "Centres", "centres", v -> showCentres(""));
    addDock(dock, "Queue", "queue", v -> showApprovals("suggestions"));
    addDock(dock, "Publish", "publish", v -> showPublish());
    addDock(dock, "More", "more", v -> showMore());
    return dock;
  }

  private void addDock(LinearLayout dock, String text, String tab, View.OnClickListener listener) {
    boolean active = tab.equals(activeTab);
    Button item = smallButton(text, active ? ORANGE : PANEL, active ? Color.rgb(22, 16, 9) : MUTED);
    item.setOnClickListener(listener);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    lp.setMargins(dp(3), 0, dp(3), 0);
    dock.addView(item, lp);
  }

  private LinearLayout row() {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    return row;
  }

  private TextView label(String text, int sp, boolean bold, int color) {
    TextView tv = new TextView(this);
    tv.setText(text == null ? "" : text);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    tv.setTextColor(color);
    tv.setLineSpacing(dp(2), 1);
    if (bold) tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return tv;
  }

  private TextView kicker(String text) {
    TextView tv = label(text.toUpperCase(Locale.ROOT), 11, true, BLUE);
    tv.setLetterSpacing(.12f);
    tv.setPadding(0, dp(12), 0, dp(4));
    return tv;
  }

  private LinearLayout titlePanel(String eyebrow, String title, String subtitle) {
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(15), dp(14), dp(15), dp(14));
    panel.setBackground(gradient(Color.rgb(13, 34, 55), Color.rgb(7, 21, 36), Color.argb(180, Color.red(BLUE), Color.green(BLUE), Color.blue(BLUE)), dp(22)));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dp(5), 0, dp(2));
    panel.setLayoutParams(lp);
    LinearLayout meta = row();
    meta.setGravity(Gravity.CENTER_VERTICAL);
    TextView eye = label((TextUtils.isEmpty(eyebrow) ? "Admin desk" : eyebrow).toUpperCase(Locale.ROOT), 10, true, TEAL);
    eye.setLetterSpacing(.14f);
    meta.addView(eye, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    panel.addView(meta);
    TextView titleView = label(title, 23, true, TEXT);
    titleView.setMaxLines(4);
    titleView.setEllipsize(null);
    titleView.setIncludeFontPadding(true);
    titleView.setPadding(0, dp(3), 0, 0);
    panel.addView(titleView);
    if (!TextUtils.isEmpty(subtitle)) {
      TextView sub = label(subtitle, 12, false, Color.rgb(184, 200, 218));
      sub.setMaxLines(3);
      sub.setEllipsize(null);
      sub.setPadding(0, dp(3), 0, 0);
      panel.addView(sub);
    }
    return panel;
  }

  /**
   * r is already in pixels, while sw is a stroke width in dp that is converted here. A width of 0
   * draws no border.
   */
  private GradientDrawable round(int color, int r, int stroke, int sw) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(r);
    if (sw > 0) d.setStroke(dp(sw), stroke);
    return d;
  }

  private GradientDrawable gradient(int a, int b, int c) {
    return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{a, b, c});
  }

  /**
   * Diagonal two-colour fill with a border exactly one pixel wide, not one dp, in the stroke
   * colour. The radius is in pixels, so callers pass dp(...).
   */
  private GradientDrawable gradient(int a, int b, int stroke, int radius) {
    GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{a, b});
    d.setCornerRadius(radius);
    d.setStroke(1, stroke);
    return d;
  }

  private LinearLayout card() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(15), dp(14), dp(15), dp(14));
    card.setBackground(gradient(Color.rgb(13, 33, 54), Color.rgb(7, 21, 37), Color.argb(150, Color.red(LINE), Color.green(LINE), Color.blue(LINE)), dp(22)));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dp(7), 0, dp(9));
    card.setLayoutParams(lp);
    return card;
  }

  private Button button(String text, int bg, int fg) {
    Button b = new Button(this);
    b.setText(text);
    b.setAllCaps(false);
    b.setTextColor(fg);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    b.setGravity(Gravity.CENTER);
    b.setIncludeFontPadding(false);
    b.setMinHeight(dp(48));
    b.setMinimumHeight(dp(48));
    b.setPadding(dp(12), dp(8), dp(12), dp(8));
    // ORANGE buttons fade to AMBER, and PANEL buttons get a LINE-coloured border. Any other colour
    // is a flat fill with a border of the same colour.
    b.setBackground(gradient(bg, bg == ORANGE ? AMBER : bg, bg == PANEL ? LINE : bg, dp(15)));
    // Removes the default press elevation animation so the flat gradient background stays flat.
    b.setStateListAnimator(null);
    return b;
  }

  private Button smallButton(String text, int bg, int fg) {
    Button b = button(text, bg, fg);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    b.setMinHeight(dp(44));
    b.setMinimumHeight(dp(44));
    b.setSingleLine(true);
    b.setEllipsize(TextUtils.TruncateAt.END);
    return b;
  }

  private EditText input(String hint, String value) {
    EditText e = new EditText(this);
    e.setText(value == null ? "" : value);
    e.setHint(hint);
    e.setHintTextColor(Color.rgb(103, 124, 151));
    e.setTextColor(TEXT);
    e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    e.setSingleLine(false);
    e.setMinLines(1);
    e.setMaxLines(5);
    e.setSelectAllOnFocus(false);
    e.setPadding(dp(14), dp(13), dp(14), dp(13));
    e.setBackground(round(Color.rgb(9, 24, 42), dp(15), Color.rgb(43, 78, 118), 1));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dp(5), 0, dp(8));
    e.setLayoutParams(lp);
    return e;
  }

  private void setDropdownText(TextView field, String title, String label) {
    field.setText(title + "\n" + label + "  - tap to change");
  }

  /**
   * Keeps the selected value in the view's tag, which callers read with getTag() when saving.
   * onSelect runs only when the user picks an item. If initialValue matches no value, index 0 is
   * shown and tagged. For example, "medium" in CONFIDENCE_VALUES gives index 1, label Medium.
   */
  private TextView dropdownField(String title, String[] labels, String[] values,
                                 String initialValue, Consumer<String> onSelect) {
    TextView field = new TextView(this);
    field.setTextColor(TEXT);
    field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    field.setTypeface(Typeface.DEFAULT_BOLD);
    field.setPadding(dp(14), dp(13), dp(14), dp(13));
    field.setBackground(gradient(Color.rgb(17, 43, 67), Color.rgb(9, 27, 46), BLUE, dp(15)));
    field.setClickable(true);
    field.setFocusable(true);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
    lp.setMargins(0, dp(5), 0, dp(8));
    field.setLayoutParams(lp);
    int initialIndex = 0;
    // The whole array is scanned, so a later duplicate would win. With unique values this simply
    // finds the one match.
    for (int i = 0; i < values.length; i++) {
      if (values[i].equals(initialValue)) initialIndex = i;
    }
    field.setTag(values[initialIndex]);
    setDropdownText(field, title, labels[initialIndex]);
    field.setOnClickListener(v -> new AlertDialog.Builder(this)
      .setTitle(title)
      .setItems(labels, (dialog, which) -> {
        field.setTag(values[which]);
        setDropdownText(field, title, labels[which]);
        onSelect.accept(values[which]);
      })
      .show());
    return field;
  }

  private TextView chip(String text, int color) {
    TextView tv = label(text, 11, true, color);
    tv.setPadding(dp(9), dp(4), dp(9), dp(4));
    tv.setBackground(round(Color.argb(35, Color.red(color), Color.green(color), Color.blue(color)), dp(999), color, 1));
    return tv;
  }

  /**
   * Chooses the short mark for a tile: the badge if set, else the title. Text of up to three
   * characters is uppercased as it is. Longer text gives the initials of its first two words. For
   * example, "Candidate guide" gives "CG" and "Centres" gives just "C".
   */
  private String badgeText(String badge, String title) {
    String source = !TextUtils.isEmpty(badge) ? badge : title;
    if (TextUtils.isEmpty(source)) return "M";
    String cleaned = source.trim();
    if (cleaned.length() <= 3) return cleaned.toUpperCase(Locale.ROOT);
    StringBuilder out = new StringBuilder();
    for (String part : cleaned.split("\\s+")) {
      if (part.length() > 0) out.append(Character.toUpperCase(part.charAt(0)));
      if (out.length() >= 2) break;
    }
    return out.length() == 0 ? cleaned.substring(0, 1).toUpperCase(Locale.ROOT) : out.toString();
  }

  /**
   * Tone colours the border, the square mark and the chip, and the chip appears only when badge is
   * non-empty. Many callers pass a no-op click, add more views, and then call setOnClickListener
   * again with the real handler.
   */
  private LinearLayout actionCard(String title, String subtitle, String badge, int tone, View.OnClickListener click) {
    LinearLayout card = card();
    card.setClickable(true);
    card.setFocusable(true);
    card.setBackground(gradient(Color.rgb(15, 39, 62), Color.rgb(7, 22, 38), Color.argb(190, Color.red(tone), Color.green(tone), Color.blue(tone)), dp(22)));
    LinearLayout head = row();
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView rail = label(badgeText(badge, title), 12, true, Color.rgb(8, 17, 27));
    rail.setGravity(Gravity.CENTER);
    rail.setBackground(round(tone, dp(12), tone, 1));
    LinearLayout.LayoutParams railLp = new LinearLayout.LayoutParams(dp(38), dp(38));
    railLp.setMargins(0, 0, dp(11), 0);
    head.addView(rail, railLp);
    head.addView(label(title, 17, true, TEXT), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    if (!TextUtils.isEmpty(badge)) head.addView(chip(badge, tone));
    card.addView(head);
    if (!TextUtils.isEmpty(subtitle)) {
      TextView sub = label(subtitle, 13, false, MUTED);
      sub.setPadding(0, dp(5), 0, 0);
      card.addView(sub);
    }
    card.setOnClickListener(click);
    return card;
  }

  private LinearLayout taskTile(String title, String subtitle, String badge, int tone, View.OnClickListener click) {
    LinearLayout tile = new LinearLayout(this);
    tile.setOrientation(LinearLayout.VERTICAL);
    tile.setPadding(dp(12), dp(12), dp(12), dp(12));
    tile.setBackground(gradient(Color.argb(72, Color.red(tone), Color.green(tone), Color.blue(tone)), PANEL_2, Color.argb(145, Color.red(tone), Color.green(tone), Color.blue(tone)), dp(18)));
    tile.setClickable(true);
    tile.setFocusable(true);
    tile.setOnClickListener(click);
    TextView b = label(TextUtils.isEmpty(badge) ? badgeText("", title) : badge, 10, true, tone);
    b.setLetterSpacing(.08f);
    tile.addView(b);
    TextView titleTv = label(title, 15, true, TEXT);
    titleTv.setPadding(0, dp(7), 0, 0);
    tile.addView(titleTv);
    TextView sub = label(subtitle, 11, false, MUTED);
    sub.setMaxLines(2);
    sub.setPadding(0, dp(4), 0, 0);
    tile.addView(sub);
    return tile;
  }

  /**
   * Lays tiles out two per row with equal weights. An odd count leaves the last tile alone in its
   * row. All five arrays are read at the same index, so each must be at least as long as titles.
   */
  private LinearLayout taskGrid2(String[] titles, String[] subtitles, String[] badges, int[] tones, View.OnClickListener[] clicks) {
    LinearLayout wrap = new LinearLayout(this);
    wrap.setOrientation(LinearLayout.VERTICAL);
    for (int i = 0; i < titles.length; i += 2) {
      LinearLayout r = row();
      LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      if (i > 0) rowLp.setMargins(0, dp(8), 0, 0);
      r.addView(taskTile(titles[i], subtitles[i], badges[i], tones[i], clicks[i]), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      if (i + 1 < titles.length) {
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        right.setMargins(dp(8), 0, 0, 0);
        r.addView(taskTile(titles[i + 1], subtitles[i + 1], badges[i + 1], tones[i + 1], clicks[i + 1]), right);
      }
      wrap.addView(r, rowLp);
    }
    return wrap;
  }

  private LinearLayout heroPanel(String title, String subtitle, int tone) {
    LinearLayout hero = card();
    hero.setPadding(dp(16), dp(16), dp(16), dp(16));
    hero.setBackground(gradient(Color.rgb(13, 38, 58), Color.rgb(7, 21, 37), tone, dp(24)));
    hero.addView(label(title, 21, true, TEXT));
    if (!TextUtils.isEmpty(subtitle)) {
      TextView sub = label(subtitle, 13, false, MUTED);
      sub.setPadding(0, dp(5), 0, 0);
      hero.addView(sub);
    }
    return hero;
  }

  /**
   * Three equal tiles labelled Step 1 to 3 in blue, amber and teal. They only show text and have
   * no click handling.
   */
  private LinearLayout adminFlowStrip(String firstStep, String secondStep, String thirdStep) {
    LinearLayout strip = card();
    strip.setPadding(dp(12), dp(11), dp(12), dp(11));
    strip.setBackground(round(Color.argb(28, Color.red(BLUE), Color.green(BLUE), Color.blue(BLUE)), dp(18), Color.argb(110, Color.red(BLUE), Color.green(BLUE), Color.blue(BLUE)), 1));
    LinearLayout row = row();
    row.addView(statusTile("Step 1", firstStep, BLUE), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams mid = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    mid.setMargins(dp(7), 0, 0, 0);
    row.addView(statusTile("Step 2", secondStep, AMBER), mid);
    LinearLayout.LayoutParams last = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    last.setMargins(dp(7), 0, 0, 0);
    row.addView(statusTile("Step 3", thirdStep, TEAL), last);
    strip.addView(row);
    return strip;
  }

  private LinearLayout sectionHeader(String title, String subtitle, int tone) {
    LinearLayout block = new LinearLayout(this);
    block.setOrientation(LinearLayout.VERTICAL);
    block.setPadding(dp(13), dp(11), dp(13), dp(11));
    block.setBackground(round(Color.argb(42, Color.red(tone), Color.green(tone), Color.blue(tone)), dp(16), Color.argb(105, Color.red(tone), Color.green(tone), Color.blue(tone)), 1));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dp(10), 0, dp(6));
    block.setLayoutParams(lp);
    block.addView(label(title, 16, true, TEXT));
    if (!TextUtils.isEmpty(subtitle)) {
      TextView sub = label(subtitle, 12, false, Color.rgb(176, 195, 214));
      sub.setPadding(0, dp(3), 0, 0);
      block.addView(sub);
    }
    return block;
  }

  private LinearLayout statusStrip(String leftLabel, String leftValue, int leftTone, String rightLabel, String rightValue, int rightTone) {
    LinearLayout strip = row();
    LinearLayout.LayoutParams stripLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    stripLp.setMargins(0, dp(4), 0, dp(8));
    strip.setLayoutParams(stripLp);
    strip.addView(statusTile(leftLabel, leftValue, leftTone), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    lp.setMargins(dp(8), 0, 0, 0);
    strip.addView(statusTile(rightLabel, rightValue, rightTone), lp);
    return strip;
  }

  private LinearLayout statusTile(String labelText, String valueText, int tone) {
    LinearLayout tile = new LinearLayout(this);
    tile.setOrientation(LinearLayout.VERTICAL);
    tile.setPadding(dp(12), dp(10), dp(12), dp(10));
    tile.setBackground(round(Color.argb(28, Color.red(tone), Color.green(tone), Color.blue(tone)), dp(16), Color.argb(95, Color.red(tone), Color.green(tone), Color.blue(tone)), 1));
    tile.addView(label(labelText.toUpperCase(Locale.ROOT), 10, true, tone));
    TextView value = label(valueText, 14, true, TEXT);
    value.setPadding(0, dp(3), 0, 0);
    tile.addView(value);
    return tile;
  }

  /**
   * Adds one weighted box to the given row, so two calls on a row split it in half.
   */
  private void addMetric(LinearLayout parent, String number, String label, int tone) {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(12), dp(11), dp(12), dp(11));
    box.setBackground(gradient(Color.argb(85, Color.red(tone), Color.green(tone), Color.blue(tone)), PANEL_2, Color.argb(120, Color.red(tone), Color.green(tone), Color.blue(tone)), dp(16)));
    TextView value = label(number, 21, true, TEXT);
    box.addView(value);
    TextView caption = label(label.toUpperCase(Locale.ROOT), 10, true, tone);
    caption.setLetterSpacing(.08f);
    caption.setPadding(0, dp(2), 0, 0);
    box.addView(caption);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    lp.setMargins(dp(4), dp(4), dp(4), dp(4));
    parent.addView(box, lp);
  }

  /**
   * Clearing cookieHeader before screen() makes isSignedIn() false, so no dock or Admin chip is
   * drawn. Stored session data is not touched here; callers that end a session clear storage
   * themselves.
   */
  private void showLogin(String message) {
    cookieHeader = null;
    screen("", "secure operations", "Admin login", "Production admin APIs. Password is never stored.");
    if (!TextUtils.isEmpty(message)) body.addView(banner(message, DANGER));
    body.addView(heroPanel("Operations desk", "Sign in to manage centres, approvals, publishing and safety.", BLUE));
    EditText username = input("Username", "");
    username.setSingleLine(true);
    EditText password = input("Password", "");
    password.setSingleLine(true);
    // The password variation masks the text. The value is read once in login() and sent in the
    // request body.
    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    body.addView(username);
    body.addView(password);
    Button signIn = button("Sign in", ORANGE, Color.rgb(30, 18, 8));
    signIn.setOnClickListener(v -> login(username, password, signIn));
    body.addView(signIn);
    body.addView(label("Use the same admin credentials as the website.", 12, false, MUTED));
  }

  /**
   * Blank fields stop before any request is made. The username is trimmed but the password is sent
   * exactly as typed. requestBlocking() captures the session cookie from Set-Cookie, so this
   * method only stores the display name and moves to home.
   */
  private void login(EditText username, EditText password, Button signIn) {
    String u = username.getText().toString().trim();
    String p = password.getText().toString();
    if (u.isEmpty() || p.isEmpty()) { toast("Username and password required."); return; }
    signIn.setEnabled(false); signIn.setText("Signing in...");
    // The button stays disabled during the call; the catch below restores its label and state so
    // another attempt is possible.
    background(() -> {
      try {
        JSONObject body = new JSONObject(); body.put("username", u); body.put("password", p);
        JSONObject res = api("POST", "/api/admin/login", body);
        // Falls back to the typed username when the response has neither display_name nor
        // username.
        adminName = first(res, "display_name", "username"); if (TextUtils.isEmpty(adminName)) adminName = u;
        prefs.edit().putString("admin_name", adminName).apply();
        ui(this::showHome);
      } catch (Exception e) { ui(() -> { toast(cleanError(e)); signIn.setEnabled(true); signIn.setText("Sign in"); }); }
    });
  }

  /**
   * The logout call's failure is ignored, so the local session and saved name are cleared, and the
   * login screen shown, even when the server cannot be reached.
   */
  private void logout() {
    background(() -> {
      try { api("POST", "/api/admin/logout", new JSONObject()); } catch (Exception ignored) {}
      cookieHeader = null; AdminSessionStore.clear(prefs); prefs.edit().remove("admin_name").apply();
      ui(() -> showLogin(""));
    });
  }

  /**
   * Draws placeholder dash metrics first, then loadOverview() replaces them when the overview call
   * returns. On failure, background() shows a toast and the dashes stay.
   */
  private void showHome() {
    screen("home", "operations", "Admin cockpit", TextUtils.isEmpty(adminName) ? "Live production console" : adminName);
    body.addView(heroPanel("Change safely", "Pick one workflow, finish it, then verify the public page.", TEAL));
    body.addView(adminFlowStrip("Find", "Edit", "Verify"));

    body.addView(sectionHeader("Live snapshot", "Check the system state before changing data.", TEAL));
    LinearLayout metrics = new LinearLayout(this);
    metrics.setOrientation(LinearLayout.VERTICAL);
    LinearLayout r1 = row(), r2 = row();
    metrics.addView(r1); metrics.addView(r2);
    body.addView(metrics);
    addMetric(r1, "-", "Centres", BLUE); addMetric(r1, "-", "Pending", AMBER);
    addMetric(r2, "-", "Rooms", TEAL); addMetric(r2, "-", "SOS", DANGER);
    loadOverview(metrics);

    body.addView(sectionHeader("Workflows", "Use the module that matches the task.", BLUE));
    body.addView(taskGrid2(
      new String[]{"Centres", "Queue", "Publish", "Controls", "Safety", "Health"},
      new String[]{"Details, media, POIs", "Approve/reject pending", "Notice, blog, broadcast", "Module kill switches", "SOS cases", "Production status"},
      new String[]{"EDIT", "PENDING", "POST", "ON/OFF", "SOS", "OPS"},
      new int[]{BLUE, AMBER, ORANGE, TEAL, DANGER, BLUE},
      new View.OnClickListener[]{v -> showCentres(""), v -> showApprovals("suggestions"), v -> showPublish(), v -> showModules(), v -> showSafety(), v -> showHealth()}
    ));
  }

  /**
   * Combines counters with fallbacks. Centres falls back to active_centres, and SOS falls back to
   * active_sos, then sos_cases. Pending is the sum of three counters, so 4 suggestions, 2 rooms
   * and 1 access request show 7.
   */
  private void loadOverview(LinearLayout metrics) {
    background(() -> {
      JSONObject d = api("GET", "/api/admin/overview", null);
      int centres = d.optInt("centres", d.optInt("active_centres", 0));
      int pending = d.optInt("pending_suggestions", 0) + d.optInt("pending_rooms", 0) + d.optInt("pending_access_requests", 0);
      int rooms = d.optInt("rooms", 0);
      int sos = d.optInt("active_sos", d.optInt("sos_cases", 0));
      ui(() -> {
        // metrics may belong to a screen the user has already left. The rebuild still runs, but
        // nothing on screen changes.
        metrics.removeAllViews();
        LinearLayout r1 = row(), r2 = row();
        addMetric(r1, String.valueOf(centres), "Centres", BLUE); addMetric(r1, String.valueOf(pending), "Pending", AMBER);
        addMetric(r2, String.valueOf(rooms), "Rooms", TEAL); addMetric(r2, String.valueOf(sos), "SOS", DANGER);
        metrics.addView(r1); metrics.addView(r2);
      });
    });
  }

  /**
   * seed pre-fills the query and runs a search at once when it has at least two characters. Every
   * dock and home entry passes an empty seed, so those open with no results.
   */
  private void showCentres(String seed) {
    screen("centres", "centre data", "Find centre", "Edit only the fields that changed.");
    body.addView(adminFlowStrip("Search", "Open editor", "Verify"));
    Button add = button("Add centre", TEAL, Color.rgb(2, 25, 23));
    add.setOnClickListener(v -> showAddCentre());
    body.addView(add);

    body.addView(sectionHeader("Search centre", "Find by exact name, city, locality, pincode, or centre ID.", BLUE));
    EditText query = input("Name, city, locality, pincode or ID", seed);
    query.setSingleLine(true);
    body.addView(query);
    LinearLayout quick = row();
    Button search = button("Search centres", ORANGE, Color.rgb(30, 18, 8));
    Button patna = button("Patna", PANEL_2, TEXT);
    LinearLayout results = new LinearLayout(this);
    results.setOrientation(LinearLayout.VERTICAL);
    search.setOnClickListener(v -> searchCentres(query.getText().toString().trim(), results));
    patna.setOnClickListener(v -> { query.setText("Patna"); searchCentres("Patna", results); });
    quick.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    quick.addView(patna, marginLeft());
    body.addView(quick);
    body.addView(results);
    if (!TextUtils.isEmpty(seed) && seed.length() >= 2) searchCentres(seed, results);
  }

  private void showAddCentre() {
    showCentreDetailsForm(null);
  }

  /**
   * Serves both create (centre is null) and edit. Create shows name, address, city, state, exams
   * and coordinates; edit also shows PIN, UDISE and AISHE. Saving takes two requests: the centre
   * itself, then its profile's exam_names. The screen moves on only when both are confirmed.
   */
  private void showCentreDetailsForm(JSONObject centre) {
    boolean creating = centre == null;
    JSONObject c = creating ? new JSONObject() : centre;
    screen("centres", "centre details", creating ? "Add centre" : "Edit details",
      creating ? "Create a public listing. You can add photos and directions next." : first(c, "name", "centre_name"));
    // Generated once per form, so repeated taps on Create after a failure send the same
    // request_id. It is sent only when creating.
    String requestId = UUID.randomUUID().toString();
    body.addView(sectionHeader("Centre identity", "Use the name and address students see on their admit card.", BLUE));
    EditText name = centreField("Centre name", first(c, "name", "centre_name"));
    EditText address = centreField("Full address, including PIN code", first(c, "address", "formatted_address"));
    EditText city = centreField("City", s(c, "city"));
    EditText state = centreField("State", s(c, "state"));
    // PIN comes from the centre, or from its profile when the centre has none. first(c, "pincode")
    // and s(c, "pincode") read the same key, so the choice depends only on whether that key is
    // empty.
    EditText pin = creating ? null : centreField("PIN code", first(c, "pincode").isEmpty() ? s(profile(c), "pincode") : s(c, "pincode"));
    EditText udise = creating ? null : centreField("UDISE code (schools)", s(c, "udise_code"));
    EditText aishe = creating ? null : centreField("AISHE code (colleges)", s(c, "aishe_code"));
    if (pin != null) {
      // Numeric keyboard and a six-character cap. Save still requires exactly six digits, so 5
      // digits is rejected, while an empty PIN is sent as an empty string.
      pin.setInputType(InputType.TYPE_CLASS_NUMBER);
      pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
    }

    body.addView(sectionHeader("Exams held here", "Choose one or more directory exams. Keep this empty if the exam is not confirmed.", BLUE));
    LinkedHashSet<String> selectedExams = new LinkedHashSet<>();
    JSONObject existingProfile = profile(c);
    // The profile's exam_names wins whenever the array exists, even if it is empty. Only without
    // that array does the single exam_name seed the set, skipping the placeholders General and
    // Exam centre.
    JSONArray savedExams = existingProfile == null ? null : existingProfile.optJSONArray("exam_names");
    if (savedExams != null) {
      for (int i = 0; i < savedExams.length(); i++) {
        String saved = savedExams.optString(i, "").trim();
        if (!saved.isEmpty()) selectedExams.add(saved);
      }
    } else {
      String legacy = s(c, "exam_name");
      if (!legacy.isEmpty() && !legacy.equalsIgnoreCase("General") && !legacy.equalsIgnoreCase("Exam centre")) {
        selectedExams.add(legacy);
      }
    }
    TextView examPicker = label("", 14, true, TEXT);
    examPicker.setPadding(dp(14), dp(14), dp(14), dp(14));
    examPicker.setBackground(round(PANEL_2, dp(15), LINE, 1));
    examPicker.setFocusable(true);
    // Runs again after each dialog apply, so the picker text follows the set. For example, two
    // exams show "2 selected" followed by each name on its own line.
    Runnable updateExams = () -> examPicker.setText(selectedExams.isEmpty()
      ? "Choose exams from directory  \u25be"
      : selectedExams.size() + " selected  \u25be\n" + TextUtils.join("\n", selectedExams));
    updateExams.run();
    examPicker.setOnClickListener(v -> chooseCentreExams(selectedExams, updateExams));
    body.addView(examPicker);

    body.addView(sectionHeader("Map pin", "Optional. Use your current location when you are at the entrance.", TEAL));
    EditText latitude = centreField("Latitude", first(c, "latitude", "lat"));
    EditText longitude = centreField("Longitude", first(c, "longitude", "lng"));
    latitude.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
    longitude.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
    Button locate = button("Use current location", PANEL_2, TEXT);
    // No address field is passed, so only the coordinates are filled and no reverse geocoding
    // runs.
    locate.setOnClickListener(v -> fillCurrentLocation(latitude, longitude, null));
    body.addView(locate);

    LinearLayout footer = new LinearLayout(this);
    footer.setOrientation(LinearLayout.VERTICAL);
    footer.setPadding(dp(14), dp(6), dp(14), dp(10));
    footer.setBackgroundColor(PANEL_2);
    TextView status = label("", 13, false, MUTED);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setVisibility(View.GONE);
    footer.addView(status);
    LinearLayout actions = row();
    Button back = button("Back", PANEL_2, TEXT);
    back.setOnClickListener(v -> { if (creating) showCentres(""); else showCentreEditor(); });
    actions.addView(back);
    Button save = button(creating ? "Create centre" : "Save details", ORANGE, Color.rgb(30, 18, 8));
    LinearLayout.LayoutParams saveLayout = new LinearLayout.LayoutParams(
      0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    saveLayout.leftMargin = dp(8);
    actions.addView(save, saveLayout);
    footer.addView(actions);
    // Inserted just above the dock, so Save and Back stay visible while the form scrolls.
    root.addView(footer, root.getChildCount() - 1);
    save.setOnClickListener(v -> {
      JSONObject payload = new JSONObject();
      status.setVisibility(View.VISIBLE);
      String centreName = name.getText().toString().trim();
      String centreAddress = address.getText().toString().trim();
      String centreCity = city.getText().toString().trim();
      String centreState = state.getText().toString().trim();
      // Address needs at least 3 characters after trimming; name, city and state only need to be
      // non-empty.
      if (centreName.isEmpty() || centreAddress.length() < 3 || centreCity.isEmpty() || centreState.isEmpty()) {
        status.setText("Enter the centre name, full address, city and state.");
        return;
      }
      try {
        if (creating) payload.put("request_id", requestId);
        payload.put("name", centreName);
        payload.put("address", centreAddress);
        payload.put("city", centreCity);
        payload.put("state", centreState);
        if (!creating) {
          String code = pin.getText().toString().trim();
          if (!code.isEmpty() && !code.matches("[0-9]{6}")) {
            status.setText("PIN code must contain six digits.");
            return;
          }
          payload.put("pincode", code);
          payload.put("udise_code", udise.getText().toString().trim());
          payload.put("aishe_code", aishe.getText().toString().trim());
        }
        // New centres get exam_name General, while the chosen exams go to the profile in the
        // second request.
        if (creating) payload.put("exam_name", "General");
        String lat = latitude.getText().toString().trim();
        String lng = longitude.getText().toString().trim();
        // Both fields blank clears the pin on edit by sending JSON null, and on create the keys
        // are left out. One blank and one filled makes Double.parseDouble fail on the empty
        // string, which lands in the catch below with the coordinate message.
        if (lat.isEmpty() && lng.isEmpty()) {
          if (!creating) {
            payload.put("latitude", JSONObject.NULL);
            payload.put("longitude", JSONObject.NULL);
          }
        } else {
          double latValue = Double.parseDouble(lat), lngValue = Double.parseDouble(lng);
          // Rejects NaN, infinity and out-of-range values, for example latitude 95 or longitude
          // -181.
          if (!Double.isFinite(latValue) || !Double.isFinite(lngValue)
            || Math.abs(latValue) > 90 || Math.abs(lngValue) > 180) {
            throw new IllegalArgumentException();
          }
          payload.put("latitude", latValue);
          payload.put("longitude", lngValue);
        }
      } catch (Exception coordinateError) {
        status.setText("Enter both valid coordinates or leave both blank.");
        return;
      }
      // These three controls stay disabled until the request ends. That blocks a second submit and
      // any change to the exam set while the save is running.
      save.setEnabled(false); back.setEnabled(false); examPicker.setEnabled(false);
      status.setText(creating ? "Creating centre..." : "Saving details...");
      background(() -> {
        try {
          String path = creating ? "/api/admin/centres"
            : "/api/admin/centres/" + enc(first(c, "id", "centre_id"));
          // Method and path depend on the mode. A reply without a centre object counts as failure
          // even with a 2xx status.
          JSONObject updated = api(creating ? "POST" : "PATCH", path, payload).optJSONObject("centre");
          if (updated == null) throw new IllegalStateException("Could not confirm the save.");
          JSONObject examsPatch = new JSONObject();
          // Sends the whole selected set in insertion order as the profile's exam list; an empty
          // set sends an empty list.
          examsPatch.put("exam_names", new JSONArray(selectedExams));
          JSONObject savedProfile;
          try {
            savedProfile = api("PATCH",
              "/api/admin/centre-profiles/" + enc(first(updated, "id", "centre_id")),
              examsPatch).optJSONObject("profile");
            if (savedProfile == null) throw new IllegalStateException("Exam selection was not confirmed.");
          } catch (Exception examError) {
            // When the exam step fails, the centre is already saved and the message says so.
            // Tapping Save again on a create form repeats the POST with the same request_id.
            throw new IOException("Centre details saved. Exams not confirmed. Tap Save again. " +
              cleanError(examError), examError);
          }
          updated.put("profile", savedProfile);
          ui(() -> {
            // If this form is no longer attached, the reply is dropped: c is not merged and the
            // screen does not change.
            if (!save.isAttachedToWindow()) return;
            // Merges into the object the form opened with, so screens holding c see the new
            // fields. For a new centre, c starts empty and gets the server's id here, which the
            // sub-editors use for their paths.
            mergeInto(c, updated);
            editCentre = c;
            toast(creating ? "Centre created." : "Details saved.");
            showCentreEditor();
          });
        } catch (Exception error) {
          ui(() -> {
            save.setEnabled(true); back.setEnabled(true); examPicker.setEnabled(true);
            status.setText(cleanError(error));
          });
        }
      });
    });
  }

  /**
   * Works on a copy, draft, and copies it back into selected only on Use selection; Cancel or
   * dismiss leaves selected as it was. The directory loads page by page and, once loaded, is
   * rendered again on each search keystroke.
   */
  private void chooseCentreExams(LinkedHashSet<String> selected, Runnable onApply) {
    LinkedHashSet<String> draft = new LinkedHashSet<>(selected);
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(18), dp(12), dp(18), dp(8));
    EditText search = input("Search exam, authority or year", "");
    search.setSingleLine(true);
    panel.addView(search);
    TextView count = label("Loading Exam Directory...", 13, false, MUTED);
    panel.addView(count);
    ScrollView scroll = new ScrollView(this);
    LinearLayout results = new LinearLayout(this);
    results.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(results);
    panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(320)));
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle("Exams held at this centre").setView(panel)
      .setPositiveButton("Use selection", (d, which) -> {
        selected.clear();
        selected.addAll(draft);
        onApply.run();
      })
      .setNegativeButton("Cancel", null)
      .setNeutralButton("Clear", null)
      .create();
    List<JSONObject> exams = new ArrayList<>();
    // A one-element array so the lambdas can change it. Rendering starts only after the first load
    // succeeds.
    boolean[] loaded = {false};
    Runnable render = () -> {
      String term = search.getText().toString().trim().toLowerCase(Locale.ROOT);
      results.removeAllViews();
      LinkedHashSet<String> known = new LinkedHashSet<>();
      for (JSONObject exam : exams) known.add(s(exam, "name"));
      // Saved names that are not in the directory are listed first, marked as previously saved, so
      // they can still be unticked. They are filtered on name only.
      for (String name : selected) {
        if (!known.contains(name) && name.toLowerCase(Locale.ROOT).contains(term)) {
          addExamChoice(results, name, "Previously saved value", draft, count);
        }
      }
      for (JSONObject exam : exams) {
        String name = s(exam, "name");
        String detail = join(s(exam, "exam_type"), s(exam, "stage"), s(exam, "exam_date"));
        // Matches the term against name plus type, stage and date, ignoring case. An empty term
        // matches every exam.
        if ((name + " " + detail).toLowerCase(Locale.ROOT).contains(term)) {
          addExamChoice(results, name, detail, draft, count);
        }
      }
      // A tick inside addExamChoice() shortens this line to just the selected count until the next
      // render.
      count.setText(draft.size() + " selected \u00b7 " + exams.size() + " directory exams");
      if (results.getChildCount() == 0) {
        results.addView(label("No matching exams. Try a different search.", 14, false, MUTED));
      }
    };
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (loaded[0]) render.run();
      }
      @Override public void afterTextChanged(Editable s) {}
    });
    dialog.show();
    dialog.getWindow().setBackgroundDrawable(round(PANEL, dp(18), LINE, 1));
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
      draft.clear(); if (loaded[0]) render.run();
    });
    Runnable load = () -> {
      count.setText("Loading Exam Directory...");
      background(() -> {
        try {
          List<JSONObject> fetched = new ArrayList<>();
          // The offset grows by 500 per page no matter how many rows came back. Pages repeat until
          // the reply's has_more is false or missing.
          int offset = 0;
          boolean more;
          do {
            JSONObject data = api("GET", "/api/admin/exams?offset=" + offset, null);
            JSONArray page = data.optJSONArray("exams");
            // A page without an exams array aborts the whole load, so nothing partial is shown.
            if (page == null) throw new IOException("Exam Directory returned no list.");
            for (int i = 0; i < page.length(); i++) {
              JSONObject exam = page.optJSONObject(i);
              if (exam != null && !s(exam, "name").isEmpty()) fetched.add(exam);
            }
            more = data.optBoolean("has_more", false);
            offset += 500;
          } while (more);
          // Today as yyyy-MM-dd, compared as text against exam dates. This works because that
          // format sorts the same way as a string and as a date.
          String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
          // Upcoming exams first (soonest first), then dateless ones, then past exams (latest first).
          fetched.sort((left, right) -> {
            String a = first(left, "exam_end_date", "exam_date");
            String b = first(right, "exam_end_date", "exam_date");
            boolean oldA = !a.isEmpty() && a.compareTo(today) < 0;
            boolean oldB = !b.isEmpty() && b.compareTo(today) < 0;
            if (oldA != oldB) return oldA ? 1 : -1;
            if (a.isEmpty() != b.isEmpty()) return a.isEmpty() ? 1 : -1;
            // Past dates compare in reverse, so the latest comes first; upcoming dates compare
            // forward, so the soonest comes first. Two dateless exams compare "" with "", giving
            // 0, so they fall through to name order, ignoring case.
            int date = oldA ? b.compareTo(a) : a.compareTo(b);
            return date != 0 ? date : s(left, "name").compareToIgnoreCase(s(right, "name"));
          });
          ui(() -> {
            // Results are dropped if the dialog was closed while loading.
            if (!dialog.isShowing()) return;
            exams.clear(); exams.addAll(fetched); loaded[0] = true; render.run();
          });
        } catch (Exception error) {
          ui(() -> {
            if (dialog.isShowing()) count.setText(
              cleanError(error) + "\nClose and reopen to retry. Your selection is preserved.");
          });
        }
      });
    };
    load.run();
  }

  /**
   * Each checkbox is keyed by exam name, so entries that share a name share one slot in draft.
   */
  private void addExamChoice(LinearLayout results, String name, String detail,
                             LinkedHashSet<String> draft, TextView count) {
    CheckBox choice = new CheckBox(this);
    choice.setText(name + (detail.isEmpty() ? "" : "\n" + detail));
    choice.setTextColor(TEXT); choice.setTextSize(14); choice.setPadding(dp(4), dp(8), dp(4), dp(8));
    // Set before the listener is attached, so restoring the checked state does not change draft or
    // the count.
    choice.setChecked(draft.contains(name));
    choice.setOnCheckedChangeListener((button, checked) -> {
      if (checked) draft.add(name); else draft.remove(name);
      count.setText(draft.size() + " selected");
    });
    results.addView(choice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Adds a caption and its input to body in that order and links them for accessibility. It writes
   * into the current body, so it must run after screen().
   */
  private EditText centreField(String title, String value) {
    TextView caption = label(title, 13, true, TEXT);
    body.addView(caption);
    EditText field = input(title, value);
    field.setId(View.generateViewId());
    caption.setLabelFor(field.getId());
    body.addView(field);
    return field;
  }

  /**
   * Strict search over all fields, capped at 30 results. Under two characters it stops with a
   * toast and leaves earlier results on screen.
   */
  private void searchCentres(String q, LinearLayout results) {
    if (q.length() < 2) { toast("Type at least 2 letters."); return; }
    results.removeAllViews(); results.addView(loadingCard("Searching..."));
    background(() -> {
      try {
        JSONObject data = api("GET", "/api/search-centres?q=" + enc(q) + "&field=all&limit=30&strict=1", null);
        // An id-shaped reply is turned into a one-item list, so a single centre renders like a
        // search hit.
        JSONArray centres = centresFrom(data);
        ui(() -> renderCentreResults(results, centres));
      } catch (Exception e) { ui(() -> { results.removeAllViews(); results.addView(actionCard(cleanError(e), "Tap to retry.", "Retry", DANGER, v -> searchCentres(q, results))); }); }
    });
  }

  private void renderCentreResults(LinearLayout results, JSONArray centres) {
    results.removeAllViews();
    if (centres == null || centres.length() == 0) {
      results.addView(actionCard("No centre found", "Try city, locality or pincode.", "Empty", MUTED, v -> {}));
      return;
    }
    results.addView(sectionHeader(centres.length() + " centres found", "Tap one result to open the editor desk.", TEAL));
    for (int i = 0; i < centres.length(); i++) {
      JSONObject c = centres.optJSONObject(i); if (c == null) continue;
      // Built with a no-op click; the real handler is attached below after the status strip is
      // added.
      LinearLayout card = actionCard(first(c, "name", "centre_name"), join(first(c, "address", "formatted_address"), s(c, "city"), s(c, "pincode")), "Edit", TEAL, v -> {});
      // A missing is_active counts as active through truthy(). Pin shows Ready only when both
      // coordinates parse as numbers.
      card.addView(statusStrip("Status", truthy(c, "is_active") ? "Active" : "Inactive", truthy(c, "is_active") ? TEAL : AMBER, "Pin", hasCoords(c) ? "Ready" : "Missing", hasCoords(c) ? TEAL : DANGER));
      card.setOnClickListener(v -> openCentreEditor(c)); results.addView(card);
    }
  }

  /**
   * Search hits may be partial, so the editor reloads the full record by id before showing it.
   */
  private void openCentreEditor(JSONObject centre) {
    editCentre = centre;
    String id = first(centre, "id", "centre_id");
    screen("centres", "centre overview", first(centre, "name", "centre_name"), "Loading centre details.");
    // Remembers this screen's root. screen() replaces root when the user moves on, so the checks
    // below drop replies that arrive after that.
    LinearLayout loadingScreen = root;
    body.addView(loadingCard("Loading centre..."));
    background(() -> {
      try {
        JSONObject full = api("GET", "/api/search-centres?id=" + enc(id), null);
        // A reply without an id counts as failure, so the editor does not open on an empty record.
        if (TextUtils.isEmpty(first(full, "id", "centre_id"))) {
          throw new IllegalStateException("Centre details are unavailable.");
        }
        ui(() -> {
          if (root != loadingScreen) return;
          editCentre = full;
          showCentreEditor();
        });
      } catch (Exception error) {
        ui(() -> {
          if (root != loadingScreen) return;
          body.removeAllViews();
          body.addView(actionCard(cleanError(error), "Reload before editing this centre.", "Retry", DANGER,
            v -> openCentreEditor(centre)));
        });
      }
    });
  }

  /**
   * Renders from editCentre, falling back to the search screen when nothing is selected. Each tile
   * passes the same object c to its sub-editor, so saves that merge into c show up here on return.
   */
  private void showCentreEditor() {
    JSONObject c = editCentre;
    if (c == null) { showCentres(""); return; }
    screen("centres", "centre overview", first(c, "name", "centre_name"), join(s(c, "city"), s(c, "state")));
    body.addView(statusStrip("Listing", truthy(c, "is_active") ? "Active" : "Check status", truthy(c, "is_active") ? TEAL : AMBER, "Map pin", hasCoords(c) ? "Ready" : "Missing", hasCoords(c) ? TEAL : AMBER));
    body.addView(actionCard("Centre details", first(c, "address", "formatted_address"), "Edit", TEAL, v -> showCentreDetailsForm(c)));
    body.addView(sectionHeader("What students see", "Choose the section you want to update.", BLUE));
    body.addView(taskGrid2(
      new String[]{"Candidate guide", "Nearby places", "Photos & video", "Source links"},
      new String[]{"Gate, travel and facilities", "Stations, stops and essentials", "Entrance, signs and venue", "Official notice and evidence"},
      new String[]{"GUIDE", "MAP", "MEDIA", "PROOF"},
      new int[]{BLUE, TEAL, ORANGE, AMBER},
      new View.OnClickListener[]{v -> showProfileEditor(c), v -> showPoiEditor(c), v -> showMediaEditor(c), v -> showSourceEditor(c)}
    ));
    body.addView(actionCard("Preview public page", "See the listing as students see it.", "Open", BLUE, v -> openPublicCentre(c)));
  }

  private void showProfileEditor(JSONObject c) {
    screen("centres", "candidate guide", first(c, "name", "centre_name"),
      "Edit one part of the student guide at a time.");
    body.addView(actionCard("Gate and reporting",
      "Entrance, landmark, gate warnings and reporting instructions.", "Edit", BLUE,
      v -> showGuideSection(c, "gate")));
    body.addView(actionCard("Travel and nearby help",
      "Map link, transport, fares, stations, printing and stay.", "Edit", TEAL,
      v -> showGuideSection(c, "travel")));
    body.addView(actionCard("Facilities and accessibility",
      "Water, toilets, baggage, access, parking and network.", "Edit", ORANGE,
      v -> showGuideSection(c, "facilities")));
    body.addView(actionCard("Classification and verification",
      "Centre type, management, evidence and date checked.", "Edit", AMBER,
      v -> showGuideSection(c, "verification")));
    body.addView(actionCard("Centre overview", "Return to the listing.", "Back", MUTED,
      v -> showCentreEditor()));
  }

  /**
   * Edits one group of profile keys. Each field starts from the profile, and Save sends only keys
   * whose trimmed text differs from the loaded value, so untouched fields are left out of the
   * request.
   */
  private void showGuideSection(JSONObject c, String section) {
    // p is the centre's live profile object when one exists, so a save merged into p also updates
    // c. Without one, a new object is attached to c after a confirmed save.
    JSONObject p = profile(c) == null ? new JSONObject() : profile(c);
    String title;
    String[][] fields;
    switch (section) {
      case "gate":
        title = "Gate and reporting";
        fields = new String[][]{{"entry_gate_info", "Entry gate and entrance instructions"}, {"landmark", "Nearby landmark"}, {"wrong_gate_warning", "Wrong gate warning"}, {"reporting_tips", "Reporting tips"}};
        break;
      case "travel":
        title = "Travel and nearby help";
        fields = new String[][]{{"google_maps_url", "Google Maps link"}, {"area_locality", "Area / locality"}, {"district", "District"}, {"local_transport_tips", "How to reach the centre"}, {"nearest_railway_station", "Nearest railway station"}, {"nearest_bus_stop", "Nearest local bus stop"}, {"nearest_bus_stand", "Nearest intercity bus stand"}, {"nearest_airport", "Nearest airport"}, {"auto_cab_fare_notes", "Auto / cab fare notes"}, {"nearest_it_cafe", "Printing / internet nearby"}, {"stay_nearby", "Accommodation nearby"}};
        break;
      case "facilities":
        title = "Facilities and accessibility";
        fields = new String[][]{{"food_availability", "Food"}, {"washroom_availability", "Toilets"}, {"bag_counter_availability", "Baggage / cloak counter"}, {"drinking_water", "Drinking water"}, {"wheelchair_accessible", "Wheelchair access"}, {"parking_available", "Parking"}, {"electricity_available", "Electricity"}, {"internet_available", "Internet"}, {"network_condition", "Mobile network"}, {"safety_notes", "Safety notes"}};
        break;
      default:
        title = "Classification and verification";
        fields = new String[][]{{"operator_name", "Centre operator"}, {"verification_source", "How was this verified?"}, {"review_summary", "Public review summary"}, {"admin_notes", "Private admin notes"}};
    }
    screen("centres", "candidate guide", title, first(c, "name", "centre_name"));
    body.addView(label("Enter confirmed information. Leave unknown details blank.", 13, false, MUTED));
    Map<String, EditText> inputs = new LinkedHashMap<>();
    for (String[] field : fields) inputs.put(field[0], centreField(field[1], s(p, field[0])));
    JSONObject choices = new JSONObject();
    Map<String, String> originalChoices = new LinkedHashMap<>();
    boolean verification = section.equals("verification");
    if (verification) {
      // Missing choices display as other, unknown and pending. These defaults also go into
      // originalChoices, so just opening the form sends nothing for them.
      originalChoices.put("centre_type", first(p, "centre_type").isEmpty() ? "other" : s(p, "centre_type"));
      originalChoices.put("management_type", first(p, "management_type").isEmpty() ? "unknown" : s(p, "management_type"));
      originalChoices.put("verification_status", first(p, "verification_status").isEmpty() ? "pending" : s(p, "verification_status"));
      body.addView(dropdownField("Centre type", new String[]{"School", "College", "Computer test centre", "Other"}, new String[]{"school", "college", "cbt", "other"}, originalChoices.get("centre_type"), value -> putChoice(choices, "centre_type", value)));
      body.addView(dropdownField("Management", new String[]{"Government", "Private", "Semi-government", "Unknown"}, new String[]{"government", "private", "semi-government", "unknown"}, originalChoices.get("management_type"), value -> putChoice(choices, "management_type", value)));
      body.addView(dropdownField("Verification", new String[]{"Pending", "Reviewed", "Verified"}, new String[]{"pending", "reviewed", "verified"}, originalChoices.get("verification_status"), value -> putChoice(choices, "verification_status", value)));
      // Shows only the text before the T of a timestamp. Save cuts the stored value the same way
      // before comparing, so an untouched date is not sent again.
      EditText checkedDate = centreField("Date checked (YYYY-MM-DD)", s(p, "last_verified_at").split("T")[0]);
      checkedDate.setSingleLine(true);
      inputs.put("last_verified_at", checkedDate);
    }
    LinearLayout footer = new LinearLayout(this);
    footer.setOrientation(LinearLayout.VERTICAL);
    footer.setPadding(dp(14), dp(6), dp(14), dp(10));
    footer.setBackgroundColor(PANEL_2);
    TextView status = label("", 13, false, MUTED);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    footer.addView(status);
    LinearLayout actions = row();
    Button back = button("Back", PANEL_2, TEXT);
    back.setOnClickListener(v -> showProfileEditor(c));
    actions.addView(back);
    Button save = button("Save section", ORANGE, Color.rgb(30, 18, 8));
    LinearLayout.LayoutParams saveLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    saveLayout.leftMargin = dp(8);
    actions.addView(save, saveLayout);
    footer.addView(actions);
    root.addView(footer, root.getChildCount() - 1);
    save.setOnClickListener(v -> {
      JSONObject patch = new JSONObject();
      try {
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
          String value = entry.getValue().getText().toString().trim();
          String initial = s(p, entry.getKey());
          if (entry.getKey().equals("last_verified_at")) initial = initial.split("T")[0];
          // Compares against the profile as last merged. A field cleared to empty is sent as "",
          // and one edited back to its loaded value is not sent.
          if (!value.equals(initial)) patch.put(entry.getKey(), value);
        }
        Iterator<String> keys = choices.keys();
        while (keys.hasNext()) {
          String key = keys.next(), value = choices.getString(key);
          // A dropdown pick is sent only if it differs from the value the form opened with or last
          // saved; picking a value and then picking back sends nothing.
          if (!value.equals(originalChoices.get(key))) patch.put(key, value);
        }
      } catch (Exception error) {
        status.setText(cleanError(error));
        return;
      }
      // Nothing changed, so no request is made.
      if (patch.length() == 0) {
        status.setText("No changes to save.");
        return;
      }
      save.setEnabled(false); back.setEnabled(false); status.setText("Saving...");
      background(() -> {
        try {
          JSONObject updated = api("PATCH", "/api/admin/centre-profiles/" + enc(first(c, "id", "centre_id")), patch).optJSONObject("profile");
          if (updated == null) throw new IOException("Profile save was not confirmed.");
          ui(() -> {
            // The merge and the editCentre update run even if the user has left the form. Only the
            // button and choice reset below depends on the form still being shown.
            mergeInto(p, updated);
            try { c.put("profile", p); } catch (Exception ignored) {}
            editCentre = c;
            if (!save.isAttachedToWindow()) return;
            save.setEnabled(true); back.setEnabled(true);
            Iterator<String> savedKeys = choices.keys();
            // Pending dropdown picks are cleared only after a confirmed save, so after a failed
            // save the next tap sends them again. Sent picks become the values to compare with.
            while (savedKeys.hasNext()) { String key = savedKeys.next(); if (patch.has(key)) originalChoices.put(key, patch.optString(key)); savedKeys.remove(); }
            status.setText("Saved. Preview the public page from the centre overview.");
          });
        } catch (Exception error) {
          ui(() -> { save.setEnabled(true); back.setEnabled(true); status.setText(cleanError(error)); });
        }
      });
    });
  }

  /**
   * Records a dropdown pick. The save handler later drops picks that equal the original value.
   */
  private void putChoice(JSONObject choices, String key, String value) {
    try { choices.put(key, value); } catch (Exception error) { toast(cleanError(error)); }
  }

  /**
   * Each tap on Add POI posts one record for this centre. It then clears name, address and note
   * but keeps type and coordinates, so several nearby places can be added in a row.
   */
  private void showPoiEditor(JSONObject c) {
    screen("centres", "poi editor", first(c, "name", "centre_name"), "Add essentials around this centre.");
    body.addView(adminFlowStrip("Choose type", "Set pin", "Add POI"));
    body.addView(statusStrip("Centre pin", hasCoords(c) ? "Ready" : "Missing", hasCoords(c) ? TEAL : AMBER, "Save scope", "This centre only", BLUE));
    body.addView(sectionHeader("POI details", "Use the dropdown first, then confirm the pin before saving.", BLUE));
    TextView type = dropdownField("POI type", POI_TYPE_LABELS, POI_TYPES, POI_TYPES[0], value -> {});
    EditText name = input("POI name", "");
    EditText address = input("POI address", "");
    // Coordinates start at the centre's own pin, giving a point to adjust from.
    EditText lat = input("Latitude", first(c, "latitude", "lat"));
    EditText lng = input("Longitude", first(c, "longitude", "lng"));
    EditText note = input("Note", "");
    body.addView(type); body.addView(name); body.addView(address); body.addView(lat); body.addView(lng); body.addView(note);
    Button currentLocation = button("Use current location", TEAL, Color.rgb(2, 25, 23));
    currentLocation.setOnClickListener(v -> fillCurrentLocation(lat, lng, address));
    body.addView(currentLocation);
    Button maps = button("Open map to confirm pin", PANEL_2, TEXT);
    // Opens a map search only when both fields parse as numbers. openUrl() copies the link instead
    // when nothing can open it.
    maps.setOnClickListener(v -> { String la = lat.getText().toString().trim(), lo = lng.getText().toString().trim(); if (isNumber(la) && isNumber(lo)) openUrl("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(la + "," + lo)); else toast("Add latitude and longitude first."); });
    body.addView(maps);
    Button save = button("Add POI", ORANGE, Color.rgb(30, 18, 8));
    save.setOnClickListener(v -> {
      try {
        JSONObject payload = new JSONObject();
        payload.put("centre_id", first(c, "id", "centre_id"));
        // Sends the stored value from the dropdown tag, not the label; for example, Hotel / stay
        // sends hotel.
        payload.put("poi_type", type.getTag());
        payload.put("poi_label", name.getText().toString().trim());
        payload.put("poi_address", address.getText().toString().trim());
        payload.put("latitude", lat.getText().toString().trim());
        payload.put("longitude", lng.getText().toString().trim());
        payload.put("notes", note.getText().toString().trim());
        // No client-side checks run before sending. A rejection from the API reaches the user as a
        // toast through background().
        background(() -> {
          api("POST", "/api/admin/centre-pois", payload);
          ui(() -> {
            name.setText(""); address.setText(""); note.setText("");
            toast("POI added. Add another or return to centre details.");
          });
        });
      } catch (Exception e) { toast(cleanError(e)); }
    });
    body.addView(save);
  }

  /**
   * Needs authority, title and URL before sending. Type and confidence come from the dropdown
   * tags, with confidence starting at medium.
   */
  private void showSourceEditor(JSONObject c) {
    screen("centres", "source editor", first(c, "name", "centre_name"), "Add proof: official notice, admit card, or verified report.");
    body.addView(adminFlowStrip("Add proof", "Set confidence", "Save source"));
    body.addView(statusStrip("Proof", "Required", AMBER, "Save scope", "This centre only", BLUE));
    body.addView(sectionHeader("Source proof", "Use fixed source type and confidence values so the web admin and app stay aligned.", BLUE));
    EditText authority = input("Authority, e.g. BPSC, SSC, RRB", "");
    EditText title = input("Source title", "");
    EditText url = input("Source URL", "");
    TextView type = dropdownField("Source type", SOURCE_TYPE_LABELS, SOURCE_TYPES, SOURCE_TYPES[0], value -> {});
    TextView confidence = dropdownField("Confidence", CONFIDENCE_LABELS, CONFIDENCE_VALUES, "medium", value -> {});
    EditText notes = input("Notes", "");
    body.addView(authority); body.addView(title); body.addView(url); body.addView(type); body.addView(confidence); body.addView(notes);
    Button save = button("Add source", ORANGE, Color.rgb(30, 18, 8));
    save.setOnClickListener(v -> {
      String authorityValue = authority.getText().toString().trim();
      String titleValue = title.getText().toString().trim();
      String urlValue = url.getText().toString().trim();
      if (TextUtils.isEmpty(authorityValue) || TextUtils.isEmpty(titleValue) || TextUtils.isEmpty(urlValue)) {
        toast("Authority, title, and source URL are required.");
        return;
      }
      try {
        JSONObject payload = new JSONObject();
        payload.put("centre_id", first(c, "id", "centre_id"));
        payload.put("authority_name", authorityValue);
        payload.put("source_title", titleValue);
        payload.put("source_url", urlValue);
        payload.put("source_type", type.getTag());
        payload.put("confidence", confidence.getTag());
        payload.put("notes", notes.getText().toString().trim());
        background(() -> {
          api("POST", "/api/admin/centre-sources", payload);
          ui(() -> {
            authority.setText(""); title.setText(""); url.setText(""); notes.setText("");
            toast("Source added. Add another or return to centre details.");
          });
        });
      } catch (Exception e) { toast(cleanError(e)); }
    });
    body.addView(save);
    body.addView(actionCard("Back to details", "Return to core centre fields.", "Back", MUTED, v -> showCentreEditor()));
  }

  /**
   * Stores its inputs in the media fields so uploadCentreMedia(), reached through
   * onActivityResult() after the picker, can read and update them. Photo URLs, captions and the
   * video URL are edited as text and saved together by Save media.
   */
  private void showMediaEditor(JSONObject c) {
    mediaEditCentre = c;
    int photoCount = mediaPhotoCount(c);
    boolean hasVideo = !TextUtils.isEmpty(first(c, "video_url"));
    screen("centres", "media editor", first(c, "name", "centre_name"), "Attach approved centre visuals.");
    body.addView(adminFlowStrip("Pick file", "Upload R2", "Save media"));
    body.addView(statusStrip("Photos", photoCount > 0 ? String.valueOf(photoCount) : "Pending", photoCount > 0 ? TEAL : AMBER, "Video", hasVideo ? "Linked" : "Pending", hasVideo ? TEAL : AMBER));
    body.addView(sectionHeader("Upload or paste media", "Photos and videos are saved to the same public centre fields used by the website. Pick several photos at once - long-press the first, then tap the rest. One video per centre.", BLUE));
    LinearLayout uploadActions = row();
    Button pickPhoto = button("Pick photos (up to 100 MB each)", TEAL, Color.rgb(2, 25, 23));
    Button pickVideo = button("Pick video (up to 100 MB)", PANEL_2, TEXT);
    // Photos allow multi-select. Video opens a single pick, and uploadCentreMedia() keeps only the
    // first URI if several arrive.
    pickPhoto.setOnClickListener(v -> chooseFile(REQ_CENTRE_PHOTO, new String[]{"image/jpeg", "image/png", "image/webp"}, true));
    pickVideo.setOnClickListener(v -> chooseFile(REQ_CENTRE_VIDEO, new String[]{"video/mp4", "video/webm", "video/3gpp", "video/quicktime", "video/*"}, false));
    uploadActions.addView(pickPhoto, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    uploadActions.addView(pickVideo, marginLeft());
    body.addView(uploadActions);
    mediaUploadStatus = label("No upload running.", 12, false, MUTED);
    mediaUploadStatus.setPadding(dp(2), 0, 0, dp(8));
    body.addView(mediaUploadStatus);
    mediaPhotosInput = input("Photo URLs, one per line", mediaPhotoLines(c));
    mediaPhotosInput.setMinLines(3); mediaPhotosInput.setMaxLines(8);
    mediaVideoInput = input("Video URL optional", first(c, "video_url"));
    body.addView(mediaPhotosInput);
    body.addView(sectionHeader("Caption each photo", "Captions show under the photo on the public centre page and become its alt text. Leave one blank to use the greyed-out default.", TEAL));
    mediaPhotoCaptionRows = new LinearLayout(this);
    mediaPhotoCaptionRows.setOrientation(LinearLayout.VERTICAL);
    body.addView(mediaPhotoCaptionRows);
    // Initial captions come from photo_metadata, with a default filled in for each photo that has
    // none.
    rebuildPhotoCaptionRows(mediaPhotoLines(c), mediaPhotoLabelLines(c));
    // Every edit to the URL list rebuilds the caption rows, carrying current captions over by
    // position. Deleting the second of three URLs gives the old third photo the caption that was
    // on the second.
    mediaPhotosInput.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
      @Override public void afterTextChanged(Editable s) {
        rebuildPhotoCaptionRows(s == null ? "" : s.toString(), currentPhotoCaptionText());
      }
    });
    body.addView(mediaVideoInput);
    Button save = button("Save media", ORANGE, Color.rgb(30, 18, 8));
    save.setOnClickListener(v -> {
      String id = first(c, "id", "centre_id");
      if (TextUtils.isEmpty(id)) { toast("Centre ID missing."); return; }
      try {
        JSONObject payload = new JSONObject();
        // linesToArray() trims, drops blank lines and removes duplicate URLs, so the saved list
        // can be shorter than the text. Captions come from rows built the same way, so they stay
        // aligned.
        payload.put("photo_urls", linesToArray(mediaPhotosInput.getText().toString()));
        payload.put("photo_labels", currentPhotoCaptionText());
        payload.put("video_url", mediaVideoInput.getText().toString().trim());
        background(() -> {
          JSONObject updated = api("PATCH", "/api/admin/centres/" + enc(id), payload).optJSONObject("centre");
          // When the reply has no centre object, c keeps its old media fields and the rows are
          // rebuilt from those.
          if (updated != null) {
            c.put("photo_urls", updated.optJSONArray("photo_urls"));
            c.put("photo_metadata", updated.optJSONArray("photo_metadata"));
            c.put("video_url", updated.optString("video_url", ""));
          }
          final String urlLines = mediaPhotoLines(c);
          final String labelLines = mediaPhotoLabelLines(c);
          ui(() -> {
            rebuildPhotoCaptionRows(urlLines, labelLines);
            toast("Media saved.");
          });
        });
      } catch (Exception e) { toast(cleanError(e)); }
    });
    body.addView(save);
    body.addView(actionCard("Back to details", "Return to core centre fields.", "Back", MUTED, v -> showCentreEditor()));
  }

  // Rebuilds one caption input per photo URL; captions are matched to photos by position.
  private void rebuildPhotoCaptionRows(String urlsText, String labelsText) {
    // Does nothing until the media screen has built its container.
    if (mediaPhotoCaptionRows == null) return;
    JSONArray urls = linesToArray(urlsText);
    List<String> labels = new ArrayList<>();
    if (!TextUtils.isEmpty(labelsText)) {
      for (String line : labelsText.split("\\r?\\n")) labels.add(line.trim());
    }
    mediaPhotoCaptionRows.removeAllViews();
    mediaPhotoCaptionInputs.clear();
    if (urls.length() == 0) {
      mediaPhotoCaptionRows.addView(label("No photos linked yet - upload or paste a URL first.", 12, false, MUTED));
      return;
    }
    for (int i = 0; i < urls.length(); i++) {
      // A missing caption line becomes empty, so the default label shows as the hint; for example,
      // a third photo with only two caption lines gets the hint Road.
      final String existing = i < labels.size() ? labels.get(i) : "";
      String url = urls.optString(i, "").trim();
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.VERTICAL);
      row.addView(label((i + 1) + ". " + shortMediaName(url), 11, false, MUTED));
      EditText caption = input(defaultPhotoLabel(i), existing);
      caption.setSingleLine(true);
      caption.setMaxLines(1);
      row.addView(caption);
      mediaPhotoCaptionRows.addView(row);
      mediaPhotoCaptionInputs.add(caption);
    }
  }

  // Current caption inputs, one line per photo
  private String currentPhotoCaptionText() {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < mediaPhotoCaptionInputs.size(); i++) {
      if (i > 0) out.append('\n');
      CharSequence value = mediaPhotoCaptionInputs.get(i).getText();
      out.append(value == null ? "" : value.toString().trim());
    }
    return out.toString();
  }

  /**
   * Shows the last path segment, cut to 42 characters plus "...". A URL ending in a slash keeps
   * the whole URL before cutting.
   */
  private String shortMediaName(String url) {
    if (TextUtils.isEmpty(url)) return "photo";
    String trimmed = url.trim();
    int slash = trimmed.lastIndexOf('/');
    String tail = (slash >= 0 && slash < trimmed.length() - 1) ? trimmed.substring(slash + 1) : trimmed;
    return tail.length() > 42 ? tail.substring(0, 42) + "..." : tail;
  }

  private void chooseFile(int requestCode, String[] mimeTypes, boolean allowMultiple) {
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
      if (allowMultiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
      startActivityForResult(intent, requestCode);
    } catch (Exception e) { toast("File picker not available."); }
  }

  /**
   * Uploads each file in turn: asks the API for an upload grant, PUTs the bytes to the returned
   * URL, then appends the returned public URL. After the loop, one PATCH saves the whole media
   * list, starting from what the screen's fields held when the upload began.
   */
  private void uploadCentreMedia(String kind, List<Uri> uris) {
    JSONObject c = mediaEditCentre;
    String centreId = first(c, "id", "centre_id");
    if (TextUtils.isEmpty(centreId)) { toast("Open a centre before uploading media."); return; }
    if (uris == null || uris.isEmpty()) return;
    final boolean isPhoto = "photo".equals(kind);
    // A video upload keeps only the first pick.
    final List<Uri> picked = isPhoto ? new ArrayList<>(uris) : new ArrayList<>(uris.subList(0, 1));
    final int total = picked.size();
    // Snapshots the current text, including unsaved edits, on the UI thread before the work moves
    // to the background.
    final String existingPhotos = mediaPhotosInput == null ? mediaPhotoLines(c) : mediaPhotosInput.getText().toString();
    // Falls back to the centre's saved captions when no caption rows exist yet.
    final String existingLabels = mediaPhotoCaptionInputs.isEmpty()
      ? mediaPhotoLabelLines(c) : currentPhotoCaptionText();
    final String existingVideo = mediaVideoInput == null ? first(c, "video_url") : mediaVideoInput.getText().toString().trim();
    if (mediaUploadStatus != null) mediaUploadStatus.setText((total > 1 ? "Uploading photo 1 of " + total : "Uploading " + kind) + "...");
    background(() -> {
      JSONArray photos = linesToArray(existingPhotos);
      String video = existingVideo;
      int uploaded = 0;
      Exception firstFailure = null;
      for (int index = 0; index < total; index++) {
        Uri uri = picked.get(index);
        if (total > 1) {
          int position = index + 1;
          ui(() -> { if (mediaUploadStatus != null) mediaUploadStatus.setText("Uploading photo " + position + " of " + total + "..."); });
        }
        try {
          String name = displayName(uri);
          String mime = mimeFor(uri, isPhoto ? "image/jpeg" : "video/mp4");
          long size = fileSize(uri);
          // 100 MB is 104,857,600 bytes here. A larger file fails on its own, and the loop
          // continues with the rest.
          if (size > 100L * 1024L * 1024L) {
            throw new IllegalArgumentException((isPhoto ? "Photos" : "Videos") + " must be 100 MB or smaller.");
          }
          JSONObject grant = new JSONObject();
          grant.put("centre_id", centreId); grant.put("kind", kind); grant.put("file_name", name); grant.put("mime_type", mime); grant.put("size", size);
          JSONObject grantResponse = api("POST", "/api/admin/centre-media", grant);
          JSONObject upload = grantResponse.optJSONObject("upload");
          JSONObject media = grantResponse.optJSONObject("media");
          if (upload == null || media == null) throw new IllegalStateException("Upload grant missing.");
          uploadToSignedUrl(s(upload, "url"), upload.optJSONObject("headers"), uri, mime, size);
          String publicUrl = first(media, "url", "publicUrl");
          if (TextUtils.isEmpty(publicUrl)) throw new IllegalStateException("Public media URL missing.");
          // A video replaces the current URL; photos are appended after the existing ones.
          if (isPhoto) photos.put(publicUrl); else video = publicUrl;
          uploaded++;
        } catch (Exception error) { if (firstFailure == null) firstFailure = error; }
      }
      // Stops without saving only when every file failed. The first error is shown in the status
      // line and rethrown, so background() also toasts it.
      if (uploaded == 0) {
        final Exception finalError = firstFailure == null ? new IllegalStateException("Upload failed.") : firstFailure;
        ui(() -> { if (mediaEditCentre == c && mediaUploadStatus != null) mediaUploadStatus.setText(cleanError(finalError)); });
        throw finalError;
      }
      // Pads captions to the photo count so new photos get blank captions; 3 existing captions and
      // 2 new uploads give 5 lines, the last 2 empty.
      final String paddedLabels = padCaptionLines(existingLabels, photos.length());
      final String finalVideo = video;
      JSONObject patch = new JSONObject();
      patch.put("photo_urls", photos);
      patch.put("photo_labels", paddedLabels);
      patch.put("video_url", video);
      JSONObject response;
      try {
        // If the save fails, the uploaded URLs are put back into the form so Save media can retry
        // without uploading again. The error is rethrown for the toast.
        response = api("PATCH", "/api/admin/centres/" + enc(centreId), patch);
      } catch (Exception saveError) {
        ui(() -> {
          if (mediaEditCentre == c && mediaPhotosInput != null) {
            final String urlLines = linesFromArray(photos);
            mediaPhotosInput.setText(urlLines);
            rebuildPhotoCaptionRows(urlLines, paddedLabels);
            if (mediaVideoInput != null) mediaVideoInput.setText(finalVideo);
            if (mediaUploadStatus != null) mediaUploadStatus.setText("Files uploaded. Save not confirmed. Use Save media to retry.");
          }
        });
        throw saveError;
      }
      JSONObject updated = response.optJSONObject("centre");
      // With no centre in the reply, the local copy takes the sent values and photo_metadata is
      // left as it was.
      if (updated != null) {
        c.put("photo_urls", updated.optJSONArray("photo_urls"));
        c.put("photo_metadata", updated.optJSONArray("photo_metadata"));
        c.put("video_url", updated.optString("video_url", ""));
      } else {
        c.put("photo_urls", photos);
        c.put("video_url", video);
      }
      // Partial success is reported by count. For example, 5 picks with 2 failures gives "3 photos
      // uploaded and saved. 2 failed - pick those again."
      int failed = total - uploaded;
      String saved = isPhoto ? (uploaded == 1 ? "Photo" : uploaded + " photos") : "Video";
      String note = failed > 0 ? " " + failed + " failed - pick those again." : "";
      ui(() -> {
        // Views are changed only while the media screen is still showing this centre.
        if (mediaEditCentre == c && mediaPhotosInput != null) {
          final String urlLines = linesFromArray(photos);
          mediaPhotosInput.setText(urlLines);
          rebuildPhotoCaptionRows(urlLines, paddedLabels);
          if (mediaVideoInput != null) mediaVideoInput.setText(finalVideo);
          if (mediaUploadStatus != null) mediaUploadStatus.setText(saved + " uploaded and saved." + note);
          toast(saved + " saved." + note);
        }
      });
    });
  }

  /**
   * Streams the file in a PUT whose fixed length is sizeBytes, so the reported size must match the
   * bytes read; writing more or fewer than declared makes the stream fail. Extra headers from the
   * grant are copied, skipping empty names or values.
   */
  private void uploadToSignedUrl(String url, JSONObject headers, Uri fileUri, String mimeType, long sizeBytes) throws Exception {
    if (TextUtils.isEmpty(url)) throw new IllegalStateException("Upload URL missing.");
    // A size of zero or less is refused, because fixed-length mode needs the exact byte count.
    if (sizeBytes <= 0) throw new IllegalStateException("Could not determine the selected file size.");
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      // The read timeout is far longer than for API calls, since a body of up to 100 MB can take
      // minutes to send.
      conn.setRequestMethod("PUT"); conn.setConnectTimeout(15000); conn.setReadTimeout(120000);
      // Content-Type is set before the grant headers, so a grant header with the same name
      // replaces it.
      conn.setDoOutput(true); conn.setFixedLengthStreamingMode(sizeBytes); conn.setRequestProperty("Content-Type", mimeType);
      if (headers != null) {
        JSONArray names = headers.names();
        if (names != null) for (int i = 0; i < names.length(); i++) {
          String key = names.optString(i), value = headers.optString(key, "");
          if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) conn.setRequestProperty(key, value);
        }
      }
      try (InputStream input = getContentResolver().openInputStream(fileUri); OutputStream output = conn.getOutputStream()) {
        if (input == null) throw new IllegalStateException("Unable to read selected file.");
        byte[] buffer = new byte[8192]; int read; while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read); output.flush();
      }
      int status = conn.getResponseCode();
      // A 3xx status reads the normal body stream but still fails the 2xx check below.
      String text = readAll(status >= 200 && status < 400 ? conn.getInputStream() : conn.getErrorStream());
      if (status < 200 || status >= 300) throw new IllegalStateException("Upload failed" + (TextUtils.isEmpty(text) ? "" : ": " + text) + " (" + status + ")");
    } finally { conn.disconnect(); }
  }

  /**
   * Prefers the provider's display name, then the URI's last path segment, then "upload-" plus the
   * current time in milliseconds.
   */
  private String displayName(Uri uri) {
    String fallback = "upload-" + System.currentTimeMillis();
    try { try (Cursor c = getContentResolver().query(uri, null, null, null, null)) { if (c != null && c.moveToFirst()) { int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (i >= 0) { String v = c.getString(i); if (!TextUtils.isEmpty(v)) return v; } } } } catch (Exception ignored) {}
    String last = uri.getLastPathSegment(); return TextUtils.isEmpty(last) ? fallback : last;
  }

  /**
   * Tries three sources in order: the provider's SIZE column, the asset descriptor's length, and
   * finally reading the whole stream to count bytes. Only a positive value is accepted at each
   * step, and a stream of 0 bytes is an error.
   */
  private long fileSize(Uri uri) throws IOException {
    try {
      try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
        if (c != null && c.moveToFirst()) {
          int i = c.getColumnIndex(OpenableColumns.SIZE);
          if (i >= 0) {
            long value = c.getLong(i);
            if (value > 0) return value;
          }
        }
      }
    } catch (Exception ignored) {}
    try {
      try (AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(uri, "r")) {
        if (descriptor != null && descriptor.getLength() > 0) {
          return descriptor.getLength();
        }
      }
    } catch (Exception ignored) {}
    long total = 0;
    try (InputStream input = getContentResolver().openInputStream(uri)) {
      if (input == null) throw new IOException("Could not read selected file.");
      byte[] buffer = new byte[8192]; int read;
      while ((read = input.read(buffer)) != -1) total += read;
    }
    if (total <= 0) throw new IOException("Selected file is empty.");
    return total;
  }

  /**
   * Falls back to the given default type when the provider reports none.
   */
  private String mimeFor(Uri uri, String fallback) { String value = getContentResolver().getType(uri); return TextUtils.isEmpty(value) ? fallback : value; }
  /**
   * Turns an array back into text for display: entries are trimmed and blanks dropped, one per
   * line.
   */
  private String linesFromArray(JSONArray values) { if (values == null || values.length() == 0) return ""; StringBuilder out = new StringBuilder(); for (int i = 0; i < values.length(); i++) { String value = values.optString(i, "").trim(); if (!TextUtils.isEmpty(value)) { if (out.length() > 0) out.append('\n'); out.append(value); } } return out.toString(); }

  /**
   * The tab is suggestions, rooms or access. Each tap on a tab button rebuilds the whole screen
   * and reloads the list.
   */
  private void showApprovals(String tab) {
    screen("queue", "approvals", "Review queue", "Approve only verified items.");
    body.addView(statusStrip("Current tab", "suggestions".equals(tab) ? "Centres" : "rooms".equals(tab) ? "Rooms" : "Access", BLUE, "Action", "Approve or reject", AMBER));
    body.addView(sectionHeader("Pending queue", "Switch tabs, review one item, then approve only verified records.", BLUE));
    LinearLayout tabs = row();
    Button suggestions = button("Centres", "suggestions".equals(tab) ? ORANGE : PANEL_2, "suggestions".equals(tab) ? Color.rgb(30,18,8) : TEXT);
    Button rooms = button("Rooms", "rooms".equals(tab) ? ORANGE : PANEL_2, "rooms".equals(tab) ? Color.rgb(30,18,8) : TEXT);
    Button access = button("Access", "access".equals(tab) ? ORANGE : PANEL_2, "access".equals(tab) ? Color.rgb(30,18,8) : TEXT);
    suggestions.setOnClickListener(v -> showApprovals("suggestions")); rooms.setOnClickListener(v -> showApprovals("rooms")); access.setOnClickListener(v -> showApprovals("access"));
    tabs.addView(suggestions, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); tabs.addView(rooms, marginLeft()); tabs.addView(access, marginLeft());
    body.addView(tabs);
    LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    body.addView(list);
    loadApprovalList(tab, list);
  }

  private void loadApprovalList(String tab, LinearLayout list) {
    list.removeAllViews(); list.addView(loadingCard("Loading queue..."));
    // Each tab calls its own endpoint, filtered to pending items.
    String path = "rooms".equals(tab) ? "/api/admin/rooms?status=pending" : "access".equals(tab) ? "/api/admin/access-requests?status=pending" : "/api/admin/centre-suggestions?status=pending";
    // arrayFrom() takes the first of these keys present, so the list shapes of all three endpoints
    // fit.
    background(() -> { try { JSONObject d = api("GET", path, null); JSONArray arr = arrayFrom(d, "suggestions", "rooms", "requests", "items"); ui(() -> renderApprovals(tab, list, arr)); } catch (Exception e) { ui(() -> { list.removeAllViews(); list.addView(actionCard(cleanError(e), "Tap to retry.", "Retry", DANGER, v -> loadApprovalList(tab, list))); }); } });
  }

  private void renderApprovals(String tab, LinearLayout list, JSONArray arr) {
    list.removeAllViews(); int rendered = 0;
    if (arr == null || arr.length() == 0) { list.addView(actionCard("Queue is clean", "No pending items.", "OK", TEAL, v -> {})); return; }
    // The first pass counts items whose status is pending in any case. Anything else, including an
    // item without a status, is skipped here and in the render loop.
    for (int i = 0; i < arr.length(); i++) { JSONObject item = arr.optJSONObject(i); if (item == null || !"pending".equalsIgnoreCase(first(item, "status"))) continue; rendered++; }
    if (rendered == 0) { list.addView(actionCard("Queue is clean", "No pending items.", "OK", TEAL, v -> {})); return; }
    list.addView(sectionHeader(rendered + " pending item" + (rendered == 1 ? "" : "s"), "Approve or reject once; the card is removed after the live API confirms.", AMBER));
    for (int i = 0; i < arr.length(); i++) {
      JSONObject item = arr.optJSONObject(i); if (item == null || !"pending".equalsIgnoreCase(first(item, "status"))) continue;
      // Title and subtitle try several keys so one card layout fits suggestions, rooms and access
      // requests.
      LinearLayout card = actionCard(first(item, "name", "suggested_name", "exam_name", "requester_name", "username", "title"), join(first(item, "city", "centre_name_raw", "role_work"), first(item, "status", "created_at")), "Review", AMBER, v -> {});
      String detail = first(item, "suggested_address", "corrected_address", "message", "email", "centre_name_raw"); if (!TextUtils.isEmpty(detail)) { TextView d = label(detail, 12, false, MUTED); d.setPadding(0, dp(5), 0, 0); card.addView(d); }
      card.addView(statusStrip("Status", first(item, "status").isEmpty() ? "Pending" : first(item, "status"), AMBER, "Submitted", compactDate(first(item, "submitted_at", "created_at")), BLUE));
      String itemId = first(item, "id", "room_id");
      if (!TextUtils.isEmpty(itemId)) card.addView(statusStrip("Record", shortId(itemId), MUTED, "Scope", "Live DB", TEAL));
      LinearLayout actions = row(); Button approve = button("Approve", TEAL, Color.rgb(5,22,20)); Button reject = button("Reject", DANGER, Color.WHITE); approve.setOnClickListener(v -> moderate(tab, item, true)); reject.setOnClickListener(v -> moderate(tab, item, false)); actions.addView(approve, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); actions.addView(reject, marginLeft()); card.addView(actions); list.addView(card);
    }
  }

  /**
   * Room decisions post the id in the body to a shared route. Access requests and suggestions put
   * the id in the path and send an empty body. The queue reloads after the API confirms, with a
   * toast built from the reply.
   */
  private void moderate(String tab, JSONObject item, boolean approve) {
    String id = first(item, "id", "room_id"); if (TextUtils.isEmpty(id)) { toast("ID missing."); return; }
    try { JSONObject body = new JSONObject(); String path; if ("rooms".equals(tab)) { path = "/api/rooms/" + (approve ? "approve" : "reject"); body.put("room_id", id); }
      else if ("access".equals(tab)) path = "/api/admin/access-requests/" + enc(id) + "/" + (approve ? "approve" : "reject");
      else path = "/api/admin/centre-suggestions/" + enc(id) + "/" + (approve ? "approve" : "reject");
      // A centre_id on approval takes priority in the toast. Otherwise the reply's status is
      // capitalised; for example, "rejected" gives "Rejected. Refreshing queue."
      background(() -> { JSONObject result = api("POST", path, body); ui(() -> { String status = first(result, "status"); String centreId = first(result, "centre_id"); if (approve && !TextUtils.isEmpty(centreId)) toast("Approved. Centre " + shortId(centreId) + " updated."); else if (!TextUtils.isEmpty(status)) toast(status.substring(0,1).toUpperCase(Locale.ROOT) + status.substring(1) + ". Refreshing queue."); else toast(approve ? "Approved. Refreshing queue." : "Rejected. Refreshing queue."); showApprovals(tab); }); }); }
    catch (Exception e) { toast(cleanError(e)); }
  }

  /**
   * Notices are sent as active noticeboard messages and blog posts as already published. Fields
   * are sent trimmed, and the inputs keep their text after a success.
   */
  private void showPublish() {
    screen("publish", "publishing", "Notice and blog", "Send only useful candidate-facing updates.");
    body.addView(statusStrip("Notice", "Live board", AMBER, "Blog", "Published feed", BLUE));
    body.addView(sectionHeader("Notice board", "Short updates that should appear on the public notice surface.", AMBER));
    EditText title = input("Notice title", ""); EditText message = input("Notice message", ""); body.addView(title); body.addView(message);
    Button notice = button("Publish notice", ORANGE, Color.rgb(30,18,8)); notice.setOnClickListener(v -> { try { JSONObject b = new JSONObject(); b.put("title", title.getText().toString().trim()); b.put("message", message.getText().toString().trim()); b.put("message_type", "notice"); b.put("surface", "noticeboard"); b.put("is_active", true); background(() -> { api("POST", "/api/admin/messages", b); ui(() -> toast("Notice published.")); }); } catch (Exception e) { toast(cleanError(e)); } }); body.addView(notice);
    body.addView(sectionHeader("Blog post", "Longer update for guides, exam notes, or official summaries.", BLUE));
    EditText blogTitle = input("Blog title", ""); EditText blogBody = input("Blog body", ""); body.addView(blogTitle); body.addView(blogBody);
    Button blog = button("Publish blog", PANEL_2, TEXT); blog.setOnClickListener(v -> { try { JSONObject b = new JSONObject(); b.put("title", blogTitle.getText().toString().trim()); b.put("content", blogBody.getText().toString().trim()); b.put("status", "published"); background(() -> { api("POST", "/api/admin/blog-posts", b); ui(() -> toast("Blog published.")); }); } catch (Exception e) { toast(cleanError(e)); } }); body.addView(blog);
  }

  private void showModules() {
    screen("more", "kill switches", "Module controls", "New backend modules appear automatically.");
    body.addView(statusStrip("Source", "Backend modules", TEAL, "Tap card", "Toggle state", AMBER));
    body.addView(sectionHeader("Live switches", "Use only during outages or controlled maintenance.", TEAL));
    LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); body.addView(list); list.addView(loadingCard("Loading modules..."));
    background(() -> { try { JSONObject d = api("GET", "/api/admin/module-controls", null); JSONArray items = arrayFrom(d, "items", "controls", "modules"); ui(() -> renderModules(list, items)); } catch (Exception e) { ui(() -> { list.removeAllViews(); list.addView(actionCard(cleanError(e), "Tap to retry.", "Retry", DANGER, v -> showModules())); }); } });
  }

  private void renderModules(LinearLayout list, JSONArray items) {
    list.removeAllViews(); if (items == null || items.length() == 0) { list.addView(actionCard("No module controls returned", "Backend did not return module list.", "Empty", MUTED, v -> {})); return; }
    // A missing is_enabled counts as enabled. Tapping a card sends the opposite state, then
    // reloads the list. Disabled cards show closure_title when present.
    for (int i = 0; i < items.length(); i++) { JSONObject m = items.optJSONObject(i); if (m == null) continue; boolean enabled = m.optBoolean("is_enabled", true); String key = first(m, "module_key", "key", "name"); LinearLayout card = actionCard(first(m, "label", "name", "module_key", "key"), enabled ? "Enabled" : TextUtils.isEmpty(first(m, "closure_title")) ? "Disabled" : first(m, "closure_title"), enabled ? "On" : "Off", enabled ? TEAL : AMBER, v -> {}); card.setOnClickListener(v -> toggleModule(key, !enabled)); list.addView(card); }
  }

  /**
   * An empty key does nothing; a successful change reloads the module screen.
   */
  private void toggleModule(String key, boolean enabled) {
    if (TextUtils.isEmpty(key)) return; background(() -> { JSONObject b = new JSONObject(); b.put("is_enabled", enabled); api("PATCH", "/api/admin/module-controls/" + enc(key), b); ui(() -> { toast("Module updated."); showModules(); }); });
  }

  private void showIncidents() {
    screen("more", "notice board", "Incidents", "Moderate current reports.");
    body.addView(statusStrip("Surface", "Notice board", AMBER, "Review", "Current reports", BLUE));
    body.addView(sectionHeader("Incident feed", "Keep only verified, useful public notices visible.", AMBER));
    LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); body.addView(list); list.addView(loadingCard("Loading incidents..."));
    // Each card opens a two-item dialog. The first item marks the incident verified and the second
    // hides it, and the list reloads after the API confirms.
    background(() -> { try { JSONObject d = api("GET", "/api/incidents", null); JSONArray arr = arrayFrom(d, "incidents", "items"); ui(() -> { list.removeAllViews(); if (arr.length() == 0) { list.addView(actionCard("No active incidents", "Notice board is clean.", "OK", TEAL, v -> {})); return; } for (int i = 0; i < arr.length(); i++) { JSONObject x = arr.optJSONObject(i); if (x == null) continue; list.addView(actionCard(first(x, "title", "summary", "type"), join(first(x, "description", "location_text"), first(x, "city", "status")), "Review", AMBER, v -> new AlertDialog.Builder(this).setTitle("Moderate incident").setItems(new String[]{"Mark verified", "Hide"}, (dialog, which) -> moderateIncident(x, which == 0 ? "verified" : "hidden", () -> showIncidents())).setNegativeButton("Cancel", null).show())); } }); } catch (Exception e) { ui(() -> { list.removeAllViews(); list.addView(actionCard(cleanError(e), "Tap to retry.", "Retry", DANGER, v -> showIncidents())); }); } });
  }

  private void moderateIncident(JSONObject incident, String action, Runnable onDone) {
    String id = first(incident, "id", "incident_id"); background(() -> { try { JSONObject body = new JSONObject(); body.put("action", action); api("POST", "/api/incidents/" + enc(id) + "/moderate", body); ui(() -> { toast("verified".equals(action) ? "Marked verified." : "Hidden from feed."); onDone.run(); }); } catch (Exception e) { ui(() -> toast(cleanError(e))); } });
  }

  private void showSafety() {
    screen("more", "safety", "SOS desk", "Active SOS and delivery status.");
    body.addView(statusStrip("Safety", "Live cases", DANGER, "Delivery", "Track status", AMBER));
    body.addView(sectionHeader("SOS cases", "Check current distress sessions and notification delivery state.", DANGER));
    LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); body.addView(list); list.addView(loadingCard("Loading SOS cases..."));
    // Only cases whose status is exactly active can be resolved, and only after confirmation.
    // Other cases show Closed and ignore taps.
    background(() -> { try { JSONObject d = api("GET", "/api/admin/sos/cases", null); JSONArray cases = arrayFrom(d, "cases", "items"); ui(() -> { list.removeAllViews(); if (cases.length() == 0) { list.addView(actionCard("No SOS cases", "Safety board is clean.", "OK", TEAL, v -> {})); return; } for (int i = 0; i < cases.length(); i++) { JSONObject x = cases.optJSONObject(i); if (x == null) continue; boolean active = "active".equals(first(x, "status")); list.addView(actionCard(first(x, "exam_name", "centre_name", "id"), join(first(x, "status"), first(x, "started_at")), active ? "Resolve" : "Closed", active ? DANGER : TEAL, v -> { if (!active) return; new AlertDialog.Builder(this).setTitle("Resolve SOS case").setMessage("Mark this safety session closed and clear its open SOS events?").setPositiveButton("Resolve", (dialog, which) -> resolveSosCase(x, () -> showSafety())).setNegativeButton("Cancel", null).show(); })); } }); } catch (Exception e) { ui(() -> { list.removeAllViews(); list.addView(actionCard(cleanError(e), "Tap to retry.", "Retry", DANGER, v -> showSafety())); }); } });
  }

  private void resolveSosCase(JSONObject sosCase, Runnable onDone) {
    String id = first(sosCase, "id"); background(() -> { try { api("POST", "/api/admin/sos/cases/" + enc(id) + "/resolve", new JSONObject()); ui(() -> { toast("SOS case resolved."); onDone.run(); }); } catch (Exception e) { ui(() -> toast(cleanError(e))); } });
  }

  private void showMore() {
    screen("more", "more tools", "Admin tools", "Operational modules.");
    body.addView(sectionHeader("Operations", "Fast access to modules that are used less often but must stay available.", BLUE));
    body.addView(actionCard("Modules", "Kill switches and module states.", "Controls", TEAL, v -> showModules()));
    body.addView(actionCard("Incidents", "Notice board moderation.", "Feed", AMBER, v -> showIncidents()));
    body.addView(actionCard("Safety desk", "SOS cases and delivery status.", "SOS", DANGER, v -> showSafety()));
    body.addView(actionCard("Exams", "Exam directory list.", "Directory", BLUE, v -> showExams()));
    body.addView(actionCard("Health", "Production health endpoint.", "Ops", TEAL, v -> showHealth()));
    body.addView(actionCard("Open web admin", "Use for rarely used advanced workflows.", "Web", MUTED, v -> openUrl("https://www.exam-centre-admin.example/admin")));
  }

  private void showExams() {
    screen("more", "directory", "Exams", "Fixed and approved exam data.");
    body.addView(statusStrip("Directory", "Public pages", BLUE, "Status", "Approved data", TEAL));
    body.addView(sectionHeader("Exam records", "Create or edit official exam rows used by public pages and Command Room.", BLUE));
    body.addView(actionCard("Add exam", "Create a dated exam row for public pages and Command Room.", "New", ORANGE, v -> showExamEditor(null)));
    LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); body.addView(list); list.addView(loadingCard("Loading exams..."));
    // Calls the exam list without an offset, unlike the picker, so it shows whatever that single
    // response holds. A missing is_active counts as active.
    background(() -> { try { JSONObject d = api("GET", "/api/admin/exams", null); JSONArray arr = arrayFrom(d, "exams", "items"); ui(() -> { list.removeAllViews(); if (arr.length() == 0) { list.addView(actionCard("No exams returned", "Directory is empty or endpoint returned no rows.", "Empty", MUTED, v -> {})); return; } for (int i = 0; i < arr.length(); i++) { JSONObject x = arr.optJSONObject(i); if (x == null) continue; LinearLayout card = actionCard(first(x, "name", "exam_name", "title"), join(first(x, "authority_label", "authority", "exam_type"), first(x, "exam_date", "status")), x.optBoolean("is_active", true) ? "Edit" : "Off", x.optBoolean("is_active", true) ? TEAL : AMBER, v -> showExamEditor(x)); card.addView(statusStrip("Date", TextUtils.isEmpty(first(x, "exam_date")) ? "Pending" : first(x, "exam_date"), BLUE, "Public", x.optBoolean("is_active", true) ? "Active" : "Inactive", x.optBoolean("is_active", true) ? TEAL : AMBER)); list.addView(card); } }); } catch (Exception e) { ui(() -> { list.removeAllViews(); list.addView(actionCard(cleanError(e), "Tap to retry.", "Retry", DANGER, v -> showExams())); }); } });
  }

  private void showExamEditor(JSONObject exam) {
    // Create and edit share this form. Status and active are free-text fields that saveExam()
    // interprets.
    boolean creating = exam == null; JSONObject x = creating ? new JSONObject() : exam; screen("more", "exam editor", creating ? "Add exam" : first(x, "name", "exam_name", "title"), "Core public exam data."); body.addView(statusStrip("Mode", creating ? "Create" : "Edit", creating ? ORANGE : BLUE, "Public", x.optBoolean("is_active", true) ? "Active" : "Inactive", x.optBoolean("is_active", true) ? TEAL : AMBER)); body.addView(sectionHeader("Identity", "Name, authority, date, stage, and shift.", BLUE));
    EditText name = input("Exam name", first(x, "name", "exam_name", "title")); EditText authority = input("Authority", first(x, "exam_type", "authority_label", "authority")); EditText date = input("Exam date YYYY-MM-DD", first(x, "exam_date")); EditText stage = input("Stage / paper", first(x, "stage", "exam_stage")); EditText shift = input("Shift", first(x, "exam_shift", "shift")); EditText official = input("Official URL", first(x, "official_url"));
    body.addView(name); body.addView(authority); body.addView(date); body.addView(stage); body.addView(shift); body.addView(official);
    body.addView(sectionHeader("Public copy", "Short notes shown on exam and authority pages.", TEAL));
    EditText description = input("Description", first(x, "description")); EditText reporting = input("Reporting note", first(x, "reporting_note")); EditText movement = input("Movement note", first(x, "movement_note")); EditText source = input("Source label", first(x, "source_label", "source")); body.addView(description); body.addView(reporting); body.addView(movement); body.addView(source);
    body.addView(sectionHeader("Publishing state", "Keep pending or archived exams out of candidate-facing flows.", AMBER));
    EditText status = input("Status approved/pending/archived", first(x, "status")); EditText active = input("Active true/false", x.optBoolean("is_active", true) ? "true" : "false"); body.addView(status); body.addView(active);
    Button save = button(creating ? "Create exam" : "Save exam", ORANGE, Color.rgb(30,18,8)); save.setOnClickListener(v -> saveExam(x, creating, name, authority, date, stage, shift, official, description, reporting, movement, source, status, active)); body.addView(save);
    // The public exam and authority links appear only for an existing exam.
    if (!creating) { LinearLayout links = row(); links.addView(button("Public exam", PANEL_2, TEXT), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); links.getChildAt(0).setOnClickListener(v -> openPublicExam(x)); Button auth = button("Authority", PANEL_2, TEXT); auth.setOnClickListener(v -> openPublicAuthority(x)); links.addView(auth, marginLeft()); body.addView(links); body.addView(actionCard("Need documents/history?", "Use web admin for multi-row dossier documents and previous-centre history.", "Web", MUTED, v -> openUrl("https://www.exam-centre-admin.example/admin"))); }
  }

  private void saveExam(JSONObject exam, boolean creating, EditText name, EditText authority, EditText date, EditText stage, EditText shift, EditText official, EditText description, EditText reporting, EditText movement, EditText source, EditText status, EditText active) {
    try {
      // Sends every field on each save. An empty status becomes approved, and is_active is true
      // for any text except false in any case, so "no" still saves as active.
      JSONObject payload = new JSONObject(); payload.put("name", name.getText().toString().trim()); payload.put("exam_type", authority.getText().toString().trim()); payload.put("exam_date", date.getText().toString().trim()); payload.put("stage", stage.getText().toString().trim()); payload.put("exam_shift", shift.getText().toString().trim()); payload.put("official_url", official.getText().toString().trim()); payload.put("description", description.getText().toString().trim()); payload.put("reporting_note", reporting.getText().toString().trim()); payload.put("movement_note", movement.getText().toString().trim()); payload.put("source_label", source.getText().toString().trim()); payload.put("status", TextUtils.isEmpty(status.getText().toString().trim()) ? "approved" : status.getText().toString().trim()); payload.put("is_active", !"false".equalsIgnoreCase(active.getText().toString().trim())); payload.put("documents", new JSONArray()); payload.put("history", new JSONArray());
      String id = first(exam, "id", "exam_id"); String method = creating ? "POST" : "PATCH"; String path = creating ? "/api/admin/exams" : "/api/admin/exams/" + enc(id);
      // Checked after the payload is built; an edit without an id makes no request.
      if (!creating && TextUtils.isEmpty(id)) { toast("Exam ID missing."); return; }
      background(() -> { api(method, path, payload); ui(() -> { toast(creating ? "Exam created." : "Exam saved."); showExams(); }); });
    } catch (Exception e) { toast(cleanError(e)); }
  }

  private void showHealth() {
    screen("more", "ops", "System health", "Fast check before exam day.");
    body.addView(statusStrip("Check", "Live API", BLUE, "Use", "Before changes", TEAL));
    body.addView(sectionHeader("Production health", "Database, room, and SOS state from the live admin endpoint.", BLUE));
    LinearLayout metrics = new LinearLayout(this); metrics.setOrientation(LinearLayout.VERTICAL); body.addView(metrics); metrics.addView(loadingCard("Checking health..."));
    // db_ok defaults to false, so a reply without it shows DOWN, while latency and the counts
    // default to 0.
    background(() -> { try { JSONObject d = api("GET", "/api/admin/health", null); ui(() -> { metrics.removeAllViews(); LinearLayout r1 = row(), r2 = row(); addMetric(r1, d.optBoolean("db_ok", false) ? "OK" : "DOWN", "Database", d.optBoolean("db_ok", false) ? TEAL : DANGER); addMetric(r1, d.optInt("db_latency_ms", 0) + "ms", "Latency", BLUE); addMetric(r2, String.valueOf(d.optInt("active_sos", 0)), "Active SOS", DANGER); addMetric(r2, String.valueOf(d.optInt("rooms", 0)), "Rooms", TEAL); metrics.addView(r1); metrics.addView(r2); metrics.addView(label("Checked " + first(d, "checked_at", "updated_at"), 12, false, MUTED)); }); } catch (Exception e) { ui(() -> { metrics.removeAllViews(); metrics.addView(actionCard(cleanError(e), "Tap to retry.", "Retry", DANGER, v -> showHealth())); }); } });
  }

  private LinearLayout loadingCard(String text) {
    LinearLayout card = card(); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
    ProgressBar spinner = new ProgressBar(this); LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(dp(34), dp(34)); spinnerLp.setMargins(0,0,dp(12),0); card.addView(spinner, spinnerLp);
    TextView messageView = label(text, 13, true, MUTED); card.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); return card;
  }
  private TextView banner(String text, int tone) { TextView tv = label(text, 13, true, tone); tv.setPadding(dp(12), dp(10), dp(12), dp(10)); tv.setBackground(round(Color.argb(35, Color.red(tone), Color.green(tone), Color.blue(tone)), dp(12), tone, 1)); return tv; }
  /**
   * A weighted equal share with an 8 dp left gap, used for the second and third buttons in a row.
   */
  private LinearLayout.LayoutParams marginLeft() { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.setMargins(dp(8), 0, 0, 0); return lp; }

  /**
   * Parses the response body into an object. Empty text becomes an empty object, and a top-level
   * array is wrapped under items, which is why list callers include items as a fallback key.
   */
  private JSONObject api(String method, String path, JSONObject body) throws Exception {
    String raw = request(method, path, body);
    String trimmed = raw.trim();
    if (trimmed.isEmpty()) return new JSONObject();
    return trimmed.startsWith("[") ? new JSONObject().put("items", new JSONArray(trimmed)) : new JSONObject(trimmed);
  }

  // Network failures are retried once, and only for GET requests.
  private String request(String method, String path, JSONObject body) throws Exception {
    try { return requestOnce(method, path, body); }
    catch (UnknownHostException | ConnectException | SocketTimeoutException error) {
      // Writes are rethrown at once and not repeated. Only GET waits 400 ms and tries once more.
      if (!"GET".equals(method)) throw error;
      // The deadline's IOException from requestOnce() is not in this catch list, so a request
      // stopped by the 30 s limit is not retried.
      Thread.sleep(400); return requestOnce(method, path, body);
    }
  }

  /**
   * Runs the blocking call on another io thread so a hard deadline can apply. On timeout the task
   * is cancelled with an interrupt and an IOException with a readable message is thrown. Failures
   * inside the call are unwrapped so cleanError() and the retry see the original type.
   */
  private String requestOnce(String method, String path, JSONObject body) throws Exception {
    Future<String> future = io.submit(() -> requestBlocking(method, path, body));
    try { return future.get(REQUEST_DEADLINE_MS, TimeUnit.MILLISECONDS); }
    catch (TimeoutException timeout) {
      future.cancel(true);
      throw new IOException("Request timed out. Check your connection and try again.");
    } catch (ExecutionException wrapped) {
      Throwable cause = wrapped.getCause();
      if (cause instanceof Exception) throw (Exception) cause;
      throw new Exception(cause);
    }
  }

  /**
   * Sends JSON with the stored cookie, captures any new session cookie, and returns the body text
   * for 2xx and 3xx. Any other status throws with the server's message.
   */
  private String requestBlocking(String method, String path, JSONObject body) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
    try {
      conn.setRequestMethod(method);
      conn.setConnectTimeout(12000);
      conn.setReadTimeout(22000);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Content-Type", "application/json");
      if (!TextUtils.isEmpty(cookieHeader)) conn.setRequestProperty("Cookie", cookieHeader);
      // A GET sends no body even when one is passed.
      if (body != null && !"GET".equals(method)) {
        conn.setDoOutput(true);
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8))) {
          writer.write(body.toString());
        }
      }
      int status = conn.getResponseCode();
      String setCookie = conn.getHeaderField("Set-Cookie");
      if (!TextUtils.isEmpty(setCookie)) {
        // Keeps only the name=value part before the first semicolon and persists it; for example,
        // "sid=abc; Path=/; HttpOnly" stores "sid=abc".
        cookieHeader = setCookie.split(";", 2)[0];
        AdminSessionStore.write(prefs, cookieHeader);
      }
      String text = readAll(status >= 200 && status < 400 ? conn.getInputStream() : conn.getErrorStream());
      // A 401 clears the session both in memory and in storage, then switches to the login screen
      // through ui() from whichever thread this runs on. The exception still reaches the caller,
      // which may toast it as well. A 401 from login itself means wrong credentials and is
      // reported as an error below.
      if (status == 401 && !"/api/admin/login".equals(path)) {
        cookieHeader = null; AdminSessionStore.clear(prefs); ui(() -> showLogin("Session expired. Sign in again.")); throw new IllegalStateException("Unauthorized");
      }
      if (status < 200 || status >= 400) {
        String message = text;
        // Prefers message, then error, then code from a JSON error body, and uses a non-JSON body
        // as it is. For example, {"error":"Not found"} with 404 gives "Not found (404)".
        try { JSONObject error = new JSONObject(text); message = first(error, "message", "error", "code"); } catch (Exception ignored) {}
        throw new IllegalStateException(message + " (" + status + ")");
      }
      return text;
    } finally { conn.disconnect(); }
  }

  /**
   * Reads UTF-8 lines and joins them with no separator, so line breaks in the body are removed. A
   * null stream gives an empty string.
   */
  private String readAll(InputStream stream) throws Exception {
    if (stream == null) return "";
    StringBuilder out = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line; while ((line = reader.readLine()) != null) out.append(line);
    }
    return out.toString();
  }

  /**
   * Returns the first array found under the given keys, or an empty array, so callers can read
   * length() without a null check.
   */
  private JSONArray arrayFrom(JSONObject d, String... keys) { if (d == null) return new JSONArray(); for (String k : keys) { JSONArray a = d.optJSONArray(k); if (a != null) return a; } return new JSONArray(); }
  /**
   * A single centre object, one with an id, is wrapped as a one-item list so an id lookup renders
   * like a search.
   */
  private JSONArray centresFrom(JSONObject d) { JSONArray a = arrayFrom(d, "centres", "results", "items"); if (a.length() > 0) return a; if (d != null && !TextUtils.isEmpty(first(d, "id", "centre_id"))) { JSONArray one = new JSONArray(); one.put(d); return one; } return a; }
  /**
   * Treats a missing key, JSON null and the text null in any case as empty, since optString reads
   * JSON null back as the text null.
   */
  private String s(JSONObject o, String k) { if (o == null) return ""; String value = o.optString(k, ""); return "null".equalsIgnoreCase(value) ? "" : value; }
  private JSONObject profile(JSONObject c) { return c == null ? null : c.optJSONObject("profile"); }
  /**
   * Returns the first non-empty value among the keys; for example, first(c, "name", "centre_name")
   * uses centre_name only when name is missing or blank.
   */
  private String first(JSONObject o, String... keys) { for (String k : keys) { String v = s(o, k); if (!TextUtils.isEmpty(v)) return v; } return ""; }
  /**
   * A missing key or a null object counts as true. Trimmed true, 1, yes and active in any case
   * count as true, and anything else, such as 0 or inactive, as false.
   */
  private boolean truthy(JSONObject o, String key) { if (o == null || !o.has(key)) return true; Object v = o.opt(key); if (v instanceof Boolean) return (Boolean) v; String t = String.valueOf(v).trim().toLowerCase(Locale.ROOT); return t.equals("true") || t.equals("1") || t.equals("yes") || t.equals("active"); }
  private boolean hasCoords(JSONObject c) { return isNumber(first(c, "latitude", "lat")) && isNumber(first(c, "longitude", "lng")); }
  /**
   * Counts only non-empty entries, so blank slots in photo_urls do not raise the count.
   */
  private int mediaPhotoCount(JSONObject c) {
    JSONArray a = c == null ? null : c.optJSONArray("photo_urls");
    if (a == null) return 0;
    int count = 0;
    for (int i = 0; i < a.length(); i++) if (!TextUtils.isEmpty(a.optString(i))) count++;
    return count;
  }
  private String mediaPhotoLines(JSONObject c) {
    JSONArray a = c == null ? null : c.optJSONArray("photo_urls");
    if (a == null || a.length() == 0) return "";
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < a.length(); i++) {
      String url = a.optString(i, "").trim();
      if (!TextUtils.isEmpty(url)) { if (out.length() > 0) out.append('\n'); out.append(url); }
    }
    return out.toString();
  }
  // Captions for the existing photos, in the same order as mediaPhotoLines()
  private String mediaPhotoLabelLines(JSONObject c) {
    JSONArray urls = c == null ? null : c.optJSONArray("photo_urls");
    if (urls == null || urls.length() == 0) return "";
    JSONArray metadata = c.optJSONArray("photo_metadata");
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < urls.length(); i++) {
      String url = urls.optString(i, "").trim();
      if (TextUtils.isEmpty(url)) continue;
      String label = "";
      if (metadata != null && i < metadata.length()) {
        JSONObject item = metadata.optJSONObject(i);
        if (item != null) label = item.optString("label", "").trim();
      }
      if (TextUtils.isEmpty(label)) label = defaultPhotoLabel(i);
      if (out.length() > 0) out.append('\n');
      out.append(label);
    }
    return out.toString();
  }

  /**
   * Names for the first six positions, then Photo N counting from one; index 6 gives Photo 7.
   */
  private String defaultPhotoLabel(int index) {
    switch (index) {
      case 0: return "Gate";
      case 1: return "Building";
      case 2: return "Road";
      case 3: return "Campus";
      case 4: return "Landmark";
      case 5: return "Entrance";
      default: return "Photo " + (index + 1);
    }
  }

  // One caption line per photo, padded with blanks so line i = photo i
  private String padCaptionLines(String labelsText, int count) {
    List<String> lines = new ArrayList<>();
    if (!TextUtils.isEmpty(labelsText)) {
      for (String line : labelsText.split("\\r?\\n")) lines.add(line.trim());
    }
    while (lines.size() < count) lines.add("");
    StringBuilder out = new StringBuilder();
    // Lines beyond count are dropped; 4 caption lines padded to 2 keep only the first two.
    for (int i = 0; i < count; i++) {
      if (i > 0) out.append('\n');
      out.append(lines.get(i));
    }
    return out.toString();
  }
  /**
   * Splits on LF or CRLF, trims, drops blanks and keeps the first copy of any duplicate in order.
   * For example, the lines a, blank, " a" and b give [a, b].
   */
  private JSONArray linesToArray(String value) { JSONArray arr = new JSONArray(); if (TextUtils.isEmpty(value)) return arr; LinkedHashSet<String> seen = new LinkedHashSet<>(); for (String line : value.split("\\r?\\n")) { String cleaned = line.trim(); if (!TextUtils.isEmpty(cleaned)) seen.add(cleaned); } for (String item : seen) arr.put(item); return arr; }
  /**
   * Shallow copy of every top-level key from source into target, overwriting what is there. Nested
   * objects are replaced whole, not merged.
   */
  private void mergeInto(JSONObject target, JSONObject source) {
    if (target == null || source == null) return; JSONArray names = source.names(); if (names == null) return;
    for (int i = 0; i < names.length(); i++) { String key = names.optString(i); if (!TextUtils.isEmpty(key)) try { target.put(key, source.opt(key)); } catch (Exception ignored) {} }
  }
  /**
   * Accepts any text Double.parseDouble takes after trimming; empty or null text is false.
   */
  private boolean isNumber(String v) { if (TextUtils.isEmpty(v)) return false; try { Double.parseDouble(v.trim()); return true; } catch (Exception e) { return false; } }
  /**
   * Joins the non-empty parts with " - "; join("Patna", "", "Bihar") gives "Patna - Bihar".
   */
  private String join(String... parts) { StringBuilder out = new StringBuilder(); for (String p : parts) { if (!TextUtils.isEmpty(p)) { if (out.length() > 0) out.append(" - "); out.append(p); } } return out.toString(); }
  /**
   * Keeps the first ten characters, which is the date part of an ISO timestamp; empty input shows
   * Pending.
   */
  private String compactDate(String v) { if (TextUtils.isEmpty(v)) return "Pending"; String cleaned = v.trim(); return cleaned.length() >= 10 ? cleaned.substring(0, 10) : cleaned; }
  /**
   * Keeps the first eight characters of an id for display, or "-" when empty.
   */
  private String shortId(String v) { if (TextUtils.isEmpty(v)) return "-"; return v.length() <= 8 ? v : v.substring(0, 8); }
  /**
   * Percent-encodes the value for a path or query segment; null is encoded as an empty string.
   */
  private String enc(String value) throws Exception { return Uri.encode(value == null ? "" : value); }
  private String cleanError(Exception error) {
    // ConnectException is a subclass of SocketException, so it must be tested before the
    // SocketException check to get the reachability message.
    if (error instanceof UnknownHostException || error instanceof ConnectException)
      return "Cannot reach Ralrevia. Check mobile data or Wi-Fi and try again.";
    if (error instanceof SocketTimeoutException || error instanceof SocketException)
      return "The connection stalled or dropped. Check the latest status before retrying a save.";
    // Other messages are cut to 180 characters, and an empty or null message becomes a generic
    // one.
    String m = error == null ? "Something went wrong" : error.getMessage();
    if (TextUtils.isEmpty(m)) m = "Something went wrong"; return m.length() > 180 ? m.substring(0,180) : m; }
  private void toast(String message) { Toast.makeText(this, message == null ? "" : message, Toast.LENGTH_LONG).show(); }
  /**
   * Either fine or coarse permission is enough.
   */
  private boolean hasLocationPermission() { return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
  /**
   * Asks for both permissions. The toast asks the user to tap again, because the lookup does not
   * resume by itself after the grant.
   */
  private void requestLocationPermission() { ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION); toast("Allow location, then tap Use current location again."); }

  /**
   * Writes coordinates with six decimals using Locale.US, so the separator is a dot whatever the
   * device language. When an address field is given, a reverse-geocoded line is filled in from the
   * background.
   */
  private void fillCurrentLocation(EditText latInput, EditText lngInput, EditText addressInput) {
    if (!hasLocationPermission()) { requestLocationPermission(); return; }
    toast("Fetching location...");
    fetchCurrentLocation(location -> {
      if (location == null) { toast("Location not ready. Turn on GPS and try again near the pin."); return; }
      latInput.setText(String.format(Locale.US, "%.6f", location.getLatitude()));
      lngInput.setText(String.format(Locale.US, "%.6f", location.getLongitude()));
      toast("Location added.");
      if (addressInput == null) return;
      background(() -> {
        String address = reverseAddress(location.getLatitude(), location.getLongitude());
        if (!TextUtils.isEmpty(address)) ui(() -> { addressInput.setText(address); toast("Possible address added. Edit before saving."); });
      });
    });
  }

  // Waits up to 7 seconds for a fresh fix, then falls back to the best last known location.
  private void fetchCurrentLocation(LocationDone done) {
    // A SecurityException or an unknown provider falls back to the last known fix, and any other
    // error reports null to the callback.
    try {
      LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
      if (manager == null) { done.ok(null); return; }
      Location fallback = bestLastLocation();
      String provider = null;
      // Provider preference is GPS, then network, then passive. With none enabled, the last known
      // fix is returned at once.
      if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) provider = LocationManager.GPS_PROVIDER;
      else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) provider = LocationManager.NETWORK_PROVIDER;
      else if (manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) provider = LocationManager.PASSIVE_PROVIDER;
      if (provider == null) { done.ok(fallback); return; }
      // delivered keeps the first fix and the 7 s timer from both calling done. Whichever runs
      // first wins and removes the listener.
      boolean[] delivered = {false};
      LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
          if (delivered[0]) return; delivered[0] = true; try { manager.removeUpdates(this); } catch (Exception ignored) {} done.ok(location);
        }
      };
      // Registered without a Looper argument, so updates arrive on the calling thread's looper;
      // the button handlers call this on the UI thread.
      manager.requestLocationUpdates(provider, 0, 0f, listener);
      // The timer is posted on a view. If neither root nor body exists, no timeout is set.
      View anchor = root == null ? body : root;
      if (anchor != null) anchor.postDelayed(() -> { if (delivered[0]) return; delivered[0] = true; try { manager.removeUpdates(listener); } catch (Exception ignored) {} done.ok(fallback); }, 7000);
    } catch (SecurityException | IllegalArgumentException ignored) { done.ok(bestLastLocation()); }
    catch (Exception ignored) { done.ok(null); }
  }

  /**
   * Picks the newest last-known fix by timestamp across the three providers. A provider that
   * throws is skipped.
   */
  private Location bestLastLocation() {
    try {
      LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
      if (manager == null) return null;
      Location best = null;
      for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
        try {
          Location candidate = manager.getLastKnownLocation(provider);
          if (candidate != null && (best == null || candidate.getTime() > best.getTime())) best = candidate;
        } catch (SecurityException | IllegalArgumentException ignored) {}
      }
      return best;
    } catch (Exception ignored) { return null; }
  }

  /**
   * Runs on a background thread. On Android 13 and later it uses the callback API, otherwise the
   * blocking call. It returns the first address line, else a join of feature, sub-locality,
   * locality and postal code, else empty on any failure.
   */
  private String reverseAddress(double latitude, double longitude) {
    try {
      Geocoder geocoder = new Geocoder(this, Locale.getDefault());
      List<Address> addresses;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) addresses = reverseAddressAsync(geocoder, latitude, longitude);
      else addresses = reverseAddressLegacy(geocoder, latitude, longitude);
      if (addresses == null || addresses.isEmpty()) return "";
      Address item = addresses.get(0); String line = item.getAddressLine(0);
      if (!TextUtils.isEmpty(line)) return line;
      return join(item.getFeatureName(), item.getSubLocality(), item.getLocality(), item.getPostalCode());
    } catch (Exception ignored) { return ""; }
  }
  @SuppressWarnings("deprecation")
  private List<Address> reverseAddressLegacy(Geocoder geocoder, double latitude, double longitude) throws Exception {
    return geocoder.getFromLocation(latitude, longitude, 1);
  }
  @RequiresApi(Build.VERSION_CODES.TIRAMISU)
  @SuppressWarnings("unchecked")
  private List<Address> reverseAddressAsync(Geocoder geocoder, double latitude, double longitude) {
    // A latch turns the callback into a blocking call that waits up to 6 seconds. On timeout,
    // holder still holds null and reverseAddress() returns empty.
    final List<Address>[] holder = new List[]{null}; final CountDownLatch latch = new CountDownLatch(1);
    geocoder.getFromLocation(latitude, longitude, 1, result -> { holder[0] = result; latch.countDown(); });
    try { latch.await(6, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    return holder[0];
  }

  /**
   * Lowercases, turns & into "and", replaces each run of other characters with one hyphen, and
   * trims hyphens; "St. Xavier's & Co" gives "st-xavier-s-and-co".
   */
  private String slug(String input) { if (input == null) return ""; return input.toLowerCase(Locale.ROOT).replace("&", " and ").replaceAll("[^a-z0-9]+", "-").replaceAll("^-+", "").replaceAll("-+$", "").replaceAll("-{2,}", "-"); }
  /**
   * The city slug comes from city or district, defaulting to patna. The centre slug comes from the
   * record, else from its name.
   */
  private void openPublicCentre(JSONObject c) { String city = slug(first(c, "city", "district")); if (TextUtils.isEmpty(city)) city = "patna"; String centreSlug = first(c, "slug", "centre_slug"); if (TextUtils.isEmpty(centreSlug)) centreSlug = slug(first(c, "name", "centre_name")); openUrl(BASE + "/exam-centres/" + city + "/" + centreSlug); }
  /**
   * Without a stored slug, builds one from the name plus the first eight id characters; name "SSC
   * CGL" with id "abcdef123456" gives "ssc-cgl-abcdef12".
   */
  private void openPublicExam(JSONObject exam) { String id = first(exam, "id", "exam_id"); String name = first(exam, "name", "exam_name", "title"); String token = TextUtils.isEmpty(id) ? "" : id.substring(0, Math.min(8, id.length())); String examSlug = first(exam, "examSlug", "exam_slug", "slug"); if (TextUtils.isEmpty(examSlug)) examSlug = slug(join(name, token)); openUrl(BASE + (TextUtils.isEmpty(examSlug) ? "/exams" : "/exams/" + examSlug)); }
  /**
   * An empty authority slug opens the general exams page.
   */
  private void openPublicAuthority(JSONObject exam) { String authority = first(exam, "exam_type", "authority_label", "authority"); String authoritySlug = slug(authority); openUrl(BASE + (TextUtils.isEmpty(authoritySlug) ? "/exams" : "/exams/authority/" + authoritySlug)); }
  /**
   * Opens the link in another app. When none can, the link is copied to the clipboard and a toast
   * says so.
   */
  private void openUrl(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) { ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); clipboard.setPrimaryClip(ClipData.newPlainText("Ralrevia link", url)); toast("Link copied."); } }
}
