/*
 * Boots the app's launcher activity in Robolectric on a fixed 360x760dp xhdpi screen with native
 * graphics. It then dumps what that screen shows: each visible, non-empty text to standard output,
 * depth first, and a full-window render as a PNG. AdminApiStub.shared() also puts the server's
 * address in the ralrevia.base system property, so it has to run before the activity is built.
 */
package com.ralrevia.admin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrevia.stub.AdminApiStub;
import com.ralrevia.stub.AndroidKeyStoreStandIn;
import com.ralrevia.stub.HostHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the manifest's launcher activity under Robolectric (the Android host here),
 * with the stub admin API on this machine as its API base and the AndroidKeyStore stand-in
 * installed, prints the texts of its first screen and writes target/launch.png. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Launch {
  @Test public void start() throws Exception {
    AdminApiStub stub = AdminApiStub.shared();
    AndroidKeyStoreStandIn.install();
    HostHttp.allowPatch();
    System.out.println("Stub admin API at " + stub.base);
    // The intent comes from the package manager, so the activity starts with the manifest's
    // launcher action and category rather than with a bare intent.
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    View screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get().getWindow().getDecorView();
    // Idling the main looper runs the work the activity posted during setup, so the printout and
    // the image show the screen after those steps.
    shadowOf(Looper.getMainLooper()).idle();
    print(screen);
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and the target folder must already exist
    // because FileOutputStream does not create folders.
    File png = new File("target/launch.png");
    try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Screen written to " + png.getAbsolutePath());
    AndroidKeyStoreStandIn.remove();
  }

  private static void print(View view) {
    // An invisible or gone view is skipped together with its whole subtree, and empty texts such
    // as blank inputs are left out; children print in child-index order.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println("  " + ((TextView) view).getText());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}
