package com.lanbelio.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests do with a screen: wait for its background work, read its texts, find its views. */
final class Screens {
    private Screens() {
    }

    /** Runs the main looper (posted results, 50 ms of clock at a time) until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        // A wall-clock limit of 30 s, since the looper clock below is fake and moves only when
        // told.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Moves the fake looper clock 50 ms and runs what became due, so delayed posts run
            // too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                // Real time for work on other threads, which the looper clock does not advance.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown TextViews under root, in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View view : views(root, TextView.class)) out.add(((TextView) view).getText().toString());
        return out;
    }

    /** The first shown TextView under root whose text is exactly text, or null. */
    static TextView text(View root, String text) {
        for (View view : views(root, TextView.class)) {
            if (((TextView) view).getText().toString().equals(text)) return (TextView) view;
        }
        return null;
    }

    /** The shown views of a type under root, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // An invisible or gone view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, out);
        }
    }
}
