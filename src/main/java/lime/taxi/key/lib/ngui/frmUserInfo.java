/*
 * Runs a profile editing screen that reads the stored UserInfo, lets the user change name and
 * email, and pushes the change to the server in two chained task round trips. A save starts from
 * the debounced OK button or the GO key on the email field; both reach validateAndSave, which
 * queues an UpdateUserPrefsTask only when both fields pass. onTaskFinished then starts a
 * GetUserPrefsTask after a successful update. Once the fresh profile arrives, it stores the
 * profile and closes the screen. Tapping the phone row opens a confirm dialog whose exit button
 * runs refreshDistrict.
 */
package lime.taxi.key.lib.ngui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;

import kotlin.Unit;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.dao.UserInfo;
import lime.taxi.key.lib.ngui.utils.AlertUtils;
import lime.taxi.key.lib.ngui.utils.DialogBtnData;
import lime.taxi.key.lib.ngui.utils.SnackbarUtils;
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounceKt;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.tasks.GetUserPrefsTask;
import lime.taxi.key.lib.service.tasks.UpdateUserPrefsTask;
import lime.taxi.key.lib.utils.PhoneFormatUtils;
import lime.taxi.taxiclient.webAPIv2.ParamReqUpdateUserPrefs;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

/**
 * Edits the user's name and email. Save sends an UpdateUserPrefsTask, then on success reloads prefs
 * with GetUserPrefsTask and finishes once the profile is stored.
 */
public class frmUserInfo extends AbstractBaseActivity {

    /**
     * Shared session singleton, used for settings, the auth record and the order manager.
     */
    Session appService = Session.getInstance();

    @BindView(R.id.layUserName)
    TextInputLayout layUserName;
    @BindView(R.id.edUserName)
    EditText edUserName;
    @BindView(R.id.layEmail)
    TextInputLayout layEmail;
    @BindView(R.id.edEmail)
    EditText edEmail;
    @BindView(R.id.tvPhone)
    TextView tvPhone;
    /**
     * Loaded in onCreate; onTaskFinished replaces its profile with the server copy before saving
     * it.
     */
    UserInfo userInfo;

    private boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email))
            return true;
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Only IME_ACTION_GO, which onCreate sets on the email field, triggers a save; returning false
     * for other actions leaves them to the default handling.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            validateAndSave();
            return true;
        }
        return false;
    }

    private void focusUserName() {
        showKeyboard(edUserName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmuserinfo);

        // Views must be bound before the bound fields below are read.
        ButterKnife.bind(this, this);

        setupClickListeners();

        // The fields start from the stored profile, and the cursor is moved to the end of a
        // non-empty name so typing appends to it.
        userInfo = appService.getSettings().getUserInfo();

        tvPhone.setText(PhoneFormatUtils.format(userInfo.getPhone()));

        edUserName.setText(userInfo.getUserProfile().getUserName());
        if (!TextUtils.isEmpty(userInfo.getUserProfile().getUserName()))
            edUserName.setSelection(userInfo.getUserProfile().getUserName().length());

        edEmail.setText(userInfo.getUserProfile().getEmail());

        edEmail.setImeOptions(EditorInfo.IME_ACTION_GO);
        edEmail.setOnEditorActionListener((textView, actionId, keyEvent) -> onEditorAction(textView, actionId, keyEvent));
    }

    @Override
    public void onPause() {

        super.onPause();
        // The keyboard is hidden whenever the screen leaves the foreground, which pairs with the
        // delayed show in onResume.
        hideKeyboard(edUserName);
    }

    @Override
    public void onResume() {
        // The name field is focused and the keyboard shown 100 ms later via the view's message
        // queue, not during this call.
        edUserName.postDelayed(() -> this.focusUserName(), 100);
        super.onResume();
    }

    /**
     * A null update response shows a generic snackbar, a failed one shows the server message in a
     * dialog, and a successful one starts GetUserPrefsTask. That task's response must carry a
     * profile. If it does, the profile is stored, the confirm-email flag is raised when the
     * profile needs it, and the screen finishes. The base handler runs last for every task.
     */
    @Override
    protected void onTaskFinished(int requestCode, Runnable task) {

        if (task instanceof UpdateUserPrefsTask) {
            ParamRespSucces respSucces = ((UpdateUserPrefsTask) task).response;
            if (respSucces == null) {
                SnackbarUtils.showError(tvPhone, R.string.app_error_common);
            } else {
                if (!respSucces.isSuccess()) {
                    AlertUtils.createErrorDialog(respSucces.getMsg()).show(getSupportFragmentManager(), null);
                } else {
                    runTask(new GetUserPrefsTask(appService.getSettings().getAuthRec()));
                }
            }
        }
        if (task instanceof GetUserPrefsTask) {
            final GetUserPrefsTask prefstask = (GetUserPrefsTask) task;
            if ((prefstask.response == null) || (prefstask.response.getUserProfile() == null)) {
                SnackbarUtils.showError(tvPhone, R.string.app_error_common);
            } else {
                userInfo.setUserProfile(prefstask.response.getUserProfile());

                getApp().getSettings().setAndSaveUserInfo(userInfo);
                if (userInfo.getUserProfile().isNeedEmailConfirm()) {
                    appService.getSettings().setNeedShowDialogConfirmEmail(true);
                }
                finish();
            }
        }

        super.onTaskFinished(requestCode, task);
    }

    /**
     * Both errors are cleared first so an earlier failure does not block this attempt, and both
     * checks run so both messages can show at once.
     */
    private void validateAndSave() {
        layUserName.setError(null);
        layEmail.setError(null);

        final String userName = edUserName.getText().toString().trim();
        final String email = edEmail.getText().toString().trim();

        if (TextUtils.isEmpty(userName)) {

            edUserName.setFocusableInTouchMode(true);
            edUserName.requestFocus();
            edUserName.setSelection(edUserName.getText().toString().length());
            layUserName.setError(getString(R.string.frmregister_userinfo_incorrectusername));

        }

        if (!isValidEmail(email)) {
            // Focus moves to the email only when the name passed, so the first invalid field is
            // the one that gets focus.
            if (layUserName.getError() == null) {
                edEmail.setFocusableInTouchMode(true);
                edEmail.requestFocus();
                edEmail.setSelection(edEmail.getText().toString().length());
            }
            layEmail.setError(getString(R.string.frmregister_userinfo_incorrectemail));
        }

        // The request goes out only when neither layout holds an error. For example, an empty name
        // with a valid email sets one error and nothing is sent. Both values are sent trimmed.
        if ((layUserName.getError() == null) && (layEmail.getError() == null)) {
            ParamReqUpdateUserPrefs reqUpdateUserPrefs = new ParamReqUpdateUserPrefs(appService.getSettings().getAuthRec());
            //Save user username and email
            reqUpdateUserPrefs.getUserPreferencesMap().put("user_name", userName);
            reqUpdateUserPrefs.getUserPreferencesMap().put("email", email);
            runTask(new UpdateUserPrefsTask(reqUpdateUserPrefs));
        }
    }

    /**
     * Used by onSaveClicked; returns null as its Unit result.
     */
    private Unit saveFromEditor() {
        validateAndSave();
        return null;
    }

    private Unit onExitClicked() {
        showExitDialog();
        return null;
    }

    /**
     * The cancel button uses UserInfoCancelCall.instance, and the exit button runs refreshDistrict
     * through UserInfoRefreshDistrictCall.
     */
    private void showExitDialog() {
        AlertUtils.createConfirmDialog(
                        getString(R.string.frmuserinfo_dialog_exit_confirm_title),
                        getString(R.string.frmuserinfo_dialog_exit_confirm),
                        new DialogBtnData(getString(R.string.dialog_button_cancel), UserInfoCancelCall.instance),
                        new DialogBtnData(getString(R.string.frmprefs_button_exit), new UserInfoRefreshDistrictCall(this)))
                .show(getSupportFragmentManager(), null);
    }

    /**
     * Both views get debounced listeners that wrap Function0 callbacks: btnOK saves, and tvPhone
     * opens the exit confirm dialog.
     */
    private void setupClickListeners() {
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.btnOK), new UserInfoSaveCall(this));
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.tvPhone), new UserInfoPhoneClickCall(this));
    }

    /**
     * Reached from the exit confirm button; hands the current config's district info to the order
     * manager.
     */
    public Unit refreshDistrict() {
        return applyDistrictInfo();
    }

    private Unit applyDistrictInfo() {
        appService.getOrderManager().onDistrictInfo(getApp().getSettings().getCurrentConfig().getDistrictInfo());
        return null;
    }

    public Unit onSaveClicked() {
        saveFromEditor();
        return null;
    }

    /**
     * The phone row click shows the exit confirmation dialog rather than editing the phone.
     */
    public Unit onPhoneClicked() {
        onExitClicked();
        return null;
    }
}
