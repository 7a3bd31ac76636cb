/*
 * STAND-IN SERVER, used only so the app can run here: it stands in for the real fleet portal
 * (AppCore.REST_URL), the weather API (WEATHER_URL) and the Twitter API (TWITTER_URL), which can't
 * be reached from this machine. It is not part of the app. It serves all three on 127.0.0.1 and
 * works from its input, with state in memory seeded from seed.json and photos/ in the directory of
 * the system property standin.dir (default stubs/server, relative to the working directory).
 *
 * State for tests: vehicle(), driver() and user() return the LIVE objects (read them after the
 * call that changed them has answered); records(kind) a copy of the list of the live records the
 * recording calls stored; pictures(record) the bytes of the pictures a multipart call received,
 * in the order of the record's "pictures" array.
 */
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.regex.*;

public final class FleetServer {
    /** The kinds of record the recording calls store, for records(kind). */
    public static final List<String> KINDS = Collections.unmodifiableList(Arrays.asList("interest", "bik_mileage",
            "fuel_pin", "callback", "incident", "return_car", "daily_check", "booking"));

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] USER_KEYS = {"Driver_ID", "First_Name", "Last_Name", "Phone_Number", "Email_Address", "Address"};

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dir = Paths.get(System.getProperty("standin.dir", "stubs/server"));
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private JsonObject db; // the seed, parsed; the calls change it in place
    private final Map<String, List<JsonObject>> records = new HashMap<>();
    private final Map<JsonObject, List<byte[]>> pictures = new IdentityHashMap<>();
    private final Set<String> tokens = new HashSet<>();

    /** An answer that ends a call: a refusal ({"success":false,"message"} with HTTP 200) or an HTTP error. */
    @SuppressWarnings("serial")
    private static final class HttpError extends RuntimeException {
        final int code;
        final transient JsonElement body;
        HttpError(int code, JsonElement body) { super("HTTP " + code); this.code = code; this.body = body; }
    }

    private static HttpError refusal(String message) { return new HttpError(200, answer(false, message)); }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String name, filename, contentType;
        byte[] data;
    }

    private FleetServer(int port) throws IOException {
        String seed = new String(Files.readAllBytes(dir.resolve("seed.json")), StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            db = new JsonParser().parse(seed.replace("{base}", baseUrl)).getAsJsonObject();
        } catch (RuntimeException e) {
            http.stop(0);
            throw new IllegalStateException("stand-in server: bad seed " + dir.resolve("seed.json").toAbsolutePath(), e);
        }
        for (String kind : KINDS) records.put(kind, new ArrayList<>());
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-fleet-server"); t.setDaemon(true); return t; });
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Binds 127.0.0.1:port (0 = a free port), loads the seed and starts serving. */
    public static FleetServer start(int port) {
        try {
            FleetServer s = new FleetServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in server: cannot read the seed or bind 127.0.0.1:" + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }
    /** "http://127.0.0.1:PORT", the base URL of all three services. */
    public String baseUrl() { return baseUrl; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).baseUrl());
    }

    // ---- read access for tests ----
    /** The live vehicle (fleet or catalog) with that registration (case, spaces and dashes ignored), or null. */
    public synchronized JsonObject vehicle(String regNumber) { return findVehicle(regNumber, null); }
    /** The live fleet driver (with its "vehicles" array), or null. */
    public synchronized JsonObject driver(String driverId) { return find("fleet", "Driver_ID", driverId); }
    /** The live account (id, Email_Address, password, is_active, Driver_ID when linked), or null. */
    public synchronized JsonObject user(String email) { return email == null ? null : find("users", "Email_Address", email.trim()); }
    /** The live seed entry of that list whose key has that value (case ignored), or null. */
    public synchronized JsonObject entry(String list, String key, String value) { return find(list, key, value); }

    /** A copy of the list of the live records of one kind (see KINDS), oldest first. */
    public synchronized List<JsonObject> records(String kind) {
        if (!records.containsKey(kind)) throw new IllegalArgumentException("unknown kind " + kind + ", known: " + KINDS);
        return new ArrayList<>(records.get(kind));
    }

    /** The bytes of the pictures an "incident" or "return_car" record received (empty for others). */
    public synchronized List<byte[]> pictures(JsonObject record) {
        return new ArrayList<>(pictures.getOrDefault(record, Collections.<byte[]>emptyList()));
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String photo = method.equals("GET") ? tail(path, "/photos/") : null;
            if (photo != null) {
                Path file = dir.resolve("photos").resolve(photo);
                if (!photo.matches("[A-Za-z0-9_-]+\\.png") || !Files.isRegularFile(file)) throw new HttpError(404, answer(false, "No such photo"));
                send(ex, 200, "image/png", Files.readAllBytes(file));
                return;
            }
            synchronized (this) {
                send(ex, 200, route(method, path, decodePairs(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders(), body));
            }
        } catch (HttpError e) {
            send(ex, e.code, e.body);
        } catch (RuntimeException e) {
            send(ex, 500, answer(false, e.toString()));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JsonElement route(String method, String path, Map<String, String> query, Headers headers, byte[] body) {
        String id;
        if (method.equals("GET")) {
            switch (path) {
                case "/MFMWEBVehicleInformations/app_car_catalog": return wrapEach("MFMWEBVehicleInformation", objects("catalog"), v -> "1".equals(str(v, "ForAuction")));
                case "/MFMWEBVehicleInformations/app_incident_report_types": return wrapAll("incident_types", "IncidentReportType");
                case "/configs/app_mfm_basic_info": return wrapAll("basic_info", "Config");
                case "/configs/app_daily_check": return wrapAll("daily_check", "Config");
                case "/ServiceCategories/app_service_categories": return wrapAll("categories", "ServiceCategory");
                case "/garages/app_garages": return garages(s -> true);
                case "/garages/app_nct_garages": return garages(this::isNctService);
                case "/PushNotifications/get_notifications": return newestFirst("notifications", "datetime", "PushNotification");
                case "/BlogEntries/app_news": return newestFirst("blog_entries", "created", "BlogEntry");
                case "/forecast": return forecast(query);
                case "/1.1/statuses/user_timeline.json": return timeline(query, headers);
                default: break;
            }
            if ((id = tail(path, "/MFMWEBVehicleInformations/app_car_catalog/")) != null) return carDetails(id);
            if ((id = tail(path, "/MFMWEBDrivers/app_get_driver/")) != null) return driverInfo(id);
            if ((id = tail(path, "/Services/app_services_by_category/")) != null) {
                String categoryId = id;
                return wrapEach("Service", objects("services"), s -> categoryId.equals(str(s, "service_category_id")));
            }
            if ((id = tail(path, "/garages/app_garages/")) != null) return garageInfo(id);
            if ((id = tail(path, "/BlogEntries/app_news/")) != null) return newsDetail(id);
            if ((id = tail(path, "/garages/app_garages_by_service/")) != null) {
                String serviceId = id;
                return garages(s -> serviceId.equals(str(s, "id")));
            }
        } else if (method.equals("POST")) {
            String type = headers.getFirst("Content-Type");
            switch (path) {
                case "/users/app_register": return register(formJson(body, "User"));
                case "/users/app_login": return login(formJson(body, "User"));
                case "/MFMWEBVehicleInformations/app_update_driver_info": return updateDriverInfo(formJson(body, "data"));
                case "/MFMWEBVehicleInformations/app_change_mileage": return changeMileage(formJson(body, "data"));
                case "/MFMWEBVehicleInformations/app_submit_car_interest": return interest(formJson(body, "data"));
                case "/MFMWEBVehicleInformations/app_submit_bik_mileage": return bikMileage(formJson(body, "data"));
                case "/Users/app_request_fuel_pin": return fuelPin(formJson(body, "data"));
                case "/MFMWEBVehicleInformations/app_report_incident": return incident(multipart(type, body));
                case "/MFMWEBVehicleInformations/app_return_car": return returnCar(multipart(type, body));
                case "/configs/app_daily_check": return dailyCheck(formJson(body, "data"));
                case "/services/app_book_service": return bookService(formJson(body, "data"));
                case "/services/app_service_history": return serviceHistory(body);
                case "/oauth2/token": return twitterToken(headers, body);
                default: break;
            }
            if ((id = tail(path, "/MFMWEBVehicleInformations/app_contact_merrion/")) != null) return requestCallback(id);
        }
        throw new HttpError(404, answer(false, "Not found: " + method + " " + path));
    }

    // ---- accounts and drivers ----
    private JsonElement register(JsonObject d) {
        requireFields(d, "email", "first_name", "surname", "phone_number", "password");
        String email = str(d, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw refusal("Please enter a valid email address.");
        if (user(email) != null) throw refusal("An account with the email " + email + " already exists.");
        JsonObject driver = find("fleet", "Email_Address", email);
        if (driver != null && find("users", "Driver_ID", str(driver, "Driver_ID")) != null) driver = null; // has an account
        int active = driver != null ? 1 : 0;
        boolean own = driver == null; // an account without a driver keeps the names it was registered with
        JsonObject u = obj("id", String.valueOf(list("users").size() + 1), "Email_Address", email, "password", str(d, "password"),
                "is_active", active, "Driver_ID", own ? null : str(driver, "Driver_ID"), "First_Name", own ? str(d, "first_name") : null,
                "Last_Name", own ? str(d, "surname") : null, "Phone_Number", own ? str(d, "phone_number") : null);
        list("users").add(u);
        return obj("success", true, "is_active", active, "User", userJson(u), "message", driver != null
                ? "Welcome, " + str(driver, "First_Name") + "! Your account is active and linked to your fleet vehicles."
                : "Thank you for registering. Your account is awaiting approval by the fleet office; you can log in once it is activated.");
    }

    private JsonElement login(JsonObject d) {
        String email = str(d, "email"), password = str(d, "password");
        if (email == null || password == null) throw refusal("Please enter your email and password.");
        JsonObject u = user(email);
        if (u == null || !password.equals(str(u, "password"))) throw refusal("Incorrect email or password.");
        if (u.get("is_active").getAsInt() != 1) throw refusal("Your account is awaiting approval by the fleet office.");
        JsonObject user = userJson(u);
        return obj("success", true, "is_active", 1, "User", user, "message", "Welcome back, " + str(user, "First_Name") + ".");
    }

    /** An account as the app's User: details from the linked driver, vehicles as a list of lists. */
    private JsonObject userJson(JsonObject u) {
        JsonObject driver = driver(str(u, "Driver_ID"));
        JsonObject out = obj("id", str(u, "id"), "username", str(u, "Email_Address"));
        for (String k : USER_KEYS) if ((driver != null ? driver : u).has(k)) out.add(k, (driver != null ? driver : u).get(k));
        JsonArray lists = new JsonArray();
        if (driver != null) for (JsonElement v : driver.getAsJsonArray("vehicles")) lists.add(arr(copy(v)));
        out.add("vehicles", lists);
        return out;
    }

    private JsonElement driverInfo(String driverId) {
        JsonObject d = driver(driverId), account = find("users", "Driver_ID", driverId);
        if (d == null) throw new HttpError(404, answer(false, "Unknown driver " + driverId));
        JsonObject out = obj("id", account != null ? str(account, "id") : driverId);
        for (String k : USER_KEYS) if (d.has(k)) out.add(k, d.get(k));
        return out;
    }

    private JsonElement updateDriverInfo(JsonObject d) {
        requireFields(d, "driver_id", "phone");
        if (!d.has("address") || !d.get("address").isJsonPrimitive()) throw refusal("Missing required field(s): address");
        JsonObject driver = knownDriver(d);
        driver.addProperty("Phone_Number", str(d, "phone"));
        driver.addProperty("Address", d.get("address").getAsString().trim());
        return answer(true, "Your details have been updated.");
    }

    // ---- vehicles ----
    private JsonElement carDetails(String id) {
        for (JsonElement v : allVehicles()) if (id.equals(str(v.getAsJsonObject(), "id"))) return wrap("MFMWEBVehicleInformation", v);
        throw new HttpError(404, answer(false, "Unknown vehicle " + id));
    }

    private JsonElement changeMileage(JsonObject d) {
        requireFields(d, "mileage", "reg_number", "driver_id");
        JsonObject vehicle = drivenVehicle(knownDriver(d), str(d, "reg_number"));
        String mileage = str(d, "mileage");
        if (!mileage.matches("\\d{1,7}")) throw refusal("The mileage must be a whole number, not \"" + mileage + "\".");
        vehicle.addProperty("Mileage", Integer.parseInt(mileage));
        return answer(true, "The mileage of " + str(vehicle, "Reg_Number") + " is now " + Integer.parseInt(mileage) + ".");
    }

    private JsonElement interest(JsonObject d) {
        requireFields(d, "driver_id", "reg_number");
        JsonObject driver = knownDriver(d), v = findVehicle(str(d, "reg_number"), null);
        if (v == null) throw refusal("Unknown vehicle " + str(d, "reg_number") + ".");
        if (!"1".equals(str(v, "ForAuction"))) throw refusal(str(v, "Reg_Number") + " is not for sale.");
        record("interest", d);
        return answer(true, "Thank you, " + str(driver, "First_Name") + ". Your interest in the " + str(v, "Make") + " "
                + str(v, "Model") + " (" + str(v, "Reg_Number") + ") has been sent to the fleet office, which will contact you.");
    }

    private JsonElement bikMileage(JsonObject d) {
        requireFields(d, "start_date", "end_date", "business_mileage", "personal_mileage", "reg_number", "driver_id");
        JsonObject v = drivenVehicle(knownDriver(d), str(d, "reg_number"));
        Date start = parseDate("yyyy-MM-dd", str(d, "start_date")), end = parseDate("yyyy-MM-dd", str(d, "end_date"));
        if (start == null || end == null) throw refusal("The dates must be written as yyyy-MM-dd.");
        if (end.before(start)) throw refusal("The end date is before the start date.");
        String business = str(d, "business_mileage"), personal = str(d, "personal_mileage");
        if (!business.matches("\\d{1,7}") || !personal.matches("\\d{1,7}")) throw refusal("The mileages must be whole numbers.");
        int b = Integer.parseInt(business), p = Integer.parseInt(personal);
        d.addProperty("total_mileage", b + p);
        record("bik_mileage", d);
        return answer(true, "BIK mileage recorded for " + str(v, "Reg_Number") + " from " + str(d, "start_date") + " to "
                + str(d, "end_date") + ": " + b + " business + " + p + " personal = " + (b + p) + ".");
    }

    // ---- driver requests ----
    private JsonElement fuelPin(JsonObject d) {
        requireFields(d, "driver_id");
        knownDriver(d);
        String pin = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        d.addProperty("pin", pin);
        record("fuel_pin", d);
        return answer(true, "Your new fuel PIN is " + pin + ".");
    }

    private JsonElement requestCallback(String driverId) {
        JsonObject driver = knownDriver(driverId);
        record("callback", obj("driver_id", driverId, "phone", str(driver, "Phone_Number")));
        return answer(true, "The fleet office will call you back on " + str(driver, "Phone_Number") + " shortly.");
    }

    private JsonElement incident(List<Part> parts) {
        JsonObject d = partJson(parts);
        requireFields(d, "reg_number", "driver_id", "details", "location", "incident_report_type_id");
        JsonObject v = drivenVehicle(knownDriver(d), str(d, "reg_number"));
        JsonObject type = find("incident_types", "id", str(d, "incident_report_type_id"));
        if (type == null) throw refusal("Unknown incident type " + str(d, "incident_report_type_id") + ".");
        int n = recordWithPictures("incident", d, parts, "picture_1", "picture_2", "picture_3", "picture_4", "picture_5");
        return answer(true, "Incident report (" + str(type, "name") + ", " + str(v, "Reg_Number") + ") received with "
                + n + (n == 1 ? " picture." : " pictures."));
    }

    private JsonElement returnCar(List<Part> parts) {
        JsonObject d = partJson(parts);
        requireFields(d, "reg_number", "driver_id", "location");
        JsonObject v = drivenVehicle(knownDriver(d), str(d, "reg_number"));
        int n = recordWithPictures("return_car", d, parts, "picture1", "picture2", "picture3", "picture4", "picture5");
        return answer(true, "Return of " + str(v, "Reg_Number") + " at " + str(d, "location") + " recorded with "
                + n + (n == 1 ? " picture." : " pictures."));
    }

    private JsonElement dailyCheck(JsonObject d) {
        requireFields(d, "reg_number", "driver_id");
        JsonObject v = drivenVehicle(knownDriver(d), str(d, "reg_number"));
        JsonElement q = d.get("questions");
        if (q == null || !q.isJsonArray() || q.getAsJsonArray().size() == 0) throw refusal("Missing required field(s): questions");
        int flagged = 0;
        for (JsonElement e : q.getAsJsonArray()) {
            JsonObject answer = e.isJsonObject() ? e.getAsJsonObject() : null;
            if (str(answer, "id") == null) throw refusal("Each answer must be a question object with its id and value, not " + e + ".");
            JsonObject question = find("daily_check", "id", str(answer, "id"));
            if (question == null) throw refusal("Unknown question " + str(answer, "id") + ".");
            if ("boolean".equals(str(question, "value")) && "false".equalsIgnoreCase(str(answer, "value"))) flagged++;
        }
        record("daily_check", d);
        return answer(true, "Daily check of " + str(v, "Reg_Number") + " recorded: " + q.getAsJsonArray().size() + " answers, "
                + flagged + (flagged == 1 ? " issue" : " issues") + " reported.");
    }

    // ---- services, garages, bookings ----
    private boolean isNctService(JsonObject service) {
        JsonObject category = find("categories", "id", str(service, "service_category_id"));
        return category != null && "NCT".equals(str(category, "name"));
    }

    /** The bundles of the garages that offer at least one service that matches. */
    private JsonElement garages(Predicate<JsonObject> serviceFilter) {
        JsonArray out = new JsonArray();
        for (JsonObject g : objects("garages")) {
            JsonObject bundle = garageBundle(g);
            for (JsonElement s : bundle.getAsJsonArray("Service")) if (serviceFilter.test(s.getAsJsonObject())) { out.add(bundle); break; }
        }
        return out;
    }

    private JsonElement garageInfo(String id) {
        JsonObject g = find("garages", "id", id);
        if (g == null) throw new HttpError(404, answer(false, "Unknown garage " + id));
        return garageBundle(g);
    }

    private JsonObject garageBundle(JsonObject garage) {
        JsonArray services = new JsonArray();
        for (JsonObject link : objects("services_garages")) {
            if (str(garage, "id").equals(str(link, "garage_id"))) services.add(copy(find("services", "id", str(link, "service_id"))));
        }
        return obj("Garage", copy(garage), "Service", services);
    }

    private JsonElement bookService(JsonObject d) {
        requireFields(d, "prefered_date", "prefered_time", "service_id", "reg_number", "driver_id");
        JsonObject driver = knownDriver(d), v = drivenVehicle(driver, str(d, "reg_number"));
        Date when = parseDate("yyyy-MM-dd HH:mm", str(d, "prefered_date") + " " + str(d, "prefered_time"));
        if (when == null) throw refusal("The preferred date must be yyyy-MM-dd and the time HH:mm.");
        if (str(d, "prefered_date").compareTo(format("yyyy-MM-dd", new Date())) < 0) throw refusal("The preferred date is in the past.");
        JsonObject service = find("services", "id", str(d, "service_id")), garage, custom = null;
        if (service == null) throw refusal("Unknown service " + str(d, "service_id") + ".");
        if (d.has("custom_garage") && d.get("custom_garage").isJsonObject()) custom = d.getAsJsonObject("custom_garage");
        int linkId = 0; // stays 0 for a garage the driver suggested: it has no garage-service link
        if (str(d, "garage_id") != null) {
            garage = find("garages", "id", str(d, "garage_id"));
            if (garage == null) throw refusal("Unknown garage " + str(d, "garage_id") + ".");
            for (JsonObject link : objects("services_garages")) {
                if (str(link, "garage_id").equals(str(garage, "id")) && str(link, "service_id").equals(str(service, "id"))) linkId = link.get("id").getAsInt();
            }
            if (linkId == 0) throw refusal(str(garage, "name") + " does not offer " + str(service, "name") + ".");
            garage = copy(garage).getAsJsonObject();
        } else if (str(custom, "name") != null) {
            garage = obj("name", str(custom, "name"), "street", str(custom, "location") == null ? "" : str(custom, "location"));
        } else {
            throw refusal("Missing required field(s): garage_id or custom_garage.name");
        }
        List<JsonObject> bookings = records.get("booking");
        String now = format(DATE_TIME, new Date());
        bookings.add(obj("id", bookings.size() + 1, "Reg_Number", str(v, "Reg_Number"),
                "user_id", Integer.parseInt(str(driver, "Driver_ID")), "services_garages_id", linkId, "created", now,
                "modified", now, "prefered_date", format(DATE_TIME, when),
                "comments", str(d, "comments") == null ? "" : str(d, "comments"), "Service", copy(service), "Garage", garage));
        return answer(true, str(service, "name") + " booked at " + str(garage, "name") + " for " + str(d, "prefered_date")
                + " " + str(d, "prefered_time") + ".");
    }

    /** {"success", "data": [{"BookService": booking}]}, newest first; data is [] when refused. */
    private JsonElement serviceHistory(byte[] body) {
        try {
            JsonObject d = formJson(body, "data");
            requireFields(d, "reg_number", "driver_id");
            int userId = Integer.parseInt(str(knownDriver(d), "Driver_ID"));
            List<JsonObject> bookings = new ArrayList<>(records.get("booking"));
            Collections.reverse(bookings);
            return obj("success", true, "data", wrapEach("BookService", bookings,
                    b -> b.get("user_id").getAsInt() == userId && norm(str(b, "Reg_Number")).equals(norm(str(d, "reg_number")))));
        } catch (HttpError refused) {
            if (refused.code != 200) throw refused;
            refused.body.getAsJsonObject().add("data", new JsonArray());
            return refused.body;
        }
    }

    // ---- news ----
    private JsonElement newsDetail(String id) {
        JsonObject e = find("blog_entries", "id", id);
        if (e == null) throw new HttpError(404, answer(false, "Unknown blog entry " + id));
        return obj("BlogEntry", copy(e), "BlogCategory", copy(find("blog_categories", "id", str(e, "blog_category_id"))),
                "User", copy(find("authors", "id", str(e, "user_id"))));
    }

    // ---- weather API ----
    /** The forecast of the seed city nearest to lat/lon, temperatures in degrees Celsius. */
    private JsonElement forecast(Map<String, String> q) {
        double lat = degrees(q.get("lat"), 90), lon = degrees(q.get("lon"), 180);
        // Any units value other than metric is refused here with HTTP 400, and no API key
        // parameter is read or checked at all. The public weather API this stub imitates also
        // answers without units (in kelvin) or with imperial units, and refuses a call that
        // carries no valid key.
        if (!"metric".equals(q.get("units"))) throw new HttpError(400, obj("cod", "400", "message", "this stand-in serves units=metric only"));
        // The readings are always the fixed "main" and "weather" of the nearest seed city,
        // whatever the time. A real forecast changes with the weather.
        JsonObject best = Collections.min(objects("cities"), Comparator.comparingDouble(c -> distanceKm(lat, lon, c.getAsJsonObject("coord"))));
        long slot = (System.currentTimeMillis() / 10_800_000L + 1) * 10_800_000L; // the next 3-hour slot
        SimpleDateFormat utc = new SimpleDateFormat(DATE_TIME, Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject entry = obj("dt", slot / 1000, "main", copy(best.get("main")), "weather", arr(copy(best.get("weather"))),
                "dt_txt", utc.format(new Date(slot)));
        // In this stub the list always holds a single entry, the next 3-hour slot, so cnt is 1.
        // The public forecast lists a run of 3-hour entries over several days. The country is also
        // fixed at "IE" whatever the coordinates.
        return obj("cod", "200", "cnt", 1, "list", arr(entry),
                "city", obj("name", best.get("name"), "coord", copy(best.get("coord")), "country", "IE"));
    }

    private static double degrees(String text, double limit) {
        try {
            double d = Double.parseDouble(text);
            if (Math.abs(d) <= limit) return d;
        } catch (RuntimeException e) {
            // refused below
        }
        throw new HttpError(400, obj("cod", "400", "message", "lat and lon are required, as degrees"));
    }

    /** Distance on the ground (equirectangular approximation, good at the scale of a country). */
    private static double distanceKm(double lat, double lon, JsonObject coord) {
        double lat2 = coord.get("lat").getAsDouble(), lon2 = coord.get("lon").getAsDouble();
        return 6371 * Math.hypot(Math.toRadians(lon2 - lon) * Math.cos(Math.toRadians((lat + lat2) / 2)), Math.toRadians(lat2 - lat));
    }

    // ---- Twitter API ----
    /** Application-only auth: Basic base64(key:secret) and grant_type=client_credentials give a new token. */
    private JsonElement twitterToken(Headers headers, byte[] body) {
        String auth = headers.getFirst("Authorization"), credentials;
        try {
            credentials = auth != null && auth.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8) : "";
        } catch (IllegalArgumentException notBase64) {
            credentials = "";
        }
        // Any non-empty key before the colon and any secret after it are accepted, because the
        // pair is never compared with anything. Twitter refuses credentials that do not belong to
        // a registered app.
        if (!credentials.matches("(?s)[^:]+:.+")) throw new HttpError(403, twitterError(99, "Unable to verify your credentials"));
        if (!"client_credentials".equals(decodePairs(new String(body, StandardCharsets.UTF_8)).get("grant_type"))) {
            throw new HttpError(403, twitterError(170, "Missing required parameter: grant_type"));
        }
        byte[] raw = new byte[30];
        random.nextBytes(raw);
        // Each call mints a fresh random token, and all of them stay valid until stop(). Twitter
        // hands back the same bearer token for the same app until that token is invalidated.
        String token = "AAAA" + Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        tokens.add(token);
        return obj("token_type", "bearer", "access_token", token);
    }

    private JsonElement timeline(Map<String, String> q, Headers headers) {
        String auth = headers.getFirst("Authorization"), name = q.get("screen_name");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
            throw new HttpError(401, twitterError(89, "Invalid or expired token."));
        }
        // Only screen_name is read here, so a call that names the account by user_id alone is
        // refused with code 25. Twitter accepts either parameter.
        if (name == null || name.isEmpty()) throw new HttpError(400, twitterError(25, "Query parameters are missing."));
        JsonObject account = find("twitter", "screen_name", name);
        if (account == null) throw new HttpError(404, twitterError(34, "Sorry, that page does not exist."));
        // Every seeded tweet of the account is returned, and query parameters such as count are
        // ignored. Twitter limits the timeline to count tweets, 20 when count is absent.
        return copy(account.get("tweets")); // as the seed lists them, newest first
    }

    private static JsonObject twitterError(int code, String message) {
        return obj("errors", arr(obj("code", code, "message", message)));
    }

    // ---- helpers: state ----
    private JsonArray list(String name) { return db.getAsJsonArray(name); }
    private List<JsonObject> objects(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list(name)) out.add(e.getAsJsonObject());
        return out;
    }

    /** The first object of a seed list whose key equals value (ignoring case), or null. */
    private JsonObject find(String list, String key, String value) {
        if (value != null) for (JsonObject o : objects(list)) if (value.equalsIgnoreCase(str(o, key))) return o;
        return null;
    }

    private JsonArray allVehicles() {
        JsonArray out = new JsonArray();
        for (JsonObject d : objects("fleet")) out.addAll(d.getAsJsonArray("vehicles"));
        out.addAll(list("catalog"));
        return out;
    }

    /** The vehicle with that registration, among the driver's vehicles when driver != null. */
    private JsonObject findVehicle(String reg, JsonObject driver) {
        for (JsonElement v : driver == null ? allVehicles() : driver.getAsJsonArray("vehicles")) {
            if (reg != null && norm(reg).equals(norm(str(v.getAsJsonObject(), "Reg_Number")))) return v.getAsJsonObject();
        }
        return null;
    }

    private JsonObject knownDriver(JsonObject d) { return knownDriver(str(d, "driver_id")); }
    private JsonObject knownDriver(String driverId) {
        JsonObject driver = driver(driverId);
        if (driver == null) throw refusal("Unknown driver " + driverId + ".");
        return driver;
    }

    private JsonObject drivenVehicle(JsonObject driver, String reg) {
        JsonObject v = findVehicle(reg, driver);
        if (v != null) return v;
        if (findVehicle(reg, null) == null) throw refusal("Unknown vehicle " + reg + ".");
        throw refusal("Vehicle " + reg + " is not assigned to driver " + str(driver, "Driver_ID") + ".");
    }

    /** Stores a record of that kind, numbered from 1 within its kind and stamped with "created". */
    private JsonObject record(String kind, JsonObject r) {
        List<JsonObject> list = records.get(kind);
        r.addProperty("id", list.size() + 1);
        r.addProperty("created", format(DATE_TIME, new Date()));
        list.add(r);
        return r;
    }

    /** Records the data with "pictures": [{part, filename, content_type, size}] of the picture parts; returns their count. */
    private int recordWithPictures(String kind, JsonObject d, List<Part> parts, String... names) {
        JsonArray described = new JsonArray();
        List<byte[]> bytes = new ArrayList<>();
        for (Part p : parts) {
            if (p.filename == null || !Arrays.asList(names).contains(p.name)) continue;
            described.add(obj("part", p.name, "filename", p.filename, "content_type", p.contentType, "size", p.data.length));
            bytes.add(p.data);
        }
        d.add("pictures", described);
        pictures.put(record(kind, d), bytes);
        return bytes.size();
    }

    /** [{key: copy of item}] of the items that pass. */
    private static JsonArray wrapEach(String key, List<JsonObject> items, Predicate<JsonObject> keep) {
        JsonArray out = new JsonArray();
        for (JsonObject o : items) if (keep.test(o)) out.add(wrap(key, o));
        return out;
    }

    private JsonElement wrapAll(String list, String key) { return wrapEach(key, objects(list), o -> true); }
    private JsonElement newestFirst(String list, String dateKey, String key) {
        List<JsonObject> sorted = objects(list);
        sorted.sort((a, b) -> str(b, dateKey).compareTo(str(a, dateKey)));
        return wrapEach(key, sorted, o -> true);
    }

    // ---- helpers: JSON and requests ----
    /** A trimmed string value, or null when the object or value is absent, not a string/number/boolean, or empty. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        String s = e != null && e.isJsonPrimitive() ? e.getAsString().trim() : "";
        return s.isEmpty() ? null : s;
    }

    private static void requireFields(JsonObject d, String... keys) {
        List<String> missing = new ArrayList<>();
        for (String k : keys) if (str(d, k) == null) missing.add(k);
        if (!missing.isEmpty()) throw refusal("Missing required field(s): " + String.join(", ", missing));
    }

    private static JsonObject answer(boolean success, String message) { return obj("success", success, "message", message); }
    /** A JsonObject from key, value pairs (values: JsonElement, String, Number, Boolean; null leaves the key out). */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            if (v == null) continue;
            o.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    private static JsonObject wrap(String key, JsonElement value) { return obj(key, copy(value)); }
    /** A deep copy (Gson 2.3, used by the app's tests, has no public deepCopy). */
    private static JsonElement copy(JsonElement e) { return new JsonParser().parse(GSON.toJson(e)); }
    private static String norm(String reg) { return reg == null ? "" : reg.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT); }
    private static String format(String pattern, Date date) { return new SimpleDateFormat(pattern, Locale.ROOT).format(date); }

    private static Date parseDate(String pattern, String text) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setLenient(false);
        try {
            return text != null && text.length() == pattern.length() ? f.parse(text) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    /** Decodes a=b&c=d (a query string or a form-url-encoded body) as UTF-8. */
    private static Map<String, String> decodePairs(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The JSON object held by one field of a form-url-encoded body. */
    private static JsonObject formJson(byte[] body, String field) {
        return parseObject(decodePairs(new String(body, StandardCharsets.UTF_8)).get(field), "form field " + field);
    }

    private static JsonObject partJson(List<Part> parts) {
        for (Part p : parts) if ("data".equals(p.name)) return parseObject(new String(p.data, StandardCharsets.UTF_8), "part data");
        throw refusal("Missing required part: data");
    }

    private static JsonObject parseObject(String text, String what) {
        try {
            JsonElement e = text == null ? null : new JsonParser().parse(text);
            if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        } catch (JsonParseException ignored) {
            // refused below
        }
        throw refusal("Missing or invalid " + what + " (a JSON object is expected).");
    }

    /** One parameter of a header value such as Content-Disposition (name="picture_1"; filename="a.jpg"), or null. */
    private static String param(String header, String name) {
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + name + "=(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header == null ? "" : header);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    /** Splits a multipart/form-data body into its parts (ISO-8859-1 maps each byte to one char and back). */
    private static List<Part> multipart(String contentType, byte[] body) {
        String boundary = contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")
                ? param(contentType, "boundary") : null;
        if (boundary == null) throw refusal("A multipart/form-data body is expected.");
        List<Part> parts = new ArrayList<>();
        for (String chunk : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int blank = chunk.indexOf("\r\n\r\n");
            if (blank < 0) continue; // the preamble and the closing "--"
            Part p = new Part();
            String head = new String(chunk.substring(0, blank).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            p.name = param(headerLine(head, "Content-Disposition"), "name");
            p.filename = param(headerLine(head, "Content-Disposition"), "filename");
            p.contentType = headerLine(head, "Content-Type");
            String data = chunk.substring(blank + 4);
            p.data = (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(p);
        }
        return parts;
    }

    /** The value of one header line of a part's head, or null. */
    private static String headerLine(String head, String name) {
        Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\s*$").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** The URL-decoded segment after the prefix, or null when the path is not the prefix plus one segment. */
    private static String tail(String path, String prefix) {
        if (!path.startsWith(prefix)) return null;
        String rest = path.substring(prefix.length());
        return rest.isEmpty() || rest.contains("/") ? null : URLDecoder.decode(rest, StandardCharsets.UTF_8);
    }
}
