package com.ralrelio.calcplusfree;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app: launches MainActivity, clicks the keys named in the system property "keys"
 * (view ids less "button", e.g. -Dkeys="one plus two equal") and prints what the screen shows.
 * Run by name: mvn -B test -Dtest=Start -Dkeys="..."; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Any amount of whitespace separates keys. An empty property yields one empty name, which
        // is skipped, so the start screen is printed.
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.isEmpty()) {
                continue;
            }
            int id = activity.getResources().getIdentifier(key + "button", "id", activity.getPackageName());
            // getIdentifier returns 0 for an unknown name. Failing here names the bad key.
            if (id == 0) {
                throw new IllegalArgumentException("no key " + key);
            }
            activity.findViewById(id).performClick();
            // Runs posted main-looper tasks, so each click takes effect before the next.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("display:     " + text(activity, R.id.resultTextView) + " "
                + text(activity, R.id.tenlabel) + text(activity, R.id.powerlabel));
        System.out.println("M:           " + text(activity, R.id.memoryView));
        System.out.println("Shift:       " + text(activity, R.id.shiftView));
        System.out.println("angle:       " + text(activity, R.id.drgView));
        System.out.println("system:      " + text(activity, R.id.digitSystemView));
        System.out.println("R:           " + text(activity, R.id.restView));
        System.out.println("operation:   " + text(activity, R.id.operationView));
        System.out.println("parentheses: " + text(activity, R.id.parenthesisView));
        String toast = ShadowToast.getTextOfLatestToast();
        // null when no toast was shown.
        System.out.println("toast:       " + (toast == null ? "none" : toast));
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
