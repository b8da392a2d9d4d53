/*
 * Map screens borrow the single map and centre pin owned by the host activity instead of creating
 * their own. The view references are copied from the IMapHolder host on attach and again once the
 * view exists. ViewController resets the host overlays to the map-screen start state, and
 * subclasses override getBottomPanelHeight to reserve room under the map.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.maps.MapView;

/**
 * Base of the screens that show the host's shared map. The host activity must be an IMapHolder.
 */
public abstract class AbstractBaseMapFragment extends AbstractBaseFragment {
    /** The host's map (IMapHolder.getMap()). */
    protected MapView mapView;
    /** The pin drawn over the map centre. */
    protected ImageView centerMarker;
    protected final ViewController viewController = new ViewController();

    /**
     * Puts the host's overlay views into the state a map screen starts from: the map shown, the
     * other screens' overlays hidden.
     */
    protected class ViewController {
        public void setup() {
            IMapHolder holder = getMapControls();
            holder.getMapContainer().setVisibility(View.VISIBLE);
            holder.getAddressInfoWidget().setVisibility(View.GONE);
            holder.getCurrentImage().setVisibility(View.GONE);
            holder.getCurrentFromMap().setVisibility(View.GONE);
            holder.getSearchProgress().setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        bindHolderViews();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Again here: after a recreation the fragment attaches before the host has bound its views.
        bindHolderViews();
    }

    private void bindHolderViews() {
        IMapHolder holder = getMapControls();
        mapView = holder.getMap();
        centerMarker = holder.getCurrentFromMapCenter();
    }

    public IMapHolder getMapControls() {
        // Casts without checking: a host that is not an IMapHolder throws ClassCastException, and
        // a detached fragment gets null.
        return (IMapHolder) getActivity();
    }

    /**
     * Re-applies the host's map overlays for this screen.
     */
    public void refreshMap() {
        getMapControls().refresh();
    }

    /**
     * Height of this screen's bottom panel (dp), kept clear of the map's camera target.
     */
    public int getBottomPanelHeight() {
        // 0 means no room is reserved under the map.
        return 0;
    }
}
