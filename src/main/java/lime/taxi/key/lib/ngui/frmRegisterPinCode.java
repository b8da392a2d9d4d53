/*
 * Shows the SMS confirmation step: one single-digit PasswordEditText per PIN position, a countdown
 * that gates the resend button, and a bottom sheet offering a new SMS or a call to the taxi phone.
 * Typed digits pass through the shared text watcher, which moves focus to the first empty field
 * and, on the last field, hands the joined code to the host's ICallback. The SMS User Consent flow
 * started in onCreate delivers a message through the broadcast receiver and onActivityResult, and
 * the message's digits fill the fields. The timer runnable reposts itself on the main-thread
 * handler until onDestroy clears it or the fragment is no longer alive.
 */
package lime.taxi.key.lib.ngui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounceKt;
import lime.taxi.key.lib.ngui.widgets.PasswordEditText;
import lime.taxi.key.lib.service.userprefs.UserPrefsState;
import lime.taxi.key.lib.utils.PhoneFormatUtils;

public class frmRegisterPinCode extends AbstractBaseFragment {
    @BindView(R.id.layPinCode)
    TextInputLayout layPinCode;
    @BindView(R.id.tvPhoneInfo)
    TextView tvPhoneInfo;
    @BindView(R.id.tvTime)
    TextView tvTime;
    @BindView(R.id.btnResend)
    Button btnResend;
    @BindView(R.id.llPasswordEditor)
    LinearLayout llPasswordEditor;
    @BindView(R.id.llPasswordEditorClick)
    LinearLayout llPasswordEditorClick;

    /**
     * Do-nothing callback used while the fragment is detached, so onPinEntered can be called
     * without a null check.
     */
    ICallback noOpCallback = new ICallback() {
        public void onPinEntered(String pin) {

        }
    };
    /**
     * Replaced by the host activity in onAttach and reset to the no-op in onDetach.
     */
    ICallback callback = noOpCallback;
    /**
     * Editors in left-to-right order; index 0 holds the first digit, and input in the last entry
     * triggers verification. Rebuilt by setupPinEditors.
     */
    private List<PasswordEditText> pinEditors=new ArrayList<>();
    /**
     * Main-looper handler that drives the once-per-second countdown; onDestroy removes all its
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Фабрика для получения экземпляров Fragment
     */
    public static frmRegisterPinCode newInstance() {
        frmRegisterPinCode fragment = new frmRegisterPinCode();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frmregister_pincode, container, false);
        ButterKnife.bind(this, rootView);
        setupResendButton(rootView);
        // Spaces in the formatted phone become the HTML non-breaking space entity, so
        // Html.fromHtml keeps the number on one line.
        String phone = PhoneFormatUtils.format(getSession().getRegistration().getState().getPhone()).replace(" ", "&#160;");
        String textWithPhone = String.format(getString(R.string.frmreg_pincode_subhead), phone);
        tvPhoneInfo.setText(Html.fromHtml(textWithPhone));
        // Runs the first countdown tick at once, which also schedules the following ticks every
        // second.
        timerRunnable.run();
        // Runs after binding because it adds the digit fields into llPasswordEditor.
        setupPinEditors();
        return rootView;
    }


    @Override
    public void onDestroy() {
        // Passing null removes every pending runnable and message, which ends the self-reposting
        // countdown.
        handler.removeCallbacksAndMessages(null);
        // Pairs with the receiver registration in onCreate.
        getHostActivity().unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The sheet is created lazily, so it is null if the resend button was never used.
        if (bottomSheetDialog != null) {
            bottomSheetDialog.dismiss();
        }
    }

    /**
     * Countdown tick: the resend button unlocks 30 seconds after the PIN was sent. Example: a PIN
     * sent 12.5 s ago gives diff = 17500 ms, so 17 seconds are shown and the button stays
     * disabled; once diff drops to 1000 ms or less, the label hides and the button enables. In any
     * state other than PIN sent, the button is disabled.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the loop without reposting once the fragment is no longer alive.
            if(!isFragmentAlive()){
                return;
            }
            final UserPrefsState userPrefsState = getSession().getRegistration().getState();
            if (userPrefsState.getConfirmationState() == UserPrefsState.STATE_PIN_SENT) {
                long diff = userPrefsState.getPinCodeSentTime() + 30 * 1000 - System.currentTimeMillis();
                if (diff > 1000) {
                    Integer timeSec = (int) (diff / 1000);
                    tvTime.setVisibility(View.VISIBLE);
                    tvTime.setText(String.format(getString(R.string.frmregister_pincode_pincode_timeout), timeSec));
                    btnResend.setEnabled(false);
                } else {
                    tvTime.setVisibility(View.GONE);
                    btnResend.setEnabled(true);
                }
            } else {
                tvTime.setVisibility(View.GONE);
                btnResend.setEnabled(false);
            }
            // Reposts itself, so ticks continue every second until onDestroy or the alive check
            // above ends them.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Receives the SMS User Consent broadcast; on success it launches the consent dialog with
     * request code 1, which onActivityResult matches. Broadcasts without extras or status, and
     * non-success status codes, are ignored.
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (smsRetrieverStatus == null) {
                    return;
                }
                switch (smsRetrieverStatus.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        try {
                            // Start activity to show consent dialog to user
                            startActivityForResult(consentIntent, 1);
                        } catch (ActivityNotFoundException e) {
                        }
                        break;
                }
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        updateFocus();
    }

    /**
     * Handles registration error events: shows the event message (or the default incorrect-code
     * text when it is null), shakes and then clears the fields, and reports the message to the
     * event tracker.
     */
    public void onEventMainThread(UserPrefsState.ErrorEvent event) {
        showError(true, event.message);
        getSession().getEventTracker().onPinCodeError(event.message);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels an unfinished shake so it does not keep animating the row while the fragment is
        // stopped.
        if (shakeAnimator != null) {
            shakeAnimator.cancel();
        }
    }

    /**
     * Last shake animation started; null until the first error.
     */
    private ObjectAnimator shakeAnimator;

    /**
     * With need true, marks the PIN as wrong, colours the digits red and shakes them, then after
     * one second restores the normal colour and empties every field for a new attempt. With need
     * false, it only clears the error text.
     */
    private void showError(boolean need, String msg) {
        if (need) {
            layPinCode.setError(msg == null ? getString(R.string.frmregister_pincode_incorrectpincode) : msg);
            setPinTextColor(R.color.theme_text_color_error);
            shakePinFields();
            layPinCode.postDelayed(() -> {
                resetPinStyle();
            }, 1000);
        } else {
            layPinCode.setError(null);
        }
    }

    /**
     * Routes key events of every digit field to onPinKey.
     */
    private class PinKeyListener implements View.OnKeyListener{
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            return onPinKey(view, i, keyEvent);
        }
    }
    /**
     * Shared by all digit fields. onTextChanged acts on the focused field rather than on the one
     * whose text changed; afterTextChanged then moves focus to the next empty field.
     */
    private TextWatcher pinTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            updateFocus();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){
            if(s.length()>0) {
                EditText editor = getFocusedEditor();
                // Rejects a non-digit by clearing the field; the resulting empty change is skipped
                // by the length check above.
                if (!Character.isDigit(s.charAt(0))){
                    editor.setText("");
                }
                else if(editor==(pinEditors.get(pinEditors.size()-1))){
                    verifyPin();
                }

                // Any accepted input clears a previous error message.
                showError(false,null);
            }
        }
    };

    private View.OnKeyListener keyListener = new PinKeyListener();

    /**
     * Recreates getPinCodeLength() fields, removing old views and entries first so that repeated
     * calls do not duplicate editors; each field gets the shared watcher and key listener. A tap
     * on the click container refocuses the first empty field.
     */
    private void setupPinEditors(){
        llPasswordEditorClick.setOnClickListener(e-> onPinContainerClick(e));
        llPasswordEditor.removeAllViews();
        pinEditors.clear();
        for(int q=0;q<getPinCodeLength();q++) {
            PasswordEditText editor = new PasswordEditText(getContext(), null);
            editor.addTextChangedListener(pinTextWatcher);
            editor.setOnKeyListener(keyListener);
            llPasswordEditor.addView(editor);
            pinEditors.add(editor);
        }
    }

    /**
     * Concatenates all fields in order; empty fields add nothing, so the length stays below the
     * PIN length until every field holds a digit.
     */
    private String getEnteredPin(){
        StringBuilder pinBuilder=new StringBuilder();
        for(int q=0;q<pinEditors.size();q++) {
            pinBuilder.append(pinEditors.get(q).getText());
        }
        return pinBuilder.toString();
    }

    /**
     * Falls back to the first field when no field has focus.
     */
    private PasswordEditText getFocusedEditor(){
        for(PasswordEditText editor: pinEditors){
            if(editor.isFocused()){
                return editor;
            }
        }
        return pinEditors.get(0);
    }


    /**
     * Read from the current config each time, so the number of fields follows the configured
     * length.
     */
    private int getPinCodeLength(){
        return getSession().getSettings().getCurrentConfig().getPinCodeLength();
    }

    /**
     * Runs one second after an error: restores the default colour and empties all fields; each
     * clearing passes through the text watcher, which refocuses the first field.
     */
    private void resetPinStyle() {
        setPinTextColor(R.color.app_black);
        clearPinFields();
    }

    private void onPinContainerClick(View v) {
        updateFocus();
    }

    /**
     * Backspace deletes the last filled digit across all fields, not only the focused one, and
     * acts only on key release. Returning true for both press and release keeps the default delete
     * from also acting on the focused field. Other keys are left to default handling.
     */
    private boolean onPinKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Нажали backspace, удаляем цифру
            if(event.getAction()==KeyEvent.ACTION_UP) {
                deleteLastDigit();
                updateFocus();
            }
            return true;
        }
        return false;
    }

    private void focusEditor(PasswordEditText editor) {
        editor.requestFocus();
        showKeyboard(editor);
    }

    /**
     * Keeps only ASCII digits; for example "Code: 12-34" becomes "1234".
     */
    private String extractDigits(String matchStr) {
        return matchStr.replaceAll("[^0-9]", "");
    }

    /**
     * Passes the code to the callback only when its length equals the configured PIN length. A
     * shorter code, such as 3 digits of 4 when an earlier field is empty, shows the default
     * incorrect-code error.
     */
    private void verifyPin() {
        String currentCode = getEnteredPin();
        if (currentCode.length() == getPinCodeLength()) {
            // Все цифры введены, передаём код
            layPinCode.setError(null);
            callback.onPinEntered(currentCode);
        }else{
            // Введена неверная длина кода
            showError(true,null);
        }
    }

    private void clearPinFields() {
        for(int q=0;q<pinEditors.size();q++) {
            pinEditors.get(q).setText("");
        }
    }

    /**
     * Clears any error, then scans backwards from the last field and empties the first non-empty
     * one; for example, fields 1,2,_,_ become 1,_,_,_.
     */
    private void deleteLastDigit() {
        showError(false, null);
        for(int q=pinEditors.size()-1;q>=0;q--) {
            EditText prevEditor = pinEditors.get(q);
            if (!TextUtils.isEmpty(prevEditor.getText())) {
                prevEditor.setText("");
                break;
            }
        }
    }

    private void setupResendButton(View rootView) {
        View btn = rootView.findViewById(R.id.btnResend);
        OnClickListenerDebounceKt.setDebouncedOnClickListener(btn, new RegisterPinCodeResendCall(this));
    }

    /**
     * Public entry that opens the resend sheet; returns null as its Unit result.
     */
    public Unit openResendSheet(){
        showResendSheet();
        return null;
    }

    /**
     * Closes the sheet before asking the registration state to resend the PIN.
     */
    private void onResendSmsClick(View v) {
        bottomSheetDialog.dismiss();
        resendPinCode();
    }

    private void onCallClick(View v) {
        bottomSheetDialog.dismiss();
        callTaxiPhone();
    }


    private BottomSheetDialog bottomSheetDialog;
    private LinearLayout bottomSheetViews;

    /**
     * Builds the sheet on first use with a title row, a resend-SMS row and a call row, then reuses
     * the same dialog on later calls; onDestroyView dismisses it.
     */
    private Unit showResendSheet() {
        if (bottomSheetDialog == null) {
            bottomSheetDialog = new BottomSheetDialog(getHostActivity());
            View inflateView=getHostActivity().getLayoutInflater().inflate(R.layout.fragment_bottom_sheet,null);
            bottomSheetViews = inflateView.findViewById(R.id.llViews);
            bottomSheetDialog.setContentView(inflateView);

            View view = getLayoutInflater().inflate(R.layout.item_bottom_sheet_title_with_text, null);
            TextView tvTitle = view.findViewById(R.id.tvTitle);
            tvTitle.setText(getString(R.string.frmregister_pincode_resend_title));
            bottomSheetViews.addView(view);

            view = getLayoutInflater().inflate(R.layout.item_bottom_sheet_one_line, null);
            TextView tvName = view.findViewById(R.id.tvName);
            tvName.setText(getString(R.string.frmregister_pincode_messagebtn));
            view.setOnClickListener(e -> onResendSmsClick(e));
            bottomSheetViews.addView(view);

            view = getLayoutInflater().inflate(R.layout.item_bottom_sheet_one_line, null);
            tvName = view.findViewById(R.id.tvName);
            tvName.setText(getString(R.string.frmregister_pincode_callbtn));
            view.setOnClickListener(e -> onCallClick(e));
            bottomSheetViews.addView(view);
        }
        bottomSheetDialog.show();
        return null;
    }

    /**
     * Logs the click, then opens the dialer prefilled with the taxi phone from the current config
     * instead of placing the call directly.
     */
    private void callTaxiPhone() {
        getSession().getEventTracker().onCallTaxiClick();
        String number = getSession().getSettings().getCurrentConfig().getTaxiphone();
        startActivitySafely(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    /**
     * Logs the click, then delegates the resend to the registration state.
     */
    private void resendPinCode() {
        getSession().getEventTracker().onResendSmsClick();
        getSession().getRegistration().getState().resendPinCode();
    }


    /**
     * Horizontal shake of the whole field row through offsets 0, -30, 30, -10, 10, 0 over 800 ms;
     * the reference is kept so onStop can cancel it.
     */
    private void shakePinFields() {
        shakeAnimator = ObjectAnimator.ofFloat(llPasswordEditor, "translationX", 0, -30, 30, -10, 10, 0);
        shakeAnimator.setDuration(800);
        shakeAnimator.start();
    }

    // устанавливаем одинаковый цвет для всех полей пин-кода
    private void setPinTextColor(int color) {
        for(int q=0;q<pinEditors.size();q++) {
            pinEditors.get(q).setTextColor(ContextCompat.getColor(requireContext(), color));
        }
    }


    /**
     * Resets every field's state, then focuses the first empty field and opens the keyboard on it;
     * when all fields are filled, the loop reaches the last field and focuses that one. Example
     * with four fields 1,2,_,_: focus goes to the third.
     */
    private void updateFocus() {
        for(PasswordEditText editor: pinEditors){
            editor.resetState();
        }
        for(PasswordEditText editor:pinEditors){
            if(TextUtils.isEmpty(editor.getText())){
                focusEditor(editor);
                return;
            }
            else if(editor==pinEditors.get(pinEditors.size()-1)){
                focusEditor(editor);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ICallback; otherwise the cast throws
        // ClassCastException.
        callback = (ICallback) context;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference on detach so later entries reach the no-op callback.
        callback = noOpCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start waiting for an SMS with the code from any sender
        SmsRetrieverClient client = SmsRetriever.getClient(getHostActivity());
        client.startSmsUserConsent(null);
        // Register to receive SMS broadcast
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // The send permission limits delivery to broadcasts from senders holding it; the receiver
        // stays registered until onDestroy.
        getHostActivity().registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the consent launch in the receiver; any result other than OK,
        // such as declined consent, is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Get SMS message contents
            String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            // Extract one-time code from the message
            if(message!=null) {
                fillPinFromSms(extractDigits(message));
            }
        }
    }

    /**
     * Fills the fields only when the extracted digits exactly match the PIN length, one digit per
     * field; a message containing extra numbers yields too many digits, and then nothing is
     * filled.
     */
    private void fillPinFromSms(String otp) {
        if(otp.length()==getPinCodeLength()){
            for(int q=0;q<pinEditors.size();q++) {
                pinEditors.get(q).setText(String.valueOf(otp.charAt(q)));
            }
        }
    }

    /**
     * Implemented by the host activity to receive the completed code.
     */
    public interface ICallback {
        void onPinEntered(String pinCode);
    }
}
