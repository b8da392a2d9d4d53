package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.utils.Logger;

/**
 * Base of the app's activities: access to the app and session, keyboard helpers, a background
 * task runner and EventBus registration while started.
 */
public abstract class AbstractBaseActivity extends AppCompatActivity {
    /** Runs the tasks of all screens (activities and fragments). */
    static final ExecutorService TASK_EXECUTOR = Executors.newCachedThreadPool();
    /** Source of request codes, unique across screens. */
    static final AtomicInteger TASK_COUNTER = new AtomicInteger();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ClientApplication getApp() {
        return (ClientApplication) getApplication();
    }

    public Session getSession() {
        return Session.getInstance();
    }

    public boolean isActivityDestroyed() {
        return isDestroyed() || isFinishing();
    }

    /**
     * Hides the soft keyboard of the focused view (or of the window when nothing has focus).
     */
    public void hideKeyboard() {
        View focus = getCurrentFocus();
        hideKeyboard(focus != null ? focus : getWindow().getDecorView());
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Runs task on a background thread, then calls onTaskFinished on the main thread unless this
     * activity is gone by then.
     *
     * @return the request code passed to onTaskFinished
     */
    public int runTask(Runnable task) {
        final int requestCode = TASK_COUNTER.incrementAndGet();
        TASK_EXECUTOR.execute(() -> {
            runLogged(task);
            mainHandler.post(() -> {
                if (!isActivityDestroyed()) {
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
    protected void onStart() {
        super.onStart();
        if (declaresEventHandler(getClass()) && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /**
     * A task that throws is logged; its result fields stay unset and the screen is still told.
     */
    static void runLogged(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.getInstance().error("task " + task.getClass().getSimpleName() + " failed: " + e);
        }
    }

    /**
     * True when cls (or a superclass of the app) declares a public onEvent* handler. EventBus 2.4
     * throws on register() for a class without one.
     */
    static boolean declaresEventHandler(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.") || name.startsWith("androidx.")) {
                break;
            }
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().startsWith("onEvent") && Modifier.isPublic(m.getModifiers()) && m.getParameterTypes().length == 1) {
                    return true;
                }
            }
        }
        return false;
    }
}
