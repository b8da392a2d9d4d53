/*
 * Lets the user share or copy an invite text built from the server config and the user's inviter
 * code. The config and code are read once, when the activity is constructed, so the session must
 * already hold a config with client info by then. The share button sends the text through the
 * system chooser, tapping the shown code copies the full invite text, and cancel closes the
 * screen. Clicks are debounced and reach the private actions through public methods that return
 * Unit.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Objects;

import kotlin.Unit;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.utils.SnackbarUtils;
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounceKt;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;

public class frmInviteFriends extends AbstractBaseActivity {

    // Dependencies
    Session appServices;

    @BindView(R.id.btnInvite)
    Button btnInvite;
    @BindView(R.id.btnCancel)
    Button btnCancel;
    @BindView(R.id.tvInfoInvite)
    TextView tvInfoInvite;
    @BindView(R.id.tvPromoCode)
    TextView tvPromoCode;
    @BindView(R.id.llInviteTitle)
    LinearLayout llInviteTitle;

    /**
     * Fixed at construction. The shown code and the snackbar use this value, while buildInviteText
     * reads the config again.
     */
    private final String promoCode;
    ParamRespConfig config;

    public frmInviteFriends() {
        appServices = Session.getInstance();
        config = appServices.getSettings().getCurrentConfig();
        promoCode = config.getClientInfo().getRefInviterCode();
    }

    private void setupInviteButton() {
        View.OnClickListener listener = this::shareInvite;

        // устанавливаем иконку `btnInvite`
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.share);
        // SRC_IN tints the share icon with the inverse text color. requireNonNull throws if the
        // drawable cannot be loaded.
        Objects.requireNonNull(drawable).setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(getApplicationContext(), R.color.theme_text_primary_inverse),
                BlendModeCompat.SRC_IN));
        // Puts the icon on the right side of the button.
        btnInvite.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        // The debounced click runs the listener with btnInvite as its view, which leads to
        // shareInvite.
        OnClickListenerDebounceKt.setDebouncedOnClickListener(btnInvite, () -> {
            return invokeListenerAction(listener);
        });
    }

    /**
     * The server-supplied body is a format string, and the inviter code is passed as all four
     * arguments so the body can use it up to four times; unused arguments are ignored. Example:
     * the body "Code %s, again %2$s" with code K7 gives "Code K7, again K7".
     */
    private String buildInviteText() {
        return String.format(
                config.getBonusInfoRef().getRefBonusInviteInfoBody(),
                config.getClientInfo().getRefInviterCode(),
                config.getClientInfo().getRefInviterCode(),
                config.getClientInfo().getRefInviterCode(),
                config.getClientInfo().getRefInviterCode()
        );
    }

    /**
     * Shares the invite text through the system chooser.
     * @param view Touched view
     */
    private void shareInvite(View view) {
        // The share is tracked before the chooser opens, whether or not the user then picks a
        // target.
        getSession().getEventTracker().trackInviteShared("other");

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                getSession().getSettings().getCurrentConfig().getBonusInfoRef().getRefBonusInviteInfoSubj()
        );

        sharingIntent.putExtra(Intent.EXTRA_TEXT, buildInviteText());
        sharingIntent.setType("text/plain");
        // The chooser offers any app that accepts plain text.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.frminvitefriends_invitefriends_title)));
    }

    private Unit invokeListener(View.OnClickListener listener) {
        listener.onClick(btnInvite);
        return null;
    }

    private Unit copyPromoCode() {
        // The whole invite text goes to the clipboard, not just the code, but the snackbar names
        // only the code.
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        String text = buildInviteText();
        clipboard.setText(text);
        SnackbarUtils.show(
                llInviteTitle,
                getString(R.string.frminvitefriends_promocodecopiedtoclipboard,
                        promoCode
                )
        );
        return null;
    }

    private Unit closeScreen() {
        finish();
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frminvitefriends);
        ButterKnife.bind(this, this);

        // The inviter info is HTML from the config and is set only when both bonusInfoRef and its
        // inviter info are present.
        if (config.getBonusInfoRef() != null && config.getBonusInfoRef().getRefBonusInviterInfo() != null) {
            Spanned str = Html.fromHtml(config.getBonusInfoRef().getRefBonusInviterInfo());
            tvInfoInvite.setText(str);
        }

        tvPromoCode.setText(promoCode);

        bindClickHandlers();
        setupInviteButton();

        // Counted only on a fresh start, not when the activity is recreated.
        if (savedInstanceState == null) {
            getSession().getEventTracker().trackInviteScreenOpened();
        }
    }

    private void bindClickHandlers() {
        OnClickListenerDebounceKt.setDebouncedOnClickListener(
                tvPromoCode,
                new InviteFriendsCopyPromoCodeCall(this)
        );
        OnClickListenerDebounceKt.setDebouncedOnClickListener(
                btnCancel,
                this::closeScreenAction
        );
    }

    /**
     * Each public action returns null as its Unit value.
     */
    public Unit invokeListenerAction(View.OnClickListener listener) {
        invokeListener(listener);
        return null;
    }

    public Unit copyPromoCodeAction() {
        copyPromoCode();
        return null;
    }

    public Unit closeScreenAction() {
        closeScreen();
        return null;
    }
}
