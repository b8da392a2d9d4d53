/*
 * Holds the service event bus and performs logout. Logout clears stored user data, restores a
 * chosen district into the current config, resets the registration and restarts at the
 * registration screen.
 */
package lime.taxi.key.lib.service;

import android.content.Context;
import android.content.Intent;

import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.ngui.frmRegister;
import lime.taxi.key.lib.service.events.ServiceEvents;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;

/**
 * Account-level actions: config change notification and logout.
 */
public class Controller {
    public final ServiceEvents events = new ServiceEvents();
    private final Context context;

    Controller(Context context) {
        this.context = context;
    }

    /**
     * Forgets the auth and the user's data but keeps the given district in the stored config, then
     * opens the registration in a new task.
     */
    public void logout(DistrictInfo keepDistrict) {
        Session session = Session.getInstance();
        Settings settings = session.getSettings();
        settings.clearUserData();
        // The config is read after clearUserData, so the district goes into whatever config
        // remains. With no config or a null district, nothing is saved.
        ParamRespConfig config = settings.getCurrentConfig();
        if (config != null && keepDistrict != null) {
            config.setDistrictInfo(keepDistrict);
            settings.setAndSaveCurrentConfig(config);
        }
        session.getRegistration().reset();
        Intent intent = new Intent(context, frmRegister.class);
        // NEW_TASK lets a non-activity context start the activity. CLEAR_TASK finishes the
        // existing task, so back does not return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
