/*
 * Builds one scrolling diagnostic screen with device, ABI, memory, storage, display, lifecycle,
 * permission and WebView capability data, plus buttons that change orientation, request the
 * camera, allocate memory, read the WebView user agent or crash the process. onCreate builds the
 * views once and calls refresh(), which rebuilds the whole report text on every call. onResume,
 * the button handlers, the permission callback and the WebView probe callback all lead back into
 * refresh(). The hidden WebView probe is created at the end of the first refresh and moves through
 * webProbeState 0, 1 and 2; when its script result arrives, the callback stores the formatted text
 * and calls refresh() again so the WebView section is filled in. Counters and allocated blocks are
 * instance fields, so only the onCreate count outlives an activity instance, through
 * SharedPreferences.
 */
package com.belrivan.find5probe;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Find5 32/64 位兼容探针 v1.1。
 *
 * 把需要的证据收集到一个屏上：
 *   - 系统版本 / ABI 声明 vs 原生库真实架构（核心断言：是否装到了 64 位包）
 *   - Java 堆上限 / 已用、物理内存、/data 可用、进程 PID
 *   - WebView UA / 引擎能力探针
 *   - 本机 API 能力门控
 *   - 相机权限、屏幕分辨率、横/竖屏、横竖切换
 *   - 冷启动次数、onResume / onPause 回调次数、崩溃按钮
 *   - 一个按钮每次再分配 32 MB，验证大块分配能到多少
 */
public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Shared log tag for logSummary, lifecycle logging, the WebView probe and the memory, permission
     * and UA handlers, so their output can be filtered on one tag.
     */
    private static final String TAG = "FINDPROBE";

    /**
     * One-line feedback for the last action; handlers overwrite it and refresh never touches it.
     */
    private TextView statusView;
    /**
     * Holds the full report; refresh replaces its whole text each time, so anything appended later
     * lasts only until the next refresh.
     */
    private TextView infoView;
    /**
     * In-memory counters that start at zero again whenever a new activity instance is created.
     */
    private int resumeCount = 0;
    private int pauseCount = 0;
    /**
     * Number of onCreate calls ever made for this app's data, read from and written back to the
     * "probe" preferences in onCreate.
     */
    private int coldStart;

    // 探针用的 WebView 引用，便于销毁时释放
    private WebView webView;

    // 分块 32 MB 占用的数组（可多次按）
    private final ArrayList<long[]> hogs = new ArrayList<long[]>();

    // ====== WebView 引擎能力探针 ======
    // 16 项能力：key 为探针结果回传时的字段名，顺序与 PROBE_LABELS 一致。
    private static final String[] PROBE_KEYS = {
        "promise", "async", "fetch", "fromEntries", "flat", "relTime",
        "resizeObs", "interObs", "wasm", "dynImport",
        "cssGrid", "cssGap", "cssAspect", "cssInset", "cssHas", "cssDvh"
    };
    /**
     * Parallel to PROBE_KEYS: parseProbeResult reads the key at index i and prints the label at
     * index i, so both arrays must keep the same length and order; a shorter label array makes
     * that loop throw, and the report then shows the parse-failure text.
     */
    private static final String[] PROBE_LABELS = {
        "Promise", "async/await", "fetch", "Object.fromEntries",
        "Array.prototype.flat", "Intl.RelativeTimeFormat", "ResizeObserver",
        "IntersectionObserver", "WebAssembly", "动态 import()",
        "CSS display:grid", "CSS gap", "CSS aspect-ratio",
        "CSS inset", "CSS :has()", "CSS height:1dvh"
    };

    // 在 WebView 里执行的探针脚本，返回各项能力的 JSON 字符串
    private static final String PROBE_JS = "(function(){var r={},Q=String.fromCharCode(34),C=(typeof CSS!=='undefined'&&CSS&&CSS.supports)?CSS:null;function s(f){try{return !!f();}catch(e){return false;}}function css(p){if(!C){return false;}try{return !!C.supports(p);}catch(e){return false;}}r.promise=s(function(){return typeof Promise==='function';});r.async=s(function(){var f=new Function('return async()=>1');return typeof f()==='function';});r.fetch=s(function(){return typeof fetch==='function';});r.fromEntries=s(function(){return typeof Object.fromEntries==='function';});r.flat=s(function(){return typeof Array.prototype.flat==='function';});r.relTime=s(function(){return typeof Intl!=='undefined'&&typeof Intl.RelativeTimeFormat==='function';});r.resizeObs=s(function(){return typeof ResizeObserver==='function';});r.interObs=s(function(){return typeof IntersectionObserver==='function';});r.wasm=s(function(){return typeof WebAssembly==='object';});r.dynImport=s(function(){var f=new Function('return import('+Q+'about:blank'+Q+')');return typeof f==='function';});r.cssGrid=css('display:grid');r.cssGap=css('gap:1px');r.cssAspect=css('aspect-ratio:1/1');r.cssInset=css('inset:0');r.cssHas=css('selector(:has(*))');r.cssDvh=css('height:1dvh');return JSON.stringify(r);})()";

    // WebView 探针运行结果：0=未执行，1=执行中，2=已出结果
    private int webProbeState = 0;
    /**
     * Preformatted lines, one per capability plus a summary, or a single error line when the
     * WebView or script fails; appendWebProbe appends it verbatim.
     */
    private String webProbeResult;   // 探针完成后的格式化结果文本
    /**
     * Null when WebView creation failed, in which case appendWebProbe prints "(未知)".
     */
    private String webProbeUa;       // 探针时的 UA（evaluateJavascript 之前取到）
    /**
     * Set by the first runWebProbeJs call, so whichever of onPageFinished and the 4-second
     * fallback comes second does not run the script again.
     */
    private boolean webProbeQueried; // 防重复执行
    private LinearLayout rootView;

    // 系统换行符
    private static final String NL = System.lineSeparator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read, increment and write back before any UI is built, so the first refresh already
        // shows the new number; a stored 3 becomes 4, which is both saved and displayed.
        SharedPreferences sp = getSharedPreferences("probe", MODE_PRIVATE);
        coldStart = sp.getInt("cold_start", 0) + 1;
        sp.edit().putInt("cold_start", coldStart).apply();

        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding in pixels from dp(); at density 2.0 this is 20 px.
        int pad = dp(10);
        root.setPadding(pad, pad, pad, pad);
        sv.addView(root);
        rootView = root;   // WebView 探针在 refresh() 末尾懒创建并挂到此处

        TextView title = new TextView(this);
        title.setText("Find5 32/64 位兼容探针 v1.1");
        title.setTextSize(19);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        statusView = new TextView(this);
        statusView.setTextSize(13);
        statusView.setTextColor(Color.parseColor("#005500"));
        statusView.setPadding(0, dp(6), 0, dp(6));
        root.addView(statusView);

        infoView = new TextView(this);
        infoView.setTextSize(12);
        infoView.setTextColor(Color.parseColor("#111111"));
        infoView.setTypeface(Typeface.MONOSPACE);
        infoView.setTextIsSelectable(true);
        root.addView(infoView);

        // Each button's id is an A_* constant, which onClick switches on.
        addButton(root, "刷新信息", A_REFRESH);
        addButton(root, "请求相机权限", A_CAMERA);
        addButton(root, "切横屏", A_LAND);
        addButton(root, "切竖屏", A_PORT);
        addButton(root, "再分配 32MB", A_MEM);
        addButton(root, "读 WebView UA", A_UA);
        addButton(root, "触发崩溃(测试)", A_CRASH);

        setContentView(sv);
        logSummary("onCreate");
        refresh();
    }

    /**
     * Button ids compared only in onClick; they must stay distinct.
     */
    private static final int A_REFRESH = 1, A_CAMERA = 2, A_LAND = 3, A_PORT = 4,
                             A_MEM = 5, A_UA = 6, A_CRASH = 7;

    private void addButton(LinearLayout parent, String label, int id) {
        Button b = new Button(this);
        b.setText(label);
        b.setId(id);
        b.setOnClickListener(this);
        parent.addView(b, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case A_REFRESH:
                refresh();
                statusView.setText("已刷新");
                break;
            case A_CAMERA:
                requestCamera();
                break;
            case A_LAND:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                statusView.setText("已请求横屏");
                break;
            case A_PORT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                statusView.setText("已请求竖屏");
                break;
            case A_MEM:
                hogMemory();
                break;
            case A_UA:
                showWebViewUa();
                break;
            case A_CRASH:
                // 故意抛 RuntimeException，用于测试崩溃
                throw new RuntimeException("FINDPROBE deliberate crash");
        }
    }

    // ------------------------------------------------------------------
    private void refresh() {
        // Guard for calls that arrive before onCreate has built the text view; infoView is never
        // reset afterwards.
        if (infoView == null) return;
        ApplicationInfo ai = getApplicationInfo();
        StringBuilder sb = new StringBuilder();
        sb.append("== 设备 ==").append(NL);
        sb.append("型号      : ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(NL);
        sb.append("设备/品牌 : ").append(Build.DEVICE).append(" / ").append(Build.BRAND).append(NL);
        sb.append("系统      : Android ").append(Build.VERSION.RELEASE).append(" / API ").append(Build.VERSION.SDK_INT).append(NL);
        sb.append("安全补丁  : ").append(Build.VERSION.SECURITY_PATCH).append(NL);
        sb.append("指纹      : ").append(Build.FINGERPRINT).append(NL);
        sb.append(NL);
        sb.append("== ABI（核心断言）==").append(NL);
        // These arrays describe what the OS supports, while Process.is64Bit, os.arch and the
        // native summary show what this process actually runs as; comparing the two is the core
        // assertion in the header.
        sb.append("SUPPORTED_ABIS   : ").append(join(Build.SUPPORTED_ABIS)).append(NL);
        sb.append("SUPPORTED_32_BIT : ").append(join(Build.SUPPORTED_32_BIT_ABIS)).append(NL);
        sb.append("SUPPORTED_64_BIT : ").append(join(Build.SUPPORTED_64_BIT_ABIS)).append(NL);
        sb.append("Process.is64Bit(): ").append(android.os.Process.is64Bit()).append(NL);
        sb.append("os.arch          : ").append(System.getProperty("os.arch")).append(NL);
        sb.append("nativeLibraryDir : ").append(ai.nativeLibraryDir).append(NL);
        sb.append("原生 .so         : ").append(nativeSummary()).append(NL);
        sb.append(NL);

        sb.append("== 内存 / 存储 ==").append(NL);
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Byte counts are shifted right by 20, an integer division by 1,048,576, so 3,000,000,000
        // bytes prints as 2861 MB; Locale.US keeps the digits ASCII under any device locale.
        sb.append(String.format(Locale.US,
                "物理内存 : 总 %d MB / 可用 %d MB / lowMemory=%s" + NL,
                mi.totalMem >> 20, mi.availMem >> 20, String.valueOf(mi.lowMemory)));
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free of the heap committed so far, not of maxMemory; blocks
        // kept by hogMemory show up in this figure.
        sb.append(String.format(Locale.US, "Java 堆  : max %d MB / 已用 %d MB" + NL,
                rt.maxMemory() >> 20, (rt.totalMemory() - rt.freeMemory()) >> 20));
        // StatFs is queried on the app's files directory, and any exception is written into the
        // report instead of aborting it.
        try {
            StatFs sf = new StatFs(getFilesDir().getAbsolutePath());
            sb.append(String.format(Locale.US, "/data    : 总 %d MB / 可用 %d MB" + NL,
                    sf.getTotalBytes() >> 20, sf.getAvailableBytes() >> 20));
        } catch (Throwable t) {
            sb.append("/data    : 读取失败 ").append(t).append(NL);
        }
        // Derived from the block count rather than measured: each entry in hogs is 32 MB, so 3
        // blocks print 96 MB.
        sb.append("内存压力 : 已额外占用 ").append(hogs.size() * 32).append(" MB").append(NL);
        sb.append(NL);

        sb.append("== 屏幕 / 配置 ==").append(NL);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration cfg = getResources().getConfiguration();
        sb.append("分辨率   : ").append(dm.widthPixels).append(" x ").append(dm.heightPixels)
                .append("   dpi=").append(dm.densityDpi).append("  density=")
                .append(dm.density).append(NL);
        // Every orientation value other than landscape, including undefined, prints as portrait.
        sb.append("方向     : ").append(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE ? "横屏" : "竖屏")
                .append("   dp=").append(cfg.screenWidthDp).append("x").append(cfg.screenHeightDp).append(NL);
        sb.append(NL);

        sb.append("== 生命周期 / 权限 ==").append(NL);
        sb.append("onCreate 次数: ").append(coldStart).append(NL);
        sb.append("onResume  : ").append(resumeCount).append(" 次   onPause: ").append(pauseCount).append(" 次").append(NL);
        sb.append("相机权限  : ").append(cameraState()).append(NL);
        sb.append("进程 PID  : ").append(android.os.Process.myPid()).append(NL);

        // ---- API 门控 + WebView 探针 ----
        appendApiGates(sb);
        appendWebProbe(sb);

        // The text is set before the probe starts, so the placeholder lines are visible while the
        // WebView loads.
        infoView.setText(sb.toString());
        // 紧接着排队跑 WebView 引擎探针，结果回来后由 evaluateJavascript 回调再次 refresh() 补写
        ensureWebProbe();
    }

    // ====== 本机能力体检：API 门控 ======
    private void appendApiGates(StringBuilder sb) {
        // gate() compares the running device's API level with each requirement; the targetSdk
        // lines below compare the app's declared target instead, which decides whether the newer
        // behaviour applies to this app.
        int sdk = Build.VERSION.SDK_INT;
        ApplicationInfo ai = getApplicationInfo();
        int target = ai.targetSdkVersion;
        sb.append(NL);
        sb.append("== 能力体检 · API 门控（本机 API ").append(sdk)
                .append(" / targetSdk ").append(target).append("）==").append(NL);
        gate(sb, "通知渠道 NotificationChannel", 26, sdk);
        gate(sb, "后台执行限制（后台 Service/广播）", 26, sdk);
        gate(sb, "分区存储 Scoped Storage", 29, sdk);
        gate(sb, "深色模式 Dark Mode", 29, sdk);
        gate(sb, "动态取色 Material You", 31, sdk);
        gate(sb, "POST_NOTIFICATIONS 运行时权限", 33, sdk);
        gate(sb, "前台服务类型 FGS types", 34, sdk);
        gate(sb, "边到边强制 Edge-to-Edge", 35, sdk);
        sb.append("targetSdk 提示 : target=").append(target).append(" / min=").append(ai.minSdkVersion).append(NL);
        sb.append("  · 边到边强制    : ").append(target >= 35 ? "已启用（API35 设备强制，未适配会顶到状态栏/手势区）" : "未启用").append(NL);
        sb.append("  · 前台服务类型  : ").append(target >= 34 ? "已启用（API34+ 启动 FGS 必须声明类型）" : "未启用").append(NL);
        sb.append("  · 通知运行时权限: ").append(target >= 33 ? "已启用（API33+ 需运行时申请 POST_NOTIFICATIONS）" : "未启用").append(NL);
        sb.append("  · 分区存储      : ").append(target >= 29 ? "已启用（默认分区存储，共享目录走 MediaStore/SAF）" : "未启用").append(NL);
    }

    private void gate(StringBuilder sb, String name, int need, int sdk) {
        // Equal levels count as available; on API 31 a feature needing 33 prints the ✗ line.
        sb.append(sdk >= need ? "✓ 可用   " : "✗ 不可用 ").append(name)
                .append("（需 API ").append(need).append("+）").append(NL);
    }

    // ====== WebView 引擎能力探针 ======
    // WebView 设成 1dp 且 alpha=0，界面上看不见，只用作数据源。

    private void appendWebProbe(StringBuilder sb) {
        sb.append(NL);
        sb.append("== 能力体检 · WebView ==").append(NL);
        // States 0 and 1 both show placeholders; only state 2 shows stored data.
        if (webProbeState != 2) {
            sb.append("UA       : 探测中…").append(NL);
            sb.append("JS 能力  : 探测中…（WebView 初始化 + 执行探测脚本）").append(NL);
            return;
        }
        // 探针已完成
        sb.append("UA       : ").append(webProbeUa == null ? "(未知)" : webProbeUa).append(NL);
        if (webProbeResult == null) {
            sb.append("JS 能力  : 未执行").append(NL);
            return;
        }
        sb.append(webProbeResult);
    }

    /** refresh 末尾调用：把 WebView 懒加进 UI；用 1dp + 透明隐藏。 */
    private void ensureWebProbe() {
        // Runs at most once per activity instance: the state leaves 0 here and never returns to
        // it, so every later refresh returns at once.
        if (webProbeState != 0 || rootView == null) return;
        // Set before the WebView is created, so the nested refresh on the failure path below does
        // not try again.
        webProbeState = 1;
        try {
            webView = new WebView(this);
            // 完全透明；仍会执行 JS 和 onPageFinished。
            webView.setAlpha(0f);
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true);
            // 页面加载完成后执行探针（UA 在 runWebProbeJs 里取）
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    runWebProbeJs(view);
                }
            });
            // 1dp × 1dp + alpha=0：界面上不可见。
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(1), dp(1));
            rootView.addView(webView, lp);
            // about:blank needs no network; the end of its load fires onPageFinished, which runs
            // the probe.
            webView.loadUrl("about:blank");
            // 兜底：如果 about:blank 没触发 onPageFinished，4 秒后强制探测一次
            webView.postDelayed(new Runnable() {
                public void run() {
                    // Skips the forced run if the probe already finished or started, or if
                    // onDestroy has released the WebView.
                    if (webProbeState == 1 && !webProbeQueried && webView != null) {
                        Log.w(TAG, "webview onPageFinished 未触发，强制探测");
                        runWebProbeJs(webView);
                    }
                }
            }, 4000);
        } catch (Throwable t) {
            // Any failure while creating or configuring the WebView goes straight to the finished
            // state with an error line, so the report stops showing "探测中".
            webProbeState = 2;
            webProbeUa = null;
            webProbeResult = "WebView 不可用: " + t + NL;
            Log.e(TAG, "webview_init_failed", t);
            // This nested refresh re-renders the report with the error; the outer refresh has
            // already set its text, so the nested output is what stays on screen.
            refreshWebProbeText();
        }
    }

    private void runWebProbeJs(WebView view) {
        // The flag is set before any work, so a second or re-entrant call is ignored.
        if (webProbeQueried) return;
        webProbeQueried = true;
        // 必须在 UI 线程取 UA
        try {
            webProbeUa = view.getSettings().getUserAgentString();
        } catch (Throwable t) {
            webProbeUa = "(读取失败: " + t + ")";
        }
        try {
            // The script wraps every check in try/catch, so a missing feature yields false instead
            // of aborting; async and dynamic import are compiled through new Function so
            // unsupported syntax becomes a catchable error, and the CSS checks return false when
            // CSS.supports is absent. The results come back as one JSON string.
            view.evaluateJavascript(PROBE_JS, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String raw) {
                    // The callback runs on the UI thread, so it can update views directly; the
                    // following refresh sees state 2 and prints the result, and its ensureWebProbe
                    // call returns early, which ends the cycle.
                    webProbeResult = parseProbeResult(raw);
                    webProbeState = 2;
                    Log.i(TAG, "webview_probe_done");
                    if (statusView != null) {
                        statusView.setText("能力体检完成");
                    }
                    refresh();
                }
            });
        } catch (Throwable t) {
            // A synchronous failure still moves to state 2, so the error line replaces the
            // placeholders.
            webProbeResult = "JS 执行失败: " + t + NL;
            webProbeState = 2;
            refresh();
        }
    }

    /**
     * 把 evaluateJavascript 返回的 JSON 字符串解析成人类可读的"✓/✗ 标签"行。
     * 结果已为 String，可能是 `"{...}"`（带引号），也可能是 `{...}`；先去引号再 JSON 解析。
     */
    private String parseProbeResult(String raw) {
        // Treats both a missing value and the text null as failure.
        if (raw == null || "null".equals(raw)) {
            return "JS 能力  : 探测失败（evaluateJavascript 返回 null）" + NL;
        }
        try {
            // evaluateJavascript 可能把 String 结果再 JSON 字符串化（双引号包裹、内部转义），
            // 也可能直接返回裸字符串。统一走 JSONTokener 都能处理。
            Object v = new JSONTokener(raw).nextValue();
            // For a quoted JSON string, nextValue unwraps it to the inner object text; when raw is
            // already an object literal, nextValue yields a JSONObject, not a String, and raw
            // itself is parsed.
            String jsonStr = (v instanceof String) ? (String) v : raw;
            JSONObject o = new JSONObject(jsonStr);
            StringBuilder b = new StringBuilder();
            int hit = 0;
            for (int i = 0; i < PROBE_KEYS.length; i++) {
                // Keys missing from the result count as unsupported.
                boolean ok = o.optBoolean(PROBE_KEYS[i], false);
                if (ok) hit++;
                b.append(ok ? "✓ 支持   " : "✗ 不支持 ").append(PROBE_LABELS[i]).append(NL);
            }
            // With 12 keys true out of 16, this prints "12/16 项支持".
            b.append("小结     : ").append(hit).append('/').append(PROBE_KEYS.length).append(" 项支持").append(NL);
            return b.toString();
        } catch (Throwable t) {
            // Any parse error returns the error together with the raw text, so the failing output
            // can be inspected on screen.
            return "JS 能力  : 结果解析失败 " + t + NL + "原始返回: " + raw + NL;
        }
    }

    /** infoView 已就绪时刷新信息区 */
    private void refreshWebProbeText() {
        // Re-renders only once the text view exists; otherwise the stored result waits for the
        // next refresh.
        if (infoView != null) refresh();
    }

    private String join(String[] a) {
        // Null and empty both print "(空)", so the two cases look the same.
        if (a == null || a.length == 0) return "(空)";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            // {"arm64-v8a","armeabi-v7a"} becomes "arm64-v8a, armeabi-v7a".
            if (i > 0) b.append(", ");
            b.append(a[i]);
        }
        return b.toString();
    }

    private String nativeSummary() {
        // Any Throwable from the Probe calls becomes a "加载失败" line instead of breaking refresh.
        try {
            int bits = Probe.nativeBits();
            int arch = archCode();
            return "libfind5probe.so -> " + bits + " 位 / " + abiName(arch)
                    + "（archCode=" + arch + "）";
        } catch (Throwable t) {
            return "加载失败: " + t;
        }
    }

    /**
     * If the fallback throws too, the exception propagates to nativeSummary or logSummary, which
     * both catch it.
     */
    private int archCode() {
        // 兼容旧库：如果 so 里没 nativeArchCode2 就退回 nativeArchCode
        try { return Probe.nativeArchCode2(); }
        catch (Throwable t) { return Probe.nativeArchCode(); }
    }

    private static String abiName(int code) {
        // Codes outside these four print "unknown"; nativeSummary still shows the raw number.
        switch (code) {
            case 8:  return "arm64-v8a";
            case 7:  return "armeabi-v7a";
            case 64: return "x86_64";
            case 1:  return "x86";
            default: return "unknown";
        }
    }

    private String cameraState() {
        // Checked again on every refresh, so a change made in system settings shows after the next
        // onResume.
        int g = checkSelfPermission(android.Manifest.permission.CAMERA);
        return g == PackageManager.PERMISSION_GRANTED ? "已授予" : "未授予";
    }

    private void requestCamera() {
        // 100 is the request code; onRequestPermissionsResult does not check it, and this is the
        // only request made.
        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is cancelled, is reported as refused.
        boolean ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        statusView.setText("相机权限: " + (ok ? "已授予" : "被拒绝"));
        Log.i(TAG, "camera_permission granted=" + ok);
        refresh();
    }

    private void hogMemory() {
        try {
            // 4M 个 long = 32 MB
            hogs.add(new long[4 * 1024 * 1024]);
            statusView.setText("已再分配 32 MB，累计 " + (hogs.size() * 32) + " MB");
        } catch (OutOfMemoryError oom) {
            statusView.setText("OOM：堆到上限，已占 " + (hogs.size() * 32) + " MB");
            Log.e(TAG, "OOM at " + (hogs.size() * 32) + " MB", oom);
        }
        Log.i(TAG, "hog_mb=" + (hogs.size() * 32));
        // Refresh so the heap and pressure lines reflect the new allocation.
        refresh();
    }

    private void showWebViewUa() {
        // 没有探针 WebView 时临时创建一个来读 UA，读完即销毁。
        try {
            String ua;
            // Reuses the probe WebView when it exists, so no second instance is created.
            if (webView != null) {
                ua = webView.getSettings().getUserAgentString();
            } else {
                WebView wv = new WebView(this);
                ua = wv.getSettings().getUserAgentString();
                wv.destroy();
            }
            statusView.setText("WebView UA 已追加到信息区底部");
            Log.i(TAG, "webview_ua=" + ua);
            // Refresh first, then append: refresh replaces the whole text, so appending before it
            // would lose the UA block, which disappears again at the next refresh.
            refresh();
            // 在信息区末尾追加一条
            infoView.append(NL + "== WebView UA（手动读取）==" + NL + ua + NL);
        } catch (Throwable t) {
            statusView.setText("WebView 初始化失败: " + t);
        }
    }

    private void logSummary(String phase) {
        ApplicationInfo ai = getApplicationInfo();
        // -1 marks values that could not be read; if either call throws, both end up as -1.
        int bits = -1, arch = -1;
        try { bits = Probe.nativeBits(); arch = archCode(); } catch (Throwable e) { bits = -1; }
        Log.i(TAG, phase
                + " cold_start=" + coldStart
                + " sdk=" + Build.VERSION.SDK_INT
                + " model=" + Build.MODEL
                + " abis=" + join(Build.SUPPORTED_ABIS)
                + " is64=" + android.os.Process.is64Bit()
                + " native_dir=" + ai.nativeLibraryDir
                + " so_bits=" + bits
                + " so_arch=" + arch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeCount++;
        Log.i(TAG, "onResume #" + resumeCount
                + " orientation=" + (getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE ? "land" : "port"));
        // Also runs right after onCreate, so the report is built twice at start; the second pass
        // shows resumeCount 1.
        if (infoView != null) refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No refresh follows, so the pause count on screen updates only at the next refresh,
        // normally the following onResume.
        pauseCount++;
        Log.i(TAG, "onPause #" + pauseCount);
    }

    @Override
    protected void onDestroy() {
        // Detaches the view from the layout before destroying it; the try keeps a failure there
        // from blocking super.onDestroy.
        if (webView != null) {
            try {
                if (rootView != null) rootView.removeView(webView);
                webView.destroy();
            } catch (Throwable ignored) {}
            // Nulled so the delayed fallback runnable finds no WebView.
            webView = null;
        }
        super.onDestroy();
    }

    private int dp(int dpValue) {
        float d = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest: at density 1.5, dp(1) is 2 and dp(10) is
        // 15.
        return (int) (dpValue * d + 0.5f);
    }
}
