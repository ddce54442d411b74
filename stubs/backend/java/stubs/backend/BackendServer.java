/*
 * Stands in for the app's backend (and for the distance-matrix and cell-tower look-up services)
 * for runs and tests: a small HTTP server on 127.0.0.1, routed by request path alone, state in
 * memory, seeded from /stubs/backend/seed.json, and serves the images the seed names from
 * /stubs/backend/images/. It reads requests off the socket itself, because
 * the app sends raw '|' in query strings, which com.sun.net.httpserver rejects.
 */
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    private interface Handler {
        JSONObject handle(JSONObject in, JSONObject user, Map<String, String> query) throws Exception;
    }

    private interface Filter {
        boolean accept(JSONObject order) throws JSONException;
    }

    /** Wrong input: answered with Status false and this message. */
    private static final class Bad extends RuntimeException {
        Bad(String message) {
            super(message);
        }
    }

    private static final String OPEN = "", ANY = "*", DRIVER = "5", PHARMACIST = "3", SUPERVISOR = "S";

    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, String> roles = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Set<Integer> otpVerified = new HashSet<>();
    private final Map<Integer, JSONObject> attendance = new HashMap<>();
    private final Random random = new Random();
    private final JSONObject seed;
    private final JSONArray users, orders, customers, notifications, forms = new JSONArray();
    private int nextId = 100;
    private final ServerSocket socket;
    private final ExecutorService pool;
    private final Thread acceptor;

    public static BackendServer start() throws IOException {
        try {
            return new BackendServer();
        } catch (JSONException e) {
            throw new IOException("Bad seed data", e);
        }
    }

    private BackendServer() throws IOException, JSONException {
        InputStream in = BackendServer.class.getResourceAsStream("/stubs/backend/seed.json");
        if (in == null) {
            throw new IOException("/stubs/backend/seed.json is not on the class path");
        }
        seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        users = seed.getJSONArray("Users");
        orders = seed.getJSONArray("Orders");
        customers = seed.getJSONArray("Customers");
        notifications = seed.getJSONArray("Notifications");
        loadSeed();
        routes();
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool = Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        acceptor = new Thread(this::acceptLoop, "backend-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
            // The port is closed only once the acceptor has left accept(); until then a caller
            // could still connect, and would be accepted after the pool is shut down.
            acceptor.join(5000);
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Connections already accepted are still answered, so no caller is left waiting.
        pool.shutdown();
    }

    // ---- seed ----

    private void loadSeed() throws JSONException {
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            o.put("Date", day(o.optInt("DayOffset")));
            JSONObject c = find(customers, "CustomerID", o.get("CustomerID"));
            setCustomer(o, c, find(c.getJSONArray("CustomerAddresses"), "CustomerAddressID", o.get("CustomerAddressID")));
            defaults(o);
            JSONArray comments = o.getJSONArray("Comments");
            for (int j = 0; j < comments.length(); j++) {
                JSONObject comment = comments.getJSONObject(j);
                comment.put("Date", o.getString("Date") + " " + comment.remove("Time"));
            }
        }
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject n = notifications.getJSONObject(i);
            n.put("Date", day(n.optInt("DayOffset")) + " " + n.getString("Time"));
        }
        JSONObject labels = seed.getJSONObject("Labels");
        for (Iterator<String> f = labels.keys(); f.hasNext(); ) {
            String form = f.next();
            JSONObject keys = labels.getJSONObject(form);
            JSONArray list = new JSONArray();
            for (Iterator<String> k = keys.keys(); k.hasNext(); ) {
                String key = k.next();
                JSONArray text = keys.getJSONArray(key);
                list.put(new JSONObject().put("LabelKey", key).put("en", text.get(0)).put("ar", text.get(1)));
            }
            forms.put(new JSONObject().put("FormName", form).put("Labels", list));
        }
    }

    private void setCustomer(JSONObject o, JSONObject c, JSONObject a) throws JSONException {
        o.put("CustomerID", c.get("CustomerID")).put("CustomerName", c.get("CustomerName"))
                .put("CustomerMobile", c.get("CustomerMobile")).put("CustomerAddressID", a.get("CustomerAddressID"))
                .put("Area", a.get("Area")).put("Block", a.get("Block")).put("Street", a.get("Street"))
                .put("HouseApartmentNumber", a.get("House_ApartmentNumber")).put("FlatNumber", a.get("FlatNumber"))
                .put("Jadda", a.get("Jadda"));
    }

    private void defaults(JSONObject o) throws JSONException {
        def(o, "StatusID", 1);
        def(o, "AssignedDriverID", 0);
        def(o, "IsDeliveryStarted", false);
        def(o, "IsFullPayment", true);
        def(o, "AdditionalInfo", "");
        def(o, "Comments", new JSONArray());
        def(o, "PaidAmount", knet(o) ? o.getDouble("TotalAmount") : 0);
        def(o, "DeliveryInfo", new JSONObject());
        JSONObject info = o.getJSONObject("DeliveryInfo");
        for (String key : new String[]{"CancelReason", "Comments", "Date", "StartTime", "EndTime", "NoOfKms"}) {
            def(info, key, "");
        }
        if (o.getInt("StatusID") >= 3 && info.getString("Date").isEmpty()) {
            info.put("Date", o.getString("Date"));
        }
    }

    // ---- routes ----

    private void routes() {
        on(OPEN, (in, u, q) -> ok("Form labels").put("Forms", forms), "/api/FormLabels");
        on(OPEN, (in, u, q) -> ok("Languages").put("Languages", seed.getJSONArray("Languages")), "/api/language/getall");
        on(OPEN, (in, u, q) -> {
            String mobile = in.optString("MobileNumber");
            JSONObject user = find(users, "MobileNumber", mobile);
            boolean valid = mobile.matches("\\d{8}");
            return (valid ? ok(user == null ? "Mobile number is not registered" : "Mobile number is registered")
                    : fail("Please enter a valid 8-digit mobile number"))
                    .put("Registered", user != null)
                    .put("PasswordSet", user != null && !user.getString("Password").isEmpty())
                    .put("UserID", user == null ? 0 : user.getInt("UserID"));
        }, "/api/user/verifymobilenumber");
        on(OPEN, (in, u, q) -> {
            JSONObject user = registered(in, "Username");
            need(!user.getString("Password").isEmpty(), "Please set your password first");
            need(user.getString("Password").equals(in.optString("Password")), "Invalid mobile number or password");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, user);
            JSONObject reply = ok("Login successful").put("access_token", token).put("token_type", "bearer");
            for (String key : new String[]{"UserID", "Name", "MobileNumber", "RoleID", "RoleName", "DriverID"}) {
                reply.putOpt(key, user.opt(key));
            }
            return reply;
        }, "/api/user/login");
        on(OPEN, (in, u, q) -> {
            JSONObject user = registered(in, "PhoneNumber");
            String code = String.format(Locale.US, "%04d", random.nextInt(10000));
            otps.put(user.getString("MobileNumber"), code);
            return ok("OTP sent to +965 " + user.getString("MobileNumber")).put("OTPCode", code);
        }, "/api/user/sendotp", "/api/user/resendotp");
        on(OPEN, (in, u, q) -> {
            JSONObject user = registered(in, "PhoneNumber");
            String code = otps.get(user.getString("MobileNumber"));
            need(code != null, "Please request an OTP first");
            need(code.equals(in.optString("OTP")), "Invalid OTP");
            otps.remove(user.getString("MobileNumber"));
            otpVerified.add(user.getInt("UserID"));
            return ok("OTP verified");
        }, "/api/user/verifyotp");
        on(OPEN, (in, u, q) -> ok("Mobile number is registered").put("UserID", registered(in, "MobileNumber").getInt("UserID")),
                "/api/user/forgotpassword");
        on(OPEN, (in, u, q) -> {
            JSONObject user = find(users, "UserID", in.optInt("UserID"));
            need(user != null, "User not found");
            String password = in.optString("Password");
            need(password.length() >= 6 && password.length() <= 10, "Password must be 6 to 10 characters");
            need(otpVerified.remove(user.getInt("UserID")), "Please verify your mobile number with an OTP first");
            user.put("Password", password);
            return ok("Password set successfully");
        }, "/api/user/setpassword");
        // The distance-matrix route needs no token and never checks an API key, and it ignores
        // every query parameter except origins and destinations, such as mode or units, which the
        // public Distance Matrix service does require or honour.
        on(OPEN, (in, u, q) -> distanceMatrix(q), "/maps/api/distancematrix/json");
        on(OPEN, (in, u, q) -> {
            for (int i = 0; i < seed.getJSONArray("CellTowers").length(); i++) {
                JSONObject t = seed.getJSONArray("CellTowers").getJSONObject(i);
                if (t.getString("mcc").equals(q.get("mcc")) && t.getString("mnc").equals(q.get("mnc"))
                        && t.getString("lac").equals(q.get("lac")) && t.getString("cellid").equals(q.get("cellid"))) {
                    return new JSONObject().put("result", 200).put("data", new JSONObject()
                            .put("lat", t.get("lat")).put("lon", t.get("lon")).put("range", 1000));
                }
            }
            return new JSONObject().put("result", 404).put("message", "Cell not found");
        }, "/geolocation/cell");

        on(ANY, (in, u, q) -> {
            tokens.values().removeIf(user -> user == u);
            return ok("Logged out successfully");
        }, "/api/user/logout");
        on(ANY, (in, u, q) -> {
            JSONArray list = new JSONArray();
            for (int i = notifications.length() - 1; i >= 0; i--) {
                JSONObject n = notifications.getJSONObject(i);
                if (n.getInt("UserID") == u.getInt("UserID")) {
                    list.put(new JSONObject().put("NotificationMessage", n.get("NotificationMessage")).put("Date", n.get("Date")));
                }
            }
            return ok("Notifications").put("Notifications", list);
        }, "/api/user/notifications");
        on(ANY, (in, u, q) -> {
            u.put("Device", in);
            return ok("Device saved");
        }, "/api/appuser/save");
        on(ANY, (in, u, q) -> {
            JSONArray menus = seed.getJSONArray("Menus"), list = new JSONArray();
            for (int i = 0; i < menus.length(); i++) {
                JSONObject m = menus.getJSONObject(i);
                if (!m.has("RoleIDs") || m.getJSONArray("RoleIDs").toString().contains("\"" + u.getString("RoleID") + "\"")) {
                    list.put(new JSONObject().put("MenuID", m.get("MenuID")).put("MenuName", text(m, "MenuName", in))
                            .put("MenuIconURL", url() + m.getString("MenuIconURL")));
                }
            }
            return ok("Menus").put("Menus", list);
        }, "/api/menu/details");
        on(ANY, (in, u, q) -> {
            JSONObject page = find(seed.getJSONArray("Pages"), "MenuID", in.optInt("MenuID"));
            need(page != null, "Page not found");
            JSONArray images = new JSONArray();
            for (int i = 0; i < page.getJSONArray("Images").length(); i++) {
                images.put(new JSONObject().put("imageurl", url() + page.getJSONArray("Images").getString(i)));
            }
            return ok("Page").put("Details", new JSONObject().put("name", text(page, "name", in)).put("desc", text(page, "desc", in)))
                    .put("PageImages", images);
        }, "/api/page/get");
        on(ANY, (in, u, q) -> ok("Order details").put("Details", details(order(in, u))), "/api/order/details");
        on(ANY, (in, u, q) -> {
            JSONObject o = order(in, u);
            String text = in.optString("Comments").trim();
            need(!text.isEmpty(), "Please enter a message");
            o.getJSONArray("Comments").put(new JSONObject().put("CommentedBy", u.get("RoleName")).put("UserName", u.get("Name"))
                    .put("Comments", text).put("Date", day(0) + " " + now()));
            return ok("Comment saved");
        }, "/api/order/savecomments");
        on(ANY, (in, u, q) -> ok("Cancel reasons").put("Reasons", seed.getJSONArray("Reasons")), "/api/order/cancelreasons");
        on(ANY, (in, u, q) -> {
            JSONObject o = order(in, u);
            if (DRIVER.equals(u.getString("RoleID"))) {
                started(o);
            }
            need(o.getInt("StatusID") <= 2, "This order is already closed");
            JSONObject reason = find(seed.getJSONArray("Reasons"), "OrderCancelReasonID", in.optInt("OrderCancelReasonID"));
            need(reason != null, "Please choose a cancel reason");
            o.put("StatusID", 3);
            o.getJSONObject("DeliveryInfo").put("CancelReason", reason.get("OrderCancelReasonName")).put("Date", day(0))
                    .put("EndTime", in.optString("EndTime", now())).put("NoOfKms", in.optString("NoOfKms"));
            return ok("Order cancelled");
        }, "/api/order/cancel");

        on(DRIVER, (in, u, q) -> {
            JSONArray list = new JSONArray();
            boolean started = false;
            for (int i = 0; i < orders.length(); i++) {
                JSONObject o = orders.getJSONObject(i);
                if (o.getInt("AssignedDriverID") == u.getInt("DriverID") && o.getInt("StatusID") == 2) {
                    list.put(row(o, u));
                    started |= o.getBoolean("IsDeliveryStarted");
                }
            }
            JSONObject a = attendance(u), b = a == null ? null : openBreak(a);
            return ok("Orders").put("Orders", list).put("Branches", seed.getJSONArray("Branches"))
                    .put("Statuses", seed.getJSONArray("Statuses"))
                    .put("DriverAttendanceID", a == null ? 0 : a.getInt("ID"))
                    .put("DriverAttendanceBreakID", b == null ? 0 : b.getInt("ID"))
                    .put("IsCheckInDone", a != null).put("IsCheckOutDone", a != null && a.has("CheckOutTime"))
                    .put("IsBreakStartDone", b != null)
                    .put("IsBreakEndDone", a != null && b == null && a.getJSONArray("Breaks").length() > 0)
                    .put("IsAlreadyOrderStarted", started);
        }, "/api/driver/orders");
        on(DRIVER, (in, u, q) -> {
            need(attendance(u) == null, "You have already checked in today");
            JSONObject a = new JSONObject().put("ID", nextId++).put("Date", day(0))
                    .put("CheckInTime", in.optString("CheckInTime", now())).put("Breaks", new JSONArray());
            attendance.put(u.getInt("DriverID"), a);
            return ok("Checked in successfully").put("DriverAttendanceID", a.getInt("ID"));
        }, "/api/driver/checkin");
        on(DRIVER, (in, u, q) -> {
            JSONObject a = onDuty(u);
            need(openBreak(a) == null, "Please end your break first");
            a.put("CheckOutTime", in.optString("CheckOutTime", now()));
            return ok("Checked out successfully").put("DriverAttendanceID", a.getInt("ID"));
        }, "/api/driver/checkout");
        on(DRIVER, (in, u, q) -> {
            JSONObject a = onDuty(u);
            need(in.optInt("DriverAttendanceID") == a.getInt("ID"), "Invalid attendance");
            need(openBreak(a) == null, "You are already on a break");
            JSONObject b = new JSONObject().put("ID", nextId++).put("StartTime", in.optString("StartTime", now()));
            a.getJSONArray("Breaks").put(b);
            return ok("Break started").put("DriverAttendanceBreakID", b.getInt("ID"));
        }, "/api/driver/breakstart");
        on(DRIVER, (in, u, q) -> {
            JSONObject b = openBreak(onDuty(u));
            need(b != null && b.getInt("ID") == in.optInt("DriverAttendanceBreakID"), "No break in progress");
            b.put("EndTime", in.optString("EndTime", now()));
            return ok("Break ended");
        }, "/api/driver/breakend");
        on(DRIVER, (in, u, q) -> {
            need(openBreak(onDuty(u)) == null, "Please end your break first");
            JSONObject o = order(in, u);
            need(o.getInt("StatusID") == 2 && !o.getBoolean("IsDeliveryStarted"), "This order cannot be started");
            o.put("IsDeliveryStarted", true);
            o.getJSONObject("DeliveryInfo").put("StartTime", in.optString("StartTime", now()));
            return ok("Order started");
        }, "/api/driver/startorder");
        on(DRIVER, (in, u, q) -> {
            JSONObject o = started(order(in, u));
            double amount = in.optDouble("PaidAmount", 0), balance = balance(o);
            need(amount > 0, "Please enter a valid amount");
            need(amount <= balance + 0.0005, "You can collect at most " + balance + " KD");
            need(!o.getBoolean("IsFullPayment") || amount >= balance - 0.0005, "Full payment of " + balance + " KD is required");
            o.put("PaidAmount", round(o.getDouble("PaidAmount") + amount)).put("CollectionComments", in.optString("Comments"));
            return ok("Cash collected");
        }, "/api/driver/updatecashdetails");
        on(DRIVER, (in, u, q) -> {
            JSONObject o = started(order(in, u));
            need(o.getBoolean("IsFullPayment") ? balance(o) <= 0.0005 : o.getDouble("PaidAmount") > 0, "Please collect the cash first");
            o.put("StatusID", 4);
            o.getJSONObject("DeliveryInfo").put("Comments", in.optString("Comments")).put("Date", day(0))
                    .put("EndTime", in.optString("EndTime", now())).put("NoOfKms", in.optString("NoOfKms"));
            return ok("Order delivered");
        }, "/api/driver/updatedelivery");

        on(SUPERVISOR, (in, u, q) -> list(in, u, o -> o.getInt("StatusID") == 1), "/api/order/orderlistforassign");
        on(SUPERVISOR, (in, u, q) -> list(in, u, o -> o.getInt("AssignedDriverID") > 0), "/api/order/orderlistassigned");
        on(SUPERVISOR, (in, u, q) -> {
            JSONObject o = order(in, u), d = driver(in.optInt("DriverID"));
            need(o.getInt("StatusID") <= 2 && !o.getBoolean("IsDeliveryStarted"), "This order can no longer be assigned");
            need(d != null, "Driver not found");
            o.put("AssignedDriverID", d.getInt("DriverID")).put("StatusID", 2);
            notifyDriver(d, "Order #" + o.getString("OrderNumber") + " has been assigned to you");
            return ok("Driver assigned successfully");
        }, "/api/order/assigndriver");
        on(SUPERVISOR, (in, u, q) -> {
            JSONObject d = driver(in.optInt("DriverID"));
            need(d != null, "Driver not found");
            need(!in.optString("Message").trim().isEmpty(), "Please enter a message");
            notifyDriver(d, in.optString("Message").trim());
            return ok("Driver notified");
        }, "/api/notify/driver");
        on(SUPERVISOR, (in, u, q) -> dashboard(date(in, "Date")), "/api/dashboard/details");

        on(PHARMACIST, (in, u, q) -> list(in, u, o -> true), "/api/order/orderlists");
        on(PHARMACIST, (in, u, q) -> {
            JSONObject o = order(in, u), detail = new JSONObject().put("OrderID", o.get("ID"));
            for (String key : new String[]{"CustomerID", "CustomerAddressID", "PaymentTypeID", "CustomerMobile", "OrderNumber",
                    "CustomerName", "TotalAmount", "Area", "Block", "Street", "HouseApartmentNumber", "FlatNumber", "Jadda", "AdditionalInfo"}) {
                detail.put(key, o.get(key));
            }
            return ok("Order details").put("Detail", detail);
        }, "/api/order/getdetails");
        on(PHARMACIST, this::saveOrder, "/api/order/save");
        on(PHARMACIST, (in, u, q) -> {
            JSONObject o = order(in, u);
            need(o.getInt("StatusID") == 1, "Only new orders can be deleted");
            for (int i = 0; i < orders.length(); i++) {
                if (orders.get(i) == o) {
                    orders.remove(i);
                }
            }
            return ok("Order deleted");
        }, "/api/order/delete");
        on(PHARMACIST, (in, u, q) -> {
            String mobile = in.optString("CustomerMobile");
            need(mobile.matches("\\d{8}"), "Please enter a valid 8-digit mobile number");
            JSONObject c = find(customers, "CustomerMobile", mobile);
            return c == null ? ok("New customer").put("CustomerID", 0).put("CustomerName", "").put("CustomerAddresses", new JSONArray())
                    : ok("Customer found").put("CustomerID", c.get("CustomerID")).put("CustomerName", c.get("CustomerName"))
                    .put("CustomerAddresses", c.get("CustomerAddresses"));
        }, "/api/order/customerdetails");
        on(PHARMACIST, (in, u, q) -> ok("Dropdowns").put("Areas", seed.getJSONArray("Areas"))
                .put("PaymentTypes", seed.getJSONArray("PaymentTypes")), "/api/order/dropdowns");
    }

    private void on(String role, Handler handler, String... paths) {
        for (String path : paths) {
            handlers.put(path.toLowerCase(Locale.ROOT), handler);
            roles.put(path.toLowerCase(Locale.ROOT), role);
        }
    }

    // ---- handlers' work ----

    private JSONObject saveOrder(JSONObject in, JSONObject user, Map<String, String> query) throws JSONException {
        boolean create = in.optInt("OrderID") == 0;
        JSONObject o = create ? new JSONObject() : order(in, user);
        need(create || o.getInt("StatusID") == 1, "Only new orders can be edited");
        String number = in.optString("OrderNumber").trim(), name = in.optString("CustomerName").trim();
        String mobile = in.optString("CustomerMobile").trim();
        double amount = in.optDouble("TotalAmount", 0);
        need(!number.isEmpty(), "Please enter the order number");
        for (int i = 0; i < orders.length(); i++) {
            need(orders.get(i) == o || !number.equals(orders.getJSONObject(i).getString("OrderNumber")), "Order number already exists");
        }
        need(!name.isEmpty(), "Please enter the customer name");
        need(mobile.matches("\\d{8}"), "Please enter a valid 8-digit customer mobile");
        need(amount > 0, "Please enter a valid amount");
        need(find(seed.getJSONArray("PaymentTypes"), "PaymentTypeID", in.optInt("PaymentTypeID")) != null, "Please select a payment type");
        String[][] fields = {{"Area", "area"}, {"Block", "block"}, {"Street", "street"}, {"HouseApartmentNumber", "house / building number"},
                {"FlatNumber", "flat number"}};
        for (String[] field : fields) {
            need(!in.optString(field[0]).trim().isEmpty(), "Please enter the " + field[1]);
        }
        JSONObject c = find(customers, "CustomerMobile", mobile);
        if (c == null) {
            c = new JSONObject().put("CustomerID", nextId++).put("CustomerMobile", mobile).put("CustomerAddresses", new JSONArray());
            customers.put(c);
        }
        c.put("CustomerName", name);
        JSONObject a = find(c.getJSONArray("CustomerAddresses"), "CustomerAddressID", in.optInt("CustomerAddressID"));
        if (a == null) {
            a = new JSONObject().put("CustomerAddressID", nextId++);
            c.getJSONArray("CustomerAddresses").put(a);
        }
        JSONObject area = find(seed.getJSONArray("Areas"), "AreaName", in.optString("Area").trim());
        a.put("Area", in.optString("Area").trim()).put("AreaID", area == null ? 0 : area.get("AreaID"))
                .put("Block", in.optString("Block").trim()).put("Street", in.optString("Street").trim())
                .put("House_ApartmentNumber", in.optString("HouseApartmentNumber").trim())
                .put("FlatNumber", in.optString("FlatNumber").trim()).put("Jadda", in.optString("Jadda").trim());
        if (create) {
            o.put("ID", nextId++).put("Date", day(0)).put("BranchID", user.optInt("BranchID",
                    seed.getJSONArray("Branches").getJSONObject(0).getInt("BranchID")));
            orders.put(o);
        }
        setCustomer(o, c, a);
        o.put("OrderNumber", number).put("TotalAmount", round(amount)).put("PaymentTypeID", in.optInt("PaymentTypeID"))
                .put("AdditionalInfo", in.optString("AdditionalInfo").trim()).remove("PaidAmount");
        defaults(o);
        return ok(create ? "Order created successfully" : "Order updated successfully").put("OrderID", o.get("ID"));
    }

    private JSONObject list(JSONObject in, JSONObject user, Filter filter) throws JSONException {
        String date = date(in, "date");
        JSONArray list = new JSONArray();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (date.equals(o.getString("Date")) && filter.accept(o)) {
                list.put(row(o, user));
            }
        }
        return ok("Orders").put("Orders", list).put("Statuses", seed.getJSONArray("Statuses"))
                .put("Branches", seed.getJSONArray("Branches"));
    }

    private JSONObject dashboard(String date) throws JSONException {
        Map<String, Integer> byDriver = new LinkedHashMap<>(), byBranch = new LinkedHashMap<>(), byArea = new LinkedHashMap<>();
        int delivered = 0, cash = 0, knet = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i), d = driver(o.getInt("AssignedDriverID"));
            if (!date.equals(o.getString("Date"))) {
                continue;
            }
            int done = o.getInt("StatusID") == 4 ? 1 : 0;
            if (d != null) {
                byDriver.merge(d.getString("DriverName"), done, Integer::sum);
            }
            byBranch.merge(name(seed.getJSONArray("Branches"), "BranchID", o.get("BranchID"), "BranchName"), done, Integer::sum);
            byArea.merge(o.getString("Area"), done, Integer::sum);
            delivered += done;
            if (knet(o)) {
                knet++;
            } else {
                cash++;
            }
        }
        return ok("Dashboard").put("MainDetails", new JSONObject().put("TotalDrivers", byDriver.size())
                        .put("TotalDeliveries", delivered).put("TotalCashOrders", cash).put("TotalKnetOrders", knet))
                .put("TotalDeliveriesByDriver", counts(byDriver, "Driver"))
                .put("TotalDeliveriesByBranch", counts(byBranch, "Branch"))
                .put("TotalDeliveriesByArea", counts(byArea, "Area"));
    }

    private JSONArray counts(Map<String, Integer> map, String key) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            list.put(new JSONObject().put(key, e.getKey()).put("TotalDeliveries", e.getValue()));
        }
        return list;
    }

    private JSONObject distanceMatrix(Map<String, String> query) throws JSONException {
        JSONArray elements = new JSONArray(), destinations = new JSONArray();
        try {
            // Only one origin, given as a lat,lng pair, is read here, while the public service
            // takes several origins separated by '|' and also place names. A second origin makes
            // origin[1] look like "48.0|29.3", which fails to parse, so the whole reply becomes
            // INVALID_REQUEST.
            String[] origin = query.get("origins").split(",");
            double lat = Double.parseDouble(origin[0]), lng = Double.parseDouble(origin[1]);
            for (String destination : query.get("destinations").split("\\|")) {
                String[] to = destination.split(",");
                double a = Math.toRadians(Double.parseDouble(to[0]) - lat) / 2, b = Math.toRadians(Double.parseDouble(to[1]) - lng) / 2;
                double h = Math.sin(a) * Math.sin(a) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(Double.parseDouble(to[0])))
                        * Math.sin(b) * Math.sin(b);
                // The distance is the straight great-circle length on a sphere of radius 6371 km,
                // and the duration assumes a fixed 40 km/h. The public service gives road
                // distances and travel times instead. For example, 10000 m gives 10000 / 11.11 =
                // 900 s, shown as "15 mins" with a distance text of "10.0 km".
                long metres = Math.round(2 * 6371000 * Math.asin(Math.sqrt(h))), seconds = Math.round(metres / (40000 / 3600.0));
                elements.put(new JSONObject().put("status", "OK")
                        .put("distance", new JSONObject().put("value", metres).put("text", String.format(Locale.US, "%.1f km", metres / 1000.0)))
                        .put("duration", new JSONObject().put("value", seconds).put("text", Math.max(1, seconds / 60) + " mins")));
                destinations.put(destination);
            }
        } catch (RuntimeException e) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("error_message", "origins and destinations must be lat,lng");
        }
        return new JSONObject().put("status", "OK").put("origin_addresses", new JSONArray().put(query.get("origins")))
                .put("destination_addresses", destinations).put("rows", new JSONArray().put(new JSONObject().put("elements", elements)));
    }

    private JSONObject row(JSONObject o, JSONObject user) throws JSONException {
        JSONObject r = new JSONObject(), d = driver(o.getInt("AssignedDriverID"));
        for (String key : new String[]{"ID", "OrderNumber", "TotalAmount", "CustomerName", "Area", "BranchID"}) {
            r.put(key, o.get(key));
        }
        r.put("CustomerMobileNumber", o.get("CustomerMobile")).put("CustomerAddress", address(o))
                .put("Branch", name(seed.getJSONArray("Branches"), "BranchID", o.get("BranchID"), "BranchName"));
        if (d != null) {
            r.put("Driver", d.get("DriverName"));
        }
        if (user != null && DRIVER.equals(user.getString("RoleID"))) {
            r.put("IsDeliveryStarted", o.get("IsDeliveryStarted"));
        } else {
            r.put("StatusID", o.get("StatusID")).put("Status", name(seed.getJSONArray("Statuses"), "StatusID", o.get("StatusID"), "StatusName"))
                    .put("Drivers", d == null ? new JSONArray() : new JSONArray().put(d));
        }
        return r;
    }

    private JSONObject details(JSONObject o) throws JSONException {
        JSONObject d = driver(o.getInt("AssignedDriverID"));
        return row(o, null).put("PaymentType", name(seed.getJSONArray("PaymentTypes"), "PaymentTypeID", o.get("PaymentTypeID"), "PaymentTypeName"))
                .put("AdditionalInfo", o.get("AdditionalInfo")).put("AssignedDriverID", o.get("AssignedDriverID"))
                .put("AssignedDriver", d == null ? "" : d.get("DriverName")).put("Drivers", drivers())
                .put("Comments", o.get("Comments")).put("DeliveryInfo", o.get("DeliveryInfo"))
                .put("IsDeliveryStarted", o.get("IsDeliveryStarted"))
                .put("PaymentCollectionInfo", new JSONObject().put("PaidAmount", o.get("PaidAmount"))
                        .put("BalanceAmount", balance(o)).put("IsFullPayment", o.get("IsFullPayment")));
    }

    /** Area, block and street come first: the details screen reads parts 1 and 2 as block and street. */
    private static String address(JSONObject o) throws JSONException {
        return o.getString("Area") + ", " + o.getString("Block") + ", " + o.getString("Street") + ", House "
                + o.getString("HouseApartmentNumber") + (o.getString("FlatNumber").isEmpty() ? "" : ", Flat " + o.getString("FlatNumber"))
                + (o.getString("Jadda").isEmpty() ? "" : ", Jadda " + o.getString("Jadda"));
    }

    private JSONObject order(JSONObject in, JSONObject user) throws JSONException {
        JSONObject o = find(orders, "ID", in.optInt("OrderID"));
        need(o != null && (!DRIVER.equals(user.getString("RoleID")) || o.getInt("AssignedDriverID") == user.getInt("DriverID")),
                "Order not found");
        return o;
    }

    private static JSONObject started(JSONObject o) throws JSONException {
        need(o.getInt("StatusID") == 2 && o.getBoolean("IsDeliveryStarted"), "Please start the order first");
        return o;
    }

    private JSONObject registered(JSONObject in, String key) throws JSONException {
        String code = in.optString("CountryCode").replace("+", "").trim();
        need(code.isEmpty() || code.equals("965"), "Unsupported country code");
        JSONObject user = find(users, "MobileNumber", in.optString(key).trim());
        need(user != null, "Mobile number is not registered");
        return user;
    }

    private JSONObject attendance(JSONObject user) throws JSONException {
        JSONObject a = attendance.get(user.getInt("DriverID"));
        return a != null && a.getString("Date").equals(day(0)) ? a : null;
    }

    private JSONObject onDuty(JSONObject user) throws JSONException {
        JSONObject a = attendance(user);
        need(a != null, "Please check in first");
        need(!a.has("CheckOutTime"), "You have already checked out today");
        return a;
    }

    private static JSONObject openBreak(JSONObject a) throws JSONException {
        JSONArray breaks = a.getJSONArray("Breaks");
        return breaks.length() > 0 && !breaks.getJSONObject(breaks.length() - 1).has("EndTime")
                ? breaks.getJSONObject(breaks.length() - 1) : null;
    }

    private JSONArray drivers() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.has("DriverID")) {
                list.put(new JSONObject().put("DriverID", u.get("DriverID")).put("DriverName", u.get("Name")));
            }
        }
        return list;
    }

    private JSONObject driver(int id) throws JSONException {
        return find(drivers(), "DriverID", id);
    }

    private void notifyDriver(JSONObject driver, String message) throws JSONException {
        JSONObject user = find(users, "DriverID", driver.get("DriverID"));
        notifications.put(new JSONObject().put("UserID", user.get("UserID")).put("NotificationMessage", message)
                .put("Date", day(0) + " " + now()));
    }

    private boolean knet(JSONObject o) throws JSONException {
        return "KNET".equalsIgnoreCase(name(seed.getJSONArray("PaymentTypes"), "PaymentTypeID", o.get("PaymentTypeID"), "PaymentTypeName"));
    }

    private static double balance(JSONObject o) throws JSONException {
        return round(o.getDouble("TotalAmount") - o.getDouble("PaidAmount"));
    }

    private static String text(JSONObject o, String key, JSONObject in) throws JSONException {
        return o.optString(key + "_" + in.optString("LanguageCode"), o.getString(key));
    }

    // ---- small helpers ----

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("Status", true).put("Message", message);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("Status", false).put("Message", message);
    }

    private static void need(boolean condition, String message) {
        if (!condition) {
            throw new Bad(message);
        }
    }

    private static void def(JSONObject o, String key, Object value) throws JSONException {
        if (!o.has(key)) {
            o.put(key, value);
        }
    }

    private static JSONObject find(JSONArray array, String key, Object value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (String.valueOf(item.opt(key)).equalsIgnoreCase(String.valueOf(value))) {
                return item;
            }
        }
        return null;
    }

    private static String name(JSONArray array, String key, Object value, String field) throws JSONException {
        JSONObject item = find(array, key, value);
        return item == null ? "" : item.getString(field);
    }

    private static double round(double value) {
        return Math.round(value * 1000) / 1000.0;
    }

    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(calendar.getTime());
    }

    private static String now() {
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Calendar.getInstance().getTime());
    }

    private static String date(JSONObject in, String key) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        format.setLenient(false);
        try {
            return format.format(format.parse(in.optString(key)));
        } catch (ParseException e) {
            throw new Bad("Please send a valid date (MM/dd/yyyy)");
        }
    }

    // ---- HTTP ----

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                try {
                    pool.execute(() -> serve(client));
                } catch (RuntimeException e) {
                    // Stopped meanwhile: close at once rather than leave the caller waiting for its timeout.
                    client.close();
                    return;
                }
            } catch (IOException | RuntimeException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            if (request.length < 2) {
                return;
            }
            byte[] body = new byte[Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0")];
            new DataInputStream(in).readFully(body);
            int[] code = {200};
            String target = request[1];
            int mark = target.indexOf('?');
            String path = mark < 0 ? target : target.substring(0, mark);
            // The images that the seed names (menu icons, page banners) are served from the resources beside it.
            InputStream image = request[0].equals("GET") && path.startsWith("/images/")
                    ? BackendServer.class.getResourceAsStream("/stubs/backend" + path) : null;
            byte[] out = image != null ? readAll(image) : dispatch(path, mark < 0 ? "" : target.substring(mark + 1),
                    headers.get("authorization"), new String(body, StandardCharsets.UTF_8), code).toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = c.getOutputStream();
            os.write(("HTTP/1.1 " + code[0] + (code[0] == 200 ? " OK" : code[0] == 401 ? " Unauthorized" : " Not Found")
                    + "\r\nContent-Type: " + (image != null ? "image/png" : "application/json; charset=utf-8") + "\r\nContent-Length: " + out.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (Exception ignored) {
            // The client went away or sent something unreadable; nothing to answer.
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                builder.append((char) b);
            }
        }
        return builder.toString();
    }

    private JSONObject dispatch(String path, String rawQuery, String auth, String body, int[] code) throws Exception {
        String key = path.toLowerCase(Locale.ROOT).replaceAll("/+$", "");
        Handler handler = handlers.get(key);
        if (handler == null) {
            code[0] = 404;
            return fail("Not found: " + path);
        }
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (IllegalArgumentException e) {
                query.put(kv[0], kv[1]);
            }
        }
        synchronized (this) {
            JSONObject user = null;
            String role = roles.get(key);
            if (!role.isEmpty()) {
                String[] parts = auth == null ? new String[0] : auth.trim().split("\\s+");
                user = parts.length == 2 && parts[0].equalsIgnoreCase("bearer") ? tokens.get(parts[1]) : null;
                if (user == null) {
                    code[0] = 401;
                    return fail("Authorization has been denied for this request.");
                }
                String id = user.getString("RoleID");
                if (!(role.equals(ANY) || role.equals(id) || role.equals(SUPERVISOR) && !id.equals(DRIVER) && !id.equals(PHARMACIST))) {
                    return fail("You are not allowed to do this");
                }
            }
            try {
                return handler.handle(body.trim().isEmpty() ? new JSONObject() : new JSONObject(body), user, query);
            } catch (Bad e) {
                return fail(e.getMessage());
            } catch (Exception e) {
                return fail("Invalid request: " + e.getMessage());
            }
        }
    }
}
