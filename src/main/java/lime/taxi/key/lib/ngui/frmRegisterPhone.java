/*
 * Collects a phone number for registration as a country dial code plus a local part, and hands the
 * valid result to the host activity. onCreate builds the country bottom sheet. onCreateView then
 * wires the submit paths, picks a default country and asks Google's phone-number hint picker for a
 * suggestion. The TextWatcher keeps edPhone holding only the formatted local part of the selected
 * country's number. Both the OK button and the keyboard's Go action lead to submitPhone, which
 * validates the dial code plus local part, normalizes it, passes it to ICallback and records
 * license agreement. The callback points at the host activity only between onAttach and onDetach.
 */
package lime.taxi.key.lib.ngui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.comm.ClientAgreeLicense;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounceKt;
import lime.taxi.key.lib.service.events.ServiceEvents;
import lime.taxi.key.lib.utils.PhoneFormatUtils;

public class frmRegisterPhone extends AbstractBaseFragment {

    @BindView(R.id.tvPhoneCode) TextView tvPhoneCode;
    @BindView(R.id.edPhone) EditText edPhone;
    @BindView(R.id.tvUserAgreement) TextView tvUserAgreement;
    @BindView(R.id.llChooseCountry) LinearLayout llChooseCountry;
    @BindView(R.id.layPhone) TextInputLayout layPhone;
    
    private CountryListItem selectedCountry;
    private BottomSheetDialog bottomSheetDialog;
    private LinearLayout countryListLayout;

    ICallback defaultCallback;
    /**
     * The chained assignment makes both fields hold the same no-op lambda, so onDetach can restore
     * it and submits after detaching do nothing.
     */
    ICallback callback = defaultCallback = (phone) -> {};
    
    private com.google.i18n.phonenumbers.PhoneNumberUtil phoneNumberUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
    
    private TextWatcher phoneTextWatcher = new TextWatcher(){
        // Filled by beforeTextChanged on each edit, so afterTextChanged can compare the new text
        // with the text just before it.
        private String previousText = "";

        @Override
        public void afterTextChanged(Editable s) {
            // Until a country is chosen, text is left as typed and not formatted.
            if (selectedCountry == null)
                return;

            String phoneString = s.toString();
            // Only growing edits are checked; deletions always pass, so a valid number can still
            // be shortened.
            if (phoneString.length() > previousText.length()) {
                // typing past a complete valid number is not allowed
                if (PhoneFormatUtils.isValidPhone(concatPhoneParts(selectedCountry.dialCode, previousText))
                        && !PhoneFormatUtils.isValidPhone(concatPhoneParts(selectedCountry.dialCode, phoneString)))
                    phoneString = previousText;
            }
            
            showPhoneError(null);

            // The field holds only the local part, so the dial code is added for formatting and
            // then removed again. With dial code "+49", a formatted "+49 30 123456" would leave "
            // 30 123456" in the field.
            String phone = PhoneFormatUtils.formatPhone(concatPhoneParts(selectedCountry.dialCode, phoneString));
            String resultedPhone = stripPrefix(selectedCountry.dialCode, phone);

            // s.replace fires this watcher again; the equality check ends that second pass instead
            // of replacing forever.
            if(!TextUtils.equals(s, resultedPhone)) {
                s.replace(0, s.length(), resultedPhone);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Matched in onActivityResult to tell the hint picker's result from other results.
     */
    private int hintRequestCode = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frmregister_phone, container, false);
        ButterKnife.bind(this, rootView);

        OnClickListenerDebounceKt.setDebouncedOnClickListener(rootView.findViewById(R.id.btnOK), this::onSubmitAction);
        OnClickListenerDebounceKt.setDebouncedOnClickListener(llChooseCountry, new RegisterPhoneCountryDropdownCall(this));
        // The registration is reset before selectDefaultCountry reads the saved phone from its
        // state.
        getSession().getRegistration().reset();
        edPhone.setImeOptions(EditorInfo.IME_ACTION_GO);
        edPhone.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        edPhone.addTextChangedListener(phoneTextWatcher);

        selectDefaultCountry();
        requestPhoneHint();
        showUserAgreement();

        return rootView;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sheet is built here, before any view exists, so showCountryDropdown can open it
        // later; each country row calls onCountryClicked.
        buildCountryPicker();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ICallback, or this cast throws ClassCastException.
        callback = (ICallback)context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is built per fragment, so it is closed here rather than left open after the
        // view is gone.
        if (bottomSheetDialog != null) {
            bottomSheetDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = defaultCallback;
    }
    
    /*------------------------------------------------------------------------------------------------
    Country picker
     */

    private void buildCountryPicker() {
        bottomSheetDialog = new BottomSheetDialog(getActivity());
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.fragment_bottom_sheet, null);
        countryListLayout = sheetView.findViewById(R.id.llViews);
        bottomSheetDialog.setContentView(sheetView);
        View vTitle = getLayoutInflater().inflate(R.layout.item_bottom_sheet_title, null);
        countryListLayout.addView(vTitle);
        List<String> countryList = getAvailableCountries();

        for (String country: countryList) {
            try {
                CountryListItem listItem = createCountryItem(country);
                View v = getLayoutInflater().inflate(R.layout.item_bottom_sheet_country, null);
                TextView tvCode = v.findViewById(R.id.tvCode);
                tvCode.setText(listItem.dialCode);
                TextView tvName = v.findViewById(R.id.tvName);
                tvName.setText(listItem.countryName);
                LinearLayout item = v.findViewById(R.id.llCountry);
                item.setOnClickListener(v1 -> onCountryClicked(listItem, v1));
                countryListLayout.addView(v);
            } catch (Exception e) {
                // a country that cannot be shown is left out of the list
            }
        }
    }

    /**
     * Priority is the region of the saved registration phone, then the SIM country, then the
     * device locale. A candidate is used only if it is in getAvailableCountries, compared in upper
     * case. Otherwise the first available country is taken. If no country is available,
     * selectedCountry stays null.
     */
    private void selectDefaultCountry() {
        String countryCode = null;

        String phoneRegion = parseRegionCode(getSession().getRegistration().getState().getPhone());
        if (phoneRegion != null)
            countryCode = phoneRegion;

        if (countryCode == null) {
            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
                countryCode = telephonyManager.getSimCountryIso();
        }

        // getSimCountryIso can return an empty string, which also falls through to the locale.
        if (TextUtils.isEmpty(countryCode))
            countryCode = Locale.getDefault().getCountry();

        for(String fCountry: getAvailableCountries()) {
            if(countryCode.toUpperCase(Locale.ROOT).equals(fCountry))
                setSelectedCountry(createCountryItem(countryCode.toUpperCase(Locale.ROOT)));
        }

        if (selectedCountry == null && !getAvailableCountries().isEmpty())
            setSelectedCountry(createCountryItem(getAvailableCountries().get(0)));
    }

    /**
     * Returns null for null or empty input and when the call throws NumberParseException. The device locale's country
     * serves as the default region.
     */
    private String parseRegionCode(String number) {
        if (number == null || number.isEmpty())
            return null;
        
        try {
            Phonenumber.PhoneNumber phone = phoneNumberUtil.parse(number, Locale.getDefault().getCountry());
            return phoneNumberUtil.getRegionCodeForNumber(phone);
        } catch (NumberParseException e) {
            return null;
        }
    }

    private CountryListItem createCountryItem(String country) {
        // The country name is in the device language. The dial code is the getCountryCodeForRegion result with a
        // leading "+".
        Locale obj = new Locale(Locale.getDefault().getLanguage(), country);
        String countryName = obj.getDisplayCountry();
        String code = "+" + phoneNumberUtil.getCountryCodeForRegion(country);
        return new CountryListItem(country, countryName, code);
    }

    private String concatPhoneParts(String countryCode, String part) {
        return countryCode + part;
    }
    
    private String stripPrefix(String prefix, String str) {
        return str.replace(prefix, "");
    }
    
    /**
     * Countries must appear both in the current config and in getSupportedRegions(). The order and any
     * duplicates follow the config list.
     */
    private List<String> getAvailableCountries() {
        List<String> availableCountries = new ArrayList<>();
        for (String c : getSession().getSettings().getCurrentConfig().getCountryISOList())
            for (String fc: phoneNumberUtil.getSupportedRegions())
                if (c.equals(fc))
                    availableCountries.add(c);
        return availableCountries;
    }

    private void onCountryClicked(CountryListItem item, View view) {
        selectCountry(item);
        bottomSheetDialog.dismiss();
    }

    /**
     * Returns null as the Unit value the Kotlin debounce listener expects.
     */
    private Unit onSubmitAction() {
        submitPhone();
        return null;
    }

    /**
     * The sheet opens only with two or more countries; with one or none, tapping the chooser does
     * nothing.
     */
    Unit showCountryDropdown() {
        if(getAvailableCountries().size() > 1){
            bottomSheetDialog.show();
        }

        return null;
    }

    private boolean onEditorAction(TextView tv, int actionId, KeyEvent e) {
        // Returning true consumes the Go action; other actions return false and keep their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            submitPhone();
            return true;
        }

        return false;
    }

    private void submitPhone() {
        try {
            // The dial code shown on screen is joined with the typed local part, e.g. "+49" and
            // "30 123456" give "+4930 123456".
            String enteredPhone = tvPhoneCode.getText() + edPhone.getText().toString();

            if (PhoneFormatUtils.isValidPhone(enteredPhone)) {
                String phone = PhoneFormatUtils.normalizePhone(enteredPhone);
                // The host is called before the license record is saved.
                callback.onPhoneSubmitted(phone);
                saveAgreedLicense();
                return;
            }
        } catch (NumberParseException e) {
            // an unparsable number is reported as incorrect below
        }

        showPhoneError(getResources().getString(R.string.frmregister_phone_incorrectphonenumber));
    }

    private void requestPhoneHint() {
        try {
            HintRequest hintRequest = new HintRequest.Builder()
                    .setPhoneNumberIdentifierSupported(true)
                    .build();
            PendingIntent intent = com.google.android.gms.auth.api.credentials.Credentials.getClient(getActivity()).getHintPickerIntent(hintRequest);
            // Any failure here, such as the hint client being unavailable, is only logged; manual
            // entry still works.
            startIntentSenderForResult(intent.getIntentSender(), hintRequestCode, null, 0, 0, 0, null);
        } catch (Exception e) {
            logger.error("requestHint" + e.toString());
        }
    }

    private void saveAgreedLicense() {
        Settings settings = getSession().getSettings();
        // A new record is written, and AgreeLicenseSendCall sent, only when none exists or its
        // version differs from the current config.
        if (settings.getClientAgreedLicense() == null || settings.getClientAgreedLicense().getAgreementVer() != settings.getCurrentConfig().getUserAgreementVer())
        {
            ClientAgreeLicense agree = new ClientAgreeLicense(false, settings.getCurrentConfig().getUserAgreementVer());

            settings.setClientAgreedLicense(agree);
            AgreeLicenseSendCall.send();
        }
    }

    /**
     * If the typed text already parses to the chosen region, the field is kept as is; otherwise
     * setSelectedCountry clears it.
     */
    private void selectCountry(CountryListItem item) {
        String enteredPhoneCountry = parseRegionCode(edPhone.getText().toString());
        if (item.regionCode.equals(enteredPhoneCountry))
            return;
        
        setSelectedCountry(item);
    }

    private void setSelectedCountry(CountryListItem item) {
        tvPhoneCode.setText(item.dialCode);
        // The field is cleared before selectedCountry changes, so the watcher run fired by setText
        // still sees the old country, or null on the first call, when it returns at once.
        edPhone.setText("");
        edPhone.setSelection(edPhone.getText().length());
        
        selectedCountry = item;
    }

    private void showPhoneError(String errorMessage) {
        // A null message clears the error shown on layPhone.
        layPhone.setError(errorMessage);
    }

    private void showUserAgreement() {
        String userArgumentUrl = getSession().getSettings().getCurrentConfig().getUserAgreementUrl();
        // Without an agreement URL in the config, the notice is hidden entirely.
        if(!TextUtils.isEmpty(userArgumentUrl)){
            Spanned link = Html.fromHtml(String.format(getResources().getString(R.string.frmregister_phone_user_agreement), userArgumentUrl));
            Linkify.addLinks(new SpannableString(link), Linkify.WEB_URLS);
            tvUserAgreement.setText(link);
            // LinkMovementMethod makes the links in the formatted text respond to taps.
            tvUserAgreement.setMovementMethod(LinkMovementMethod.getInstance());
            tvUserAgreement.setVisibility(View.VISIBLE);
        } else {
            tvUserAgreement.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result of the hint request is handled; cancelling the picker leaves
        // the field unchanged.
        if (requestCode == hintRequestCode && resultCode == Activity.RESULT_OK) {
            Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
            if (credential != null) {
                String suggestedPhone = credential.getId();
                
                CountryListItem country = selectedCountry;
                if (country != null) {
                    // The hint carries the full number, e.g. "+491701234567"; with dial code "+49"
                    // the field gets "1701234567". The watcher then formats it.
                    suggestedPhone = stripPrefix(country.dialCode, suggestedPhone);
                    edPhone.setText(suggestedPhone);
                } else {
                    edPhone.setText(suggestedPhone);
                }
                
                edPhone.setSelection(edPhone.getText().length());
                // A picked hint is submitted at once, with no further tap.
                submitPhone();
            }
        }
    }

    public void onEventMainThread(ServiceEvents.ErrorEvent ev) {
        String error = ev.error;
        // A null error is shown as the common error text, but the reporter still gets the original
        // ev.error.
        if (error == null)
            error = getResources().getString(R.string.app_error_common);
        showPhoneError(error);
        getSession().getErrorReporter().report(ev.error);
    }

    /**
     * Implemented by the host activity; onPhoneSubmitted receives the number after
     * PhoneFormatUtils.normalizePhone.
     */
    public interface ICallback {
        void onPhoneSubmitted(String phone);
    }
    
    /**
     * One entry in the country picker. The region code is the upper-case region passed to
     * createCountryItem, the name is in the device language, and the dial code starts with "+".
     */
    static class CountryListItem {
        public String regionCode;
        public String countryName;
        public String dialCode;

        public CountryListItem(String regionCode, String countryName, String dialCode) {
            this.regionCode = regionCode;
            this.countryName = countryName;
            this.dialCode = dialCode;
        }
    }

}
