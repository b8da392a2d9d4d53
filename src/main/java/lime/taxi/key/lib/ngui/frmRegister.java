/*
 * Hosts the three registration steps in one container and moves between them from the callbacks
 * the step fragments call. The shared state is the registration's UserPrefsState. It holds the
 * phone and the profile across the steps, and at the end it is read once to fill the stored
 * UserInfo. A progress bar is shown around each server call and hidden by that call's callback or
 * by an error event. The retry button appears only when loading the config fails. The steps must
 * run in order: the config before the phone screen, sendPin before checkPin, and checkPin before
 * the profile is submitted.
 */
package lime.taxi.key.lib.ngui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.dao.UserInfo;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.events.ServiceEvents;
import lime.taxi.key.lib.service.userprefs.UserPrefsState;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;

/**
 * Registration: phone (frmRegisterPhone), then the SMS PIN (frmRegisterPinCode), then name and
 * e-mail (frmRegisterUserInfo). On success the main window (frmRedirect) opens and this finishes.
 * Without a stored config it first loads one, since the phone screen needs its country list.
 */
public class frmRegister extends AbstractBaseActivity implements frmRegisterPhone.ICallback,
        frmRegisterPinCode.ICallback, frmRegisterUserInfo.ICallback {

    /** Loads the config of the default district (no auth yet). */
    static class LoadConfigTask implements Runnable {
        /**
         * Null until run, and still null after run when getConfig returns null, which
         * onTaskFinished treats as a failed load.
         */
        ParamRespConfig config;

        @Override
        public void run() {
            Session session = Session.getInstance();
            config = session.getApi().getConfig(session.getSettings().getAuthRec());
        }
    }

    private ProgressBar pbRegister;
    private Button btnRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmregister);
        pbRegister = findViewById(R.id.pbRegister);
        btnRetry = findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(v -> loadConfig());
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // current step, and adding the phone screen again would replace it.
        if (savedInstanceState == null) {
            // A config without district info counts as missing and is loaded first.
            if (getSession().getSettings().getCurrentConfig().getDistrictInfo() == null)
                loadConfig();
            else
                showPhoneScreen();
        }
    }

    private void loadConfig() {
        // Retry is hidden while loading, so it cannot start a second load; it shows again only if
        // this load fails.
        btnRetry.setVisibility(View.GONE);
        pbRegister.setVisibility(View.VISIBLE);
        runTask(new LoadConfigTask());
    }

    @Override
    protected void onTaskFinished(int requestCode, Runnable task) {
        if (task instanceof LoadConfigTask) {
            pbRegister.setVisibility(View.GONE);
            ParamRespConfig config = ((LoadConfigTask) task).config;
            if (config != null) {
                // The config is saved before the phone screen opens, so that screen finds it as
                // the current config.
                getSession().getSettings().setAndSaveCurrentConfig(config);
                showPhoneScreen();
            } else {
                btnRetry.setVisibility(View.VISIBLE);
            }
        }
        // super is called for every task, including tasks this class does not handle.
        super.onTaskFinished(requestCode, task);
    }

    private void showPhoneScreen() {
        // commitAllowingStateLoss lets this run from a task callback that may arrive after the
        // activity has saved its state. In that case the change may be lost.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flRegisterContainer, new frmRegisterPhone())
                .commitAllowingStateLoss();
    }

    private UserPrefsState getState() {
        return getSession().getRegistration().getState();
    }

    /** The server sends a PIN to the phone; then the PIN screen opens (back returns to the phone). */
    @Override
    public void onPhoneSubmitted(String phone) {
        pbRegister.setVisibility(View.VISIBLE);
        // The progress bar is hidden here on success; on failure the ErrorEvent handler hides it.
        getState().sendPin(phone, () -> {
            pbRegister.setVisibility(View.GONE);
            // The callback can arrive after the activity is destroyed. The fragment change is then
            // skipped, but the progress bar has already been hidden.
            if (isActivityDestroyed())
                return;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flRegisterContainer, frmRegisterPinCode.newInstance())
                    .addToBackStack(null)
                    .setReorderingAllowed(true)
                    .commitAllowingStateLoss();
        });
    }

    /** A right PIN stores the auth and config and opens the name/e-mail step; a wrong one is shown by frmRegisterPinCode. */
    @Override
    public void onPinEntered(String pinCode) {
        getState().checkPin(pinCode, () -> {
            if (isActivityDestroyed())
                return;
            FragmentManager fm = getSupportFragmentManager();
            // Pops every back-stack entry, so back from the profile step does not return to the
            // PIN or phone screen.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Reordering lets the pop and the replace run as one, so the phone screen (which resets
            // the registration when its view is made) is not shown in between.
            fm.beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.flRegisterContainer, new frmRegisterUserInfo())
                    .commitAllowingStateLoss();
        });
    }

    /** The PIN could not be sent; frmRegisterPhone shows the message. */
    public void onEventMainThread(ServiceEvents.ErrorEvent event) {
        pbRegister.setVisibility(View.GONE);
    }

    @Override
    public void onSubmitStart() {
        pbRegister.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSubmitError() {
        pbRegister.setVisibility(View.GONE);
    }

    /** The profile is on the server: the user is registered and the main window opens. */
    @Override
    public void onSubmitSuccess() {
        pbRegister.setVisibility(View.GONE);
        // The phone and profile gathered during the steps are copied into the stored user info
        // first, and registered is set only after that info is saved.
        Settings settings = getSession().getSettings();
        UserPrefsState state = getState();
        UserInfo info = settings.getUserInfo();
        info.setPhone(state.getPhone());
        info.setUserProfile(state.getUserProfile());
        settings.setAndSaveUserInfo(info);
        settings.setRegistered(true);
        // The agreement accepted on the phone screen could not be sent before the auth existed.
        if (settings.getClientAgreedLicense() != null && !settings.getClientAgreedLicense().isAgreed())
            AgreeLicenseSendCall.send();
        Intent intent = new Intent(this, frmRedirect.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a running frmRedirect and drops the activities
        // above it, instead of starting a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finished so that back from the main window does not return to registration.
        finish();
    }
}
