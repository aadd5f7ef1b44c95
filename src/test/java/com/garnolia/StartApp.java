/*
 * Smoke test that launches SplashActivity, waits for the screen it starts, builds that screen from
 * the same intent and prints every shown, non-empty text in its view tree.
 */
package com.garnolia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host, Robolectric, against the stub API server, from its launcher,
 * SplashActivity, and prints the screen that it opens:
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // Robolectric records started activities instead of opening them; the one-slot array lets
        // the lambda keep the intent it found, and waitUntil idles the main looper so delayed
        // navigation from the splash can fire.
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertNotNull("SplashActivity opened no screen", next[0]);
        System.out.println("SplashActivity -> " + next[0].getComponent().getShortClassName());
        // The class is loaded from the intent's component name, so whichever screen the splash
        // chose is built, and the intent is passed on so its extras reach it.
        Activity opened = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        // Two seconds of looper time let answers from the stub server fill the screen before it is
        // printed.
        idleFor(2000);
        printTexts(opened.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // The walk is depth first, so nested layouts are printed in view-tree order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
