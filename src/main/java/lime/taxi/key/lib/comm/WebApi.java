/*
 * Talks to the taxi server over HTTP: each public method packs its arguments, usually with the
 * auth record under "authrec", into a JsonObject, and the shared call method POSTs it as UTF-8
 * JSON to the base URL plus the method name and parses the answer with Gson into the requested
 * type. The base URL is read from SharedPreferences on every call, so a changed server address
 * takes effect on the next request. Every kind of failure comes back as null and sets the volatile
 * connectionError flag, which the next successful call clears; the flag is shared by all calls, so
 * it only reflects the most recent one.
 */
package lime.taxi.key.lib.comm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.CouponInfo;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;
import lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrder;
import lime.taxi.taxiclient.webAPIv2.ParamReqUpdateUserPrefs;
import lime.taxi.taxiclient.webAPIv2.ParamRespAddress;
import lime.taxi.taxiclient.webAPIv2.ParamRespCheckOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegCardResult;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegister;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegisterCard;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;
import lime.taxi.taxiclient.webAPIv2.ParamRespUserPrefs;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.WebApiGson;

/**
 * The client side of the taxi web API: each method POSTs a JSON object to base URL + method name
 * and parses the JSON answer. All calls block (background threads only) and return null when the
 * server cannot be reached; {@link #hasConnectionError()} then reports it.
 */
public class WebApi {
    /**
     * Key in the Settings.PREFS_NAME preferences that overrides the built-in server URL; an empty
     * value counts as unset.
     */
    public static final String PREF_SERVER_URL = "server_url";
    /**
     * Applies separately to connecting and to each blocking read, so a slowly streamed answer can
     * take longer than 5 s in total.
     */
    private static final int TIMEOUT_MS = 5000;

    private final Context context;
    /**
     * Built by the same factory Settings uses, so objects have the same JSON form in requests as
     * in stored preferences.
     */
    private final Gson gson = WebApiGson.create();
    /**
     * volatile because calls run on background threads while any thread may read the flag.
     */
    private volatile boolean connectionError;

    public WebApi(Context context) {
        this.context = context;
    }

    /** True after the last call failed on I/O, false after a call that reached the server. */
    public boolean hasConnectionError() {
        return connectionError;
    }

    public String getBaseUrl() {
        SharedPreferences prefs = context.getSharedPreferences(Settings.PREFS_NAME, Context.MODE_PRIVATE);
        String url = prefs.getString(PREF_SERVER_URL, null);
        // A missing or empty override falls back to the config_server_url string resource.
        if (url == null || url.isEmpty()) {
            url = context.getString(R.string.config_server_url);
        }
        // Ensures exactly one trailing slash so call can append the method name directly: a base
        // ending in "api" becomes "api/", one already ending in "/" is kept.
        return url.endsWith("/") ? url : url + "/";
    }

    // --- registration ---

    /** Asks the server to send a PIN to the phone. */
    public ParamRespRegister sendPin(String phone, int districtIdx) {
        JsonObject req = new JsonObject();
        req.addProperty("phone", phone);
        req.addProperty("districtIdx", districtIdx);
        // Sent without an auth record: only the phone and district go along.
        return call("sendPin", req, ParamRespRegister.class);
    }

    /** Checks the PIN; on success the answer carries the auth key. */
    public ParamRespRegister checkPin(String phone, String pin) {
        JsonObject req = new JsonObject();
        req.addProperty("phone", phone);
        req.addProperty("pin", pin);
        return call("checkPin", req, ParamRespRegister.class);
    }

    /** Asks for a new PIN for the phone. */
    public ParamRespRegister resendPin(String phone) {
        JsonObject req = new JsonObject();
        req.addProperty("phone", phone);
        return call("resendPin", req, ParamRespRegister.class);
    }

    // --- config, districts, profile ---

    /** The config of the auth record's district (auth key may be empty before registration). */
    public ParamRespConfig getConfig(ParamReqAuthRec auth) {
        return call("getConfig", withAuth(auth), ParamRespConfig.class);
    }

    public List<DistrictInfo> getDistricts() {
        // The anonymous TypeToken subclass keeps the generic List<DistrictInfo> type at runtime,
        // so Gson builds DistrictInfo elements rather than plain maps.
        return call("getDistricts", new JsonObject(), new TypeToken<List<DistrictInfo>>() {}.getType());
    }

    /** The district containing the point; null when none (or on failure, see hasConnectionError). */
    public DistrictInfo checkDistrict(double lat, double lon) {
        JsonObject req = new JsonObject();
        req.addProperty("lat", lat);
        req.addProperty("lon", lon);
        return call("checkDistrict", req, DistrictInfo.class);
    }

    public ParamRespUserPrefs getUserPrefs(ParamReqAuthRec auth) {
        return call("getUserPrefs", withAuth(auth), ParamRespUserPrefs.class);
    }

    public ParamRespSucces updateUserPrefs(ParamReqUpdateUserPrefs request) {
        // The request object is serialized whole, with no authrec added through withAuth;
        // getAsJsonObject throws IllegalStateException here, outside call's catch, when the
        // request serializes to something other than an object, such as JsonNull for null.
        return call("updateUserPrefs", gson.toJsonTree(request).getAsJsonObject(), ParamRespSucces.class);
    }

    public ParamRespSucces agreeLicense(ParamReqAuthRec auth, int agreementVer) {
        JsonObject req = withAuth(auth);
        req.addProperty("agreementVer", agreementVer);
        return call("agreeLicense", req, ParamRespSucces.class);
    }

    // --- addresses ---

    /** The known address nearest to the point within radiusKm; its address is null when none. */
    public ParamRespAddress nearestAddress(ParamReqAuthRec auth, double lat, double lon, double radiusKm) {
        JsonObject req = withAuth(auth);
        req.addProperty("lat", lat);
        req.addProperty("lon", lon);
        req.addProperty("radiusKm", radiusKm);
        return call("nearestAddress", req, ParamRespAddress.class);
    }

    /** Streets and places whose name contains the text. */
    public List<SerializedLimeAddress> searchAddress(ParamReqAuthRec auth, String text) {
        JsonObject req = withAuth(auth);
        req.addProperty("text", text);
        return call("searchAddress", req, new TypeToken<List<SerializedLimeAddress>>() {}.getType());
    }

    // --- orders ---

    /** Estimate, nearby cars and usable coupons for the order being composed. */
    public ParamRespCheckOrder checkOrder(ParamReqAuthRec auth, ParamReqOrder order) {
        JsonObject req = withAuth(auth);
        // The order is nested under "order" beside "authrec"; createOrder sends the same shape.
        req.add("order", gson.toJsonTree(order));
        return call("checkOrder", req, ParamRespCheckOrder.class);
    }

    public ParamRespOrderInfo createOrder(ParamReqAuthRec auth, ParamReqOrder order) {
        JsonObject req = withAuth(auth);
        req.add("order", gson.toJsonTree(order));
        return call("createOrder", req, ParamRespOrderInfo.class);
    }

    public ParamRespOrderInfo getOrderInfo(ParamReqAuthRec auth, String refId) {
        JsonObject req = withAuth(auth);
        req.addProperty("refId", refId);
        return call("getOrderInfo", req, ParamRespOrderInfo.class);
    }

    public ParamRespSucces cancelOrder(ParamReqAuthRec auth, String refId) {
        JsonObject req = withAuth(auth);
        req.addProperty("refId", refId);
        return call("cancelOrder", req, ParamRespSucces.class);
    }

    /** The user's orders, newest first. */
    public List<ParamRespOrderInfo> getOrderHistory(ParamReqAuthRec auth) {
        return call("getOrderHistory", withAuth(auth), new TypeToken<List<ParamRespOrderInfo>>() {}.getType());
    }

    // --- promo codes, coupons ---

    public ParamRespSucces registerPromoCode(ParamReqAuthRec auth, String code) {
        JsonObject req = withAuth(auth);
        req.addProperty("code", code);
        return call("registerPromoCode", req, ParamRespSucces.class);
    }

    public List<CouponInfo> getCoupons(ParamReqAuthRec auth) {
        return call("getCoupons", withAuth(auth), new TypeToken<List<CouponInfo>>() {}.getType());
    }

    // --- billing ---

    /** Whether the payment with this transaction id went through (success = paid). */
    public ParamRespSucces confirmPayment(ParamReqAuthRec auth, String tranId) {
        JsonObject req = withAuth(auth);
        req.addProperty("tranId", tranId);
        return call("confirmPayment", req, ParamRespSucces.class);
    }

    public List<CardBindInfo> getCardBinds(ParamReqAuthRec auth) {
        return call("getCardBinds", withAuth(auth), new TypeToken<List<CardBindInfo>>() {}.getType());
    }

    /** Starts a card binding: the parameters frmCardSetupAdd needs. */
    public ParamRespRegisterCard startCardRegistration(ParamReqAuthRec auth) {
        return call("startCardRegistration", withAuth(auth), ParamRespRegisterCard.class);
    }

    /** Sends the card data to the billing (pan without spaces, month "MM", year "yyyy"). */
    public ParamRespRegCardResult registerCard(ParamRespRegisterCard params, String pan, String month,
                                               String year, String cvv) {
        JsonObject req = new JsonObject();
        // The parameters returned by startCardRegistration go back whole under "params", and no
        // auth record is added.
        req.add("params", gson.toJsonTree(params));
        req.addProperty("pan", pan);
        req.addProperty("month", month);
        req.addProperty("year", year);
        req.addProperty("cvv", cvv);
        return call("registerCard", req, ParamRespRegCardResult.class);
    }

    // --- transport ---

    private JsonObject withAuth(ParamReqAuthRec auth) {
        // A null auth gives an empty object, so callers can still add their fields and the request
        // simply carries no "authrec".
        JsonObject req = new JsonObject();
        if (auth != null) {
            req.add("authrec", gson.toJsonTree(auth));
        }
        return req;
    }

    /**
     * Never throws for network, HTTP or parse failures, it returns null instead; a body of JSON
     * null or an empty body also makes Gson return null while connectionError stays false, so a
     * null result alone does not prove a failed call.
     */
    private <T> T call(String method, JsonObject request, Type resultType) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getBaseUrl() + method).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = gson.toJson(request).getBytes(StandardCharsets.UTF_8);
            // The fixed length lets HttpURLConnection send a Content-Length header and stream the
            // body instead of chunking or buffering it.
            conn.setFixedLengthStreamingMode(body.length);
            // Closing the stream completes the request body before the status is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // Any status other than 200, including other 2xx codes, is treated as a failure and
            // lands in the catch below.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + method);
            }
            String answer;
            try (InputStream in = conn.getInputStream()) {
                answer = readAll(in);
            }
            // Cleared once the whole answer was read but before parsing; a parse failure sets it
            // back to true in the catch.
            connectionError = false;
            return gson.fromJson(answer, resultType);
        } catch (IOException | RuntimeException e) {
            // RuntimeException: a malformed answer (JsonParseException) counts as a failed call too.
            connectionError = true;
            return null;
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, so the connection is released on every path.
                conn.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Reads in 4 KB chunks until end of stream and decodes once at the end, so a multi-byte
        // UTF-8 character split across two chunks still decodes correctly.
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
