/*
 * Fragment counterpart of AbstractBaseActivity: it reuses that class's task runner and bus
 * registration helpers and forwards keyboard calls and screen changes to the host activity. The
 * host must therefore be an AbstractBaseActivity for the keyboard helpers and a frmRedirect for
 * showFragment. runTask delivers a result only while the fragment's view exists, so onTaskFinished
 * can touch views without a null check.
 */
package lime.taxi.key.lib.ngui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.utils.Logger;

/**
 * Base of the app's fragments: session access, navigation within the host, keyboard helpers, a
 * background task runner and EventBus registration while started.
 */
public abstract class AbstractBaseFragment extends Fragment {
    protected Logger logger = Logger.getInstance();

    public Session getSession() {
        return Session.getInstance();
    }

    public FragmentActivity getHostActivity() {
        return requireActivity();
    }

    public FragmentManager getHostFragmentManager() {
        return getParentFragmentManager();
    }

    @Nullable
    public IActionBarHolder getActionBarHolder() {
        // Returns null when the fragment is detached, since getActivity() is then null, or when
        // the host does not implement IActionBarHolder.
        return getActivity() instanceof IActionBarHolder ? (IActionBarHolder) getActivity() : null;
    }

    /**
     * True while the fragment is added and its view exists or is being created (the view's
     * lifecycle owner is there from onCreateView until onDestroyView has run).
     */
    public boolean isFragmentAlive() {
        try {
            // getViewLifecycleOwner() throws IllegalStateException rather than returning null when
            // there is no view, so the catch below is what yields false in that case.
            return isAdded() && getViewLifecycleOwner() != null;
        } catch (IllegalStateException noView) {
            return false;
        }
    }

    /**
     * Back hook for the host activity: true consumes the back press.
     */
    public boolean onBackPressed() {
        // The default lets the host handle the back press itself.
        return false;
    }

    /**
     * Removes this screen by popping the host's back stack.
     */
    public void closeFragment() {
        // Pops the top entry of the parent manager's back stack, whichever screen added it, and
        // returns at once because the pop is asynchronous.
        getParentFragmentManager().popBackStack();
    }

    /**
     * Opens fragment over this screen in the main window, with a back-stack entry.
     */
    public void showFragment(Fragment fragment) {
        ((frmRedirect) requireActivity()).redirectToFormFragment(fragment);
    }

    public void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing handler app is only logged, and the caller gets no signal.
            logger.error("no activity for " + intent);
        }
    }

    public void hideKeyboard(View view) {
        ((AbstractBaseActivity) requireActivity()).hideKeyboard(view);
    }

    public void showKeyboard(View view) {
        ((AbstractBaseActivity) requireActivity()).showKeyboard(view);
    }

    /**
     * Runs task on a background thread, then calls onTaskFinished on the main thread while the
     * fragment is still alive.
     *
     * @return the request code passed to onTaskFinished
     */
    public int runTask(Runnable task) {
        return AbstractBaseActivity.runInBackground(task, requestCode -> {
            // Checked on the main thread when the task completes, so a task that ends after
            // onDestroyView is dropped silently.
            if (isFragmentAlive()) {
                onTaskFinished(requestCode, task);
            }
        });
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
        AbstractBaseActivity.registerEvents(this);
    }

    @Override
    public void onStop() {
        AbstractBaseActivity.unregisterEvents(this);
        super.onStop();
    }
}
