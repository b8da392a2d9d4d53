/*
 * Hosts the main ordering screen: a map view, a side drawer menu, a bonus or coupon bar and a
 * fragment container whose content is chosen from the app's order context. redirectToForm asks the
 * order context to resolve a NavigationResult for the current order, then finishes the activity,
 * starts another activity or swaps the fragment. It keeps the last result acted on in
 * currentNavigation, so repeated calls from onCreate, onStart, new intents and order events do not
 * repeat the same step. The drawer menu is rebuilt from the current config whenever the drawer
 * opens or closes, the back stack changes, or the config or composing order changes. The map
 * view's lifecycle callbacks are forwarded from the matching activity callbacks, and the map
 * widgets are exposed to fragments through IMapHolder.
 */
package lime.taxi.key.lib.ngui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.maps.MapView;

import java.util.List;

import kotlin.Unit;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.HistoryAddressRec;
import lime.taxi.key.lib.ngui.address.IAddressListItem;
import lime.taxi.key.lib.ngui.address.LimeAddress;
import lime.taxi.key.lib.ngui.address.NullAddress;
import lime.taxi.key.lib.ngui.address.provider.AddressHistoryProvider;
import lime.taxi.key.lib.ngui.choosepayment.frmChoosePayment;
import lime.taxi.key.lib.ngui.utils.AlertUtils;
import lime.taxi.key.lib.ngui.utils.DialogBtnData;
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounceKt;
import lime.taxi.key.lib.ngui.widgets.ActiveOrdersWidget;
import lime.taxi.key.lib.ngui.widgets.AddressInfoFrmFromMapWidget;
import lime.taxi.key.lib.ngui.widgets.ChoosedCouponAutomaticallyWidget;
import lime.taxi.key.lib.service.orders.ExitState;
import lime.taxi.key.lib.service.orders.NavigationResult;
import lime.taxi.key.lib.service.orders.OrderContext;
import lime.taxi.key.lib.service.orders.OrderManager;
import lime.taxi.key.lib.service.orders.OrderManagerBase;
import lime.taxi.key.lib.service.orders.OrderSummary;
import lime.taxi.key.lib.service.orders.state.OrderEntry;
import lime.taxi.key.lib.utils.Logger;
import lime.taxi.key.lib.utils.MapCameraUtils;
import lime.taxi.taxiclient.webAPIv2.AutoInfo;
import lime.taxi.taxiclient.webAPIv2.CouponInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.ShortAddressInfo;
import lime.taxi.taxiclient.webAPIv2.UrlAddInfo;
import lime.taxi.common.format.Formatters;

public class frmRedirect extends AbstractBaseActivity implements IMapHolder, IActionBarHolder {

    private Logger logger = Logger.getInstance();

    @BindView(R.id.scroll_drawer_layout)
    ScrollView scroll_drawer_layout;

    @BindView(R.id.connErrorMsg) View connErrorMsg;
    /**
     * Main-thread handler used only by connErrorChecker. onPause clears everything queued on it,
     * and that ends the polling loop.
     */
    final private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Polls the app's connection error flag once a second and shows or hides the banner to match.
     * Each run schedules the next one, so the loop lasts from the run call in onResume until
     * onPause clears the handler.
     */
    Runnable connErrorChecker = new Runnable() {
        @Override
        public void run() {
            // A run still queued after destruction stops here, and because it does not reschedule
            // itself the loop ends as well.
            if( isActivityDestroyed() )
                return;
            if( getApp().hasConnectionError() ) {
                connErrorMsg.setVisibility(View.VISIBLE);
            } else {
                connErrorMsg.setVisibility(View.GONE);
            }
            handler.postDelayed(connErrorChecker,1000);
        }
    };

    @Override protected void onPause() {
        super.onPause();
        // Passing null removes every pending runnable and message on this handler, which stops
        // connErrorChecker. The coupon feature has its own handler, so its timed slide-out is not
        // cancelled here.
        handler.removeCallbacksAndMessages(null);
        mapView.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        // The menu is refreshed first. The connection check then runs at once, which also restarts
        // its one-second loop. A stored promo code may open its input screen before the map
        // resumes.
        refreshMenu();
        connErrorChecker.run();
        showPromoCodeIfAvailable();
        mapView.onResume();
        // Observed with this activity as owner, so the coupon listener is tied to the activity's
        // lifecycle. Subscription happens on each resume, and only while the current order is
        // active.
        couponFeature.couponObserver.subscribe();
    }

    @Override protected void onStart() {
        super.onStart();
        // Re-resolves navigation without forcing, so coming back to the activity picks up order
        // state changes made while it was stopped. If the result equals currentNavigation, nothing
        // happens.
        redirectToForm(false);
        mapView.onStart();
    }

    @Override protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @BindView(R.id.liNewOrder) ListItemWidget liNewOrder;

    @SuppressLint("ClickableViewAccessibility")
    private void setupMenuClickListeners() {
        // setDebouncedOnClickListener takes a Kotlin function, so the lambdas call run* methods
        // that return null as Unit. The Redirect*Call objects are constructed with this activity.
        OnClickListenerDebounceKt.setDebouncedOnClickListener(llDrawerMenuIconContainer, () -> runOpenDrawer());
        OnClickListenerDebounceKt.setDebouncedOnClickListener(frameBonus, () -> runShowBonusDialog());
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.liNewOrder), new RedirectConfirmNewOrderCall(this));
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.liFavorites), () -> runOpenFavorites());
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.liHistory), new RedirectTripHistoryCall(this));
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.liBonusAccount), new RedirectBonusUseDialogCall(this));
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.liBonusInviteFriends), new RedirectInviteFriendsCall(this));
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.liCardsInfo), () -> runOpenPaymentFromMenu());
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.liBonusRegisterPromocode), new RedirectPromoCodeCall(this));
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.liCoupons), new RedirectPaymentCall(this));
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.liAboutTarrifs), new RedirectAboutTariffsCall(this));
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.liFeedback), new RedirectActiveTripHistoryCall(this));
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.liPreferences), new RedirectPreferencesCall(this));
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.liExit), new RedirectExitCall(this));
        choosedCouponAutomaticallyWidget.setOnTouchListener((view, event) -> onCouponTouch(view, event));
    }

    /**
     * The visibility of the "new order" item is recomputed before the drawer opens, so it matches
     * the order summaries at that moment.
     */
    private Unit runOpenDrawer() {
        updateNewOrderVisibility();
        drawerLayout.openDrawer(GravityCompat.START);
        RecyclerView rv = new RecyclerView(frmRedirect.this);
        getResources().getColor(  R.color.amber_50 );
        return null;
    }

    // Refresh drawer menu
    public void onEventMainThread(Settings.CurrentConfigChangedEvent evtConfigChanged) {
        refreshMenu();
    }

    @BindView(R.id.cardBonus) CardView cardBonus;
    @BindView(R.id.llAddItems) LinearLayout llAddItems;

    /**
     * Bonuses take precedence. If they are enabled, the bonus dialog opens and is kept in
     * bonusDialog so onDestroy can dismiss it. Otherwise, with coupons enabled, the payment
     * chooser for orderRefId opens. With neither enabled, the tap does nothing.
     */
    private Unit runShowBonusDialog() {
        if( getApp().getSettings().getCurrentConfig().isBonusEnabled() ) {
            bonusDialog = frmUseBonusDialog.show(this);
        } else if(getApp().getSettings().getCurrentConfig().isCouponEnabled() ) {
            redirectToFormFragment(frmChoosePayment.newInstance(orderRefId));
        }
        return null;
    }

    /**
     * Runs on every resume. It returns unless the order context's state is an OrderManager and
     * orderRefId is editable. Then, if bonuses or coupons are enabled and settings hold a promo
     * code, it opens the promo code input screen.
     */
    private void showPromoCodeIfAvailable() {
        if (!(getApp().getOrderContext().getState() instanceof OrderManager) || !getApp().getOrderContext().orderManager.canEdit(orderRefId))
        {
            return;
        }

        Settings settings = getApp().getSettings();
        if (settings.getCurrentConfig().isBonusEnabled() || settings.getCurrentConfig().isCouponEnabled()) {
            if (settings.getPromoCode() != null) {
                startActivity(new Intent(this, frmInputPromoCode.class));
            }
        }

    }

    /**
     * The "new order" item is hidden when there are no order summaries and shown when there is at
     * least one.
     */
    private void updateNewOrderVisibility() {
        if (getApp().getOrderContext().orderManager.getOrderSummaries().isEmpty()) {
            liNewOrder.setVisibility(View.GONE);
        } else {
            liNewOrder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the drawer, then asks for confirmation. Only the yes button carries a callback;
     * cancel passes null, so it just dismisses the dialog.
     */
    Unit runConfirmNewOrder() {
        drawerLayout.closeDrawers();
        AlertUtils.createDialog(R.string.app_askneworder_title,
                R.string.app_askneworder_message,
                new DialogBtnData(getString(R.string.app_askneworder_yes_btn), new RedirectRestoreAddressCall(this)),
                new DialogBtnData(getString(R.string.app_cancel), null)).show(getSupportFragmentManager(), null);
        return null;
    }

    Unit runRestoreAddress() {
        restoreAddressFromOrder();
        return null;
    }

    /**
     * Starts a new order. If the current order is not active, the composing order is reused, and
     * its pickup address may be filled from the last order. If the current order is active,
     * startNewOrder gets null. Silent mode is switched on before this and is not switched back
     * here.
     */
    private void restoreAddressFromOrder() {
        ComposingOrderData composingOrder;
        OrderManager om = getApp().getOrderContext().orderManager;

        om.setSilent(true);

        if (!om.isCurrentOrderActive()) {
            composingOrder = getApp().getOrderContext().orderManager.getComposingOrder();
            Address add = null;

            // Take the pickup address from the last order when none is chosen yet
            if (!om.getOrderSummaries().isEmpty() && (composingOrder.getAddressFrom() instanceof NullAddress)) {
                // The last element of the summary list is taken as the most recent order. For
                // example, with three summaries, the refId at index 2 is looked up. getOrderItem
                // may yield null, which is checked below.
                OrderEntry lastOrder = om.getOrderItem(om.getOrderSummaries().get(om.getOrderSummaries().size() - 1).getRefId());

                if (lastOrder != null ) {
                    // Index 0 of the last order's address list is used as the source of the pickup
                    // address.
                    ShortAddressInfo ai = lastOrder.info().getAddressList().get(0);

                    // A Lime address is matched against the address history by its idx instead of
                    // being rebuilt. The loop keeps the last matching record, so with duplicates
                    // the later one wins. With no match, add stays null and the composing order
                    // keeps its NullAddress.
                    if ((ai.getSerAddress()) instanceof SerializedLimeAddress) {
                        SerializedLimeAddress sla = (SerializedLimeAddress) ai.getSerAddress();
                        for (HistoryAddressRec arec : AddressHistoryProvider.getInstance().getHistory()) {
                            if ((arec.getAddress() instanceof LimeAddress) && sla.getIdx() == ((LimeAddress) arec.getAddress()).getSerializedAddress().getIdx()) {
                                add = arec.getAddress();
                            }
                        }
                    } else {
                        // Any other serialized kind is turned back into an Address by the
                        // configured address provider.
                        add = getApp().getSettings().getAddressProvider().fromSerialized(ai.getSerAddress());
                    }
                }
                if (add != null) {
                    composingOrder.setAddressFrom(add);
                }
            }
        } else {
            composingOrder = null;
        }
        getApp().getOrderContext().orderManager.startNewOrder(composingOrder);
    }

    private Unit runOpenFavorites() {
        openFavoriteAddresses();
        drawerLayout.closeDrawers();
        return null;
    }

    Unit runOpenTripHistory() {
        openTripHistory();
        return null;
    }

    Unit runShowBonusUseDialog() {
        showBonusUseDialog();
        return null;
    }

    Unit runOpenInviteFriends() {
        openInviteFriendsAndClose();
        return null;
    }

    private Unit runOpenPaymentFromMenu() {
        openPaymentFromMenu();
        return null;
    }

    Unit runOpenPromoCode() {
        openPromoCodeAndClose();
        return null;
    }

    Unit runOpenPaymentFromDrawer() {
        openPaymentFromDrawer();
        return null;
    }

    Unit runShowAboutTariffs() {
        showAboutTariffs();
        return null;
    }

    Unit runOpenPreferences() {
        openPreferences();
        return null;
    }

    /**
     * The drawer item's name becomes the browser screen's title, and its URL is the page loaded.
     */
    Unit openUrlAndClose(UrlAddInfo ai) {
        frmRedirect.this.redirectToFormFragment(frmBrowser.newInstance(ai.getName(), ai.getUrl()));
        drawerLayout.closeDrawers();
        return null;
    }

    /**
     * Touching the coupon notice hides it and forwards a click to the bonus frame, which opens the
     * bonus dialog or payment chooser. Returning true consumes the touch.
     */
    private boolean onCouponTouch(View view, MotionEvent event) {
        choosedCouponAutomaticallyWidget.setVisibility(View.INVISIBLE);
        frameBonus.callOnClick();
        return true;
    }

    /**
     * Groups the automatic-coupon notice. Its own handler is separate from the activity's, so the
     * clear in onPause does not cancel a pending slide-out.
     */
    private final FeatureChooseCoponAutomatically couponFeature = new FeatureChooseCoponAutomatically();
    private class FeatureChooseCoponAutomatically {
        final private Handler handler = new Handler(Looper.getMainLooper());

        private final ObserveChoosedCouponAutomatically couponObserver = new ObserveChoosedCouponAutomatically();
        private final ObserveRecreateComposingState composingObserver = new ObserveRecreateComposingState();

        private class ObserveChoosedCouponAutomatically {

            /**
             * Nothing is observed unless the current order is active and its actions expose an
             * auto-coupon source.
             */
            private void subscribe() {
                if( getApp().getOrderContext().orderManager.isCurrentOrderActive() ) {
                    if (getApp().getOrderContext().orderManager.getActions().getAutoCoupon() != null)
                        getApp().getOrderContext().orderManager.getActions().getAutoCoupon().observe(frmRedirect.this, couponListener);
                }
            }
            private final Observer<CouponInfo> couponListener = o -> onCouponChanged(o);
            /**
             * Changes that arrive while the current order is not active are ignored. Otherwise the
             * notice slides in, and 10000 ms later it slides out, unless a loading-state change
             * already removed it.
             */
            private void onCouponChanged(CouponInfo couponInfo) {
                if( getApp().getOrderContext().orderManager.isCurrentOrderActive() ) {
                    showCouponMessage(couponInfo);
                    handler.postDelayed(()->{
                        animateCouponOut();
                    },10000);
                }
            }
            private void showCouponMessage(CouponInfo couponInfo) {
                Formatters fmt = getApp().getSettings().getFormatters();
                // Spaces in the formatted amount become the HTML non-breaking space entity, so the
                // amount is not split at its spaces when wrapped.
                String nominal = fmt.money.formatNominal(couponInfo.getNominal()).replace(" ", "&#160;");
                // The message width is capped at two fifths of the screen width. For example, a
                // 1080 px wide screen gives 432 px.
                choosedCouponAutomaticallyWidget.setMaxMessageWidth(getResources().getDisplayMetrics().widthPixels * 2 / 5);
                choosedCouponAutomaticallyWidget.setMessage(getString(R.string.discount_applyed_message_coupon, nominal));
                choosedCouponAutomaticallyWidget.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The measured width is the slide distance: the widget starts shifted right by its
                // own width and moves to translation 0.
                int animateDistance = choosedCouponAutomaticallyWidget.getMeasuredWidth();
                ValueAnimator animator = ObjectAnimator.ofFloat(choosedCouponAutomaticallyWidget, View.TRANSLATION_X, animateDistance, 0);
                // Sliding starts after 1000 ms and lasts 500 ms. The widget becomes visible only
                // when the animation starts, so it is not seen at its resting place beforehand.
                animator.setStartDelay(1000);
                animator.setDuration(500);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation, boolean isReverse) {
                        choosedCouponAutomaticallyWidget.setVisibility(View.VISIBLE);
                    }
                });
                animator.start();
            }
        }
        /**
         * Watches the order manager's loading state with observeForever. There is no lifecycle
         * owner, so the listener stays registered until unsubscribe removes it. subscribe runs in
         * onCreate and unsubscribe in onDestroy.
         */
        private class ObserveRecreateComposingState {

            private void unsubscribe() {
                getApp().getOrderContext().orderManager.getLoadingState().removeObserver(composingListener);
            }
            private final Observer<Boolean> composingListener = o -> onComposingChanged(o);
            /**
             * Any change, whatever its value, cancels the timed slide-out and removes the notice
             * at once.
             */
            private void onComposingChanged(Boolean loadingState) {
                handler.removeCallbacksAndMessages(null);
                animateCouponOut();
            }
            private void subscribe() {
                getApp().getOrderContext().orderManager.getLoadingState().observeForever(composingListener);
            }
        }
        /**
         * Does nothing unless the notice is visible. It slides from 0 to its measured width, then
         * sets INVISIBLE at the end, so the visibility check passes only once per notice.
         */
        private void animateCouponOut() {
            if ( choosedCouponAutomaticallyWidget.getVisibility() == View.VISIBLE ) {
                choosedCouponAutomaticallyWidget.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int animateDistance = choosedCouponAutomaticallyWidget.getMeasuredWidth();
                ValueAnimator animator = ObjectAnimator.ofFloat(choosedCouponAutomaticallyWidget, View.TRANSLATION_X, 0, animateDistance);
                animator.setDuration(500);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation, boolean isReverse) {
                        choosedCouponAutomaticallyWidget.setVisibility(View.INVISIBLE);
                    }
                });
                animator.start();
            }
        }
    }

    Unit runCloseDrawerAndExit() {
        closeDrawerAndExit();
        return null;
    }

    /**
     * The drawer closes before the order context is told to exit.
     */
    private void closeDrawerAndExit() {
        drawerLayout.closeDrawers();
        getApp().getOrderContext().exit();
    }

    /**
     * Kept only to log the state transition on each redirectToForm call.
     */
    private OrderManagerBase previousState = null;

    /**
     * Uses orderRefId when it is non-empty, otherwise the manager's current order id. With forced
     * true, null is passed instead of the fragment on screen, so the resolver is not told what is
     * already shown.
     */
    private void redirectToForm( boolean forced ) {
        OrderContext orderContext = getApp().getOrderContext();

        OrderManagerBase mgr = orderContext.getState();
        logger.log(true, "call redirectToForm, oldState = " + previousState + ", state = " + mgr);
        previousState = mgr;

        Fragment oldFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_content);

        final NavigationResult navigation = orderContext.resolveNavigation(
                this, !TextUtils.isEmpty(orderRefId) ? orderRefId : getApp().getOrderContext().orderManager.getCurrentOrderId(),
                forced ? null : oldFragment);

        // currentNavigation starts null, so the first result is acted on. After that, an equal
        // result means the step was already taken.
        if( navigation.equals(currentNavigation) ) {
            // Already navigated
            return;
        }

        // Finishing leaves currentNavigation unchanged.
        if( navigation.isFinish() ) {
            // Exit this activity
            this.finish();
            return;
        } else if( navigation.getIntent() != null ) {
            // Open activity
            currentNavigation = navigation;
            startActivity(navigation.getIntent());
            return;
        } else {
            // Open fragment
            Fragment f = navigation.getFragment();
            // A result with no finish, intent or fragment changes nothing, including
            // currentNavigation, so the next call resolves again.
            if( f != null ) {
                currentNavigation = navigation;
                logger.debug("oldFragment="+oldFragment+", newFragment="+f);
                // Pop the back stack up to and including "top"
                getSupportFragmentManager().popBackStack("top", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, f).addToBackStack("top");
                // Slide animation only when an old fragment is being replaced
                if( navigation.isAnimated() && oldFragment != null ) {
                    ft.setCustomAnimations(
                            R.anim.fragment_slide_left_enter,R.anim.fragment_slide_left_exit,
                            R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                }
                // A plain commit must run before the activity's state is saved; after that point,
                // FragmentTransaction.commit throws.
                ft.commit();
                return;
            }
        }
    }
    /**
     * Last NavigationResult acted on, compared in redirectToForm to skip repeats.
     */
    private NavigationResult currentNavigation;

    @BindView(R.id.drawer_layout) DrawerLayout drawerLayout;
    @BindView(R.id.mapViewMain) MapView mapView;
    @BindView(R.id.flMap) FrameLayout flMap;
    @BindView(R.id.fbAlignMap) FloatingActionButton fbAlignMap;
    @BindView(R.id.progressSearchAddress) ProgressBar progressSearchAddress;
    @BindView(R.id.llDrawerMenuIconContainer) CardView llDrawerMenuIconContainer;
    @BindView(R.id.llAddressInfo) AddressInfoFrmFromMapWidget llAddressInfoWidget;
    @BindView(R.id.llBonus) LinearLayout llBonus;
    @BindView(R.id.frameBonus) FrameLayout frameBonus;
    /**
     * After updateBonusBar shows a bar, only the controller of that bar's kind is kept. Switching
     * kind clears frameBonus and drops the other controller.
     */
    private BonusBarController bonusBarController;
    private CouponBarController couponBarController;

    @BindView(R.id.ivCurrentFromMap) ImageView ivCurrentFromMap;
    @BindView(R.id.ivCurrentFromMapClickable) FrameLayout ivCurrentFromMapClickable;
    @BindView(R.id.ivCurrentFromMapCenterCircle) ImageView ivCurrentFromMapCenterCircle;
    @BindView(R.id.ivCurrent) ImageView ivCurrent;
    @BindView(R.id.ivRing) ImageView ivRing;

    @BindView(R.id.activeOrdersWidget) ActiveOrdersWidget activeOrdersWidget;
    @BindView(R.id.choosedCouponAutomaticallyWidget) ChoosedCouponAutomaticallyWidget choosedCouponAutomaticallyWidget;

    private ActionBarDrawerToggle drawerToggle;
    /**
     * An empty string means no specific order, so redirectToForm falls back to the current order
     * id. Only a non-empty intent extra replaces it.
     */
    private String orderRefId = "";
    /**
     * Added in onCreate and removed in onDestroy. Every back stack change rebuilds the drawer
     * menu.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override public void onBackStackChanged() {
                refreshMenu();
        }
    };

    /**
     * Rebuilds the drawer items from the current config. Example: bonuses on, coupons off and a
     * bonus info ref present make the balance, invite, promo code and divider all visible. The
     * same config with coupons on ends with the balance hidden, because the coupon check runs
     * last.
     */
    public void updateMenuItems() {
        Formatters fmt = getApp().getSettings().getFormatters();

        ListItemWidget liBalance = drawerLayout.findViewById(R.id.liBonusAccount);
        LinearLayout llInviteFriends = drawerLayout.findViewById(R.id.liBonusInviteFriends);
        LinearLayout liBonusRegisterPromocode = drawerLayout.findViewById(R.id.liBonusRegisterPromocode);
        View vDividerBonus = drawerLayout.findViewById( R.id.vDividerBonus );

        if( getApp().getSettings().getCurrentConfig().isBonusEnabled() ) {
            // menu_bonus_balance is used as the format pattern, and the client's bonus sum is
            // formatted as money.
            liBalance.setFirstLine(
                    String.format( getString( R.string.menu_bonus_balance ),
                    fmt.money.format( getApp().getSettings().getCurrentConfig().getClientInfo().getBonusSum() )));
            liBalance.setVisibility(View.VISIBLE);

            if( getApp().getSettings().getCurrentConfig().getBonusInfoRef() != null ) {
                llInviteFriends.setVisibility(View.VISIBLE);
                liBonusRegisterPromocode.setVisibility(View.VISIBLE);
            } else {
                llInviteFriends.setVisibility(View.GONE);
                liBonusRegisterPromocode.setVisibility(View.GONE);
            }
            vDividerBonus.setVisibility(View.VISIBLE);
        } else {
            if( getApp().getSettings().getCurrentConfig().isCouponEnabled() ) {
                llInviteFriends.setVisibility(View.VISIBLE);
            } else {
                liBalance.setVisibility(View.GONE);
                llInviteFriends.setVisibility(View.GONE);
                vDividerBonus.setVisibility(View.GONE);
            }
            liBonusRegisterPromocode.setVisibility(View.GONE);
            // In this branch the invite item's final visibility depends only on the bonus info
            // ref, replacing the coupon-based setting above.
            if( getApp().getSettings().getCurrentConfig().getBonusInfoRef() != null ) {
                llInviteFriends.setVisibility(View.VISIBLE);
            } else {
                llInviteFriends.setVisibility(View.GONE);
            }
        }


        // When coupons are enabled, the balance item is hidden even if the bonus branch made it
        // visible.
        if( getApp().getSettings().getCurrentConfig().isCouponEnabled() ) {
            liBalance.setVisibility(View.GONE);
        }

        LinearLayout liCardsInfo = drawerLayout.findViewById(R.id.liCardsInfo);
        if( getApp().getSettings().getCurrentConfig().getPayByCardInfo() != null ) {
            liCardsInfo.setVisibility(View.VISIBLE);
        } else {
            liCardsInfo.setVisibility(View.GONE);
        }

        LinearLayout liCoupons = drawerLayout.findViewById(R.id.liCoupons);
        if( getApp().getSettings().getCurrentConfig().isCouponEnabled() ) {
            liCoupons.setVisibility(View.VISIBLE);
        } else {
            liCoupons.setVisibility(View.GONE);
        }

        // Additional URL items
        // Cleared before refilling because refreshMenu runs on every drawer callback,
        // back-stack change and config event. Without clearing, items would be added again
        // each time.
        llAddItems.removeAllViews();
        // A null or empty list adds nothing, so after the clear above no extra items remain.
        if(getApp().getSettings().getCurrentConfig().getUrlAddInfoList()!=null && getApp().getSettings().getCurrentConfig().getUrlAddInfoList().size()>0) {
            for (UrlAddInfo ai : getApp().getSettings().getCurrentConfig().getUrlAddInfoList()) {
                // Each extra item shows only the URL's name. The subtitle is empty, and icon and
                // details are null.
                ListItemWidget liw = ListItemWidget.create(this, new IAddressListItem() {
                    @Override public String getTitle() {
                        return ai.getName();
                    }

                    @Override
                    public String getSubtitle() {
                        return "";
                    }

                    @Override
                    public Integer getIcon() {
                        return null;
                    }

                    @Override
                    public String getDetails() {
                        return null;
                    }
                });
                // Each listener holds its own UrlAddInfo, so each item opens its own link.
                OnClickListenerDebounceKt.setDebouncedOnClickListener(liw, new RedirectOpenUrlCall(this, ai));
                // Extra items use the secondary text color so they stand apart from the fixed menu
                // entries.
                liw.setFirstLineTextColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.theme_text_secondary));
                llAddItems.addView(liw);
            }
        }
    }

    private void openFavoriteAddresses() {
        // The tag doubles as the back stack entry name, so popBackStackTo("favorite_address") can
        // return to this screen.
        this.replaceFragmentWithTag(new frmFavoriteAddress(), "favorite_address");
    }

    private void openActiveTripHistory() {
        redirectToFormFragment(frmTripHistory.Companion.newInstance(true));
        drawerLayout.closeDrawers();
    }

    private void openTripHistory() {
        redirectToFormFragment(frmTripHistory.Companion.newInstance(false));
        drawerLayout.closeDrawers();
    }

    private void openInviteFriends() {
        startActivity(new Intent(this, frmInviteFriends.class));
        drawerLayout.closeDrawers();
    }

    private void openPromoCode() {
        startActivity(new Intent(this, frmInputPromoCode.class));
        drawerLayout.closeDrawers();
    }

    private void openInviteFriendsAndClose() {
        openInviteFriends();
        drawerLayout.closeDrawers();
    }

    private void openPromoCodeAndClose() {
        openPromoCode();
        drawerLayout.closeDrawers();
    }

    private void openPreferences() {
        redirectToFormFragment(new frmPrefs());
        drawerLayout.closeDrawers();
    }

    /**
     * Kept so onDestroy can dismiss a dialog still showing.
     */
    private androidx.appcompat.app.AlertDialog bonusDialog;
    private void showBonusUseDialog()
    {
        bonusDialog = frmUseBonusDialog.show(this);
        drawerLayout.closeDrawers();
    }

    private void openPaymentFromDrawer() {
        redirectToFormFragment(frmChoosePayment.newInstance(orderRefId));
        drawerLayout.closeDrawers();
    }

    /**
     * True when there is more than one summary, or when the current order is active and at least
     * one summary exists. Examples: one summary with no active current order gives false; one
     * summary with an active current order gives true; no summaries gives false.
     */
    private boolean hasActiveOrders() {
        List<OrderSummary> orderSummaries = getApp().getOrderContext().orderManager.getOrderSummaries();
        boolean isCurrentOrderActive = getApp().getOrderContext().orderManager.isCurrentOrderActive();
        return orderSummaries.size() > 1 ||
                (isCurrentOrderActive && orderSummaries.size() > 0);
    }

    private void openPaymentFromMenu() {
        redirectToFormFragment(frmChoosePayment.newInstance(orderRefId));
        drawerLayout.closeDrawers();
    }

    /**
     * The drawer closes first. Without a configured about-tariffs URL, nothing opens.
     */
    private void showAboutTariffs() {
        drawerLayout.closeDrawers();
        if( getApp().getSettings().getCurrentConfig().getUrl_abouttarrifs() != null ) {
            redirectToFormFragment(frmBrowser.newInstance(
                    getString(R.string.frmredirect_abouttarifs),
                    getApp().getSettings().getCurrentConfig().getUrl_abouttarrifs() ));
        }
    }
    private void refreshMenu() {
        updateMenuItems();
    }

    /**
     * The entry goes on the back stack with a null name, above the "top" entry, so
     * redirectToForm's inclusive pop clears it.
     */
    public void redirectToFormFragment(Fragment f) {
        replaceFragmentWithTag(f, null);
    }

    /**
     * commitAllowingStateLoss lets the replacement happen even after state is saved, at the cost
     * of it possibly not being restored.
     */
    public void replaceFragmentWithTag(Fragment f, String tag) {
        getSupportFragmentManager().beginTransaction().
                setCustomAnimations(
                R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit).
                replace(R.id.fragment_content, f).
                addToBackStack(tag).commitAllowingStateLoss();
    }

    Unit runOpenActiveTripHistory() {
        openActiveTripHistory();
        return null;
    }

    /**
     * Static so it can be called without an instance. It resets to null the suggestion state held
     * by the from-map, main-with-map and favorite-address screens.
     */
    public static void clearCachedState() {
        frmFromMap.Companion.setSuggestShowed(null);
        frmMainWithMap.Companion.setSuggestShowed(null);
        frmFavoriteAddress.suggestState = null;
    }

    private class ExtrasParams {
        boolean forced;
        boolean showCurrentOrder;
        String orderRefId;

        public ExtrasParams(boolean forced, boolean showCurrentOrder, String orderRefId) {
            this.forced = forced;
            this.showCurrentOrder = showCurrentOrder;
            this.orderRefId = orderRefId;
        }
    }

    /**
     * With no extras bundle, the defaults are: not forced, do not show the current order, empty
     * id. getStringExtra can still give null when the key is absent, which the isEmpty checks in
     * callers treat as empty.
     */
    private ExtrasParams parseExtras(Intent intent) {
        Bundle extras = intent.getExtras();

        String orderRefId = "";
        boolean forced = false;
        boolean showCurrentOrder = false;

        if (extras != null) {
            forced = intent.getBooleanExtra("param_forced", false);
            showCurrentOrder = intent.getBooleanExtra("param_need_show_current_order", false);
            orderRefId = intent.getStringExtra("param_orderRefId");
        }

        return new ExtrasParams(forced, showCurrentOrder, orderRefId);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map's state goes into the same bundle that onCreate later hands to mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frmredirect);

        // The content is laid out behind the status bar, which is why applyTopMargins pushes views
        // down by the status bar height.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.status_bar));

        // Binds the @BindView fields. It must follow setContentView and precede
        // setupMenuClickListeners and everything else that touches those views.
        ButterKnife.bind( this, this );

        setupMenuClickListeners();

        // Drawer
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, 0, 0 ) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                hideKeyboard();
                refreshMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideKeyboard();
                refreshMenu();
            }
        };
        drawerToggle.syncState();

        drawerLayout.setDrawerListener(drawerToggle);

        ExtrasParams extras = parseExtras(getIntent());

        if (!TextUtils.isEmpty(extras.orderRefId))
            orderRefId = extras.orderRefId;

        OrderContext orderContext = getApp().getOrderContext();
        logger.debug("frmRedirect savedInstanceState=" + savedInstanceState + ", state=" + orderContext.getState());

        OrderManagerBase appState = orderContext.getState();
        // The whole back stack is popped, since a null name with the inclusive flag removes every
        // entry. Then the order context restarts. An active order then opens the from-map screen
        // for the composing order, and onStart's redirectToForm still runs afterwards.
        if (appState instanceof ExitState) {
            // Restored within EXIT state: emulate a standard app run
            logger.debug("frmRedirect restored within EXIT state. Emulating standard app run...");
            this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getApp().getOrderContext().restart();
            if (getApp().getOrderContext().getState() instanceof OrderManager && getApp().getOrderContext().orderManager.isCurrentOrderActive()) {
                openFromMapScreen(getApp().getOrderContext().orderManager.getComposingOrder().getRefId());
            }
        } else {
            redirectToForm(false);

        }

        // Refresh the menu on back stack changes
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // Map
        mapView.onCreate(savedInstanceState);

        activeOrdersWidget.setMapHolder(this);
        applyTopMargins();

        // Subscribed once per instance here, and paired with unsubscribe in onDestroy.
        couponFeature.composingObserver.subscribe();
    }

    /**
     * Each of the three views keeps its side and bottom margins and gets a top margin equal to the
     * status bar height, so it sits below the status bar in the full-screen layout.
     */
    private void applyTopMargins() {
        {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scroll_drawer_layout.getLayoutParams();
            lp.setMargins(lp.leftMargin, getApp().getStatusBarHeight(), lp.rightMargin, lp.bottomMargin);
            scroll_drawer_layout.requestLayout();
        }
        {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) llDrawerMenuIconContainer.getLayoutParams();
            lp.setMargins(lp.leftMargin, getApp().getStatusBarHeight(), lp.rightMargin, lp.bottomMargin);
            llDrawerMenuIconContainer.requestLayout();
        }
        {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cardBonus.getLayoutParams();
            lp.setMargins(lp.leftMargin, getApp().getStatusBarHeight(), lp.rightMargin, lp.bottomMargin);
            cardBonus.requestLayout();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The back stack listener, map, bonus dialog and loading-state observer are each released
        // here, in that order.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        MapCameraUtils.destroyMapView(mapView);
        if( bonusDialog != null ) {
            bonusDialog.dismiss();
        }
        couponFeature.composingObserver.unsubscribe();
    }

    public void onEventMainThread(ComposingOrderData.ComposingOrderChangedEvent evtComposingOrderChanged) {
        // The bar is refreshed without animation, then the menu is rebuilt for the new composing
        // order.
        updateBonusBar(false);
        refreshMenu();
    }

    // The order context changed state (exit) or an order's status changed
    public void onEventMainThread(OrderContext.RefreshEvent evtRefresh) {
        redirectToForm(false);
    }

    public void onEventMainThread(OrderContext.CurrentOrderEvent evtCurrentOrder) {
        redirectToForm(false);
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * A non-empty orderRefId from the intent replaces the stored one; otherwise the previous id is
     * kept. showCurrentOrder switches the manager to that order. Without it, navigation is
     * resolved again, forced if the intent asks for it.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        ExtrasParams extras = parseExtras(intent);

        if (!TextUtils.isEmpty(extras.orderRefId)) {
            orderRefId = extras.orderRefId;
        }

        if (extras.showCurrentOrder) {
            getApp().getOrderContext().orderManager.switchToOrder(orderRefId);
        } else {
            redirectToForm(extras.forced);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle handles the home/up action first
        if (drawerToggle.isDrawerIndicatorEnabled())
            if (drawerToggle.onOptionsItemSelected(item))
                return true;

        int i = item.getItemId();
        // Home acts as back only when there is more than one back stack entry. Otherwise it falls
        // through to default handling.
        if( i == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() > 1) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void openFromMapScreen(String refId) {
        showFragmentSlide(frmFromMap.newInstance(refId));
    }

    /**
     * Flag 0 pops down to the named entry but keeps that entry on the stack.
     */
    public void popBackStackTo(String screenName) {
        getSupportFragmentManager().popBackStack(screenName, 0);
    }

    public void openMainWithMap(String refId) {
        showFragmentSlide(frmMainWithMap.Companion.newInstance(refId));
    }

    public void openSearchingForAutoChoose(String refId) {
        showFragmentSlide(frmSearchingForAutoChoose.Companion.newInstance(refId));
    }

    public void openAutoChooseConfirm(String refId, AutoInfo autoInfo) {
        showFragmentSlide(frmSearchingForAutoChooseConfirm.Companion.newInstance(autoInfo, refId));
    }

    /**
     * The fragment is replaced without being added to the back stack, so going back does not
     * return to the fragment it replaced.
     */
    private void showFragmentSlide(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().
                setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit).
                replace(R.id.fragment_content, fragment).
                commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: close an open drawer; otherwise let the top fragment handle it
        // (true means handled); otherwise pop if more than one entry exists, else tell the order
        // context to exit. So with a single entry, back exits instead of emptying the container.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            Boolean passDefaultBack = true;
            Fragment top = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
            if (top instanceof AbstractBaseFragment)
                passDefaultBack = !((AbstractBaseFragment)top).onBackPressed();
            if (passDefaultBack) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    getApp().getOrderContext().exit();
                }
            }
        }
    }

    @Override public MapView getMap() {
        return mapView;
    }

    @Override public ActiveOrdersWidget getActiveOrdersWidget() {
        return activeOrdersWidget;
    }

    @Override public ImageView getCurrentFromMap() {
        return ivCurrentFromMap;
    }

    @Override public FrameLayout getCurrentFromMapClickable() {
        return ivCurrentFromMapClickable;
    }

    @Override public ImageView getCurrentFromMapCenter() {
        return ivCurrentFromMapCenterCircle;
    }

    @Override public ImageView getCurrentImage() {
        return ivCurrent;
    }

    @Override public ImageView getRingView() {
        return ivRing;
    }

    @Override public ProgressBar getSearchProgress() {
        return progressSearchAddress;
    }

    @Override public AddressInfoFrmFromMapWidget getAddressInfoWidget() {
        return llAddressInfoWidget;
    }

    @Override public FloatingActionButton getAlignMapButton() {
        return fbAlignMap;
    }

    @Override public FrameLayout getMapContainer() {
        return flMap;
    }

    /**
     * The coupon bar takes precedence over the bonus bar, and both require no active orders.
     * Example: coupons on with two summaries makes hasActiveOrders true, so the bar is hidden.
     */
    @Override public void updateBonusBar(boolean needAnim) {
        ParamRespConfig cfg = getApp().getSettings().getCurrentConfig();

        if (cfg.isCouponEnabled() && !hasActiveOrders()) {
            setBonusBarVisibility(View.VISIBLE);
            // A controller is built only on switching to this kind. frameBonus is cleared first so
            // the other kind's views are removed.
            if (couponBarController == null) {
                frameBonus.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                couponBarController = new CouponBarController(this, inflater, frameBonus);
                bonusBarController = null;
            }
            couponBarController.update(needAnim);
        } else if (cfg.isBonusEnabled() && !hasActiveOrders()) {
            setBonusBarVisibility(View.VISIBLE);
            if( bonusBarController == null ) {
                frameBonus.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                bonusBarController = new BonusBarController(this, inflater, frameBonus);
                couponBarController = null;
            }
            bonusBarController.update(needAnim);
        } else {
            setBonusBarVisibility(View.GONE);
        }
    }

    @Override public void setBonusBarVisibility(int visibility) {
        llBonus.setVisibility(visibility);
    }

    /**
     * Hiding the menu icon also locks the drawer closed, so it cannot be swiped open either.
     */
    @Override public void setMenuIconVisibility(int visibility) {
        llDrawerMenuIconContainer.setVisibility(visibility);
        if( visibility == View.VISIBLE )
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        else
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * When shown, the widget receives the full list of summaries, not just the current order's.
     */
    @Override public void updateActiveOrders() {
        if (hasActiveOrders()) {
            activeOrdersWidget.setVisibility(View.VISIBLE);
            List<OrderSummary> os = getApp().getOrderContext().orderManager.getOrderSummaries();
            activeOrdersWidget.setOrders(os);
        } else {
            activeOrdersWidget.setVisibility(View.GONE);
        }
    }

    @Override public void hideActiveOrders() {
        activeOrdersWidget.setVisibility(View.GONE);
    }

    /**
     * Refreshes the bar without animation, then the active orders widget.
     */
    @Override public void refresh() {
        updateBonusBar(false);
        updateActiveOrders();
    }

    /**
     * This window has no action bar of its own (NoActionBar theme); the logo is the action bar's
     * home icon when one is set.
     */
    @Override public void setLogoVisibility(int visibility) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(visibility == View.VISIBLE);
    }

    /**
     * With the back button shown the drawer indicator is off, so home acts as back (see
     * onOptionsItemSelected).
     */
    @Override public void showBackButton(boolean show) {
        drawerToggle.setDrawerIndicatorEnabled(!show);
    }
}
