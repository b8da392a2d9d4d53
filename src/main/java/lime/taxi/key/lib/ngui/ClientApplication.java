/*
 * Sets the static instance and initialises the Session when the process starts, before any
 * activity exists; the other accessors read from that Session.
 */
package lime.taxi.key.lib.ngui;

import android.app.Application;

import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.orders.OrderContext;

/**
 * The application: creates the Session at start and holds the order context.
 */
public class ClientApplication extends Application {
    private static ClientApplication instance;

    private OrderContext orderContext;

    public static ClientApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before Session.init, so getInstance already returns the application while the
        // Session initialises.
        instance = this;
        Session.init(this);
    }

    public Settings getSettings() {
        return Session.getInstance().getSettings();
    }

    /**
     * Created on first use, so that the Session exists before the order context starts.
     */
    public OrderContext getOrderContext() {
        if (orderContext == null) {
            orderContext = new OrderContext();
        }
        return orderContext;
    }

    public boolean hasConnectionError() {
        return Session.getInstance().getApi().hasConnectionError();
    }

    /**
     * Height of the system status bar in px (0 when the system does not tell).
     */
    public int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is missing, hence only positive ids are looked
        // up; the size comes back in pixels.
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }
}
