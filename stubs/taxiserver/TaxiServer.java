// Stand-in for the taxi company's web API server: a small working replacement that runs on this
// machine (loopback only) and answers the app's JSON-over-HTTP calls from its own in-memory state and
// the data file server-data.json (districts, streets and places, tariffs, promo codes, coupons).
// The SMS with the registration PIN is not sent: the PIN is printed to stdout.
package taxiserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lime.taxi.taxiclient.webAPIv2.AutoInfo;
import lime.taxi.taxiclient.webAPIv2.BonusInfo;
import lime.taxi.taxiclient.webAPIv2.ClientInfo;
import lime.taxi.taxiclient.webAPIv2.CouponInfo;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo;
import lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrder;
import lime.taxi.taxiclient.webAPIv2.ParamReqUpdateUserPrefs;
import lime.taxi.taxiclient.webAPIv2.ParamRespAddress;
import lime.taxi.taxiclient.webAPIv2.ParamRespCheckOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegister;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;
import lime.taxi.taxiclient.webAPIv2.ParamRespUserPrefs;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.ShortAddressInfo;
import lime.taxi.taxiclient.webAPIv2.UserProfile;
import lime.taxi.taxiclient.webAPIv2.WebApiGson;

public class TaxiServer {
    public static final int DEFAULT_PORT = 8181;
    /** Polls of getOrderInfo an order stays in one state before it moves on. */
    static final int POLLS_PER_STATE = 2;
    /** The state of a trip paid by a bound card once it is over, until the billing confirms the payment. */
    static final int STATE_NEED_PAY = 7;

    // --- data file ---

    static class Tariff {
        int optionid;
        String optionname;
        double basePrice;
        double pricePerKm;
        boolean requiredAddressTo;
    }

    static class District {
        DistrictInfo info;
        Tariff tariff;
        JsonObject config;
    }

    static class Promo {
        String code;
        double bonus;
        String msg;
    }

    static class Data {
        double newUserBonus;
        List<District> districts = new ArrayList<>();
        List<SerializedLimeAddress> addresses = new ArrayList<>();
        List<Promo> promoCodes = new ArrayList<>();
        List<CouponInfo> coupons = new ArrayList<>();
        List<String> cars = new ArrayList<>();
    }

    // --- state ---

    static class User {
        String phone;
        String authKey;
        int districtIdx;
        String userName;
        String email;
        boolean needEmailConfirm;
        double bonusSum;
        String inviteCode;
        int agreedLicenseVer;
        final Set<String> usedPromoCodes = new HashSet<>();
        final List<CouponInfo> coupons = new ArrayList<>();
    }

    static class Order {
        String phone;
        ParamRespOrderInfo info;
        boolean byCard;
        int polls;
    }

    private final Gson gson = WebApiGson.create();
    private final Random random = new Random();
    private final Data data;
    private final Map<String, String> pins = new HashMap<>();          // phone digits -> pending PIN
    private final Map<String, User> usersByPhone = new HashMap<>();   // phone digits -> user
    private final Map<String, User> usersByAuth = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<Order> orderList = new ArrayList<>();
    private int orderCounter;
    final Billing billing = new Billing();

    private HttpServer http;
    private ExecutorService executor;

    TaxiServer() {
        InputStream in = TaxiServer.class.getResourceAsStream("server-data.json");
        if (in == null) {
            throw new IllegalStateException("server-data.json is not on the class path (taxiserver/server-data.json)");
        }
        data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port (see {@link #getPort()}). */
    public static TaxiServer start(int port) throws IOException {
        TaxiServer server = new TaxiServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "taxiserver");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's "server_url" setting takes. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        TaxiServer server = start(port);
        System.out.println("Taxi server stand-in listening on " + server.getBaseUrl());
        Thread.currentThread().join();
    }

    // --- helpers for tests ---

    /** The PIN last "sent" to the phone (null when none is pending). */
    public synchronized String lastPin(String phone) {
        return pins.get(digits(phone));
    }

    /** Registers a user directly, as a finished PIN check would; returns the auth key. */
    public synchronized String registerUser(String phone, int districtIdx) {
        return userFor(phone, districtIdx).authKey;
    }

    // --- HTTP ---

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            JsonObject req = new JsonObject();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.trim().isEmpty()) {
                req = JsonParser.parseString(body).getAsJsonObject();
            }
            Object result;
            synchronized (this) {
                result = dispatch(method, req);
            }
            byte[] out = (result == null ? "null" : gson.toJson(result)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (UnknownMethod e) {
            ex.sendResponseHeaders(404, -1);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    static class UnknownMethod extends RuntimeException {
    }

    private Object dispatch(String method, JsonObject req) {
        ParamReqAuthRec auth = req.has("authrec") ? gson.fromJson(req.get("authrec"), ParamReqAuthRec.class) : null;
        User user = auth != null && auth.getAuthKey() != null ? usersByAuth.get(auth.getAuthKey()) : null;
        switch (method) {
            case "sendPin":
                return sendPin(str(req, "phone"), req.has("districtIdx") ? req.get("districtIdx").getAsInt() : 0);
            case "resendPin":
                return sendPin(str(req, "phone"), 0);
            case "checkPin":
                return checkPin(str(req, "phone"), str(req, "pin"));
            case "getConfig":
                return getConfig(auth, user);
            case "getDistricts": {
                List<DistrictInfo> list = new ArrayList<>();
                for (District d : data.districts) {
                    list.add(d.info);
                }
                return list;
            }
            case "checkDistrict": {
                District d = districtAt(req.get("lat").getAsDouble(), req.get("lon").getAsDouble());
                return d == null ? null : d.info;
            }
            case "getUserPrefs":
                return user == null ? null
                        : new ParamRespUserPrefs(new UserProfile(user.userName, user.email, user.needEmailConfirm));
            case "updateUserPrefs":
                return updateUserPrefs(gson.fromJson(req, ParamReqUpdateUserPrefs.class));
            case "agreeLicense":
                if (user == null) {
                    return notAuthorized();
                }
                user.agreedLicenseVer = req.get("agreementVer").getAsInt();
                return new ParamRespSucces(true, null);
            case "nearestAddress":
                return nearestAddress(req.get("lat").getAsDouble(), req.get("lon").getAsDouble(),
                        req.get("radiusKm").getAsDouble());
            case "searchAddress":
                return searchAddress(str(req, "text"));
            case "checkOrder":
                return checkOrder(auth, user, gson.fromJson(req.get("order"), ParamReqOrder.class));
            case "createOrder":
                return createOrder(auth, user, gson.fromJson(req.get("order"), ParamReqOrder.class));
            case "getOrderInfo":
                return getOrderInfo(user, str(req, "refId"));
            case "cancelOrder":
                return cancelOrder(user, str(req, "refId"));
            case "getOrderHistory":
                return orderHistory(user);
            case "registerPromoCode":
                return registerPromoCode(user, str(req, "code"));
            case "getCoupons":
                return user == null ? null : new ArrayList<>(user.coupons);
            case "confirmPayment":
                return billing.confirmPayment(str(req, "tranId"));
            case "getCardBinds":
                return user == null ? null : billing.getCardBinds(user.phone);
            case "startCardRegistration":
                return user == null ? null : billing.startCardRegistration(user.phone, getBaseUrl());
            case "registerCard":
                return billing.registerCard(req);
            default:
                throw new UnknownMethod();
        }
    }

    // --- registration and profile ---

    private ParamRespRegister sendPin(String phone, int districtIdx) {
        String key = digits(phone);
        if (key.length() < 10) {
            return new ParamRespRegister(false, "Incorrect phone number", null);
        }
        District d = district(districtIdx);
        int len = d.config.has("pinCodeLength") ? d.config.get("pinCodeLength").getAsInt() : 4;
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < len; i++) {
            pin.append(random.nextInt(10));
        }
        pins.put(key, pin.toString());
        System.out.println("PIN for " + phone + ": " + pin);
        System.out.flush();
        return new ParamRespRegister(true, "PIN sent", null);
    }

    private ParamRespRegister checkPin(String phone, String pin) {
        String key = digits(phone);
        String expected = pins.get(key);
        if (expected == null || !expected.equals(pin)) {
            return new ParamRespRegister(false, "Wrong PIN code", null);
        }
        pins.remove(key);
        return new ParamRespRegister(true, null, userFor(phone, 0).authKey);
    }

    private User userFor(String phone, int districtIdx) {
        String key = digits(phone);
        User u = usersByPhone.get(key);
        if (u == null) {
            u = new User();
            u.phone = phone;
            u.authKey = UUID.randomUUID().toString();
            u.districtIdx = district(districtIdx).info.getIdx();
            u.bonusSum = data.newUserBonus;
            u.inviteCode = "FR" + key.substring(Math.max(0, key.length() - 4)) + (100 + random.nextInt(900));
            u.coupons.addAll(data.coupons);
            usersByPhone.put(key, u);
            usersByAuth.put(u.authKey, u);
        }
        return u;
    }

    private ParamRespConfig getConfig(ParamReqAuthRec auth, User user) {
        int idx = auth != null && auth.getDistrictIdx() != 0 ? auth.getDistrictIdx() : user != null ? user.districtIdx : 0;
        District d = district(idx);
        ParamRespConfig config = gson.fromJson(d.config.toString().replace("{base}", getBaseUrl()), ParamRespConfig.class);
        config.setDistrictInfo(d.info);
        config.setClientInfo(user == null ? new ClientInfo(null, 0) : new ClientInfo(user.inviteCode, user.bonusSum));
        return config;
    }

    private ParamRespSucces updateUserPrefs(ParamReqUpdateUserPrefs req) {
        User user = req.getAuthrec() == null ? null : usersByAuth.get(req.getAuthrec().getAuthKey());
        if (user == null) {
            return notAuthorized();
        }
        Map<String, String> prefs = req.getUserPreferencesMap();
        if (prefs.containsKey("user_name")) {
            user.userName = prefs.get("user_name");
        }
        if (prefs.containsKey("email")) {
            String email = prefs.get("email");
            if (email != null && !email.isEmpty() && !email.equals(user.email)) {
                user.needEmailConfirm = true;
            }
            user.email = email;
        }
        return new ParamRespSucces(true, "Saved");
    }

    private static ParamRespSucces notAuthorized() {
        return new ParamRespSucces(false, "Not authorized");
    }

    // --- districts and addresses ---

    private District district(int idx) {
        for (District d : data.districts) {
            if (d.info.getIdx() == idx) {
                return d;
            }
        }
        return data.districts.get(0);
    }

    private District districtAt(double lat, double lon) {
        for (District d : data.districts) {
            if (d.info.contains(lat, lon)) {
                return d;
            }
        }
        return null;
    }

    private ParamRespAddress nearestAddress(double lat, double lon, double radiusKm) {
        SerializedLimeAddress best = null;
        double bestKm = Double.MAX_VALUE;
        for (SerializedLimeAddress a : data.addresses) {
            double km = distanceKm(lat, lon, a.getLat(), a.getLon());
            if (km <= radiusKm && km < bestKm) {
                best = a;
                bestKm = km;
            }
        }
        return best == null ? new ParamRespAddress(null, 0) : new ParamRespAddress(best, bestKm);
    }

    private List<SerializedLimeAddress> searchAddress(String text) {
        List<SerializedLimeAddress> found = new ArrayList<>();
        String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return found;
        }
        for (SerializedLimeAddress a : data.addresses) {
            if (contains(a.getStreet(), q) || contains(a.getPlaceName(), q)) {
                found.add(a);
            }
        }
        return found;
    }

    private static boolean contains(String s, String lowerQuery) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(lowerQuery);
    }

    // --- orders ---

    private ParamRespCheckOrder checkOrder(ParamReqAuthRec auth, User user, ParamReqOrder order) {
        List<Point> route = routePoints(order);
        if (route.isEmpty()) {
            return new ParamRespCheckOrder(new ArrayList<>(), null, new ArrayList<>());
        }
        District d = orderDistrict(route.get(0), auth, user);
        Point pickup = route.get(0);
        List<AutoInfo> autos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            double r = random.nextDouble() * 500;   // metres
            double a = random.nextDouble() * 2 * Math.PI;
            double lat = pickup.getLat() + r * Math.cos(a) / 111320.0;
            double lon = pickup.getLon() + r * Math.sin(a) / (111320.0 * Math.cos(Math.toRadians(pickup.getLat())));
            autos.add(new AutoInfo(i + 1, new Point(lat, lon), random.nextInt(360), car(i)));
        }
        List<CouponInfo> coupons = user != null && d.config.has("couponEnabled") && d.config.get("couponEnabled").getAsBoolean()
                ? new ArrayList<>(user.coupons) : new ArrayList<>();
        return new ParamRespCheckOrder(autos, estimate(d, route, user, order), coupons);
    }

    private ParamRespOrderInfo createOrder(ParamReqAuthRec auth, User user, ParamReqOrder order) {
        List<Point> route = routePoints(order);
        if (user == null || route.isEmpty()) {
            return null;
        }
        District d = orderDistrict(route.get(0), auth, user);
        ParamRespOrderInfo info = new ParamRespOrderInfo();
        info.setRefId("R" + (1000 + ++orderCounter));
        info.setState(ParamRespOrderInfo.STATE_SEARCHING);
        info.setStateText(stateText(ParamRespOrderInfo.STATE_SEARCHING, null));
        info.setEstimCostInfo(estimate(d, route, user, order));
        info.setCreatetime(System.currentTimeMillis());
        info.setPredvar(false);
        info.setAddressList(new ArrayList<>(order.getAddressList()));
        if (order.getCouponId() != null) {
            user.coupons.removeIf(c -> order.getCouponId().equals(c.getId()));
        }
        Order o = new Order();
        o.phone = user.phone;
        o.info = info;
        o.byCard = order.getBindingId() != null;
        orders.put(info.getRefId(), o);
        orderList.add(o);
        return info;
    }

    /**
     * Each poll moves the order on: searching -> car offered -> car arriving -> in progress -> done, or for an
     * order paid by card -> payment required.
     */
    private ParamRespOrderInfo getOrderInfo(User user, String refId) {
        Order o = orders.get(refId);
        if (o == null || user == null || !o.phone.equals(user.phone)) {
            return null;
        }
        ParamRespOrderInfo info = o.info;
        int state = info.getState();
        if (state >= ParamRespOrderInfo.STATE_SEARCHING && state < ParamRespOrderInfo.STATE_DONE
                && ++o.polls >= POLLS_PER_STATE) {
            o.polls = 0;
            state = state == ParamRespOrderInfo.STATE_IN_PROGRESS && o.byCard ? STATE_NEED_PAY : state + 1;
            info.setState(state);
            if (state == ParamRespOrderInfo.STATE_CAR_OFFERED) {
                ShortAddressInfo from = info.getAddressList().get(0);
                info.setAutoInfo(new AutoInfo(10 + orderCounter % 90,
                        new Point(from.getLat() + 0.003, from.getLon() + 0.003), random.nextInt(360),
                        car(random.nextInt(Math.max(1, data.cars.size())))));
            } else if (state == ParamRespOrderInfo.STATE_IN_PROGRESS && info.getAutoInfo() != null) {
                ShortAddressInfo from = info.getAddressList().get(0);
                info.getAutoInfo().setCoord(new Point(from.getLat(), from.getLon()));
            }
            info.setStateText(stateText(state, info.getAutoInfo()));
        }
        return info;
    }

    private ParamRespSucces cancelOrder(User user, String refId) {
        Order o = orders.get(refId);
        if (o == null || user == null || !o.phone.equals(user.phone)) {
            return new ParamRespSucces(false, "Order not found");
        }
        if (o.info.getState() >= ParamRespOrderInfo.STATE_DONE) {
            return new ParamRespSucces(false, "The order is already finished");
        }
        o.info.setState(ParamRespOrderInfo.STATE_CANCELLED);
        o.info.setCancel_reason("Cancelled by the client");
        o.info.setStateText(stateText(ParamRespOrderInfo.STATE_CANCELLED, null));
        return new ParamRespSucces(true, "Order cancelled");
    }

    private List<ParamRespOrderInfo> orderHistory(User user) {
        if (user == null) {
            return null;
        }
        List<ParamRespOrderInfo> list = new ArrayList<>();
        for (int i = orderList.size() - 1; i >= 0; i--) {
            if (orderList.get(i).phone.equals(user.phone)) {
                list.add(orderList.get(i).info);
            }
        }
        return list;
    }

    private static String stateText(int state, AutoInfo auto) {
        String car = auto != null && auto.getDescription() != null ? auto.getDescription() : "";
        switch (state) {
            case ParamRespOrderInfo.STATE_SEARCHING:
                return "Searching for a car";
            case ParamRespOrderInfo.STATE_CAR_OFFERED:
                return "Car offered: " + car;
            case ParamRespOrderInfo.STATE_CAR_ARRIVING:
                return "The car is on its way: " + car;
            case ParamRespOrderInfo.STATE_IN_PROGRESS:
                return "On the trip";
            case ParamRespOrderInfo.STATE_DONE:
                return "Trip finished";
            case STATE_NEED_PAY:
                return "Payment required";
            default:
                return "Order cancelled";
        }
    }

    private String car(int i) {
        return data.cars.isEmpty() ? "Taxi" : data.cars.get(i % data.cars.size());
    }

    private static List<Point> routePoints(ParamReqOrder order) {
        List<Point> route = new ArrayList<>();
        if (order != null && order.getAddressList() != null) {
            for (ShortAddressInfo a : order.getAddressList()) {
                if (a != null && (a.getLat() != 0 || a.getLon() != 0)) {
                    route.add(new Point(a.getLat(), a.getLon()));
                }
            }
        }
        return route;
    }

    private District orderDistrict(Point pickup, ParamReqAuthRec auth, User user) {
        District d = districtAt(pickup.getLat(), pickup.getLon());
        if (d != null) {
            return d;
        }
        return district(auth != null ? auth.getDistrictIdx() : user != null ? user.districtIdx : 0);
    }

    /** Base price + route length (haversine sum over the points) x price per km, less coupon and bonus. */
    private EstimCostInfo estimate(District d, List<Point> route, User user, ParamReqOrder order) {
        double km = 0;
        for (int i = 1; i < route.size(); i++) {
            km += distanceKm(route.get(i - 1).getLat(), route.get(i - 1).getLon(), route.get(i).getLat(), route.get(i).getLon());
        }
        double cost = Math.round(d.tariff.basePrice + km * d.tariff.pricePerKm);
        if (user != null && order.getCouponId() != null) {
            for (CouponInfo c : user.coupons) {
                if (c.getId().equals(order.getCouponId())) {
                    cost = Math.max(0, cost - c.getNominal());
                }
            }
        }
        BonusInfo bonusInfo = null;
        if (d.config.has("bonusEnabled") && d.config.get("bonusEnabled").getAsBoolean()) {
            double sum = user == null ? 0 : user.bonusSum;
            bonusInfo = new BonusInfo(sum > 0, "Bonus balance: " + Math.round(sum) + ". ",
                    sum > 0 ? null : "No bonus points to pay with.");
            if (order.isWithbonus() && sum > 0) {
                cost = Math.max(0, cost - Math.min(sum, cost));
            }
        }
        return new EstimCostInfo(cost, d.tariff.optionid, d.tariff.optionname, null, d.tariff.requiredAddressTo, bonusInfo);
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // --- promo codes ---

    private ParamRespSucces registerPromoCode(User user, String code) {
        if (user == null) {
            return notAuthorized();
        }
        String c = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        if (c.isEmpty()) {
            return new ParamRespSucces(false, "Enter a promo code");
        }
        for (Promo p : data.promoCodes) {
            if (p.code.equals(c)) {
                if (!user.usedPromoCodes.add(c)) {
                    return new ParamRespSucces(false, "This promo code has already been used");
                }
                user.bonusSum += p.bonus;
                return new ParamRespSucces(true, p.msg);
            }
        }
        return new ParamRespSucces(false, "Unknown promo code");
    }

    // --- small helpers ---

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e instanceof JsonNull ? null : e.getAsString();
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }
}
