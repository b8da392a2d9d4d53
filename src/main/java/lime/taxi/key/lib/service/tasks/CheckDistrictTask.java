/*
 * A Runnable that asks the server which district holds the user's last known location; the caller
 * reads districtInfo after run.
 */
package lime.taxi.key.lib.service.tasks;

import android.location.Location;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;

/**
 * The district at the last known location; districtInfo stays null without a location, outside
 * the districts or when the server cannot be reached.
 */
public class CheckDistrictTask implements Runnable {
    public DistrictInfo districtInfo;

    @Override
    public void run() {
        // findLocation may copy a provider fix into the session, so later lookups reuse it.
        Location location = DetectLocationTask.findLocation();
        if (location != null) {
            districtInfo = Session.getInstance().getApi().checkDistrict(location.getLatitude(), location.getLongitude());
        }
    }
}
