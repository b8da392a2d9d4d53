/*
 * A Runnable that fetches the list of served districts from the server into districts, for the
 * caller to read after run.
 */
package lime.taxi.key.lib.service.tasks;

import java.util.List;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;

/**
 * Loads the districts the service works in; districts stays null when the server cannot be reached.
 */
public class DistrictsTask implements Runnable {
    public List<DistrictInfo> districts;

    @Override
    public void run() {
        districts = Session.getInstance().getApi().getDistricts();
    }
}
