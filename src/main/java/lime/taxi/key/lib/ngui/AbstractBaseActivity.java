/*
 * Gives every activity the app and session accessors, keyboard helpers and EventBus registration
 * between onStart and onStop. Background work goes through runInBackground, which fragments also
 * use: it numbers each task from one shared counter, runs it on one shared cached pool and posts
 * the completion back to the main looper. There runTask drops the completion if the activity is
 * finishing or destroyed. Subclasses override onTaskFinished to pick up results.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;
import lime.taxi.key.lib.service.Session;

/**
 * Base of the app's activities: access to the app and session, keyboard helpers, a background
 * task runner and EventBus registration while started.
 */
public abstract class AbstractBaseActivity extends AppCompatActivity {
    /** Runs the tasks of all screens (activities and fragments). */
    private static final ExecutorService TASK_EXECUTOR = Executors.newCachedThreadPool();
    /** Source of request codes, unique across screens. */
    private static final AtomicInteger TASK_COUNTER = new AtomicInteger();

    public ClientApplication getApp() {
        return (ClientApplication) getApplication();
    }

    public Session getSession() {
        return Session.getInstance();
    }

    public boolean isActivityDestroyed() {
        // Finishing counts too, so a completion posted after finish() was called is dropped even
        // before the activity is destroyed.
        return isDestroyed() || isFinishing();
    }

    /**
     * Hides the soft keyboard of the focused view (or of the window when nothing has focus).
     */
    public void hideKeyboard() {
        View focus = getCurrentFocus();
        // With no focused view the decor view's window token is used, so the hide request still
        // targets this window.
        hideKeyboard(focus != null ? focus : getWindow().getDecorView());
    }

    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Runs task on a background thread, then calls onTaskFinished on the main thread unless this
     * activity is gone by then.
     *
     * @return the request code passed to onTaskFinished
     */
    public int runTask(Runnable task) {
        return runInBackground(task, requestCode -> {
            if (!isActivityDestroyed()) {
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
    protected void onStart() {
        super.onStart();
        registerEvents(this);
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop() means events stop reaching the activity as soon as
        // it is no longer started.
        unregisterEvents(this);
        super.onStop();
    }

    /**
     * Runs task on a background thread, then finished on the main thread with a request code
     * unique across screens.
     */
    static int runInBackground(Runnable task, IntConsumer finished) {
        // incrementAndGet starts the codes at 1, and because the counter is static, tasks of
        // different activities and fragments never share a code. The code is returned at once,
        // before the task has run.
        final int requestCode = TASK_COUNTER.incrementAndGet();
        TASK_EXECUTOR.execute(() -> {
            // If task throws, the exception ends this runnable before the post, so finished is
            // never called for that request code.
            task.run();
            // The Handler is bound to the main looper, so finished always runs on the UI thread,
            // whichever pool thread ran the task.
            new Handler(Looper.getMainLooper()).post(() -> finished.accept(requestCode));
        });
        return requestCode;
    }

    /**
     * Registers a screen on the bus while it is started.
     */
    static void registerEvents(Object screen) {
        try {
            EventBus.getDefault().register(screen);
        } catch (EventBusException e) {
            // EventBus 2.4 refuses a screen without onEvent* handlers: it listens to nothing
        }
    }

    static void unregisterEvents(Object screen) {
        // Registration may have failed in registerEvents, so this check avoids unregistering a
        // screen the bus does not know.
        if (EventBus.getDefault().isRegistered(screen)) {
            EventBus.getDefault().unregister(screen);
        }
    }
}
