/*
 * Gives map screens the host's shared map, the views laid over it, and the bonus bar and
 * active-orders overlays, so every map screen works on the same map and overlays.
 */
package lime.taxi.key.lib.ngui;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.maps.MapView;

import lime.taxi.key.lib.ngui.widgets.ActiveOrdersWidget;
import lime.taxi.key.lib.ngui.widgets.AddressInfoFrmFromMapWidget;

/**
 * The activity that owns the single shared map and the views laid over it (implemented by
 * frmRedirect). Map screens reach it as getMapControls().
 */
public interface IMapHolder {
    /**
     * The MapView that every map screen copies into its mapView field.
     */
    MapView getMap();

    ActiveOrdersWidget getActiveOrdersWidget();

    /** The "I'm here" pin over the map centre. */
    ImageView getCurrentFromMap();

    FrameLayout getCurrentFromMapClickable();

    /**
     * The centre pin that AbstractBaseMapFragment keeps as its centerMarker.
     */
    ImageView getCurrentFromMapCenter();

    ImageView getCurrentImage();

    ImageView getRingView();

    ProgressBar getSearchProgress();

    AddressInfoFrmFromMapWidget getAddressInfoWidget();

    FloatingActionButton getAlignMapButton();

    /**
     * The container that ViewController.setup makes visible for every map screen.
     */
    FrameLayout getMapContainer();

    void updateBonusBar(boolean needAnim);

    void setBonusBarVisibility(int visibility);

    void updateActiveOrders();

    void hideActiveOrders();

    /** Brings the overlays (bonus bar, active orders) up to date with the order state. */
    void refresh();
}
