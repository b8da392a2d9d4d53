/*
 * Decides whether to offer bonus payment for the order being composed, and shows a dialog whose
 * switch writes the choice back to that order. showBonusDialogIfEnabled gates on the config: with
 * bonuses off there is no dialog, and with a bonus reference but no balance it opens
 * frmInviteFriends instead. showBonusDialog builds the dialog from the session config, the client
 * bonus balance and the composing order's cost estimate, and uses isBonusPayAvailable to lock or
 * free the switch. All state is read from the Session singleton, so without a cost estimate the
 * switch is locked off and the message is the generic error text.
 */
package lime.taxi.key.lib.ngui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import lime.taxi.common.format.Formatters;
import lime.taxi.key.id181.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.BonusInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;

public class frmUseBonusDialog {
    /**
     * Builds the bonus dialog when bonuses are on and shows it. Returns null when there is no
     * dialog (see showBonusDialogIfEnabled).
     */
    public static AlertDialog show(Activity activity) {
        AlertDialog dialog = showBonusDialogIfEnabled(activity);
        if (dialog != null)
            dialog.show();
        return dialog;
    }

    /**
     * Returns null in both gate cases. Example: with bonuses on, a bonus reference set and
     * bonusSum 0.01, it opens invite friends; with 0.02 it reaches the dialog with no listener.
     */
    public static AlertDialog showBonusDialogIfEnabled(final Context ac) {

        ParamRespConfig config = Session.getInstance().getSettings().getCurrentConfig();
        if (!config.isBonusEnabled())
            return null;

        // Without bonuses the user is sent to the invite-friends screen instead
        double bonusSum = config.getClientInfo().getBonusSum();
        // Both conditions are needed: without a bonus reference, an empty balance still falls
        // through to the dialog.
        if ((config.getBonusInfoRef() != null) && (bonusSum <= 0.01)) {
            ac.startActivity(new Intent(ac, frmInviteFriends.class));
            return null;
        }

        return showBonusDialog(ac, null);
    }

    /**
     * onClickListener may be null; when given, it runs after the switch state has been saved. The
     * returned dialog is already shown by Builder.show().
     */
    public static AlertDialog showBonusDialog(final Context ac, final DialogInterface.OnClickListener onClickListener) {
        final View bonusUseView = View.inflate(ac, R.layout.frmusebonusdialog, null);

        Session appService = Session.getInstance();
        ParamRespConfig config = appService.getSettings().getCurrentConfig();

        final ComposingOrderData composingOrderData = Session.getInstance().getOrderManager().getComposingOrder();
        BonusInfo bonusInfo = null;
        // bonusInfo stays null unless the order has a cost estimate that carries bonus info.
        if (composingOrderData.getEstimCostInfo() != null && composingOrderData.getEstimCostInfo().getBonusInfo() != null)
            bonusInfo = composingOrderData.getEstimCostInfo().getBonusInfo();
        double bonusSum = config.getClientInfo().getBonusSum();

        //Set switch state default
        boolean checked = composingOrderData.getWithbonus();
        boolean enabled = true;


        // Switch rules: when bonus pay is unavailable, the switch is locked off. When it is
        // available and the config requires bonus pay, it is locked on. Otherwise it is editable
        // and starts from the order's current withbonus value.
        if (!isBonusPayAvailable()) {
            //bonus pay is not available
            enabled = false;
            checked = false;
        }
        if (isBonusPayAvailable() && config.isRequiredBonusPay()) {
            //force using bonuses by a config
            enabled = false;
            checked = true;
        }

        final SwitchCompat swUseBonus = bonusUseView.findViewById(R.id.swUseBonus);
        swUseBonus.setChecked(checked);
        swUseBonus.setEnabled(enabled);

        // The message is the bonus pay info followed by any error text, or the common error string
        // when there is no bonus info.
        String bonusPayErrorMsg = "";
        if (bonusInfo != null)
            bonusPayErrorMsg = (bonusInfo.getBonusPayErrorMsg() != null) ? bonusInfo.getBonusPayErrorMsg() : "";
        String bonusInfoText = (bonusInfo != null) ? bonusInfo.getBonusPayInfo() + bonusPayErrorMsg :
                ac.getString(R.string.app_error_common);

        final Formatters formatters = appService.getSettings().getFormatters();

        // The title shows the client's bonus balance formatted with the session's money formatter.
        return new AlertDialog.Builder(ac)
                .setTitle(ac.getString(R.string.bonus_info_title, formatters.money.format(bonusSum)))
                .setMessage(bonusInfoText)
                .setPositiveButton(R.string.app_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Continue writes the switch to the order; closing the dialog any
                        // other way leaves withbonus unchanged.
                        composingOrderData.setWithbonus(swUseBonus.isChecked());
                        if (onClickListener != null)
                            onClickListener.onClick(dialog, which);
                    }
                })

                .setView(bonusUseView)
                .show();
    }

    /**
     * True only when bonuses are enabled, withdogovor is off on the order, the estimate's bonus
     * info has bonus pay enabled and the balance exceeds 0.01. For example, a balance of exactly
     * 0.01 gives false. Each call rereads the session state.
     */
    public static boolean isBonusPayAvailable() {
        Session appService = Session.getInstance();
        ParamRespConfig config = appService.getSettings().getCurrentConfig();
        final ComposingOrderData composingOrderData = Session.getInstance().getOrderManager().getComposingOrder();
        BonusInfo bonusInfo = null;
        if (composingOrderData.getEstimCostInfo() != null && composingOrderData.getEstimCostInfo().getBonusInfo() != null)
            bonusInfo = composingOrderData.getEstimCostInfo().getBonusInfo();

        double bonusSum = config.getClientInfo().getBonusSum();
        return (config.isBonusEnabled() &&
                !composingOrderData.getWithdogovor() &&
                (bonusInfo != null) &&
                (bonusInfo.getBonusPayEnabled() &&
                        (bonusSum > 0.01)));
    }
}
