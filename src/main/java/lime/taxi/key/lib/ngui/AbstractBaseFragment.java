package lime.taxi.key.lib.ngui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import de.greenrobot.event.EventBus;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.utils.Logger;

/**
 * Base of the app's fragments: session access, navigation within the host, keyboard helpers, a
 * background task runner and EventBus registration while started.
 */
public abstract class AbstractBaseFragment extends Fragment {
    protected Logger logger = Logger.getInstance();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Session getSession() {
        return Session.getInstance();
    }

    public FragmentActivity getHostActivity() {
        return requireActivity();
    }

    public FragmentManager getHostFragmentManager() {
        return getParentFragmentManager();
    }

    /**
     * True while the fragment is added and its view exists.
     */
    public boolean isFragmentAlive() {
        return isAdded() && getView() != null;
    }

    /**
     * Back hook for the host activity: true consumes the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Removes this screen by popping the host's back stack.
     */
    public void closeFragment() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Opens fragment on top of this one in the same container, with a back-stack entry.
     */
    public void showFragment(Fragment fragment) {
        if (getActivity() instanceof frmRedirect) {
            ((frmRedirect) getActivity()).redirectToFormFragment(fragment);
        } else {
            getParentFragmentManager().beginTransaction()
                    .replace(getId(), fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    public void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logger.error("no activity for " + intent);
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Runs task on a background thread, then calls onTaskFinished on the main thread while the
     * fragment is still alive.
     *
     * @return the request code passed to onTaskFinished
     */
    public int runTask(Runnable task) {
        final int requestCode = AbstractBaseActivity.TASK_COUNTER.incrementAndGet();
        AbstractBaseActivity.TASK_EXECUTOR.execute(() -> {
            AbstractBaseActivity.runLogged(task);
            mainHandler.post(() -> {
                if (isFragmentAlive()) {
                    onTaskFinished(requestCode, task);
                }
            });
        });
        return requestCode;
    }

    /**
     * Called on the main thread when a task started by runTask has run. Subclasses read the
     * task's result fields here.
     */
    protected void onTaskFinished(int requestCode, Runnable task) {
    }

    @Override
    public void onStart() {
        super.onStart();
        if (AbstractBaseActivity.declaresEventHandler(getClass()) && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }
}
