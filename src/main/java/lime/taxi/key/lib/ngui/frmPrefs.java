/*
 * Shows the settings screen with the account phone, name, email, chosen district and app version,
 * and offers actions to pick a district, edit the profile, log out and go back. onCreateView
 * inflates the layout, wires the clicks and starts a profile request. onResume fills the views
 * from stored Settings. onTaskFinished later stores the server profile and redraws the views, or
 * turns a district list into a bottom sheet. Click handlers pass from public Unit methods to
 * private Unit wrappers and then to the void actions, and each Unit method returns null.
 */
package lime.taxi.key.lib.ngui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.Unit;

import lime.taxi.key.id181.R;
import lime.taxi.key.id181.databinding.PrefsViewBinding;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.ngui.utils.AlertUtils;
import lime.taxi.key.lib.ngui.utils.DialogBtnData;
import lime.taxi.key.lib.ngui.utils.ToastUtils;
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounceKt;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.tasks.DistrictsTask;
import lime.taxi.key.lib.service.tasks.GetUserPrefsTask;
import lime.taxi.key.lib.utils.PhoneFormatUtils;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;
import lime.taxi.taxiclient.webAPIv2.ParamRespUserPrefs;

/**
 * Фрагмент настроек.
 */
public class frmPrefs extends AbstractBaseFragment {

    /**
     * Holds the inflated views; it is set in onCreateView, which must run before
     * updateProfileViews touches it.
     */
    private PrefsViewBinding binding;

    /**
     * Taken from the session in onCreateView. onResume and updateProfileViews read it, so they rely on
     * onCreateView having run first.
     */
    private Settings settings;
    /**
     * Both are built together the first time a non-empty district list arrives and are reused
     * afterwards; the container is the list area that rows are added to.
     */
    private LinearLayout bottomSheetContainer;
    private BottomSheetDialog bottomSheetDialog;

    /**
     * The district is saved before the redraw, so updateProfileViews reads the new name from the
     * current config.
     */
    private void onDistrictClicked(DistrictInfo item, View view) {
        saveDistrict(item);
        bottomSheetDialog.dismiss();
        updateProfileViews();
    }

    private void openUserInfoScreen() {
        startActivity(new Intent(getContext(), frmUserInfo.class));
    }

    /**
     * The config is changed and persisted first, and only then is the config-changed event fired,
     * so event handlers run after the new district is stored.
     */
    private void saveDistrict(DistrictInfo item) {
        ParamRespConfig config = getSession().getSettings().getCurrentConfig();
        config.setDistrictInfo(item);
        getSession().getSettings().setAndSaveCurrentConfig(config);
        getSession().getController().events.fireConfigChanged();
    }

    /**
     * The email is wrapped in an anchor tag and inserted into the localized text, and
     * Html.fromHtml turns the result into styled text for the dialog body; this assumes user info
     * and profile are present.
     */
    private void showEmailConfirmDialog() {
        AlertUtils
                .createInfoDialog(getString(R.string.frmuserinfo_dialog_email_need_confirm_title),
                        Html.fromHtml(String.format(
                                getString(R.string.frmuserinfo_dialog_email_need_confirm),
                                " <a href=\"\">" + getSession().getSettings().getUserInfo().getUserProfile().getEmail() + "</a>"))
                )
                .show(getChildFragmentManager(), null);
    }

    /**
     * Each listener is attached through the debounced helper; the district and edit rows get call
     * objects that receive this fragment, while the exit and back buttons call the on* handlers
     * directly.
     */
    private void initClickListeners(View rootView) {
        /**
         * Нажатие на элемент "Город"
         */
        OnClickListenerDebounceKt.setDebouncedOnClickListener(rootView.findViewById(R.id.liPrefDistrict),
                new PrefsRequestDistrictsCall(this));

        /**
         * Выход из приложения
         */
        OnClickListenerDebounceKt.setDebouncedOnClickListener(rootView.findViewById(R.id.btnExit),
                () -> onExitClicked());

        OnClickListenerDebounceKt.setDebouncedOnClickListener(rootView.findViewById(R.id.btnEdit),
                new PrefsOpenUserInfoCall(this));

        OnClickListenerDebounceKt.setDebouncedOnClickListener(rootView.findViewById(R.id.llBack),
                () -> onBackClicked());
    }

    /**
     * Used as the toolbar title text in onCreateView.
     */
    public String getScreenTitle() {
        return getString(R.string.frmprefs_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is not attached to the container here, because the fragment manager attaches
        // the view that onCreateView returns.
        binding = PrefsViewBinding.inflate(getLayoutInflater(), container, false);
        View rootView = binding.getRoot();
        initClickListeners(rootView);

        // settings must be assigned here, because onResume runs after this method and reads it
        // right away.
        settings = Session.getInstance().getSettings();
        binding.tvAppVersion.setText(settings.getAppVersion());

        // Установить заголовок
        binding.toolbar.tvTitle.setText(getScreenTitle());

        // Первый раз при каждом создании фрагмента загружаем данные профиля с сервера
        GetUserPrefsTask getUserPrefsTask = new GetUserPrefsTask(settings.getAuthRec());
        // The result is handled in onTaskFinished, which replaces the stored profile only if the
        // server returned one.
        runTask(getUserPrefsTask);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // An open district sheet is dismissed together with the view; the dialog object itself is
        // kept and reused.
        super.onDestroyView();
        if (bottomSheetDialog != null) {
            bottomSheetDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views first show stored data. The server profile refreshes them later from
        // onTaskFinished.
        updateProfileViews();
        // The confirm dialog appears only when an email exists and the stored flag is set. The
        // flag is cleared right after, so the dialog shows once until something sets the flag
        // again.
        if (!TextUtils.isEmpty(settings.getUserInfo().getUserProfile().getEmail())
                && settings.isNeedShowDialogConfirmEmail()) {
            showEmailConfirmDialog();
            settings.setNeedShowDialogConfirmEmail(false);
        }
    }

    /**
     * Every value is read from Settings, so calling this after a server update or a district
     * change shows the latest stored state.
     */
    private void updateProfileViews() {
        binding.tvPhone.setText(
                PhoneFormatUtils.format(settings.getUserInfo().getPhone())
        );

        // An empty or null name shows the placeholder string instead.
        if (TextUtils.isEmpty(settings.getUserInfo().getUserProfile().getUserName())) {
            binding.tvUserName.setText(R.string.frmprefs_username_not_specified);
        } else {
            binding.tvUserName.setText(settings.getUserInfo().getUserProfile().getUserName());
        }
        if (TextUtils.isEmpty(settings.getUserInfo().getUserProfile().getEmail())) {
            // INVISIBLE keeps the space of the email line in the layout, while the warning is
            // removed with GONE; clearing the listener stops taps on the empty row.
            binding.tvEmail.setVisibility(View.INVISIBLE);
            binding.emailRow.setOnClickListener(null); // Отменяем обработчик
            binding.emailConfirmWarning.setVisibility(View.GONE);
        } else {
            binding.tvEmail.setVisibility(View.VISIBLE);
            binding.tvEmail.setText(settings.getUserInfo().getUserProfile().getEmail());
            // Only an unconfirmed email makes the row tappable, and the tap opens the same dialog
            // that onResume can show; a confirmed email keeps its text but loses the warning and
            // the click.
            if (settings.getUserInfo().getUserProfile().isNeedEmailConfirm()) {
                binding.emailConfirmWarning.setVisibility(View.VISIBLE);
                OnClickListenerDebounceKt.setDebouncedOnClickListener(
                        binding.emailRow,
                        () -> onEmailClicked()
                );
            } else {
                binding.emailRow.setOnClickListener(null); // Отменяем обработчик
                binding.emailConfirmWarning.setVisibility(View.GONE);
            }
        }

        // Assumes the current config always carries district info.
        binding.liDistrict
                .setFirstLine(settings.getCurrentConfig().getDistrictInfo().getName());
    }

    @Override
    protected void onTaskFinished(int resultType, Runnable task) {

        /**
         * Обработка ответа сервера при запросе профиля пользователя
         */
        if (task instanceof GetUserPrefsTask) {
            // The response is stored only when it and its user profile are non-null; a failed or
            // empty reply leaves the stored profile and the views untouched.
            GetUserPrefsTask getUserPrefsTask = (GetUserPrefsTask) task;
            final ParamRespUserPrefs prefs = getUserPrefsTask.response;
            if (prefs != null && prefs.getUserProfile() != null) {
                getSession().getSettings().getUserInfo().setUserProfile(getUserPrefsTask.response.getUserProfile());
                // The profile is set on the in-memory user info first, and then that whole record
                // is saved back.
                getSession().getSettings().setAndSaveUserInfo(getSession().getSettings().getUserInfo());
                updateProfileViews();
            }
        }

        /**
         * Выбор города
         */
        if (task instanceof DistrictsTask) {
            final DistrictsTask districtsTask = (DistrictsTask) task;
            // A null or empty list shows a toast instead of the sheet.
            if (districtsTask.districts != null && districtsTask.districts.size() > 0) {
                // Because the dialog is created only once, later requests reuse it, so the
                // container is emptied first. With three districts it ends up holding four
                // children: the title and three rows.
                if (bottomSheetDialog == null) {
                    bottomSheetDialog = new BottomSheetDialog(getActivity());
                    View sheetView = getActivity().getLayoutInflater().inflate(R.layout.fragment_bottom_sheet, null);
                    bottomSheetContainer = sheetView.findViewById(R.id.llViews);
                    bottomSheetDialog.setContentView(sheetView);
                }
                // Очищаем коллекцию
                bottomSheetContainer.removeAllViews();

                // Добавляем заголовок
                View view = getLayoutInflater()
                        .inflate(R.layout.item_bottom_sheet_title_with_text, null);
                ((TextView) view.findViewById(R.id.tvTitle)).setText(getString(R.string.layout_district_title));
                bottomSheetContainer.addView(view);

                // Добаляем пункты выбора районов
                for (final DistrictInfo info : districtsTask.districts) {
                    view = getLayoutInflater()
                            .inflate(R.layout.item_bottom_sheet_one_line, null);
                    ((TextView) view.findViewById(R.id.tvName)).setText(info.getName());
                    // The loop variable is final, so each row's listener keeps its own district.
                    view.setOnClickListener(v -> onDistrictClicked(info, v));
                    bottomSheetContainer.addView(view);
                }
                bottomSheetDialog.show();
            } else {
                ToastUtils.showToast(getActivity(), getResources().getString(R.string.frmpreft_not_loaded_districts));
            }
        }
        // Called after both branches, so the base class handling runs for every task type.
        super.onTaskFinished(resultType, task);
    }

    /**
     * The cancel button has no action and only closes the dialog; the exit button is given a call
     * object that receives this fragment.
     */
    private void showExitDialog() {
        AlertUtils
                .createConfirmDialog(
                        getString(R.string.frmprefs_dialog_exit_confirm_title),
                        getString(R.string.frmprefs_dialog_exit_confirm),
                        new DialogBtnData(getString(R.string.dialog_button_cancel), null),
                        new DialogBtnData(getString(R.string.frmprefs_button_exit), new PrefsLogoutCall(this))
                )
                .show(getChildFragmentManager(), null);
    }

    /**
     * A new task is created for each request; its list arrives in onTaskFinished.
     */
    private void fetchDistricts() {
        DistrictsTask districtsTask = new DistrictsTask();
        runTask(districtsTask);
    }

    private void navigateBackNow() {
        // closeFragment comes from the base fragment.
        closeFragment();
    }

    // Обработчики нажатий
    public Unit onLogoutConfirmed() {
        logout();
        return null;
    }

    public Unit onDistrictRowClicked() {
        requestDistricts();
        return null;
    }

    public Unit onExitClicked() {
        showExitConfirm();
        return null;
    }

    public Unit onEditClicked() {
        openUserInfo();
        return null;
    }

    public Unit onBackClicked() {
        navigateBack();
        return null;
    }

    public Unit onEmailClicked() {
        showEmailConfirm();
        return null;
    }

    private Unit logout() {
        // Logout passes the currently selected district to the controller.
        Session.getInstance().getController().logout(settings.getCurrentConfig().getDistrictInfo());
        return null;
    }

    private Unit requestDistricts() {
        fetchDistricts();
        return null;
    }

    private Unit showExitConfirm() {
        showExitDialog();
        return null;
    }

    private Unit openUserInfo() {
        openUserInfoScreen();
        return null;
    }

    private Unit navigateBack() {
        navigateBackNow();
        return null;
    }

    private Unit showEmailConfirm() {
        showEmailConfirmDialog();
        return null;
    }
}
