/*
 * Keeps the app's lasting state in one SharedPreferences file: simple values under their own keys,
 * objects as Gson JSON read back on demand, and the current config also cached in a field loaded
 * at construction. Methods that touch cached fields synchronize on the instance, and
 * setAndSaveCurrentConfig posts its event after leaving the lock. WebApi reads the same file for
 * its server URL, and getAuthRec assembles the identity each WebApi call carries from the stored
 * phone and key, the config's district and device data. A few holders, such as the estimate cache
 * ComposingOrderData fills, live only in memory and are lost with the process.
 */
package lime.taxi.key.lib.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import de.greenrobot.event.EventBus;

import lime.taxi.common.format.Formatters;
import lime.taxi.key.lib.comm.ClientAgreeLicense;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.provider.AddressProvider;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo;
import lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.WebApiGson;

/**
 * Persistent app settings: the current config, the user, the auth, flags and the saved orders.
 * Kept in the SharedPreferences "settings", objects as Gson JSON. A few holders live in memory only.
 */
public class Settings {
    /** Minimum radius of the nearest-address search, km. */
    public static final double CLOSEST_RANGE_SEARCH_KM = 0.3;
    /** After this much inactivity (ms) saved orders that are not pre-orders are not restored. */
    public static final long TIMEOUT_RUNAPP_LOSTSTATEEXECUTINGONSERVER = 3L * 3600 * 1000;

    /** Posted on the EventBus after the current config was replaced. */
    public static class CurrentConfigChangedEvent {
    }

    /** The saved orders by ref id. */
    public static class SavedOrdersData {
        /**
         * The map is handed out as is, so editing it changes this object only, not what is stored.
         */
        private final Map<String, ParamRespOrderInfo> value;

        SavedOrdersData(Map<String, ParamRespOrderInfo> value) {
            this.value = value;
        }

        public Map<String, ParamRespOrderInfo> getValue() {
            return value;
        }
    }

    /**
     * Shared with WebApi.getBaseUrl, which reads the server URL override from this same file.
     */
    public static final String PREFS_NAME = "settings";
    private static final String KEY_CONFIG = "current_config";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_AUTH_KEY = "auth_key";
    private static final String KEY_REGISTERED = "registered";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_CONFIRM_EMAIL = "need_show_dialog_confirm_email";
    private static final String KEY_LICENSE = "client_agreed_license";
    private static final String KEY_PROMO = "promo_code";
    private static final String KEY_GEO_WARNING = "last_show_geo_warning_time";
    private static final String KEY_ORDERS = "last_orders";
    private static final String KEY_ACTIVITY_TS = "last_user_activity_ts";

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = WebApiGson.create();

    private ParamRespConfig currentConfig;
    private UserInfo userInfo;
    private AddressProvider addressProvider;
    private Formatters formatters;
    private List<Address> addressListRefererCreateOrder;
    /**
     * Memory only and never replaced, so callers holding the list from getCacheEstimCostInfoList
     * see later changes to it.
     */
    private final List<EstimCostInfo> cacheEstimCostInfoList = new ArrayList<>();

    public Settings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing or unreadable stored config gives an empty ParamRespConfig, so
        // getCurrentConfig starts out non-null.
        currentConfig = read(KEY_CONFIG, ParamRespConfig.class);
        if (currentConfig == null)
            currentConfig = new ParamRespConfig();
    }

    /**
     * Returns null both for an absent key and for JSON Gson cannot parse into the type, so callers
     * treat corrupt data as unset.
     */
    private <T> T read(String key, Class<T> type) {
        String json = prefs.getString(key, null);
        if (json == null)
            return null;
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void write(String key, Object value) {
        // A null value removes the key, since putString with null acts as remove; apply writes to
        // disk in the background, while reads in this process see the change at once.
        prefs.edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }

    /*------------------------------------------------------------------------------------------------
    Config
     */

    /** The config of the current district; empty (no district) until one was loaded from the server. */
    public synchronized ParamRespConfig getCurrentConfig() {
        return currentConfig;
    }

    public void setAndSaveCurrentConfig(ParamRespConfig config) {
        // The event is posted after the lock is released, so no subscriber runs while this
        // instance is locked.
        synchronized (this) {
            currentConfig = config;
            write(KEY_CONFIG, config);
        }
        EventBus.getDefault().post(new CurrentConfigChangedEvent());
    }

    /*------------------------------------------------------------------------------------------------
    User and auth
     */

    public synchronized UserInfo getUserInfo() {
        // Loaded lazily and cached; a missing or unreadable entry gives a fresh UserInfo, never
        // null.
        if (userInfo == null) {
            userInfo = read(KEY_USER_INFO, UserInfo.class);
            if (userInfo == null)
                userInfo = new UserInfo();
        }
        return userInfo;
    }

    public synchronized void setAndSaveUserInfo(UserInfo info) {
        // The cached object is the one stored, so later edits to it show at once in memory but
        // reach storage only on the next save; setAuth relies on that.
        userInfo = info;
        write(KEY_USER_INFO, info);
    }

    /** Stores the phone and the auth key the server gave for it (the PIN was right). */
    public synchronized void setAuth(String phone, String authKey) {
        // Phone and key are stored under their own keys; the phone is also copied into UserInfo
        // and saved with it.
        prefs.edit().putString(KEY_PHONE, phone).putString(KEY_AUTH_KEY, authKey).apply();
        UserInfo info = getUserInfo();
        info.setPhone(phone);
        setAndSaveUserInfo(info);
    }

    private String getAuthKey() {
        return prefs.getString(KEY_AUTH_KEY, null);
    }

    /** Marks the registration finished (name and e-mail sent). */
    public void setRegistered(boolean registered) {
        prefs.edit().putBoolean(KEY_REGISTERED, registered).apply();
    }

    /** True when an auth key is stored and the registration was finished. */
    public boolean isRegistered() {
        // Both are needed: after setAuth alone the user still counts as unregistered until
        // setRegistered(true).
        return getAuthKey() != null && prefs.getBoolean(KEY_REGISTERED, false);
    }

    /** Forgets the auth, the user and the per-user data; the config (and so the district) stays. */
    public synchronized void clearUserData() {
        // The config, device id and geo warning time are kept, so the district and device id
        // survive this.
        prefs.edit()
                .remove(KEY_PHONE).remove(KEY_AUTH_KEY).remove(KEY_REGISTERED).remove(KEY_USER_INFO)
                .remove(KEY_CONFIRM_EMAIL).remove(KEY_LICENSE).remove(KEY_PROMO).remove(KEY_ORDERS)
                .remove(KEY_ACTIVITY_TS)
                .apply();
        // Dropping the cache makes the next getUserInfo read storage again, now empty, and return
        // a fresh UserInfo.
        userInfo = null;
        addressListRefererCreateOrder = null;
        cacheEstimCostInfoList.clear();
    }

    public ParamReqAuthRec getAuthRec() {
        ParamRespConfig config = getCurrentConfig();
        // Index 0 when the config has no district.
        int districtIdx = config != null && config.getDistrictInfo() != null ? config.getDistrictInfo().getIdx() : 0;
        // Phone and key are null before setAuth; the device id is made here on first use if
        // needed.
        return new ParamReqAuthRec(prefs.getString(KEY_PHONE, null), getAuthKey(), districtIdx,
                getDeviceid(), getDeviceModel(), getOsVersion(), getAppVersion());
    }

    /*------------------------------------------------------------------------------------------------
    Device
     */

    public String getAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName when set, otherwise versionCode as text; any failure gives an empty
            // string.
            return info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
        } catch (Exception e) {
            return "";
        }
    }

    /** A random id made on first use and kept. */
    public synchronized String getDeviceid() {
        // synchronized so two first calls on this instance cannot make and store different ids.
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /*------------------------------------------------------------------------------------------------
    Flags
     */

    public boolean isNeedShowDialogConfirmEmail() {
        return prefs.getBoolean(KEY_CONFIRM_EMAIL, false);
    }

    public void setNeedShowDialogConfirmEmail(boolean need) {
        prefs.edit().putBoolean(KEY_CONFIRM_EMAIL, need).apply();
    }

    public ClientAgreeLicense getClientAgreedLicense() {
        // Null when nothing was accepted yet or the stored data cannot be read.
        return read(KEY_LICENSE, ClientAgreeLicense.class);
    }

    public void setClientAgreedLicense(ClientAgreeLicense license) {
        write(KEY_LICENSE, license);
    }

    /** A promo code from a link, waiting to be registered; null when none. */
    public String getPromoCode() {
        return prefs.getString(KEY_PROMO, null);
    }

    public void setPromoCode(String promoCode) {
        prefs.edit().putString(KEY_PROMO, promoCode).apply();
    }

    public long getLastShowGeoWarningTime() {
        // 0 when the warning was never shown.
        return prefs.getLong(KEY_GEO_WARNING, 0);
    }

    public void setLastShowGeoWarningTime(long time) {
        prefs.edit().putLong(KEY_GEO_WARNING, time).apply();
    }

    /*------------------------------------------------------------------------------------------------
    In-memory holders
     */

    public synchronized AddressProvider getAddressProvider() {
        // Created on first use and kept for the life of this Settings.
        if (addressProvider == null)
            addressProvider = new AddressProvider();
        return addressProvider;
    }

    public synchronized Formatters getFormatters() {
        if (formatters == null)
            formatters = new Formatters();
        return formatters;
    }

    /** The from/to addresses of an order link, for the next new order. */
    public List<Address> getAddressListRefererCreateOrder() {
        // Null until an order link set it, and again after clearUserData.
        return addressListRefererCreateOrder;
    }

    public void setAddressListRefererCreateOrder(List<Address> addresses) {
        addressListRefererCreateOrder = addresses;
    }

    public List<EstimCostInfo> getCacheEstimCostInfoList() {
        return cacheEstimCostInfoList;
    }

    /*------------------------------------------------------------------------------------------------
    Cards
     */

    /** The card bindings saved on this device: none, as nothing in this build saves one. */
    public List<CardBindInfo> getListCardBinds() {
        // A new empty list on each call, so adding to it changes nothing.
        return new ArrayList<>();
    }

    public CardBindInfo getCardByBindingId(List<CardBindInfo> cards, String bindingId) {
        // Null cards or id gives null; otherwise the first card whose bindingId equals the id, or
        // null when none matches.
        if (cards == null || bindingId == null)
            return null;
        for (CardBindInfo card : cards)
            if (bindingId.equals(card.getBindingId()))
                return card;
        return null;
    }

    /*------------------------------------------------------------------------------------------------
    Saved orders
     */

    public synchronized SavedOrdersData readLastSavedOrdersData() {
        // A new LinkedHashMap each call keeps the stored order; missing or unreadable JSON gives
        // an empty map, never null.
        Map<String, ParamRespOrderInfo> map = new LinkedHashMap<>();
        String json = prefs.getString(KEY_ORDERS, null);
        if (json != null) {
            try {
                Map<String, ParamRespOrderInfo> saved = gson.fromJson(json,
                        new TypeToken<LinkedHashMap<String, ParamRespOrderInfo>>() {}.getType());
                if (saved != null)
                    map.putAll(saved);
            } catch (RuntimeException e) {
                // unreadable data counts as no saved orders
            }
        }
        return new SavedOrdersData(map);
    }

    /** Replaces the saved orders; the time of this save counts as the last user activity. */
    public synchronized void saveLastOrdersData(List<ParamRespOrderInfo> orders) {
        Map<String, ParamRespOrderInfo> map = new LinkedHashMap<>();
        // Keyed by refId in list order; when a refId repeats, the later order wins but keeps the
        // position of the first.
        for (ParamRespOrderInfo order : orders)
            map.put(order.getRefId(), order);
        // Orders and activity time go in one edit, so they change together.
        prefs.edit().putString(KEY_ORDERS, gson.toJson(map))
                .putLong(KEY_ACTIVITY_TS, System.currentTimeMillis()).apply();
    }

    public synchronized void removeSavedOrderData(String refId) {
        // Read, remove and rewrite all happen under this lock; an unknown refId writes nothing and
        // leaves the activity time alone.
        Map<String, ParamRespOrderInfo> map = readLastSavedOrdersData().getValue();
        if (map.remove(refId) != null)
            prefs.edit().putString(KEY_ORDERS, gson.toJson(map)).apply();
    }

    public Long getLastUserActivityTS() {
        // Null rather than 0 when no save ever happened, so callers can tell "never" from "long
        // ago".
        return prefs.contains(KEY_ACTIVITY_TS) ? prefs.getLong(KEY_ACTIVITY_TS, 0) : null;
    }
}
