/*
 * Checks the operations screens against the stub: home and health metrics, the three review
 * queues, publishing, module switches, incident moderation, the SOS desk and exam editing. Several
 * tests change the stub's state directly and then make the app fetch again, so the screen has to
 * show server values. Each action is checked both by its toast and by the record the stub holds
 * afterwards.
 */
package com.ralrevia.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class OperationsTest extends AppTestSupport {

  @Test public void homeMetricsComeFromTheServerState() throws Exception {
    signIn();
    // Centres is the centre total and Pending sums pending suggestions, rooms and access requests.
    // Rooms counts approved rooms, and SOS counts active cases.
    assertEquals("4", metric("Centres"));
    assertEquals("4", metric("Pending"));
    assertEquals("2", metric("Rooms"));
    assertEquals("1", metric("SOS"));
    // These edits change the stub's state directly, and tapping Home fetches the overview again,
    // so SOS drops to 0 and Pending rises to 5.
    stub.find("sos_cases", "id", "sos-0001").put("status", "resolved");
    stub.list("access_requests").put(new JSONObject().put("id", "a3000002").put("status", "pending"));
    tap("Home");
    waitFor("new metrics", () -> metric("SOS").equals("0"));
    assertEquals("5", metric("Pending"));
  }

  @Test public void healthShowsTheServerCheck() {
    signIn();
    tap("More");
    tap("Health");
    waitFor("health", () -> shows("Checked "));
    // Health shows db_ok as OK and the latency in milliseconds; its counts come from the same
    // overview computation.
    assertEquals("OK", metric("Database"));
    assertTrue(metric("Latency").endsWith("ms"));
    assertEquals("1", metric("Active SOS"));
    assertEquals("2", metric("Rooms"));
  }

  @Test public void reviewQueueApprovesAndRejectsEachKind() throws Exception {
    signIn();
    tap("Queue");
    waitFor("suggestions", () -> shows("2 pending items"));
    // Only pending suggestions are listed, so Old Centre must not appear.
    assertFalse(shows("Old Centre"));
    // The second Approve button belongs to the suggestion for centre c0a1b2c3-0002, and approving
    // it copies the suggested name, city, state and address onto that centre. The toast shows only
    // the first eight characters of the centre ID.
    tap(views("Approve").get(1));
    waitForToast("Approved. Centre c0a1b2c3 updated.");
    waitFor("reloaded queue", () -> shows("1 pending item"));
    JSONObject centre = stub.find("centres", "id", "c0a1b2c3-0002");
    assertEquals("Kendriya Vidyalaya No. 1 Kankarbagh", centre.getString("name"));
    assertEquals("Sector 5, Kankarbagh Colony, Patna 800020", centre.getString("address"));

    tap("Rooms");
    waitFor("rooms", () -> shows("1 pending item"));
    tap("Reject");
    waitForToast("Rejected. Refreshing queue.");
    waitFor("clean rooms queue", () -> shows("Queue is clean"));
    assertEquals("rejected", stub.find("rooms", "room_id", "r5000001").getString("status"));

    tap("Access");
    waitFor("access", () -> shows("Ravi Kumar"));
    tap("Approve");
    waitForToast("Approved. Refreshing queue.");
    assertEquals("approved", stub.find("access_requests", "id", "a3000001").getString("status"));
    tap("Home");
    // The four pending items, less the approved suggestion, the rejected room and the approved
    // request, leave 1.
    waitFor("pending count", () -> metric("Pending").equals("1"));
  }

  @Test public void publishStoresNoticeAndBlog() throws Exception {
    signIn();
    tap("Publish");
    tap("Publish notice");
    // An empty notice still reaches the stub, and the toast carries its 400 message.
    waitForToast("Title and message are required. (400)");
    type("Notice title", "Gate 2 closed");
    type("Notice message", "Use gate 1 at Patna Science College.");
    tap("Publish notice");
    waitForToast("Notice published.");
    JSONObject notice = stub.list("messages").getJSONObject(0);
    assertEquals("Gate 2 closed", notice.getString("title"));
    // The stub stores the body as sent, so surface=noticeboard is the app's value.
    assertEquals("noticeboard", notice.getString("surface"));
    type("Blog title", "Reporting time changes");
    type("Blog body", "Report 90 minutes early.");
    tap("Publish blog");
    waitForToast("Blog published.");
    assertEquals("Report 90 minutes early.", stub.list("blog_posts").getJSONObject(0).getString("content"));
  }

  @Test public void moduleTapFlipsItsState() throws Exception {
    signIn();
    tap("More");
    tap("Modules");
    waitFor("modules", () -> shows("Exam rooms"));
    assertEquals("Disabled", textBelow("Notice board"));
    // The tap sends is_enabled as a boolean; the stub answers 400 to anything else.
    tap("Exam rooms");
    waitForToast("Module updated.");
    waitFor("reloaded", () -> shows("Exam rooms") && "Disabled".equals(textBelow("Exam rooms")));
    assertFalse(stub.find("module_controls", "module_key", "rooms").getBoolean("is_enabled"));
    tap("SOS alerts");
    waitFor("closure title", () -> shows("SOS is paused for maintenance"));
  }

  /** The subtitle under a card's title. */
  private String textBelow(String title) {
    // The title sits two levels under its card, and the card's second child holds the subtitle.
    ViewGroup card = (ViewGroup) view(title).getParent().getParent();
    return ((TextView) card.getChildAt(1)).getText().toString();
  }

  @Test public void incidentsAreVerifiedOrHidden() throws Exception {
    signIn();
    tap("More");
    tap("Incidents");
    waitFor("incidents", () -> shows("Gate 2 closed"));
    // The stub leaves hidden incidents out of the list.
    assertFalse(shows("Spam report"));
    tap("Gate 2 closed");
    // Item 1 of the action list hides the incident, and item 0 verifies it.
    shadowOf(dialog()).clickOnItem(1);
    waitForToast("Hidden from feed.");
    waitFor("reloaded", () -> shows("Traffic jam on Bailey Road") && !shows("Gate 2 closed"));
    assertEquals("hidden", stub.find("incidents", "id", "i4000001").getString("status"));
    tap("Traffic jam on Bailey Road");
    shadowOf(dialog()).clickOnItem(0);
    waitForToast("Marked verified.");
  }

  @Test public void sosDeskResolvesOnlyActiveCases() throws Exception {
    signIn();
    tap("More");
    tap("Safety desk");
    waitFor("cases", () -> shows("SSC CGL Tier 2"));
    AlertDialog before = dialog();
    // A case that is not active opens no dialog, so the latest dialog is still the same object.
    tap("BPSC 70th CCE Prelims");
    assertEquals(before, dialog());
    tap("SSC CGL Tier 2");
    assertEquals("Resolve SOS case", shadowOf(dialog()).getTitle().toString());
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitForToast("SOS case resolved.");
    // Two Closed labels: the case that was already closed, plus the one just resolved.
    waitFor("closed", () -> views("Closed").size() == 2);
    assertEquals("resolved", stub.find("sos_cases", "id", "sos-0001").getString("status"));
  }

  @Test public void examsAreCreatedEditedAndOpened() throws Exception {
    signIn();
    tap("More");
    tap("Exams");
    waitFor("exams", () -> shows("SSC CGL Tier 2"));
    tap("Add exam");
    type("Exam name", "CTET December");
    type("Authority", "CBSE");
    type("Exam date YYYY-MM-DD", "2031-12-14");
    tap("Create exam");
    waitForToast("Exam created.");
    waitFor("new exam listed", () -> shows("CTET December"));
    JSONObject created = stub.find("exams", "name", "CTET December");
    // The stub merges the body as sent, so approved and active are values the app sends.
    assertEquals("approved", created.getString("status"));
    assertTrue(created.getBoolean("is_active"));

    tap("SSC CGL Tier 2");
    // FALSE in capitals must still save as false.
    type("Active true/false", "FALSE");
    tap("Save exam");
    waitForToast("Exam saved.");
    assertFalse(stub.find("exams", "id", "e7f00002-bb").getBoolean("is_active"));
    waitFor("reloaded exams", () -> shows("SSC CGL Tier 2"));
    tap("SSC CGL Tier 2");
    tap("Public exam");
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    assertEquals(stub.base + "/exams/ssc-cgl-tier-2", page.getDataString());
    tap("Authority");
    assertEquals(stub.base + "/exams/authority/ssc", shadowOf(activity).getNextStartedActivity().getDataString());
  }
}
