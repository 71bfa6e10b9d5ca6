/*
 * Serves each request on the JDK server's thread. handle records the request line and the cookie,
 * then, holding the instance lock, either returns stored media or routes the call to a JSON
 * answer. A Failure becomes its status with a JSON message body, and any other exception becomes
 * 400 with the exception text. State is changed in place, so objects from list and find change as
 * the app calls.
 */
package com.ralrevia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the exam-centre admin API that MainActivity calls at BASE. It serves the endpoints
 * the app uses on 127.0.0.1 with the JDK's HTTP server, from in-memory state loaded from
 * seed.json beside it: an admin session cookie, centres with profiles, exams, review queues,
 * module controls, incidents and SOS cases. Every answer is computed from that state and the
 * request. Media grants point at this server's own signed upload URLs.
 */
public final class AdminApiStub {
  private static final String COOKIE = "ralrevia_admin_session";
  private static final int EXAM_PAGE = 500;
  private static final long MAX_MEDIA_BYTES = 100L * 1024L * 1024L;
  private static AdminApiStub shared;

  public final String base;
  /** "METHOD /path?query" of every request, in arrival order. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  /** The Cookie header of the latest request, or null. */
  public volatile String lastCookie;
  private JSONObject state;
  private final HttpServer server;
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private final Map<String, String> createdByRequest = new HashMap<>();
  private final Map<String, byte[]> media = new ConcurrentHashMap<>();
  private final Map<String, String> mediaTypes = new ConcurrentHashMap<>();
  private final byte[] signingKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

  private AdminApiStub() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    reset();
    server.createContext("/", this::handle);
    server.start();
  }

  /** One server for the whole run; the app's API base setting points at it. */
  public static synchronized AdminApiStub shared() throws IOException {
    if (shared == null) {
      shared = new AdminApiStub();
      System.setProperty("ralrevia.base", shared.base);
    }
    return shared;
  }

  /** Loads the seed data again and ends every session. */
  public synchronized void reset() throws IOException {
    try (InputStream in = AdminApiStub.class.getResourceAsStream("seed.json")) {
      state = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new IOException("seed.json unreadable", e);
    }
    sessions.clear();
    createdByRequest.clear();
    media.clear();
    mediaTypes.clear();
    requests.clear();
    lastCookie = null;
  }

  /** Ends every session on the server, as an expiry would. */
  public void expireSessions() { sessions.clear(); }

  public synchronized JSONArray list(String name) { return state.optJSONArray(name); }

  public synchronized JSONObject find(String list, String key, String value) { return find(state.optJSONArray(list), key, value); }

  private static final class Failure extends Exception {
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }

  private void handle(HttpExchange x) throws IOException {
    String method = x.getRequestMethod();
    String path = x.getRequestURI().getPath();
    String rawQuery = x.getRequestURI().getRawQuery();
    byte[] raw = x.getRequestBody().readAllBytes();
    lastCookie = x.getRequestHeaders().getFirst("Cookie");
    requests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
    int status = 200;
    String type = "application/json";
    byte[] out;
    try {
      synchronized (this) {
        if (path.startsWith("/media/")) {
          String key = path.substring(7);
          out = media.get(key);
          if (out == null) throw new Failure(404, "No such media.");
          type = mediaTypes.get(key);
        } else {
          out = route(x, method, path, query(rawQuery), raw).toString().getBytes(StandardCharsets.UTF_8);
        }
      }
    } catch (Failure f) {
      status = f.status;
      out = message(f.getMessage());
    } catch (Exception e) {
      status = 400;
      out = message("Bad request: " + e.getMessage());
    }
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    if (out.length > 0) x.getResponseBody().write(out);
    x.close();
  }

  private static byte[] message(String text) {
    return new JSONObject(Map.of("message", text)).toString().getBytes(StandardCharsets.UTF_8);
  }

  private Object route(HttpExchange x, String method, String path, Map<String, String> q, byte[] raw) throws Exception {
    if (method.equals("PUT") && path.startsWith("/uploads/")) return upload(path.substring(9), q, raw);
    JSONObject in = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
    String call = method + " " + path;
    if (call.equals("POST /api/admin/login")) return login(x, in);
    if (call.equals("POST /api/admin/logout")) {
      sessions.remove(session(x));
      return new JSONObject().put("ok", true);
    }
    if (!sessions.contains(session(x))) throw new Failure(401, "Sign in required.");
    Matcher m;
    if (call.equals("GET /api/admin/overview")) return overview();
    if (call.equals("GET /api/admin/health")) {
      long started = System.nanoTime();
      JSONObject counts = overview();
      return new JSONObject().put("db_ok", true).put("db_latency_ms", (int) ((System.nanoTime() - started) / 1_000_000))
        .put("active_sos", counts.getInt("active_sos")).put("rooms", counts.getInt("rooms"))
        .put("checked_at", Instant.now().toString());
    }
    if (call.equals("GET /api/search-centres")) return searchCentres(q);
    if (call.equals("POST /api/admin/centres")) return createCentre(in);
    if ((m = match("PATCH /api/admin/centres/([^/]+)", call)) != null) return new JSONObject().put("centre", updateCentre(centre(m.group(1)), in));
    if ((m = match("PATCH /api/admin/centre-profiles/([^/]+)", call)) != null) {
      JSONObject centre = centre(m.group(1));
      JSONObject profile = centre.optJSONObject("profile");
      if (profile == null) centre.put("profile", profile = new JSONObject());
      return new JSONObject().put("profile", merge(profile, in));
    }
    if (call.equals("GET /api/admin/exams")) return exams(q);
    if (call.equals("POST /api/admin/exams")) {
      required(in, "Exam name is required.", "name");
      String id = UUID.randomUUID().toString();
      JSONObject exam = merge(new JSONObject().put("id", id).put("slug", slug(in.optString("name")) + "-" + id.substring(0, 8)), in);
      state.getJSONArray("exams").put(exam);
      return new JSONObject().put("exam", exam);
    }
    if ((m = match("PATCH /api/admin/exams/([^/]+)", call)) != null) {
      JSONObject exam = existing("exams", "id", m.group(1), "Exam not found.");
      in.remove("id");
      return new JSONObject().put("exam", merge(exam, in));
    }
    if (call.equals("POST /api/admin/centre-pois")) {
      centre(in.optString("centre_id"));
      required(in, "POI name is required.", "poi_label");
      return new JSONObject().put("poi", store("pois", in));
    }
    if (call.equals("POST /api/admin/centre-sources")) {
      centre(in.optString("centre_id"));
      required(in, "Authority, title and URL are required.", "authority_name", "source_title", "source_url");
      return new JSONObject().put("source", store("sources", in));
    }
    if (call.equals("POST /api/admin/centre-media")) return grant(in);
    if (call.equals("GET /api/admin/centre-suggestions")) return pending("suggestions", "suggestions", q);
    if (call.equals("GET /api/admin/rooms")) return pending("rooms", "rooms", q);
    if (call.equals("GET /api/admin/access-requests")) return pending("access_requests", "requests", q);
    if ((m = match("POST /api/admin/centre-suggestions/([^/]+)/(approve|reject)", call)) != null) {
      JSONObject suggestion = review(existing("suggestions", "id", m.group(1), "Suggestion not found."), m.group(2));
      JSONObject result = new JSONObject().put("status", suggestion.getString("status"));
      if (m.group(2).equals("approve")) result.put("centre_id", applySuggestion(suggestion));
      return result;
    }
    if ((m = match("POST /api/rooms/(approve|reject)", call)) != null) {
      review(existing("rooms", "room_id", in.optString("room_id"), "Room not found."), m.group(1));
      return new JSONObject().put("status", reviewed(m.group(1)));
    }
    if ((m = match("POST /api/admin/access-requests/([^/]+)/(approve|reject)", call)) != null) {
      review(existing("access_requests", "id", m.group(1), "Access request not found."), m.group(2));
      return new JSONObject().put("status", reviewed(m.group(2)));
    }
    if (call.equals("POST /api/admin/messages")) {
      required(in, "Title and message are required.", "title", "message");
      return new JSONObject().put("notice", store("messages", in));
    }
    if (call.equals("POST /api/admin/blog-posts")) {
      required(in, "Title and content are required.", "title", "content");
      return new JSONObject().put("post", store("blog_posts", in.put("slug", slug(in.optString("title")))));
    }
    if (call.equals("GET /api/admin/module-controls")) return new JSONObject().put("items", state.getJSONArray("module_controls"));
    if ((m = match("PATCH /api/admin/module-controls/([^/]+)", call)) != null) {
      JSONObject module = existing("module_controls", "module_key", m.group(1), "Module not found.");
      if (!(in.opt("is_enabled") instanceof Boolean)) throw new Failure(400, "is_enabled must be true or false.");
      return new JSONObject().put("item", module.put("is_enabled", in.getBoolean("is_enabled")));
    }
    if (call.equals("GET /api/incidents")) {
      JSONArray visible = new JSONArray();
      for (JSONObject incident : each(state.getJSONArray("incidents"))) if (!"hidden".equals(incident.optString("status"))) visible.put(incident);
      return new JSONObject().put("incidents", visible);
    }
    if ((m = match("POST /api/incidents/([^/]+)/moderate", call)) != null) {
      JSONObject incident = existing("incidents", "id", m.group(1), "Incident not found.");
      String action = in.optString("action");
      if (!action.equals("verified") && !action.equals("hidden")) throw new Failure(400, "Unknown moderation action.");
      return new JSONObject().put("incident", incident.put("status", action));
    }
    if (call.equals("GET /api/admin/sos/cases")) return new JSONObject().put("cases", state.getJSONArray("sos_cases"));
    if ((m = match("POST /api/admin/sos/cases/([^/]+)/resolve", call)) != null) {
      JSONObject sos = existing("sos_cases", "id", m.group(1), "SOS case not found.");
      if (!"active".equals(sos.optString("status"))) throw new Failure(409, "SOS case is already closed.");
      return new JSONObject().put("case", sos.put("status", "resolved").put("resolved_at", Instant.now().toString()));
    }
    throw new Failure(404, "No route for " + call);
  }

  private JSONObject login(HttpExchange x, JSONObject in) throws Exception {
    JSONObject admin = state.getJSONObject("admin");
    if (!admin.getString("username").equals(in.optString("username")) || !admin.getString("password").equals(in.optString("password"))) {
      throw new Failure(403, "Invalid username or password.");
    }
    String token = UUID.randomUUID().toString();
    sessions.add(token);
    // Not HttpOnly: the JDK's HttpURLConnection hides such cookies from the app under a CookieHandler.
    x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; SameSite=Lax");
    return new JSONObject().put("username", admin.getString("username")).put("display_name", admin.getString("display_name"));
  }

  /** The session value of any Cookie header of the request, or "". */
  private static String session(HttpExchange x) {
    List<String> headers = x.getRequestHeaders().get("Cookie");
    if (headers != null) for (String header : headers) for (String pair : header.split(";")) {
      String[] parts = pair.trim().split("=", 2);
      if (parts.length == 2 && parts[0].equals(COOKIE) && !parts[1].isEmpty()) return parts[1];
    }
    return "";
  }

  private JSONObject overview() throws Exception {
    int active = 0, rooms = 0;
    for (JSONObject sos : each(state.getJSONArray("sos_cases"))) if ("active".equals(sos.optString("status"))) active++;
    for (JSONObject room : each(state.getJSONArray("rooms"))) if ("approved".equals(room.optString("status"))) rooms++;
    return new JSONObject().put("centres", state.getJSONArray("centres").length())
      .put("pending_suggestions", countPending("suggestions")).put("pending_rooms", countPending("rooms"))
      .put("pending_access_requests", countPending("access_requests")).put("rooms", rooms).put("active_sos", active);
  }

  private int countPending(String list) {
    int count = 0;
    for (JSONObject item : each(state.optJSONArray(list))) if ("pending".equals(item.optString("status"))) count++;
    return count;
  }

  /** q matches name, city, locality, pincode or ID: whole field ignoring case when strict=1, else a part of one. */
  private Object searchCentres(Map<String, String> q) throws Exception {
    if (q.containsKey("id")) return centre(q.get("id"));
    String term = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
    if (term.length() < 2) throw new Failure(400, "Query too short.");
    boolean strict = "1".equals(q.get("strict"));
    int limit = Integer.parseInt(q.getOrDefault("limit", "30"));
    JSONArray found = new JSONArray();
    for (JSONObject c : each(state.getJSONArray("centres"))) {
      JSONObject profile = c.optJSONObject("profile");
      boolean hit = false;
      for (String value : new String[]{c.optString("name"), c.optString("city"), c.optString("pincode"), c.optString("id"), profile == null ? "" : profile.optString("area_locality")}) {
        String field = value.toLowerCase(Locale.ROOT);
        if (!field.isEmpty() && (strict ? field.equals(term) : field.contains(term))) hit = true;
      }
      if (!hit || found.length() >= limit) continue;
      JSONObject row = new JSONObject();
      for (String key : new String[]{"id", "name", "address", "city", "state", "pincode", "is_active", "latitude", "longitude"}) if (c.has(key)) row.put(key, c.get(key));
      found.put(row);
    }
    return new JSONObject().put("centres", found);
  }

  private JSONObject createCentre(JSONObject in) throws Exception {
    String requestId = in.optString("request_id");
    // A repeated request_id is a retry of a create that already happened.
    if (createdByRequest.containsKey(requestId)) return new JSONObject().put("centre", centre(createdByRequest.get(requestId)));
    required(in, "Name, address, city and state are required.", "name", "address", "city", "state");
    String id = UUID.randomUUID().toString();
    JSONObject centre = new JSONObject().put("id", id).put("is_active", true).put("slug", slug(in.getString("name")))
      .put("photo_urls", new JSONArray()).put("photo_metadata", new JSONArray()).put("video_url", "")
      .put("exam_name", in.optString("exam_name")).put("profile", new JSONObject().put("exam_names", new JSONArray()));
    updateCentre(centre, in);
    state.getJSONArray("centres").put(centre);
    if (!requestId.isEmpty()) createdByRequest.put(requestId, id);
    return new JSONObject().put("centre", centre);
  }

  private JSONObject updateCentre(JSONObject centre, JSONObject in) throws Exception {
    for (String key : new String[]{"name", "address", "city", "state", "pincode", "udise_code", "aishe_code", "latitude", "longitude", "photo_urls", "video_url", "is_active"}) {
      if (in.has(key)) centre.put(key, in.get(key));
    }
    if (in.has("photo_urls") || in.has("photo_labels")) {
      // Caption line i labels photo i; without captions a photo keeps the label it had.
      Map<String, String> old = new HashMap<>();
      for (JSONObject item : each(centre.optJSONArray("photo_metadata"))) old.put(item.optString("url"), item.optString("label"));
      String[] labels = in.has("photo_labels") ? in.optString("photo_labels").split("\n", -1) : new String[0];
      JSONArray urls = centre.optJSONArray("photo_urls");
      JSONArray metadata = new JSONArray();
      for (int i = 0; urls != null && i < urls.length(); i++) {
        String url = urls.getString(i);
        String label = in.has("photo_labels") ? (i < labels.length ? labels[i].trim() : "") : old.getOrDefault(url, "");
        metadata.put(new JSONObject().put("url", url).put("label", label));
      }
      centre.put("photo_metadata", metadata);
    }
    return centre;
  }

  private JSONObject exams(Map<String, String> q) throws Exception {
    JSONArray all = state.getJSONArray("exams");
    int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
    JSONArray page = new JSONArray();
    for (int i = offset; i < Math.min(all.length(), offset + EXAM_PAGE); i++) page.put(all.get(i));
    return new JSONObject().put("exams", page).put("has_more", offset + EXAM_PAGE < all.length());
  }

  private JSONObject grant(JSONObject in) throws Exception {
    centre(in.optString("centre_id"));
    long size = in.optLong("size", 0);
    if (size <= 0 || size > MAX_MEDIA_BYTES) throw new Failure(400, "File size must be between 1 byte and 100 MB.");
    String kind = in.optString("kind");
    if (!kind.equals("photo") && !kind.equals("video")) throw new Failure(400, "Kind must be photo or video.");
    String key = in.getString("centre_id") + "/" + UUID.randomUUID() + "-" + in.optString("file_name", "upload").replaceAll("[^A-Za-z0-9._-]", "_");
    String mime = in.optString("mime_type", "application/octet-stream");
    JSONObject upload = new JSONObject()
      .put("url", base + "/uploads/" + key + "?size=" + size + "&type=" + URLEncoder.encode(mime, StandardCharsets.UTF_8) + "&signature=" + sign(key, size, mime))
      .put("headers", new JSONObject().put("Content-Type", mime));
    return new JSONObject().put("upload", upload).put("media", new JSONObject().put("url", base + "/media/" + key));
  }

  /** The signed upload URL: signature over key, size and type; the body must be exactly that size. */
  private JSONObject upload(String key, Map<String, String> q, byte[] raw) throws Exception {
    long size = Long.parseLong(q.getOrDefault("size", "0"));
    String mime = q.getOrDefault("type", "");
    if (!sign(key, size, mime).equals(q.get("signature"))) throw new Failure(403, "Upload signature does not match.");
    if (raw.length != size) throw new Failure(400, "Upload size does not match the grant.");
    media.put(key, raw);
    mediaTypes.put(key, mime);
    return new JSONObject().put("stored", key);
  }

  private String sign(String key, long size, String mime) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
    StringBuilder hex = new StringBuilder();
    for (byte b : mac.doFinal((key + "\n" + size + "\n" + mime).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  private JSONObject pending(String list, String key, Map<String, String> q) throws Exception {
    JSONArray out = new JSONArray();
    for (JSONObject item : each(state.getJSONArray(list))) if (!q.containsKey("status") || q.get("status").equals(item.optString("status"))) out.put(item);
    return new JSONObject().put(key, out);
  }

  private JSONObject review(JSONObject item, String verb) throws Exception {
    if (!"pending".equals(item.optString("status"))) throw new Failure(409, "Already reviewed.");
    return item.put("status", reviewed(verb)).put("reviewed_at", Instant.now().toString());
  }

  private static String reviewed(String verb) { return verb.equals("approve") ? "approved" : "rejected"; }

  /** An approved suggestion corrects its centre, or becomes a new one; returns the centre's ID. */
  private String applySuggestion(JSONObject s) throws Exception {
    JSONObject fields = new JSONObject().put("name", s.optString("suggested_name")).put("city", s.optString("city")).put("state", s.optString("state"));
    String address = s.optString("corrected_address", s.optString("suggested_address"));
    if (!address.isEmpty()) fields.put("address", address);
    if (!s.optString("centre_id").isEmpty()) return updateCentre(centre(s.getString("centre_id")), fields).getString("id");
    return createCentre(fields).getJSONObject("centre").getString("id");
  }

  private JSONObject store(String list, JSONObject item) throws Exception {
    item.put("id", UUID.randomUUID().toString()).put("created_at", Instant.now().toString());
    state.getJSONArray(list).put(item);
    return item;
  }

  private JSONObject centre(String id) throws Failure { return existing("centres", "id", id, "Centre not found."); }

  private JSONObject existing(String list, String key, String value, String missing) throws Failure {
    JSONObject item = find(state.optJSONArray(list), key, value);
    if (item == null) throw new Failure(404, missing);
    return item;
  }

  private static JSONObject find(JSONArray items, String key, String value) {
    for (JSONObject item : each(items)) if (item.optString(key).equals(value)) return item;
    return null;
  }

  private static void required(JSONObject in, String message, String... keys) throws Failure {
    for (String key : keys) if (in.optString(key).trim().isEmpty()) throw new Failure(400, message);
  }

  private static JSONObject merge(JSONObject target, JSONObject source) throws Exception {
    for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
      String key = keys.next();
      target.put(key, source.get(key));
    }
    return target;
  }

  private static List<JSONObject> each(JSONArray array) {
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
    return out;
  }

  private static Matcher match(String pattern, String call) {
    Matcher m = Pattern.compile(pattern).matcher(call);
    return m.matches() ? m : null;
  }

  private static String slug(String text) {
    return text.toLowerCase(Locale.ROOT).replace("&", " and ").replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      out.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return out;
  }
}
