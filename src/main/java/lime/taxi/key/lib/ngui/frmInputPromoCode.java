/*
 * Lets the user enter a promo code, checks it locally, sends it with a PromoCodeTask and then
 * shows the server's answer. A code stored in settings prefills the field once on first creation
 * and is cleared so it is not reused. Submission comes from the keyboard's Go action or the
 * debounced OK button. onTaskFinished passes the response to showRegistrationResult, whose success
 * dialog closes the screen.
 */
package lime.taxi.key.lib.ngui;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import kotlin.Unit;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.utils.AlertUtils;
import lime.taxi.key.lib.ngui.utils.DialogBtnData;
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounceKt;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.tasks.PromoCodeTask;
import lime.taxi.taxiclient.webAPIv2.BonusInfoRef;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

public class frmInputPromoCode
        extends AbstractBaseActivity {

    // Dependencies
    Session appServices;

    @BindView(R.id.edPromoCode)
    EditText edPromoCode;
    @BindView(R.id.layPromoCode)
    TextInputLayout layPromoCode;
    @BindView(R.id.btnOK)
    Button btnOK;
    @BindView(R.id.btnCancel)
    Button btnCancel;
    @BindView(R.id.tvRegisterPromoCodeInfo)
    TextView tvRegisterPromoCodeInfo;
    @BindView(R.id.tvTitle)
    TextView tvTitle;

    /**
     * The session is fetched when the activity object is constructed, before onCreate runs.
     */
    public frmInputPromoCode() {
        appServices = Session.getInstance();
    }

    /**
     * Submits the promo code on the keyboard's Go action.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the Go action. Other actions return false and get default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            applyPromoCode();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frminputpromocode);
        ButterKnife.bind(this, this);

        edPromoCode.setImeOptions(EditorInfo.IME_ACTION_GO);
        edPromoCode.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            return onEditorAction(v, actionId, event);
        });

        // Runs only on a fresh start, so a recreated activity does not overwrite the field with
        // the stored code.
        if (savedInstanceState == null) {
            String promocode;
            promocode = getSession().getSettings().getPromoCode();
            // Cleared right after reading, so the stored code prefills the field at most once.
            getSession().getSettings().setPromoCode(null);
            if (!TextUtils.isEmpty(promocode)) {
                edPromoCode.setText(promocode.toUpperCase(Locale.ROOT));
                // Puts the cursor at the end of the prefilled text.
                edPromoCode.setSelection(edPromoCode.length());
            }
        }

        bindButtons();


        // The info and title texts are HTML from the server config. They keep their layout
        // defaults when bonusInfoRef is absent.
        BonusInfoRef bonusInfoRef = appServices.getSettings().getCurrentConfig().getBonusInfoRef();
        if (bonusInfoRef != null) {
            tvRegisterPromoCodeInfo.setText(Html.fromHtml(bonusInfoRef.getRefBonusFriendInfo()));
            tvTitle.setText(Html.fromHtml(bonusInfoRef.getRefBonusInviteInfoSubj()));
        }
    }

    private Unit finishActivity() {
        finish();
        return null;
    }

    private Unit submitPromoCodeAction() {
        applyPromoCode();
        return null;
    }

    private Unit finishFromCancel() {
        finish();
        return null;
    }

    private void applyPromoCode() {
        // Any stored code is dropped on every submit attempt, whether or not the input is valid.
        getSession().getSettings().setPromoCode(null);
        String promocode = edPromoCode.getText().toString();
        // Example: " ab " trims to length 2 and shows the error, while " ab1 " passes and is sent
        // as "AB1".
        if (promocode.trim().length() < 3) {
            layPromoCode.setError(getString(R.string.frminputpromocode_incorrectpromocode));
        } else {
            layPromoCode.setError(null);
            hideKeyboard(edPromoCode);
            // Locale.ROOT keeps upper-casing independent of the device language.
            promocode = promocode.trim().toUpperCase(Locale.ROOT);
            runTask(new PromoCodeTask(promocode));
        }
    }

    private void bindButtons() {
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.btnOK), new InputPromoCodeSubmitCall(this));
        OnClickListenerDebounceKt.setDebouncedOnClickListener(findViewById(R.id.btnCancel), new InputPromoCodeCancelCall(this));
    }

    @Override
    public void onTaskFinished(int requestCode, Runnable task) {
        // Only PromoCodeTask results are handled here.
        if (task instanceof PromoCodeTask) {
            ParamRespSucces resp = ((PromoCodeTask)task).response;
            showRegistrationResult(resp);
        }
    }

    void showRegistrationResult(ParamRespSucces resp) {
        if (resp.isSuccess()) {
            // the balance is in the config: load it again, as Preferences does
            getSession().getController().events.fireConfigChanged();
            // The server message is preferred; an empty one falls back to the built-in success
            // text.
            String msg = resp.getMsg();
            if (TextUtils.isEmpty(msg)) {
                msg = getString(R.string.frminputpromocode_registeredsuccessful);
            }
            // The dialog's OK runs InputPromoCodeFinishCall, which closes the screen through this
            // activity.
            AlertUtils.createDialog(
                    getString(R.string.frminputpromocode_registeredsucessful_title),
                    msg,
                    new DialogBtnData(
                            getString(R.string.app_ok),
                            new InputPromoCodeFinishCall(this)
                    ),
                    null
            ).show(getSupportFragmentManager(), null);
        }
        else {
            // On failure the server message is shown as an error and the screen stays open, so the
            // user can retry.
            AlertUtils.createErrorDialog(resp.getMsg()).show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Public wrappers that return null as their Unit value, so the click call objects can run the
     * private actions.
     */
    public Unit finishActivityAction() {
        finishActivity();
        return null;
    }

    public Unit submitPromoCodeWrapper() {
        submitPromoCodeAction();
        return null;
    }

    public Unit finishFromCancelAction() {
        finishFromCancel();
        return null;
    }
}
