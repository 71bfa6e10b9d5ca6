package com.ralrevia.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionTest extends AppTestSupport {

  @Test public void launchWithoutSessionShowsLoginAndEmptyFieldSendsNothing() {
    launch();
    assertTrue(shows("Admin login"));
    view("Username"); view("Password");
    type("Username", USER);
    tap("Sign in");
    assertEquals("Username and password required.", toast());
    assertTrue(stub.requests.isEmpty());
  }
}
