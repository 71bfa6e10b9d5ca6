/*
 * Covers the admin session: the login screen, signing in, keeping the session across a relaunch,
 * expiry and logout. AdminSessionStore.read gives the cookie from the app's preferences, and the
 * tests compare it with what the stub received and with the raw stored value.
 */
package com.ralrevia.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;

public class SessionTest extends AppTestSupport {

  private SharedPreferences prefs() { return activity.getSharedPreferences("ralrevia_admin_native", Context.MODE_PRIVATE); }

  @Test public void launchWithoutSessionShowsLoginAndEmptyFieldSendsNothing() {
    launch();
    assertTrue(shows("Admin login"));
    input("Username"); input("Password");
    type("Username", USER);
    tap("Sign in");
    assertEquals("Username and password required.", toast());
    // With the password blank, not a single request reaches the stub.
    assertTrue(stub.requests.isEmpty());
  }

  @Test public void signInOpensHomeAndKeepsTheCookieEncrypted() {
    signIn();
    assertTrue(shows("Asha Verma"));
    view("Logout");
    String cookie = AdminSessionStore.read(prefs());
    assertTrue(cookie.startsWith("ralrevia_admin_session="));
    String stored = prefs().getString("admin_cookie_encrypted", "");
    // The stored value must not contain the session token in plain text.
    assertFalse(stored.contains(cookie.substring(cookie.indexOf('=') + 1)));
    assertEquals("Asha Verma", prefs().getString("admin_name", null));
  }

  @Test public void wrongPasswordToastsTheServerMessage() {
    launch();
    type("Username", USER);
    type("Password", "guess");
    TextView signIn = view("Sign in");
    tap("Sign in");
    // The button is disabled during sign-in and re-enabled with its label restored once the 403
    // arrives.
    waitFor("sign in enabled again", signIn::isEnabled);
    assertEquals("Sign in", signIn.getText().toString());
    assertEquals("Invalid username or password. (403)", toast());
    assertTrue(shows("Admin login"));
  }

  @Test public void relaunchKeepsTheSessionAndSendsItsCookie() {
    signIn();
    String cookie = AdminSessionStore.read(prefs());
    relaunch();
    assertTrue(shows("Admin cockpit"));
    // The relaunched activity loads the overview again with the kept cookie, which makes two
    // overview calls in total.
    waitFor("overview", () -> count("GET /api/admin/overview") == 2);
    assertTrue(stub.lastCookie.contains(cookie));
  }

  @Test public void expiredSessionReturnsToLogin() {
    signIn();
    // With every session cleared, the next call gets 401 from the stub, and the app must then drop
    // the stored cookie.
    stub.expireSessions();
    tap("Home");
    waitFor("login", () -> shows("Session expired. Sign in again."));
    assertNull(AdminSessionStore.read(prefs()));
  }

  @Test public void logoutEndsTheSession() {
    signIn();
    tap("Logout");
    waitFor("login", () -> shows("Admin login"));
    assertEquals(1, count("POST /api/admin/logout"));
    assertNull(AdminSessionStore.read(prefs()));
    assertNull(prefs().getString("admin_name", null));
    stub.requests.clear();
    launch();
    assertTrue(shows("Admin login"));
  }
}
