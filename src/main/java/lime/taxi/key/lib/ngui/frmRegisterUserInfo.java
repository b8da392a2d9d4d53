/*
 * Collects the user's name and optional email after phone registration and saves them to the
 * server. The keyboard's Go action and submitFromOutside both end in validateAndSubmit, which
 * marks invalid fields or else builds an auth record from the registration state and device
 * settings and runs UpdateUserPrefsTask. onTaskFinished then fetches the updated profile and
 * stores it in the shared registration state. Progress reaches the host through the ICallback
 * start, success and error calls.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;

import kotlin.Unit;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.utils.AlertUtils;
import lime.taxi.key.lib.ngui.utils.SnackbarUtils;
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounceKt;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.tasks.GetUserPrefsTask;
import lime.taxi.key.lib.service.tasks.UpdateUserPrefsTask;
import lime.taxi.key.lib.service.userprefs.UserPrefsState;
import lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec;
import lime.taxi.taxiclient.webAPIv2.ParamReqUpdateUserPrefs;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;
import lime.taxi.taxiclient.webAPIv2.ParamRespUserPrefs;

public class frmRegisterUserInfo extends AbstractBaseFragment {
    @BindView(R.id.layUserName)
    TextInputLayout layUserName;
    @BindView(R.id.edUserName)
    EditText edUserName;
    @BindView(R.id.layEmail)
    TextInputLayout layEmail;
    @BindView(R.id.edEmail)
    EditText edEmail;

    /**
     * Registration state captured in onCreateView; onTaskFinished writes the fetched profile into
     * it.
     */
    UserPrefsState userState;
    /**
     * Placeholder used while detached, so callback calls need no null check.
     */
    ICallback noOpCallback = new ICallback() {
        @Override
        public void onSubmitStart() {

        }

        @Override
        public void onSubmitSuccess() {

        }

        @Override
        public void onSubmitError() {
        }
    };
    ICallback callback = noOpCallback;
    /**
     * Obtained once at construction; validateAndSubmit and onTaskFinished read settings and
     * registration state through it.
     */
    Session appService = Session.getInstance();

    /**
     * Builds a watcher that clears the given layout's error on any edit, so the message disappears
     * as soon as the user changes the field.
     */
    private TextWatcher createClearErrorWatcher(TextInputLayout inputLayout) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputLayout.setError(null);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frmregister_userinfo, container, false);
        ButterKnife.bind(this, rootView);
        View btn = rootView.findViewById(R.id.btnOK);
        OnClickListenerDebounceKt.setDebouncedOnClickListener(btn, new RegisterUserInfoSubmitCall(this));
        userState = getSession().getRegistration().getState();
        edUserName.setText(userState.getUserProfile().getUserName());
        // Places the cursor after a prefilled name.
        if(!TextUtils.isEmpty(userState.getUserProfile().getUserName())){
            edUserName.setSelection(userState.getUserProfile().getUserName().length());
        }
        edUserName.addTextChangedListener(createClearErrorWatcher(layUserName));
        edEmail.setText(userState.getUserProfile().getEmail());
        // The Go action on the email field submits the form through onEditorAction.
        edEmail.setImeOptions(EditorInfo.IME_ACTION_GO);
        edEmail.setOnEditorActionListener((v, actionId, event)-> onEditorAction(v, actionId, event));

        edEmail.addTextChangedListener(createClearErrorWatcher(layEmail));
        return rootView;
    }

    /**
     * Consumes only the Go action; other actions return false and get default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            // Проверяем и отправляем введённые данные
            validateAndSubmit();
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = noOpCallback;
    }


    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard(edUserName);
    }


    @Override
    public void onResume() {
        // The keyboard is requested 100 ms after resume through the view's message queue rather
        // than immediately.
        edUserName.postDelayed(()->focusUserName(),100);
        super.onResume();
    }

    private void focusUserName() {
        showKeyboard(edUserName);
    }

    /**
     * Both fields are checked every time, so both errors can show together. Values are trimmed, so
     * a name made only of spaces counts as empty. Only when neither field has an error does it
     * notify onSubmitStart and start the update task with the user_name and email keys.
     */
    private void validateAndSubmit() {
        layUserName.setError(null);
        layEmail.setError(null);

        String userName = edUserName.getText().toString().trim();
        String email = edEmail.getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            edUserName.setFocusableInTouchMode(true);
            edUserName.requestFocus();
            edUserName.setSelection(edUserName.getText().toString().length());
            layUserName.setError(getString(R.string.frmregister_userinfo_incorrectusername));
        }
        if (!isValidEmail(email)) {
            // The email field takes focus only when the name had no error, so focus stays on the
            // first invalid field.
            if (layUserName.getError() == null) {
                edEmail.setFocusableInTouchMode(true);
                edEmail.requestFocus();
                edEmail.setSelection(edEmail.getText().toString().length());
            }
            layEmail.setError(getString(R.string.frmregister_userinfo_incorrectemail));
        }
        if (layUserName.getError() == null && layEmail.getError() == null) {

            UserPrefsState userPrefsState = appService.getRegistration().getState();

            ParamReqAuthRec authRec = new ParamReqAuthRec(userPrefsState.getPhone(), userPrefsState.getAuthKey(), appService.getSettings().getCurrentConfig().getDistrictInfo().getIdx(),
                    appService.getSettings().getDeviceid(), appService.getSettings().getDeviceModel(), appService.getSettings().getOsVersion(), appService.getSettings().getAppVersion());
            ParamReqUpdateUserPrefs param = new ParamReqUpdateUserPrefs(authRec);
            param.getUserPreferencesMap().put("user_name", userName);
            param.getUserPreferencesMap().put("email", email);
            callback.onSubmitStart();
            runTask(new UpdateUserPrefsTask(param));
        }
    }

    /**
     * Email is optional: an empty value passes; otherwise it must match Patterns.EMAIL_ADDRESS.
     */
    private boolean isValidEmail(String email) {
        return TextUtils.isEmpty(email) || (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    private Unit submitForm() {
        validateAndSubmit();
        return null;
    }

    /**
     * Public trigger for the same validation and submit as the Go action; returns null as its Unit
     * result.
     */
    public Unit submitFromOutside(){
        submitForm();
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ICallback; otherwise the cast throws
        // ClassCastException.
        callback = (ICallback) context;
    }


    /**
     * This is a two-step chain: a successful UpdateUserPrefsTask starts GetUserPrefsTask with the
     * same auth record. A null response shows a generic snackbar, and a failed one shows the
     * server message.
     */
    @Override
    protected void onTaskFinished(int code,Runnable task){
        // Both task types are checked in turn, and the base class is notified last for every task.
        if(task instanceof UpdateUserPrefsTask){
            ParamRespSucces result=((UpdateUserPrefsTask)task).response;
            if(result==null){
                callback.onSubmitError();
                SnackbarUtils.show(getView(), R.string.app_error_common);
            } else if(!result.isSuccess()){
                callback.onSubmitError();
                AlertUtils.createErrorDialog(result.getMsg()).show(getHostFragmentManager(), null);
            } else{
                UpdateUserPrefsTask subtask=((UpdateUserPrefsTask)task);
                runTask(new GetUserPrefsTask(subtask.request.getAuthrec()));
            }
        }
        if(task instanceof GetUserPrefsTask){
            ParamRespUserPrefs result=((GetUserPrefsTask)task).response;
            // A response without a user profile also counts as a failure.
            if(result==null||result.getUserProfile()==null){
                callback.onSubmitError();
                SnackbarUtils.show(getView(), R.string.app_error_common);
            }
            else{
                userState.setUserProfile(((GetUserPrefsTask)task).response.getUserProfile());
                // Flags the settings to request the confirm-email dialog when the new profile
                // needs email confirmation.
                if(userState.getUserProfile().isNeedEmailConfirm()){
                    appService.getSettings().setNeedShowDialogConfirmEmail(true);
                }
                callback.onSubmitSuccess();
                hideKeyboard(getView());
            }
        }
        super.onTaskFinished(code, task);
    }


    /**
     * Host-side hooks: start is called before the request, and success or error is called when the
     * task chain ends.
     */
    public interface ICallback {
        void onSubmitStart();
        void onSubmitSuccess();
        void onSubmitError();
    }
}
