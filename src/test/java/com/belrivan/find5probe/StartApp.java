/*
 * The app's start: launches MainActivity as the launcher would, with Robolectric standing in for the
 * device, lets the main looper run past the WebView probe's 4-second fallback, and prints what the
 * screen shows and the FINDPROBE log. Run by the README's start command, not by the test command.
 */
package com.belrivan.find5probe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        StringBuilder out = new StringBuilder("package: " + activity.getPackageName() + "\n");
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TextView) {
                out.append(((TextView) root.getChildAt(i)).getText()).append('\n');
            }
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FINDPROBE")) {
            out.append("log: ").append(item.msg).append('\n');
        }
        System.out.println(out);
    }
}
