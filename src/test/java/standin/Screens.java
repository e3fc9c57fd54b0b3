package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What Android does between the app's screens, for tests and the start: it starts the activities
 * they ask for (on top of the asking one), ends the ones that finish and hands their result to the
 * one that asked for it, which then resumes.
 */
public final class Screens {
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent request;
        boolean resumed = true;

        Entry(ActivityController<? extends Activity> controller, Intent request) {
            this.controller = controller;
            this.request = request;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    /** Every screen started, in order (simple class names). */
    public final List<String> shown = new ArrayList<>();
    /** Intents for other apps (browser, store, installer), which are not started. */
    public final List<Intent> external = new ArrayList<>();
    /** Results handed back, as "Screen=code". */
    public final List<String> results = new ArrayList<>();

    public <T extends Activity> T launch(Class<T> activity) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        start(intent, null);
        return (T) top();
    }

    /** The activity on top, or null when every screen has ended. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The live activity of a class, or null. */
    public <T extends Activity> T find(Class<T> activity) {
        for (Entry entry : stack) {
            if (activity.isInstance(entry.controller.get())) {
                return activity.cast(entry.controller.get());
            }
        }
        return null;
    }

    /** Lets the screens run until the condition holds (20 s at most). */
    public void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean acted = step();
            if (!acted && condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screens " + shown + ", results " + results);
            }
            if (!acted && !waitForTimer()) {
                sleep();
            }
        }
    }

    /**
     * Time passes: when the next task of the main thread is due within a few seconds (a splash
     * wait, a delayed start), the clock moves on to it. Longer timers (time-outs) are left alone.
     */
    private static boolean waitForTimer() {
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        if (delay <= 0 || delay > 5000) {
            return false;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        return true;
    }

    /** One thing Android does now, if any. */
    private boolean step() {
        if (top() == null) {
            return false;
        }
        ShadowActivity anyShadow = shadowOf(top());
        Intent started = anyShadow.peekNextStartedActivity();
        if (started != null) {
            // Android records each start twice (the intent, then the intent with its request
            // code); a start on a worker thread may be between the two.
            ShadowActivity.IntentForResult forResult = anyShadow.peekNextStartedActivityForResult();
            if (forResult == null || forResult.intent != started) {
                return true;
            }
            anyShadow.getNextStartedActivity();
            anyShadow.getNextStartedActivityForResult();
            if (started.getComponent() == null) {
                external.add(started);
            } else {
                start(started, forResult.requestCode >= 0 ? started : null);
            }
            return true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) {
                end(i);
                return true;
            }
        }
        return false;
    }

    private void start(Intent intent, Intent request) {
        if (!stack.isEmpty()) {
            Entry below = stack.get(stack.size() - 1);
            if (below.resumed && !below.controller.get().isFinishing()) {
                below.controller.pause().stop();
                below.resumed = false;
            }
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            shown.add(type.getSimpleName());
            stack.add(new Entry(Robolectric.buildActivity(type, intent).setup(), request));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void end(int index) {
        Entry entry = stack.remove(index);
        Activity activity = entry.controller.get();
        ShadowActivity shadow = shadowOf(activity);
        results.add(activity.getClass().getSimpleName() + "=" + shadow.getResultCode());
        if (entry.resumed) {
            entry.controller.pause().stop();
        }
        entry.controller.destroy();
        if (entry.request != null && index > 0) {
            Entry caller = stack.get(index - 1);
            shadowOf(caller.controller.get()).receiveResult(entry.request, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (!stack.isEmpty()) {
            Entry now = stack.get(stack.size() - 1);
            if (!now.resumed && !now.controller.get().isFinishing()) {
                now.controller.restart().start().resume();
                now.resumed = true;
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
