/*
 * Collects a card number, expiry date and CVV, formats and colours each field as it is typed, and
 * sends the card for registration. Three inner TextWatchers insert separators, cap the length and
 * move focus to the next field once a value passes its static check. On submit, validateAndSubmit
 * repeats the checks and registerCard builds a RegisterCardRequest that runs through runTask.
 * onTaskFinished hands the result to the presenter, shows a snackbar and closes the fragment,
 * opening RegisterCardFragment when the response carries card info. The ref id travels in the
 * arguments Bundle, while the register parameters are set directly on the public field.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import kotlin.Unit;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.utils.SnackbarUtils;
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounceKt;
import lime.taxi.key.lib.service.tasks.RegisterCardRequest;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegisterCard;

public class frmCardSetupAdd extends AbstractBaseFragment {

    @BindView(R.id.edCardNum) EditText edCardNum;
    @BindView(R.id.edExpDate) EditText edExpDate;
    @BindView(R.id.edCVV) EditText edCVV;
    @BindView(R.id.btnAdd) Button btnAdd;
    @BindView(R.id.tvTitle) TextView tvTitle;
    @BindView(R.id.llBack) LinearLayout llBack;

    /**
     * Turns the raw task result into the success flag, message and response read in
     * onTaskFinished.
     */
    private frmCardSetupAddPresenter presenter = new frmCardSetupAddPresenter();
    /**
     * Read from the arguments in onCreateView and passed on to RegisterCardFragment.
     */
    private String refId;
    public ParamRespRegisterCard registerCardParams;

    /**
     * Expects MM/yy: for 07/27 the month goes as 07 and the year as 2027. Text without a slash
     * throws here, so the expiry must already have passed isValidExpiry.
     */
    private void registerCard() {
        String[] expDates = edExpDate.getText().toString().split("/");
        String year = Integer.toString(Integer.parseInt(expDates[1]) + 2000);

        // The card number is sent without the spaces the watcher inserted.
        runTask(new RegisterCardRequest(registerCardParams,
                edCardNum.getText().toString().replace(" ", ""),
                expDates[0],
                year,
                edCVV.getText().toString()));
    }

    /**
     * Only the ref id goes in the Bundle; params are kept on the instance field.
     */
    public static frmCardSetupAdd newInstance(ParamRespRegisterCard params, String refid) {
        frmCardSetupAdd fragment = new frmCardSetupAdd();
        Bundle arguments = new Bundle();
        arguments.putString("param_order_ref_id", refid);
        fragment.setArguments(arguments);
        fragment.registerCardParams = params;
        return fragment;
    }

    private Unit submitForm() {
        validateAndSubmit();
        return null;
    }

    private Unit closeScreen() {
        closeFragment();
        return null;
    }

    private void validateAndSubmit() {
        // The keyboard of the focused field is hidden before the request or the warning.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Spaces added by the card-number watcher are stripped before the Luhn check. As in the
        // watcher, only a 16- or 18-digit number counts.
        String cardNumber = edCardNum.getText().toString().replace(" ","");
        if (isValidCardNumber(cardNumber) && (cardNumber.length() == 16 || cardNumber.length() == 18) &&
                isValidExpiry(edExpDate.getText().toString()) &&
                isValidCvv(edCVV.getText().toString())) {
            registerCard();
        } else {
            SnackbarUtils.showWarning(getView(), R.string.frmcardadd_notcorrect);
        }
    }

    /**
     * Views are looked up by id here, so this works before ButterKnife has filled the fields.
     */
    private void bindClickListeners(View view) {
        OnClickListenerDebounceKt.setDebouncedOnClickListener(view.findViewById(R.id.btnAdd), new CardSetupSubmitCall(this));

        OnClickListenerDebounceKt.setDebouncedOnClickListener(view.findViewById(R.id.llBack), new CardSetupBackCall(this));
    }

    /**
     * Groups the card number in fours with spaces and caps it at 22 characters, which is 18 digits
     * plus 4 spaces.
     */
    public class CreditCardFormattingTextWatcher implements TextWatcher {

        private EditText editText;
        private Boolean inserting = false;

        public CreditCardFormattingTextWatcher(EditText editText) {
            this.editText = editText;
        }

        /**
         * inserting is true when the edit replaced or removed characters (before > 0) and false
         * when characters were only added; afterTextChanged uses it to choose between deleting a
         * character and adding a space.
         */
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (before == 0) {
                inserting = false;
            } else {
                inserting = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            String formattedText = editable.toString();
            int dashesLenght = formattedText.length();
            StringBuilder sb = new StringBuilder();
            sb.append(formattedText);
            // Lengths 5, 10, 15 and 20 mark a group edge. Typing the fifth digit of 12345 puts a
            // space before it, giving 1234 5; backspacing 1234 5678 9 down to length 10 also drops
            // the trailing space, giving 1234 5678.
            if(dashesLenght > 0 && dashesLenght % 5 == 0) {
                if(inserting) {
                    sb.deleteCharAt(dashesLenght - 1);
                }else{
                    sb.insert(dashesLenght - 1, " ");
                }
                // setText re-enters this watcher with before equal to the old length. The
                // resulting lengths (6, 11, 16, 21 after adding; 4, 9, 14, 19 after deleting) are
                // never multiples of 5, so the nested call makes no second edit.
                editText.setText(sb);
                editText.setSelection(editText.getText().length()); // to place cursor at end of text
            }
            dashesLenght = sb.length();
            // With more than 22 characters, the last one is cut.
            if(dashesLenght > 22) {
                sb.deleteCharAt(dashesLenght - 1);
                editText.setText(sb);
                editText.setSelection(editText.getText().length()); // to place cursor at end of text
            }

            // The check reads the text as it stood when this call began, before the space or cut
            // above.
            String checkStr = formattedText.replace(" ", "");
            if (isValidCardNumber(checkStr) && (checkStr.length() == 16 || checkStr.length() == 18)) {
                edExpDate.requestFocus();
                editText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.theme_text_primary));
            }
            else {
                editText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.theme_text_color_error));
            }
        }
    }

    // Luhn checksum
    public static boolean isValidCardNumber(String checkStr) {
        try {
            boolean sumIsMultipleOfTen = false;
            int digit;
            int sum = 0;
            String[] chars = new String[checkStr.length()];
            for (int pos = 0; pos < checkStr.length(); pos++) {
                chars[pos] = "" + checkStr.charAt(pos);
            }

            // Walks pairs from the right: the right digit is added as is and its left neighbour is
            // doubled, with two-digit products reduced to their digit sum. For 59, 5*2 = 10
            // becomes 1+0 = 1, and adding 9 gives 10, a pass. With an odd count, the leftmost
            // digit is added undoubled.
            for (int pos = chars.length - 1; pos >= 0; pos -= 2) {
                if (pos > 0) {
                    digit = Integer.valueOf(chars[pos - 1]) * 2;
                    if (digit > 9) {
                        String str = "" + digit;
                        digit = Integer.valueOf(str.substring(0, 1));
                        digit += Integer.valueOf(str.substring(1));
                    }
                    sum += digit + Integer.valueOf(chars[pos]);
                } else {
                    sum += Integer.valueOf(chars[0]);
                }
            }

            // An empty string skips both loops, sums to 0 and passes here; the callers' 16-or-18
            // length test rejects it.
            if ((sum % 10) == 0) {
                sumIsMultipleOfTen = true;
            }

            return sumIsMultipleOfTen;
        } catch (Exception exc) {
            // Any non-digit makes Integer.valueOf throw, and it ends up here as false.
            exc.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts the slash of MM/yy and caps the text at 5 characters.
     */
    public class CreditCardExpireFormattingTextWatcher implements TextWatcher {

        private EditText editText;
        private Boolean inserting = false;

        public CreditCardExpireFormattingTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (before == 0) {
                inserting = false;
            } else {
                inserting = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            String formattedText = editable.toString();
            int dashesLenght = formattedText.length();
            StringBuilder sb = new StringBuilder();
            sb.append(formattedText);
            // Only length 3 triggers a change: typing 123 becomes 12/3, and backspacing 12/3 to
            // 12/ removes the slash too, leaving 12.
            if(dashesLenght > 0 && dashesLenght == 3) {
                if(inserting) {
                    sb.deleteCharAt(dashesLenght - 1);
                }else{
                    sb.insert(dashesLenght - 1, "/");
                }
                editText.setText(sb);
                editText.setSelection(editText.getText().length()); // to place cursor at end of text
            }
            dashesLenght = sb.length();
            // A sixth character is cut, keeping the MM/yy shape.
            if(dashesLenght > 5) {
                sb.deleteCharAt(dashesLenght - 1);
                editText.setText(sb);
                editText.setSelection(editText.getText().length()); // to place cursor at end of text
            }

            // Focus moves to the CVV only for a full five-character date in range.
            if (isValidExpiry(formattedText) && (formattedText.length()  == 5)) {
                edCVV.requestFocus();
                editText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.theme_text_primary));
            }
            else {
                editText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.theme_text_color_error));
            }
        }
    }

    // date format MM/yy
    public static boolean isValidExpiry(String expiry) {
        // Only a month from 1 to 12 and a two-digit year from 18 to 34 are checked. Text
        // without "/" or with non-numbers throws and returns false.
        try {
            String[] expDates = expiry.split("/");
            if (Integer.parseInt(expDates[0]) >= 1 && Integer.parseInt(expDates[0]) <= 12 && (Integer.parseInt(expDates[1]) >= 18) && Integer.parseInt(expDates[1]) <= 34) {
                return true;
            }
            return false;
        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * Adds no separators; it only caps the length at 3.
     */
    public class CreditCardCvvFormattingTextWatcher implements TextWatcher {

        private EditText editText;
        private Boolean inserting = false;

        public CreditCardCvvFormattingTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (before == 0) {
                inserting = false;
            } else {
                inserting = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            String formattedText = editable.toString();
            int dashesLenght = formattedText.length();
            StringBuilder sb = new StringBuilder();
            sb.append(formattedText);
            dashesLenght = sb.length();
            if(dashesLenght > 3) {
                sb.deleteCharAt(dashesLenght - 1);
                editText.setText(sb);
                editText.setSelection(editText.getText().length()); // to place cursor at end of text
            }

            // Unlike the other two watchers, this one reads the field after the cut, so the colour
            // matches the text shown.
            if (isValidCvv(editText.getText().toString())) {
                editText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.theme_text_primary));
            }
            else {
                editText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.theme_text_color_error));
            }
        }
    }

    /**
     * Any three characters pass; digits are not checked here. A null throws inside the try and
     * returns false.
     */
    public static boolean isValidCvv(String cvv) {
        try {
            if(cvv.length() == 3 ) {
                return true;
            }
            return false;
        } catch (Exception exc) {
            return false;
        }
    }

    public String getTitle() {
        return getString(R.string.frmcardsetupadd_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments must be present, as newInstance always sets them.
        Bundle args = this.getArguments();
        refId = args.getString("param_order_ref_id");
        View view = inflater.inflate(R.layout.frmcardadd, container, false);
        bindClickListeners(view);
        // Fills the @BindView fields, so the watchers below must be attached after this call.
        ButterKnife.bind(this, view);

        edCardNum.addTextChangedListener(new CreditCardFormattingTextWatcher(edCardNum));
        edExpDate.addTextChangedListener(new CreditCardExpireFormattingTextWatcher(edExpDate));
        edCVV.addTextChangedListener(new CreditCardCvvFormattingTextWatcher(edCVV));
        // The activity window resizes to make room for the soft keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        tvTitle.setText(getTitle());
        return view;
    }

    @Override
    public void onPause() {
        hideKeyboard(edCardNum);
        super.onPause();
    }

    @Override
    protected void onTaskFinished(int requestCode, Runnable task) {
        // Other task types go straight to the base class.
        if (task instanceof RegisterCardRequest) {
            final RegisterCardRequest req = (RegisterCardRequest)task;
            frmCardSetupAddPresenter.ResultRegisterCard res = presenter.handleRegisterResult(req.result);
            if (res.success) {
                String toastText = res.message;
                // A null message falls back to the standard success text.
                if (toastText == null) {
                    toastText = getActivity().getResources().getString(R.string.card_register_success);
                }
                SnackbarUtils.showSuccess(getView(), toastText);
                // This fragment closes before RegisterCardFragment is shown, and refId is passed
                // on to it.
                if (res.response.regCardInfo != null) {
                    closeFragment();
                    RegisterCardFragment.show(this, res.response.regCardInfo, refId);
                } else {
                    closeFragment();
                }
            } else {
                // A null response gets the general error and any other failure gets the card
                // error; either way the screen closes.
                if (res.response == null) {
                    SnackbarUtils.showError(getView(), R.string.app_error_common);
                } else {
                    SnackbarUtils.showError(getView(), R.string.card_register_error);
                }
                closeFragment();
            }
        }
        // Runs for every task, whether it was handled above or not.
        super.onTaskFinished(requestCode, task);
    }

    public Unit onSubmitClicked() {
        submitForm();
        return null;
    }

    public Unit onBackClicked() {
        closeScreen();
        return null;
    }

}
