/*
 * Builds the payment list from the composing order and the server data, and writes the user's
 * choice back into that order. On creation it shows cash and Add card at once, then starts
 * LoadPaymentTask and redraws when onTaskFinished delivers the cards and coupons. Each row runs
 * the action at its position in actions. Picking cash or a card sets the order's card and closes,
 * a coupon goes through chooseCoupon, and Add card starts StartCardRegistrationTask, whose
 * parameters open the card setup screen.
 */
package lime.taxi.key.lib.ngui.choosepayment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.ngui.AbstractBaseFragment;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.frmCardSetupAdd;
import lime.taxi.key.lib.ngui.frmErrorChooseCoupon;
import lime.taxi.key.lib.ngui.utils.SnackbarUtils;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.CouponInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespCheckOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegisterCard;

/**
 * The payment choice of the composing order: cash, the user's bound cards, the coupons (when the
 * config has coupons on) and "Add card". A coupon the order check did not offer cannot be used: the
 * coupon error screen explains it (OK stays here, Continue goes on without the coupon).
 */
public class frmChoosePayment extends AbstractBaseFragment {
    private static final String ARG_REF_ID = "param_order_ref_id";
    private static final int REQ_COUPON_ERROR = 1;
    private static final int RESULT_COUPON_CONTINUE = 3;

    private ListView lvPayment;
    private List<CardBindInfo> cards = new ArrayList<>();
    private List<CouponInfo> coupons = new ArrayList<>();
    /**
     * actions.get(i) runs for row i, and showItems fills titles and actions in the same order so
     * they line up. Example: two cards and one coupon give cash at 0, the cards at 1 and 2, the
     * coupon at 3 and Add card at 4.
     */
    private final List<Runnable> actions = new ArrayList<>();

    /** Reads the bound cards and, when asked, the coupons from the server. */
    static class LoadPaymentTask implements Runnable {
        private final boolean withCoupons;
        /**
         * Left null when the call returns null or, for coupons, when they were not asked for;
         * onTaskFinished then keeps the lists it had.
         */
        List<CardBindInfo> cards;
        List<CouponInfo> coupons;

        LoadPaymentTask(boolean withCoupons) {
            this.withCoupons = withCoupons;
        }

        @Override
        public void run() {
            Session session = Session.getInstance();
            cards = session.getCardBinds();
            if (withCoupons) {
                coupons = session.getApi().getCoupons(session.getSettings().getAuthRec());
            }
        }
    }

    /** Asks the server for the parameters of a new card binding. */
    static class StartCardRegistrationTask implements Runnable {
        ParamRespRegisterCard params;

        @Override
        public void run() {
            Session session = Session.getInstance();
            params = session.getApi().startCardRegistration(session.getSettings().getAuthRec());
        }
    }

    public static frmChoosePayment newInstance(String orderRefId) {
        frmChoosePayment f = new frmChoosePayment();
        Bundle args = new Bundle();
        args.putString(ARG_REF_ID, orderRefId);
        f.setArguments(args);
        return f;
    }

    private ComposingOrderData getComposingOrder() {
        return ClientApplication.getInstance().getOrderContext().orderManager.getComposingOrder();
    }

    /** The order the payment is for: the one passed in, else the composing order. */
    private String getRefId() {
        String refId = requireArguments().getString(ARG_REF_ID);
        // A null argument, as from newInstance(null), falls back to the composing order's ref id.
        return refId != null ? refId : getComposingOrder().getRefId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frmchoosepayment, container, false);
        lvPayment = view.findViewById(R.id.lvPayment);
        lvPayment.setOnItemClickListener((parent, v, position, id) -> actions.get(position).run());
        // The first call has empty lists, so only cash and Add card show until the load finishes.
        showItems();
        // With coupons off in the config, coupons stays empty and no coupon rows are shown.
        runTask(new LoadPaymentTask(getSession().getSettings().getCurrentConfig().isCouponEnabled()));
        return view;
    }

    @Override
    protected void onTaskFinished(int requestCode, Runnable task) {
        // Tasks are told apart by type, and super is called afterwards for every task.
        if (task instanceof LoadPaymentTask) {
            LoadPaymentTask load = (LoadPaymentTask) task;
            if (load.cards != null) {
                cards = load.cards;
            }
            if (load.coupons != null) {
                coupons = load.coupons;
            }
            showItems();
        } else if (task instanceof StartCardRegistrationTask) {
            ParamRespRegisterCard params = ((StartCardRegistrationTask) task).params;
            if (params != null) {
                showFragment(frmCardSetupAdd.newInstance(params, getRefId()));
            } else {
                // Without registration parameters the card setup screen cannot open, so only an
                // error is shown.
                SnackbarUtils.showError(getView(), R.string.app_error_common);
            }
        }
        super.onTaskFinished(requestCode, task);
    }

    private void showItems() {
        ComposingOrderData order = getComposingOrder();
        List<String> titles = new ArrayList<>();
        // Cleared together with a fresh titles list, so repeated calls do not leave actions for
        // old rows.
        actions.clear();

        // Cash is marked whenever the order has no card, whether or not a coupon is set.
        titles.add(mark(order.getCard() == null, getString(R.string.choosepayment_cash)));
        // The actions capture the order read at the start of this call.
        actions.add(() -> {
            order.setCard(null);
            closeFragment();
        });
        for (CardBindInfo card : cards) {
            // Cards match by binding id, so a freshly loaded card object still marks the order's
            // card.
            boolean chosen = order.getCard() != null && card.getBindingId().equals(order.getCard().getBindingId());
            titles.add(mark(chosen, getString(R.string.choosepayment_card, card.getMaskedPan())));
            actions.add(() -> {
                order.setCard(card);
                closeFragment();
            });
        }
        for (CouponInfo coupon : coupons) {
            // Coupons match by id in the same way; the nominal is formatted with the session's
            // money formatter.
            boolean chosen = order.getCoupon() != null && coupon.getId().equals(order.getCoupon().getId());
            titles.add(mark(chosen, getString(R.string.choosepayment_coupon, coupon.getName(),
                    getSession().getSettings().getFormatters().money.formatNominal(coupon.getNominal()))));
            actions.add(() -> chooseCoupon(coupon));
        }
        titles.add(getString(R.string.choosepayment_add_card));
        actions.add(() -> runTask(new StartCardRegistrationTask()));

        // A new adapter over the new titles replaces the old one on each call.
        lvPayment.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
    }

    private static String mark(boolean chosen, String title) {
        return chosen ? "✓ " + title : title;
    }

    /**
     * Only a coupon that the order check offered for this order can be used.
     */
    private void chooseCoupon(CouponInfo coupon) {
        ComposingOrderData order = getComposingOrder();
        ParamRespCheckOrder check = order.getRespCheckOrder();
        boolean usable = false;
        // With no order check, or one without coupons, no coupon is usable and the error screen
        // opens.
        if (check != null && check.getCoupons() != null) {
            for (CouponInfo c : check.getCoupons()) {
                // Coupons are matched by id; the loop runs on after a match, which does not change
                // the result.
                if (c.getId().equals(coupon.getId())) {
                    usable = true;
                }
            }
        }
        if (usable) {
            order.setCoupon(coupon);
            closeFragment();
        } else {
            Intent intent = new Intent(requireContext(), frmErrorChooseCoupon.class);
            intent.putExtra("title", getString(R.string.choosepayment_coupon_error_title));
            intent.putExtra("message", getString(R.string.choosepayment_coupon_error_message, coupon.getName()));
            // The answer comes back to onActivityResult under REQ_COUPON_ERROR.
            startActivityForResult(intent, REQ_COUPON_ERROR);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OK (2) stays on the list to choose again; Continue (3) goes on with the order without the coupon.
        if (requestCode == REQ_COUPON_ERROR && resultCode == RESULT_COUPON_CONTINUE) {
            // Continue clears the order's coupon, whatever was set before, and leaves the list.
            getComposingOrder().setCoupon(null);
            closeFragment();
        }
    }
}
