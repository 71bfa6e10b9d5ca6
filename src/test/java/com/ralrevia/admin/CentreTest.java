/*
 * Exercises the centre screens end to end: search, the full overview, creating and editing a
 * centre, the exam picker, location filling, the candidate guide, nearby places, source proof,
 * media uploads and the public page link. Most tests start from openScienceCollege and then check
 * both what the screen shows and what the stub's in-memory state holds after the app's calls. Some
 * tests change the seeded lists before signing in, so the app's first load already sees the
 * change. HostGeocoder applies only to the test whose Config names it.
 */
package com.ralrevia.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CentreTest extends AppTestSupport {
  /**
   * ID of Patna Science College in the seed state; it is used both in the by-ID search and in the
   * profile PATCH path.
   */
  private static final String SCIENCE = "c0a1b2c3-0001";

  /**
   * Returns the live object from the stub's state, so reads made later see every change the app's
   * calls made to it.
   */
  private JSONObject centre(String id) { return stub.find("centres", "id", id); }

  /** Signs in, finds Patna centres and opens Patna Science College's overview. */
  private void openScienceCollege() {
    signIn();
    tap("Centres");
    tap("Patna");
    waitFor("results", () -> shows("Patna Science College"));
    tap("Patna Science College");
    waitFor("overview", () -> shows("Candidate guide"));
  }


  @Test public void searchFindsWholeFieldMatchesOnly() {
    signIn();
    tap("Centres");
    type("Name, city, locality, pincode or ID", "P");
    tap("Search centres");
    // The toast is read without waiting, so a one-letter query is refused during the tap itself,
    // before any answer could arrive.
    assertEquals("Type at least 2 letters.", toast());
    tap("Patna");
    waitFor("results", () -> shows("2 centres found"));
    // With strict=1 the stub matches a whole field, ignoring case, against name, city, pincode, ID
    // or profile area_locality; limit=30 caps the rows.
    assertTrue(stub.requests.contains("GET /api/search-centres?q=Patna&field=all&limit=30&strict=1"));
    assertEquals(2, views("Active").size());
    assertEquals(1, views("Missing").size());
    // "Patna Sci" is only part of a name and equals no field, so the strict search finds nothing.
    type("Name, city, locality, pincode or ID", "Patna Sci");
    tap("Search centres");
    waitFor("empty result", () -> shows("No centre found"));
    // This must equal one centre's area_locality, ignoring case, so exactly one result is
    // expected.
    type("Name, city, locality, pincode or ID", "kankarbagh");
    tap("Search centres");
    waitFor("locality match", () -> shows("1 centres found") && shows("Kendriya Vidyalaya Kankarbagh"));
  }

  @Test public void openingAResultLoadsTheFullCentre() {
    openScienceCollege();
    // Opening a result fetches the centre again by ID, because the stub returns the whole stored
    // centre for an ID but only nine fields per row in a list.
    assertTrue(stub.requests.contains("GET /api/search-centres?id=" + SCIENCE));
    assertTrue(shows("Patna - Bihar"));
    assertTrue(shows("Ashok Rajpath, Patna 800005"));
    // Any mix of Ready and Active labels is accepted, as long as there are two in total.
    assertEquals(2, views("Ready").size() + views("Active").size());
  }

  @Test public void addCentreChecksTheFormThenCreatesTheCentre() throws Exception {
    signIn();
    tap("Centres");
    tap("Add centre");
    tap("Create centre");
    // Read straight after the tap, so the empty form is checked on the device before any request.
    assertTrue(shows("Enter the centre name, full address, city and state."));
    type("Centre name", "Magadh Mahila College");
    type("Full address, including PIN code", "Naya Tola, Patna 800001");
    type("City", "Patna");
    type("State", "Bihar");
    type("Latitude", "25.61");
    tap("Create centre");
    // A single coordinate is refused, and so is 185.1, which lies outside the longitude range;
    // count confirms that no create reached the stub.
    assertTrue(shows("Enter both valid coordinates or leave both blank."));
    type("Longitude", "185.1");
    tap("Create centre");
    assertTrue(shows("Enter both valid coordinates or leave both blank."));
    assertEquals(0, count("POST /api/admin/centres"));
    type("Longitude", "85.14");
    tap("Create centre");
    // After creating the centre, the app saves the profile with one PATCH for the new ID.
    waitForToast("Centre created.");
    waitFor("overview", () -> shows("Candidate guide") && shows("Magadh Mahila College"));
    JSONObject created = stub.find("centres", "name", "Magadh Mahila College");
    assertEquals(25.61, created.getDouble("latitude"), 1e-9);
    // The stub copies exam_name as sent and starts the profile with an empty exam_names list, so
    // General is the app's value when nothing is picked.
    assertEquals("General", created.getString("exam_name"));
    assertEquals(0, created.getJSONObject("profile").getJSONArray("exam_names").length());
    assertEquals(1, count("PATCH /api/admin/centre-profiles/" + created.getString("id")));
  }

  @Test public void editDetailsChecksThePinAndClearsBlanks() throws Exception {
    openScienceCollege();
    tap("Centre details");
    assertEquals("800005", input("PIN code").getText().toString());
    // Four digits are refused; the next steps show that a blank PIN is accepted instead.
    type("PIN code", "8000");
    tap("Save details");
    assertTrue(shows("PIN code must contain six digits."));
    type("PIN code", "");
    type("UDISE code (schools)", "10280101405");
    // The stub's updateCentre touches only keys present in the request, so clearing the seeded
    // coordinates needs the app to send latitude and longitude as JSON null, which isNull then
    // reports.
    type("Latitude", "");
    type("Longitude", "");
    tap("Save details");
    waitForToast("Details saved.");
    waitFor("overview", () -> shows("Candidate guide"));
    assertTrue(shows("Missing"));
    JSONObject centre = centre(SCIENCE);
    assertEquals("", centre.getString("pincode"));
    assertEquals("10280101405", centre.getString("udise_code"));
    assertTrue(centre.isNull("latitude") && centre.isNull("longitude"));
  }

  /** The exam names the picker lists, in order. */
  private List<String> examChoices() {
    List<String> names = new ArrayList<>();
    // Each checkbox shows the exam name, then a subtitle on a second line; only the first line is
    // kept.
    for (TextView view : textViews()) if (view instanceof CheckBox) names.add(view.getText().toString().split("\n")[0]);
    return names;
  }

  @Test public void examPickerPagesSortsFiltersAndSaves() throws Exception {
    JSONArray exams = stub.list("exams");
    // 520 extra exams make the directory larger than one 500-exam page, so the picker must also
    // ask for offset=500. Those 520 plus the five seeded exams give the 525 the picker reports.
    for (int i = 0; i < 520; i++) exams.put(new JSONObject().put("id", "bulk-" + i).put("name", "Old Board Exam " + i).put("exam_date", "2020-01-01"));
    centre(SCIENCE).getJSONObject("profile").put("exam_names", new JSONArray().put("BPSC 70th CCE Prelims").put("Retired Exam"));
    openScienceCollege();
    tap("Centre details");
    // The picker button's text holds the count and then each saved name on its own line.
    tap("2 selected  \u25be\nBPSC 70th CCE Prelims\nRetired Exam");
    waitFor("directory", () -> shows("525 directory exams"));
    assertTrue(stub.requests.contains("GET /api/admin/exams?offset=500"));
    // Retired Exam matches no directory exam, so it comes first and is marked as a previously
    // saved value; the five seeded exams follow before any bulk ones.
    assertEquals(List.of("Retired Exam", "Bihar Police Constable", "SSC CGL Tier 2", "RRB NTPC Graduate", "JSSC CGL", "BPSC 70th CCE Prelims"), examChoices().subList(0, 6));
    assertTrue(views("Retired Exam\nPreviously saved value").get(0) instanceof CheckBox);
    type("Search exam, authority or year", "ssc");
    // The filter matches "ssc" inside names, ignoring case, so both SSC CGL Tier 2 and JSSC CGL
    // remain.
    assertEquals(List.of("SSC CGL Tier 2", "JSSC CGL"), examChoices());
    ((CheckBox) views("SSC CGL Tier 2\nSSC - Tier 2 - 2030-01-18").get(0)).setChecked(true);
    // The dialog is cancelled with a box ticked, and the reopened picker is then cleared with the
    // neutral button.
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    tap("2 selected  \u25be\nBPSC 70th CCE Prelims\nRetired Exam");
    waitFor("directory", () -> shows("525 directory exams"));
    // The neutral button clears every tick but leaves the dialog open, since a box is ticked again
    // right after.
    dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    assertTrue(shows("0 selected"));
    ((CheckBox) views("SSC CGL Tier 2\nSSC - Tier 2 - 2030-01-18").get(0)).setChecked(true);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(shows("1 selected  \u25be\nSSC CGL Tier 2"));
    tap("Save details");
    waitForToast("Details saved.");
    // Only the newly ticked name is saved; both earlier names were dropped by the clear.
    assertEquals("[\"SSC CGL Tier 2\"]", centre(SCIENCE).getJSONObject("profile").getJSONArray("exam_names").toString());
  }

  /** The host's Geocoder, answering the app's own instance with a set address. */
  @Implements(Geocoder.class)
  public static class HostGeocoder {
    /**
     * Shared by every Geocoder instance; the test sets it before the second tap.
     */
    static List<Address> addresses = Collections.emptyList();

    /**
     * Calls the listener at once, on the calling thread, with the set list, whatever coordinates
     * and max are given.
     */
    @Implementation protected void getFromLocation(double latitude, double longitude, int max, Geocoder.GeocodeListener listener) {
      listener.onGeocode(addresses);
    }
  }

  /**
   * HostGeocoder is active only in this test, and the first tap runs before the location
   * permission has been granted.
   */
  @Config(shadows = HostGeocoder.class)
  @Test public void currentLocationFillsThePinAndThePoiAddress() {
    openScienceCollege();
    tap("MAP");
    tap("Use current location");
    assertEquals("Allow location, then tap Use current location again.", toast());
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    // The GPS provider is enabled so that the simulated fix can answer the app's request;
    // simulateLocation hands it to listeners registered with this manager.
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Address address = new Address(Locale.getDefault());
    address.setAddressLine(0, "Ashok Rajpath, Patna 800005");
    HostGeocoder.addresses = Collections.singletonList(address);
    tap("Use current location");
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(25.6212345);
    fix.setLongitude(85.1698765);
    shadowOf(manager).simulateLocation(fix);
    idle();
    // The coordinates show six decimals: 25.6212345 appears as 25.621235 and 85.1698765 as
    // 85.169877.
    assertEquals("25.621235", input("Latitude").getText().toString());
    assertEquals("85.169877", input("Longitude").getText().toString());
    waitFor("address", () -> input("POI address").getText().toString().equals("Ashok Rajpath, Patna 800005"));
  }

  @Test public void candidateGuideSavesOnlyChangedFields() throws Exception {
    openScienceCollege();
    tap("GUIDE");
    tap("Gate and reporting");
    assertEquals("Enter from the Ashok Rajpath gate.", input("Entry gate and entrance instructions").getText().toString());
    tap("Save section");
    // A section with no edits is refused with a message.
    assertTrue(shows("No changes to save."));
    type("Nearby landmark", "Opposite Patna University main gate");
    tap("Save section");
    waitFor("saved", () -> shows("Saved. Preview the public page from the centre overview."));
    JSONObject profile = centre(SCIENCE).getJSONObject("profile");
    assertEquals("Opposite Patna University main gate", profile.getString("landmark"));
    // The untouched gate text keeps its seeded value, because the stub merges only the keys the
    // request carries.
    assertEquals("Enter from the Ashok Rajpath gate.", profile.getString("entry_gate_info"));

    tap("Back");
    tap("Classification and verification");
    assertEquals("2026-11-02", input("Date checked (YYYY-MM-DD)").getText().toString());
    tap("Centre type\nCollege  - tap to change");
    // Item 0 of the centre-type list stores as school, while management_type and last_verified_at
    // keep the values the form loaded.
    shadowOf(dialog()).clickOnItem(0);
    tap("Save section");
    waitFor("saved", () -> shows("Saved. Preview the public page from the centre overview."));
    // profile is the live object that the stub merged the second save into, so it can be read
    // again without a new lookup.
    assertEquals("school", profile.getString("centre_type"));
    assertEquals("government", profile.getString("management_type"));
    assertEquals("2026-11-02T10:15:00Z", profile.getString("last_verified_at"));
  }

  @Test public void nearbyPlaceIsStoredAndMapOpens() throws Exception {
    openScienceCollege();
    tap("MAP");
    tap("POI type\nGate  - tap to change");
    // Item 2 of the POI-type list is stored as atm.
    shadowOf(dialog()).clickOnItem(2);
    tap("Add POI");
    // With no name, the stub answers 400, and the toast shows its message followed by the status.
    waitForToast("POI name is required. (400)");
    type("POI name", "SBI ATM Ashok Rajpath");
    tap("Add POI");
    waitForToast("POI added. Add another or return to centre details.");
    JSONObject poi = stub.list("pois").getJSONObject(0);
    assertEquals("atm", poi.getString("poi_type"));
    assertEquals(SCIENCE, poi.getString("centre_id"));
    // The name field is emptied after a successful add, ready for another place.
    assertEquals("", input("POI name").getText().toString());
    tap("Open map to confirm pin");
    // The map link is built from the centre's stored coordinates joined by a URL-encoded comma.
    assertEquals("https://www.google.com/maps/search/?api=1&query=25.6207%2C85.1683", shadowOf(activity).getNextStartedActivity().getDataString());
    type("Longitude", "");
    tap("Open map to confirm pin");
    assertEquals("Add latitude and longitude first.", toast());
  }

  @Test public void sourceProofNeedsAuthorityTitleAndUrl() throws Exception {
    openScienceCollege();
    tap("PROOF");
    type("Authority, e.g. BPSC, SSC, RRB", "BPSC");
    tap("Add source");
    // Read without waiting, and worded differently from the stub's message, so the app refuses on
    // the device before sending anything.
    assertEquals("Authority, title, and source URL are required.", toast());
    type("Source title", "70th CCE centre list");
    type("Source URL", "https://bpsc.example/notice.pdf");
    tap("Add source");
    waitForToast("Source added. Add another or return to centre details.");
    JSONObject source = stub.list("sources").getJSONObject(0);
    // The test set neither field, so these values are the form's defaults sent in the request.
    assertEquals("official-notice", source.getString("source_type"));
    assertEquals("medium", source.getString("confidence"));
    assertEquals("BPSC", source.getString("authority_name"));
  }

  @Test public void pickedMediaUploadsAndSavesWithCaptions() throws Exception {
    openScienceCollege();
    tap("MEDIA");
    assertEquals("Main gate", input("Gate").getText().toString());
    tap("Pick photos (up to 100 MB each)");
    Intent picker = shadowOf(activity).getNextStartedActivity();
    // The photo picker must allow several files at once.
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    File dir = Files.createTempDirectory("picked").toFile();
    File road = new File(dir, "road.jpg"), hall = new File(dir, "hall.png");
    Files.write(road.toPath(), new byte[]{1, 2, 3, 4, 5});
    Files.write(hall.toPath(), new byte[]{9, 8, 7});
    ClipData clip = ClipData.newRawUri("photos", Uri.fromFile(road));
    // gone.jpg is never written, so that item cannot be read; the result is two photos saved and
    // one failed.
    clip.addItem(new ClipData.Item(Uri.fromFile(new File(dir, "gone.jpg"))));
    clip.addItem(new ClipData.Item(Uri.fromFile(hall)));
    Intent result = new Intent();
    result.setClipData(clip);
    // Each readable file asks the stub for a grant and then PUTs to the signed URL, whose body
    // must be exactly the granted size.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    waitForToast("2 photos saved. 1 failed - pick those again.");
    JSONObject centre = centre(SCIENCE);
    JSONArray urls = centre.getJSONArray("photo_urls");
    // Three URLs: the seeded photo followed by road.jpg and hall.png, so entry 1 is the five-byte
    // road.jpg.
    assertEquals(3, urls.length());
    try (InputStream in = new URL(urls.getString(1)).openStream()) { assertEquals(5, in.readAllBytes().length); }
    assertEquals("Main gate", centre.getJSONArray("photo_metadata").getJSONObject(0).getString("label"));

    // Appending a fourth URL adds a fourth caption row, named after its file.
    type("Photo URLs, one per line", input("Photo URLs, one per line").getText() + "\nhttps://cdn.example/side.jpg");
    assertEquals(1, views("4. side.jpg").size());
    type("Campus", "Side lane");
    tap("Save media");
    waitForToast("Media saved.");
    // The caption typed in the Campus field lands on the fourth photo's metadata, at index 3.
    assertEquals("Side lane", centre.getJSONArray("photo_metadata").getJSONObject(3).getString("label"));

    tap("Pick video (up to 100 MB)");
    Intent videoPicker = shadowOf(activity).getNextStartedActivity();
    // A single video comes back through setData, not ClipData, and road.jpg's bytes serve as the
    // video.
    shadowOf(activity).receiveResult(videoPicker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(road)));
    waitForToast("Video saved.");
    // The video URL points at the stub's /media/ path, and the photo list keeps its four entries.
    assertTrue(centre.getString("video_url").startsWith(stub.base + "/media/"));
    assertEquals(4, centre.getJSONArray("photo_urls").length());
  }

  @Test public void previewOpensThePublicPage() {
    openScienceCollege();
    tap("Preview public page");
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    assertEquals(stub.base + "/exam-centres/patna/patna-science-college", page.getDataString());
  }
}
