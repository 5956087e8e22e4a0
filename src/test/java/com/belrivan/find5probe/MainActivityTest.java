/*
 * Robolectric tests that launch MainActivity, find its views by their place in the layout, press
 * its buttons by label and check the status line, the report text, shared preferences and the
 * FINDPROBE log. The layout is a ScrollView holding one container whose children are, in order, a
 * title at index 0, status at 1, report at 2, the buttons from 3, and the probe WebView last.
 * `launch` must run before any helper, because the helpers read the `activity` field it sets.
 * `answerProbe` moves the main looper forward in time and then hands the probe's JavaScript
 * callback a raw answer.
 */
package com.belrivan.find5probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Button labels in the order the layout must place them from child index 3; the destroy test
     * also uses this array's length to work out the expected child count.
     */
    private static final String[] BUTTONS = {"刷新信息", "请求相机权限", "切横屏", "切竖屏",
            "再分配 32MB", "读 WebView UA", "触发崩溃(测试)"};

    /**
     * Each call to `launch` replaces both fields, so the helpers always read the most recently
     * launched activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * `setup()` drives the activity to resumed. A second call in the same test creates a new
     * activity in the same application sandbox, so shared preferences carry over between launches.
     */
    private ViewGroup launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return root();
    }

    /**
     * Casts fail with ClassCastException if the content's first child is not a ScrollView wrapping
     * a single ViewGroup.
     */
    private ViewGroup root() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ScrollView) content.getChildAt(0)).getChildAt(0);
    }

    private String status() {
        return ((TextView) root().getChildAt(1)).getText().toString();
    }

    private String report() {
        return ((TextView) root().getChildAt(2)).getText().toString();
    }

    /**
     * Re-reads `root()` on every pass and clicks the first TextView whose text matches exactly;
     * `contentEquals` compares the CharSequence, so styled text still matches. Buttons match
     * because they are TextViews.
     */
    private void press(String label) {
        for (int i = 0; i < root().getChildCount(); i++) {
            View v = root().getChildAt(i);
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private WebView probeView() {
        // Assumes the probe WebView is always the container's last child.
        return (WebView) root().getChildAt(root().getChildCount() - 1);
    }

    /** Runs past the 4-second fallback and answers the probe script as a WebView would. */
    private void answerProbe(String raw) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowWebView web = shadowOf(probeView());
        // Checks that the last script evaluated is the probe script, so the answer below reaches
        // the probe's callback and not some other evaluation.
        assertTrue(web.getLastEvaluatedJavascript().contains("JSON.stringify"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(raw);
    }

    @Test
    public void launchShowsTitleStatusReportButtonsAndCountsColdStart() {
        ViewGroup root = launch();
        assertEquals("Find5 32/64 位兼容探针 v1.1", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals("", status());
        for (int i = 0; i < BUTTONS.length; i++) {
            assertEquals(BUTTONS[i], ((TextView) root.getChildAt(3 + i)).getText().toString());
        }
        // Ending the match with a line separator makes it match a count of exactly 1, not 10 or
        // 12.
        assertTrue(report().contains("onCreate 次数: 1" + System.lineSeparator()));
        assertEquals(1, activity.getSharedPreferences("probe", Context.MODE_PRIVATE).getInt("cold_start", 0));
        // Exactly one summary log line must exist for this first cold start.
        long summaries = ShadowLog.getLogsForTag("FINDPROBE").stream()
                .filter(l -> l.msg.startsWith("onCreate cold_start=1 ")).count();
        assertEquals(1, summaries);

        // A second launch reads the stored count of 1 and raises it to 2.
        launch();
        assertTrue(report().contains("onCreate 次数: 2"));
    }

    @Test
    public void reportHasEverySectionAndTheManifestTarget() {
        launch();
        String r = report();
        for (String s : new String[]{"== 设备 ==", "== ABI（核心断言）==", "== 内存 / 存储 ==",
                "== 屏幕 / 配置 ==", "方向     : 竖屏", "== 生命周期 / 权限 ==", "onResume  : 1 次   onPause: 0 次",
                "相机权限  : 未授予", "进程 PID  : ", "✓ 可用   边到边强制 Edge-to-Edge（需 API 35+）",
                "targetSdk 提示 : target=34 / min=23", "  · 边到边强制    : 未启用",
                "  · 前台服务类型  : 已启用", "== 能力体检 · WebView ==", "UA       : 探测中…"}) {
            // Passes `s` as the failure message, so a failure names the missing section.
            assertTrue(s, r.contains(s));
        }
        assertEquals("com.belrivan.find5probe", activity.getPackageName());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsHorizontal() {
        launch();
        assertTrue(report().contains("方向     : 横屏"));
    }

    @Test
    public void nativeLineNamesTheRunningAbi() {
        // The expected library line depends on the host JVM: aarch64 expects arm64-v8a with code
        // 8, and any other host expects x86_64 with code 64.
        boolean arm = System.getProperty("os.arch").equals("aarch64");
        String expected = arm ? "libfind5probe.so -> 64 位 / arm64-v8a（archCode=8）"
                : "libfind5probe.so -> 64 位 / x86_64（archCode=64）";
        launch();
        assertTrue(report(), report().contains("原生 .so         : " + expected));
        String code = arm ? "8" : "64";
        // The very first FINDPROBE log entry must be the summary, ending with the library's bit
        // width and arch code.
        assertTrue(ShadowLog.getLogsForTag("FINDPROBE").get(0).msg.endsWith(" so_bits=64 so_arch=" + code));
    }

    @Test
    public void refreshRebuildsTheReport() {
        launch();
        press("读 WebView UA");
        // Refreshing rebuilds the whole report, so the manually appended UA section must be gone.
        press("刷新信息");
        assertEquals("已刷新", status());
        assertFalse(report().contains("手动读取"));
    }

    @Test
    public void cameraRequestGrantedRefusedOrEmpty() {
        launch();
        press("请求相机权限");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);

        // Granting in the shadow application first makes the real permission state agree with the
        // GRANTED result passed to the callback.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("相机权限: 已授予", status());
        assertTrue(report().contains("相机权限  : 已授予"));

        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("相机权限: 被拒绝", status());
        // An empty results array counts as refused, the same as DENIED.
        activity.onRequestPermissionsResult(100, asked, new int[0]);
        assertEquals("相机权限: 被拒绝", status());
    }

    @Test
    public void orientationButtonsRequestLandscapeAndPortrait() {
        launch();
        press("切横屏");
        assertEquals("已请求横屏", status());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        press("切竖屏");
        assertEquals("已请求竖屏", status());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void eachMemoryPressKeepsAnother32Mb() {
        launch();
        press("再分配 32MB");
        press("再分配 32MB");
        // Two presses of 32 MB each give a running total of 64.
        assertEquals("已再分配 32 MB，累计 64 MB", status());
        assertTrue(report().contains("内存压力 : 已额外占用 64 MB"));
    }

    @Test
    public void userAgentIsAppendedToTheReport() {
        launch();
        press("读 WebView UA");
        String ua = probeView().getSettings().getUserAgentString();
        assertEquals("WebView UA 已追加到信息区底部", status());
        String nl = System.lineSeparator();
        // The UA section must sit at the very end of the report, with the settings' UA string
        // followed by one line separator.
        assertTrue(report().endsWith(nl + "== WebView UA（手动读取）==" + nl + ua + nl));
    }

    @Test
    public void crashButtonThrows() {
        launch();
        // The exception reaches the test directly from the click.
        RuntimeException e = assertThrows(RuntimeException.class, () -> press("触发崩溃(测试)"));
        assertEquals("FINDPROBE deliberate crash", e.getMessage());
    }

    @Test
    public void webViewProbeCountsSupportedCapabilities() {
        launch();
        // The answer arrives as a JSON string literal wrapping the object. Two of its three keys
        // are true, and keys missing from the answer are not counted, so the summary reads 2 out
        // of 16.
        answerProbe("\"{\\\"promise\\\":true,\\\"wasm\\\":true,\\\"cssDvh\\\":false}\"");
        assertEquals("能力体检完成", status());
        String r = report();
        assertTrue(r.contains("✓ 支持   Promise"));
        assertTrue(r.contains("✓ 支持   WebAssembly"));
        assertTrue(r.contains("✗ 不支持 CSS height:1dvh"));
        assertTrue(r.contains("小结     : 2/16 项支持"));
    }

    @Test
    public void webViewProbeAnswerBareNullOrUnreadable() {
        launch();
        // A bare object without the outer quotes is also accepted, giving 1 out of 16.
        answerProbe("{\"fetch\":true}");
        assertTrue(report().contains("小结     : 1/16 项支持"));

        // Each relaunch gives a fresh probe WebView, so each answer goes to a new callback.
        launch();
        // A null answer is reported as a failed probe, while a quoted non-JSON string is reported
        // as a parse failure with the raw value echoed.
        answerProbe(null);
        assertTrue(report().contains("JS 能力  : 探测失败"));

        launch();
        answerProbe("\"not json\"");
        assertTrue(report().contains("JS 能力  : 结果解析失败"));
        assertTrue(report().contains("原始返回: \"not json\""));
    }

    @Test
    public void lifecycleCountsAndDestroyReleasesTheProbe() {
        launch();
        // `launch` already resumed once, so one pause followed by one resume gives 2 resumes and 1
        // pause.
        controller.pause().resume();
        assertTrue(report().contains("onResume  : 2 次   onPause: 1 次"));
        assertTrue(ShadowLog.getLogsForTag("FINDPROBE").stream().anyMatch(l -> l.msg.equals("onPause #1")));
        // References are taken before destroy, because afterwards the WebView should be detached
        // from the container.
        WebView web = probeView();
        ViewGroup root = root();
        controller.pause().stop().destroy();
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
        // After destroy the container holds only the title, status, report and the seven buttons.
        assertEquals(3 + BUTTONS.length, root.getChildCount());
    }
}
