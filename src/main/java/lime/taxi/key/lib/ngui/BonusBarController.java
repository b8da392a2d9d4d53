/*
 * Inflates the bar once into the given frame. Each update rewrites the balance text from the
 * settings' current config, using the settings' money formatter.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import lime.taxi.common.format.Formatters;
import lime.taxi.key.id181.R;
import lime.taxi.key.lib.service.Session;

/**
 * The bonus bar of the main window: shows the client's bonus balance from the current config.
 * frmRedirect handles the clicks on the frame it lives in.
 */
public class BonusBarController {
    private final Context host;
    private final View bar;
    private final TextView tvBonusBalance;

    public BonusBarController(Context host, LayoutInflater inflater, FrameLayout container) {
        this.host = host;
        // Inflating with attachToRoot false takes the frame's layout params without attaching, so
        // the addView below is the only attach.
        bar = inflater.inflate(R.layout.bonus_bar, container, false);
        container.addView(bar);
        tvBonusBalance = bar.findViewById(R.id.tvBonusBalance);
    }

    /**
     * Refreshes the balance; with needAnim the bar fades in.
     */
    public void update(boolean needAnim) {
        Formatters fmt = Session.getInstance().getSettings().getFormatters();
        double bonusSum = Session.getInstance().getSettings().getCurrentConfig().getClientInfo().getBonusSum();
        tvBonusBalance.setText(host.getString(R.string.bonus_bar_balance, fmt.money.format(bonusSum)));
        if (needAnim) {
            // Alpha is reset to 0 first so the fade always runs the full 300 ms from invisible,
            // even when the bar was already shown.
            bar.setAlpha(0f);
            bar.animate().alpha(1f).setDuration(300).start();
        }
    }
}
