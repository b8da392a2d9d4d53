/*
 * Holds one order while the user builds it and turns it into server requests. Addresses sit in a
 * LinkedHashMap keyed by slot idents and guarded by synchronizing on that map, while payment
 * choices are plain fields; every setter posts a change event so screens can redraw.
 * checkOrderParamsAsync sends a snapshot to WebApi.checkOrder on a new thread and hands the answer
 * back through Session.doWhenReady, where applyCheck stores it, refills the estimate cache in
 * Settings and may pick a coupon. A generation counter, bumped by reset and cancelCheck, makes
 * answers for contents thrown away in the meantime be ignored.
 */
package lime.taxi.key.lib.dao;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.CouponInfo;
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespCheckOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.ShortAddressInfo;

/**
 * The order being composed: its addresses by ident (slot n has ident getNthIdent(n), slot 1 is
 * the pickup), payment choices and the last answer of the order check. Every change posts a
 * ComposingOrderChangedEvent on the EventBus.
 */
public class ComposingOrderData {

    /** Posted on the EventBus when the composing order or its check result changed. */
    public static class ComposingOrderChangedEvent {
        /**
         * The ref id at posting time, so listeners can tell which order the event is about.
         */
        private final String refId;

        public ComposingOrderChangedEvent(String refId) {
            this.refId = refId;
        }

        public String getRefId() {
            return refId;
        }
    }

    /** The address stored under an ident (NULL_ADDRESS when none). */
    public static class AddressEntry {
        private final String ident;
        private final Address address;

        public AddressEntry(String ident, Address address) {
            this.ident = ident;
            this.address = address;
        }

        public String getIdent() {
            return ident;
        }

        public Address getAddress() {
            return address;
        }
    }

    /**
     * Slot idents are this prefix plus the slot number, and lastSlot parses the number back out,
     * so writing and reading must use the same prefix.
     */
    private static final String IDENT_PREFIX = "order_address_";

    /** Bumped by reset: a check answer that arrives later for the old contents is dropped. */
    private final AtomicInteger checkGeneration = new AtomicInteger();
    /**
     * Reads go by slot number rather than insertion order; every access synchronizes on this map.
     */
    private final Map<String, Address> addresses = new LinkedHashMap<>();
    /**
     * LiveData so a screen can react when the check picked a coupon by itself; it is only set from
     * applyCheck, which the check's answer reaches through doWhenReady.
     */
    private final MutableLiveData<CouponInfo> autoCoupon = new MutableLiveData<>();

    private String refId;
    private boolean selectFromAddressOnMapFinished;
    private boolean withbonus;
    private CardBindInfo card;
    private CouponInfo coupon;
    /**
     * volatile because applyCheck and reset write these while other threads may read them.
     */
    private volatile ParamRespCheckOrder respCheckOrder;
    private volatile EstimCostInfo estimCostInfo;

    public ComposingOrderData(String refId) {
        this.refId = refId;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    /*------------------------------------------------------------------------------------------------
    Addresses
     */

    /** The ident of address slot n (1 = pickup, 2 = destination, ...). */
    public String getNthIdent(int n) {
        return IDENT_PREFIX + n;
    }

    public AddressEntry getAddressByIdent(String ident) {
        synchronized (addresses) {
            Address a = addresses.get(ident);
            // Never yields a null address, so callers can call isNull() without a null check.
            return new AddressEntry(ident, a != null ? a : Address.NULL_ADDRESS);
        }
    }

    public void setAddressByIdent(Address address, String ident) {
        synchronized (addresses) {
            // Storing NULL_ADDRESS instead of removing keeps the slot counted by lastSlot, so
            // clearing slot 3 still leaves getAddressList three entries long.
            addresses.put(ident, address != null ? address : Address.NULL_ADDRESS);
        }
        // Posted after the lock is released, so subscribers that read the addresses back do not
        // run while it is held.
        postChanged();
    }

    public Address getAddressFrom() {
        return getAddressByIdent(getNthIdent(1)).getAddress();
    }

    public void setAddressFrom(Address address) {
        setAddressByIdent(address, getNthIdent(1));
    }

    /**
     * The addresses of the slots in order, index 0 = pickup; at least pickup and destination,
     * NULL_ADDRESS for an empty slot.
     */
    public List<Address> getAddressList() {
        synchronized (addresses) {
            // At least two entries: with only the pickup set, count is max(2, 1) = 2 and index 1
            // is NULL_ADDRESS; with slots 1 and 4 set, count is 4 and indexes 1 and 2 are
            // NULL_ADDRESS.
            int count = Math.max(2, lastSlot());
            List<Address> list = new ArrayList<>(count);
            for (int n = 1; n <= count; n++) {
                Address a = addresses.get(getNthIdent(n));
                list.add(a != null ? a : Address.NULL_ADDRESS);
            }
            return list;
        }
    }

    /** Moves the chosen addresses after the pickup together, dropping the empty slots between. */
    public void shrinkAddressMap() {
        synchronized (addresses) {
            // Example: slots 2 = A, 3 = empty, 4 = B become 2 = A, 3 = B, and slot 4 is gone. The
            // pickup in slot 1 is never touched, and every later slot is removed before the
            // rewrite, so nothing is left above the new end.
            List<Address> rest = new ArrayList<>();
            int last = lastSlot();
            for (int n = 2; n <= last; n++) {
                Address a = addresses.remove(getNthIdent(n));
                if (a != null && !a.isNull())
                    rest.add(a);
            }
            for (int i = 0; i < rest.size(); i++)
                addresses.put(getNthIdent(i + 2), rest.get(i));
        }
        postChanged();
    }

    /**
     * The highest slot number among the keys, 0 for an empty map; keys with the prefix but a
     * non-numeric tail are skipped. Callers must hold the addresses lock.
     */
    private int lastSlot() {
        int last = 0;
        for (String ident : addresses.keySet()) {
            if (ident.startsWith(IDENT_PREFIX)) {
                try {
                    last = Math.max(last, Integer.parseInt(ident.substring(IDENT_PREFIX.length())));
                } catch (NumberFormatException e) {
                    // not a slot ident
                }
            }
        }
        return last;
    }

    public boolean isSelectFromAddressOnMapFinished() {
        return selectFromAddressOnMapFinished;
    }

    /**
     * Unlike the other setters, this one posts no change event.
     */
    public void setSelectFromAddressOnMapFinished(boolean finished) {
        selectFromAddressOnMapFinished = finished;
    }

    /*------------------------------------------------------------------------------------------------
    Payment
     */

    public boolean getWithbonus() {
        return withbonus;
    }

    public void setWithbonus(boolean withbonus) {
        this.withbonus = withbonus;
        postChanged();
    }

    /** Paid by the client's contract (corporate) account: never in this build, nothing chooses it. */
    public boolean getWithdogovor() {
        return false;
    }

    public CardBindInfo getCard() {
        return card;
    }

    public void setCard(CardBindInfo card) {
        this.card = card;
        postChanged();
    }

    public CouponInfo getCoupon() {
        return coupon;
    }

    public void setCoupon(CouponInfo coupon) {
        // Whether a coupon is set decides what applyCheck does: only while it is null does the
        // check's first usable coupon replace it.
        this.coupon = coupon;
        postChanged();
    }

    /** The coupon the order check chose by itself (the first usable one while none was chosen). */
    public MutableLiveData<CouponInfo> getAutoCoupon() {
        return autoCoupon;
    }

    /*------------------------------------------------------------------------------------------------
    Order check
     */

    public EstimCostInfo getEstimCostInfo() {
        return estimCostInfo;
    }

    public ParamRespCheckOrder getRespCheckOrder() {
        return respCheckOrder;
    }

    /**
     * Asks the server for the estimate, the nearby cars and the coupons of this order on a
     * background thread; the answer is stored on the main thread and posts the change event.
     * Without a pickup point nothing is asked. No answer (connection error) keeps the old one.
     */
    public void checkOrderParamsAsync() {
        // Built on the calling thread, so the thread below sends a snapshot and later edits do not
        // change what goes out.
        final ParamReqOrder request = toParamReqOrder();
        // The request is skipped only when no slot at all holds an address with a geo point.
        if (request.getAddressList().isEmpty())
            return;
        // Captured now and compared when the answer comes back: a reset or cancelCheck in between
        // bumps the counter and the answer is dropped.
        final int generation = checkGeneration.get();
        new Thread(() -> {
            Session session = Session.getInstance();
            // Blocking network call; the auth record is read here, on the background thread.
            final ParamRespCheckOrder resp = session.getApi().checkOrder(session.getSettings().getAuthRec(), request);
            // No answer leaves the previous check result in place and posts nothing.
            if (resp == null)
                return;
            session.doWhenReady(() -> {
                // The generation test runs inside the deferred block, so a reset that happens
                // before the block runs still wins.
                if (generation == checkGeneration.get())
                    applyCheck(resp);
            });
        }).start();
    }

    private void applyCheck(ParamRespCheckOrder resp) {
        respCheckOrder = resp;
        estimCostInfo = resp.getEstimCostInfo();
        if (estimCostInfo != null) {
            // The Settings cache ends up holding exactly the latest estimate, cleared and refilled
            // with one element; an answer without an estimate leaves the cache as it was while
            // estimCostInfo becomes null.
            List<EstimCostInfo> cache = Session.getInstance().getSettings().getCacheEstimCostInfoList();
            cache.clear();
            cache.add(estimCostInfo);
        }
        // Example: with no coupon chosen and coupons [c1, c2], c1 becomes the coupon, is pushed to
        // autoCoupon and goes into later requests; with a coupon already chosen, nothing changes.
        if (coupon == null && resp.getCoupons() != null && !resp.getCoupons().isEmpty()) {
            coupon = resp.getCoupons().get(0);
            autoCoupon.setValue(coupon);
        }
        postChanged();
    }

    /**
     * Creates this order on the server (blocking; background thread only). Null when the server
     * cannot be reached or refuses it (no pickup point).
     */
    public ParamRespOrderInfo createOrderOnServer() {
        Session session = Session.getInstance();
        // Sends the contents as they are at the moment of the call; no generation check applies to
        // this request.
        return session.getApi().createOrder(session.getSettings().getAuthRec(), toParamReqOrder());
    }

    /** Forgets the addresses, payment choices and check result; an answer still on its way is dropped. */
    public void reset() {
        // Bumped before clearing, so an answer arriving during the reset is already stale.
        checkGeneration.incrementAndGet();
        synchronized (addresses) {
            addresses.clear();
        }
        // autoCoupon keeps its last value; only the chosen coupon is cleared.
        selectFromAddressOnMapFinished = false;
        withbonus = false;
        card = null;
        coupon = null;
        respCheckOrder = null;
        estimCostInfo = null;
        postChanged();
    }

    /** Drops a check answer still on its way (the order screen closed). */
    public void cancelCheck() {
        // Leaves the contents and the last answer in place and discards only pending answers.
        checkGeneration.incrementAndGet();
    }

    /*------------------------------------------------------------------------------------------------
    Conversion
     */

    /** The request for the server: the chosen addresses with a point, pickup first. */
    public ParamReqOrder toParamReqOrder() {
        // The coupon and card go as their ids, null when none is chosen.
        return new ParamReqOrder(toShortAddressList(), withbonus,
                coupon != null ? coupon.getId() : null,
                card != null ? card.getBindingId() : null);
    }

    private List<ShortAddressInfo> toShortAddressList() {
        List<ShortAddressInfo> list = new ArrayList<>();
        for (Address a : getAddressList()) {
            // Empty slots and addresses without a geo point are left out, so list positions need
            // not match slot numbers: pickup, empty, B give a two-element list.
            if (a == null || a.isNull())
                continue;
            Point p = a.getGeoPoint();
            if (p == null)
                continue;
            list.add(new ShortAddressInfo(a.toSerialized(), p.getLat(), p.getLon(),
                    a.getDisplayAddress().getTitle()));
        }
        return list;
    }

    /** This order as the server would report it, in the given state (a stand-in when creation gave no info). */
    public ParamRespOrderInfo asParamRespOrderInfo(int state) {
        // Built locally: refId and state as given, a fresh EstimCostInfo when no check answer is
        // held, the current device time as creation time and only the addresses that have a point.
        ParamRespOrderInfo info = new ParamRespOrderInfo();
        info.setRefId(refId);
        info.setState(state);
        info.setEstimCostInfo(estimCostInfo != null ? estimCostInfo : new EstimCostInfo());
        info.setCreatetime(System.currentTimeMillis());
        info.setAddressList(toShortAddressList());
        return info;
    }

    private void postChanged() {
        // Each event carries the refId as it is at posting time.
        EventBus.getDefault().post(new ComposingOrderChangedEvent(refId));
    }
}
