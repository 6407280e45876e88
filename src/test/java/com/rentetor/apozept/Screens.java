package com.rentetor.apozept;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/**
 * The task's back stack as Android keeps it: the activities the app asks for start oldest first,
 * each pausing the one it covers; CLEAR_TOP closes those above an earlier instance, and that one
 * too unless SINGLE_TOP (or MainActivity's singleTask) hands it the intent; finished activities go,
 * and the one then on top resumes.
 */
class Screens {
    private static final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();

    static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts the app's task anew with this intent (from the launcher, or a tapped notification). */
    static void launch(Intent intent) {
        stack.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        open(intent);
    }

    /** Runs the app until a `screen` is on top. */
    static <T extends Activity> T until(Class<T> screen) throws Exception {
        AppHost.idleUntil(() -> {
            step();
            return screen.isInstance(top());
        }, 15000);
        assertTrue(screen.getSimpleName() + " not reached, at " + top(), screen.isInstance(top()));
        return screen.cast(top());
    }

    static void step() {
        ArrayList<Intent> asked = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) asked.add(0, next);
        for (Intent intent : asked) {
            if (intent.getComponent() != null) open(intent);
        }
        boolean topClosed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                topClosed |= i == stack.size() - 1;
                close(i);
            }
        }
        if (topClosed && !stack.isEmpty()) stack.get(stack.size() - 1).resume();
    }

    /** Another app (camera, album) the top activity started for a result returns this result. */
    static void answer(int resultCode, Intent data) {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        Intent asked = shadowOf(top.get()).getNextStartedActivityForResult().intent;
        top.pause();
        shadowOf(top.get()).receiveResult(asked, resultCode, data);
        top.resume();
    }

    /** The app's screens leave the display (home, or backed out): the process is told its UI is hidden. */
    static void hidden() {
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        for (ActivityController<? extends Activity> c : stack) c.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    }

    /** The user turns the phone: the screen on top is made anew for landscape, as the app declares no configChanges. */
    static void turn() {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        Configuration landscape = new Configuration(c.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(landscape);
    }

    @SuppressWarnings("unchecked")
    private static void open(Intent intent) {
        Class<? extends Activity> screen;
        try {
            screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        boolean singleTask = screen == MainActivity.class;
        if (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == screen) {
                    while (stack.size() > i + 1) close(stack.size() - 1);
                    if (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        stack.get(i).pause().newIntent(intent).resume();
                        return;
                    }
                    close(i);
                    break;
                }
            }
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        stack.add(Robolectric.buildActivity(screen, intent).setup());
    }

    private static void close(int index) {
        ActivityController<? extends Activity> c = stack.remove(index);
        if (index == stack.size()) c.pause();
        c.stop().destroy();
    }
}
