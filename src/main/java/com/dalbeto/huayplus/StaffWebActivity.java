/*
 * Hosts the staff site in a WebView and exposes a HuayPlusApp object to page scripts. Most of its
 * calls take a callback id and answer later through reply, which runs window.__hp(cb, ok, data) in
 * the page. onCreate picks between a normal launch into /staff and a hand-off launch at a given
 * root path, and the WebViewClient keeps navigation on the site. In hand-off mode, landing on
 * /staff reports logout or expiry through HuayDeviceModule.emitStaff and finishes; any other
 * finish reports closed from onDestroy. A scan waits on one pending callback in scanCb, and
 * Bluetooth calls may wait for permission and are then replayed.
 */
package com.dalbeto.huayplus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * Hosts the staff web app in a WebView, with a native bridge for
 * QR scanning, Bluetooth printing, push tokens and sharing.
 */
public final class StaffWebActivity extends Activity {
    private WebView web;
    /**
     * Callback id of the scan in progress. It is cleared when the result arrives; if the page
     * starts another scan first, the old id is failed as cancelled and replaced.
     */
    private String scanCb;

    /**
     * Base URL with no trailing slash. Paths are appended to it directly, and onSite compares only
     * its scheme and authority.
     */
    static String site() {
        return "https://staff-portal.example";
    }

    /**
     * Request code for ScanActivity, checked in onActivityResult.
     */
    private static final int REQ_SCAN = 7401;

    // The call runs again once the Bluetooth permission has been granted.
    private static final int REQ_BT = 7403;
    /**
     * Only the latest retry is kept, and it runs once the permission is granted; a refusal answers
     * btCb instead.
     */
    private Runnable afterBt;
    /**
     * Callback id that is answered with a failure when the Bluetooth permission is refused.
     */
    private String btCb;

    /** Opened with a path to show (hand-off), not a fresh launch. */
    private boolean handoff = false;

    /**
     * True when launched with the "sub" extra. It keeps the open animation, tags the user agent
     * and makes back always finish.
     */
    private boolean sub = false;

    // Set once the staff exit has been reported.
    private boolean told = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(0xFFB91C1C);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFF5F5F4);

        Intent st = getIntent();
        sub = st.getBooleanExtra("sub", false);

        // Non-sub launches open with no transition animation.
        if (!sub) overridePendingTransition(0, 0);
        root.setFitsSystemWindows(true);
        setContentView(root);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // The appended tokens let the site recognise the app, and a sub launch.
        s.setUserAgentString(s.getUserAgentString() + " HuayPlusApp/2.0.13" + (sub ? " HuayPlusSub" : ""));
        // Cookies carry the site session, and onPause flushes them to storage.
        CookieManager.getInstance().setAcceptCookie(true);

        // Page scripts reach Bridge as window.HuayPlusApp, and only its @JavascriptInterface
        // methods are callable.
        web.addJavascriptInterface(new Bridge(), "HuayPlusApp");
        web.setWebChromeClient(new WebChromeClient());
        final String path = st.getStringExtra("path");
        // Only a path on the site can be handed off; it must start at the root.
        final String entry = path != null && path.startsWith("/") ? path : null;
        handoff = entry != null;
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // In hand-off mode, finishing a site page whose rest of URL does not contain
                // /staff clears the history, so back cannot return past the hand-off target. For
                // example, a path of /ticket/5 clears it and /staff/x does not.
                if (!handoff || url == null
                        || !url.startsWith(site()) || url.substring(site().length()).contains("/staff")) return;
                view.clearHistory();
            }

            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                // A hand-off screen watches for the site sending it to exactly /staff. A
                // handoff=expired query reports expired and anything else reports logout; told
                // stops onDestroy from also reporting closed.
                if (!handoff || url == null || !url.startsWith(site())) return;
                Uri u = Uri.parse(url);
                if (!"/staff".equals(u.getPath())) return;
                told = true;
                HuayDeviceModule.emitStaff(
                        "expired".equals(u.getQueryParameter("handoff")) ? "expired" : "logout");
                finish();
            }

            // Returning false lets the WebView load on-site links itself, while true means the
            // link was handled here.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (onSite(u)) {
                    // A null path counts as empty, which matches neither check below.
                    String p = u.getPath() == null ? "" : u.getPath();
                    // Login and customer pages close this screen instead.
                    if (p.equals("/login") || p.startsWith("/c")) {
                        finish();
                        return true;
                    }
                    return false;
                }
                // External links leave this WebView.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (Exception ignored) {
                    // no app can open it
                }
                return true;
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // A hand-off opens at the given path; otherwise the staff area.
        web.loadUrl(site() + (handoff ? entry : "/staff"));

        // From API 33 the back gesture reaches goBack through the dispatcher; older versions reach
        // it through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
    }

    /**
     * Compares the scheme and the host:port case-insensitively. String.valueOf turns a missing
     * part into "null", so it fails to match instead of throwing.
     */
    private static boolean onSite(Uri u) {
        Uri s = Uri.parse(site());
        return u != null && s.getScheme().equalsIgnoreCase(String.valueOf(u.getScheme()))
                && s.getAuthority().equalsIgnoreCase(String.valueOf(u.getAuthority()));
    }

    /**
     * Back walks the WebView history first. With none left, a sub screen closes, a hand-off screen
     * moves the task to the back and stays alive, and a normal launch closes.
     */
    private void goBack() {
        if (web != null && web.canGoBack()) web.goBack();
        else if (sub) finish();
        else if (handoff) moveTaskToBack(true);
        else finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushing on pause writes session cookies to storage so they outlast the process.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // Reports closed only for a non-sub hand-off that is really finishing and has not already
        // reported logout or expiry; a configuration change does not count.
        if (handoff && !sub && !told && isFinishing()) HuayDeviceModule.emitStaff("closed");
        if (web != null) web.destroy();
        super.onDestroy();
    }

    /**
     * Sends a result to the page, or nothing when no callback id was given. Both strings are
     * escaped by JSONObject.quote, e.g. cb 7 and data ok give
     * window.__hp&&window.__hp("7",true,"ok"). Posting to the view runs the script on the UI
     * thread even when a worker thread calls this.
     */
    private void reply(String cb, boolean ok, String data) {
        if (cb == null || web == null) return;
        String js = "window.__hp&&window.__hp(" + JSONObject.quote(cb)
                + "," + ok + "," + JSONObject.quote(data == null ? "" : data) + ")";
        web.post(() -> web.evaluateJavascript(js, null));
    }

    /**
     * Returns true below API 31 or when BLUETOOTH_CONNECT is granted. Otherwise it stores the
     * retry and callback, asks for the permission and returns false, so the caller stops and
     * waits.
     */
    private boolean bluetoothAllowed(String cb, Runnable retry) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) return true;
        afterBt = retry;
        btCb = cb;
        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQ_BT);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == REQ_BT && afterBt != null) {
            // The retry is taken and cleared before it runs, so a replayed call that needs
            // permission again can store a fresh one.
            Runnable r = afterBt;
            afterBt = null;
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) r.run();
            else reply(btCb, false, "ຕ້ອງອະນຸຍາດ Bluetooth");
        }
    }

    /**
     * Maps printer failure messages to user text by substring. A null message becomes "null" and
     * falls through to the generic text.
     */
    private static String btError(Exception e) {
        String m = String.valueOf(e.getMessage());
        if (m.contains("bluetooth_off")) return "ເປີດ Bluetooth ກ່ອນ";
        if (m.contains("no_bluetooth")) return "ເຄື່ອງນີ້ບໍ່ມີ Bluetooth";
        if (m.contains("no_printer")) return "ຍັງບໍ່ໄດ້ເລືອກເຄື່ອງພິມ";
        return "ເຊື່ອມເຄື່ອງພິມບໍ່ໄດ້ — ກວດວ່າເປີດເຄື່ອງພິມແລ້ວ";
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_SCAN) return;
        // scanCb is cleared first. A cancel, a missing intent or a missing value all answer the
        // stored callback with failure.
        String cb = scanCb;
        scanCb = null;
        String v = res == RESULT_OK && data != null ? data.getStringExtra("value") : null;
        if (v != null) reply(cb, true, v);
        else reply(cb, false, "ຍົກເລີກ");
    }

    private final class Bridge {
        @JavascriptInterface
        public String version() {
            // Returned synchronously, like currentPrinter; the other calls answer through reply or
            // not at all.
            return "2.0.13";
        }

        @JavascriptInterface
        public void scan(String cb) {
            // Interface calls arrive on a WebView background thread, so starting the activity and
            // changing scanCb move to the UI thread.
            runOnUiThread(() -> {
                if (scanCb != null) reply(scanCb, false, "ຍົກເລີກ");
                scanCb = cb;
                startActivityForResult(new Intent(StaffWebActivity.this, ScanActivity.class), REQ_SCAN);
            });
        }

        @JavascriptInterface
        public void print(String json, String cb) {
            runOnUiThread(() -> {
                // If permission has to be asked, the whole print call is repeated once it is
                // granted.
                if (!bluetoothAllowed(cb, () -> print(json, cb))) return;
                // Rendering and printing run on a new thread so the UI thread stays free, and the
                // bitmap is recycled even when printing throws.
                new Thread(() -> {
                    try {
                        // The saved printer width in pixels, or 384 when none is stored.
                        int w = Printer.prefs(StaffWebActivity.this).getInt("width", 384);
                        Bitmap bmp = TicketRenderer.render(new JSONObject(json), w);
                        try {
                            Printer.print(StaffWebActivity.this, bmp);
                        } finally {
                            bmp.recycle();
                        }
                        reply(cb, true, "ok");
                    } catch (Exception e) {
                        reply(cb, false, btError(e));
                    }
                }).start();
            });
        }

        @JavascriptInterface
        public void printers(String cb) {
            runOnUiThread(() -> {
                // Uses the same permission replay as print, then reads the bonded devices off the
                // UI thread and sends their string form.
                if (!bluetoothAllowed(cb, () -> printers(cb))) return;
                new Thread(() -> {
                    try {
                        reply(cb, true, Printer.bonded(StaffWebActivity.this).toString());
                    } catch (Exception e) {
                        reply(cb, false, btError(e));
                    }
                }).start();
            });
        }

        @JavascriptInterface
        public void selectPrinter(String address, String name, int width, String cb) {
            // Runs on the bridge thread and answers ok as soon as Printer.select returns.
            Printer.select(StaffWebActivity.this, address, name, width);
            reply(cb, true, "ok");
        }

        @JavascriptInterface
        public String currentPrinter() {
            // An empty string means no printer is chosen or reading it failed.
            try {
                JSONObject c = Printer.current(StaffWebActivity.this);
                return c == null ? "" : c.toString();
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public void forgetPrinter() {
            Printer.forget(StaffWebActivity.this);
        }

        @JavascriptInterface
        public void pushToken(String cb) {
            try {
                // The token arrives through a Task listener. A failed or null result, or an
                // exception while asking, answers with the same fixed error text.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
                    if (t.isSuccessful() && t.getResult() != null) reply(cb, true, t.getResult());
                    else reply(cb, false, "token");
                });
            } catch (Exception e) {
                reply(cb, false, "token");
            }
        }

        @JavascriptInterface
        public void share(String text) {
            runOnUiThread(() -> {
                // The chooser lets the user pick a target app, and an error starting it is
                // ignored.
                Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
                try {
                    startActivity(Intent.createChooser(i, "ແບ່ງປັນ"));
                } catch (Exception ignored) {
                }
            });
        }

        @JavascriptInterface
        public void openExternal(String url) {
            runOnUiThread(() -> {
                try {
                    // Opens the given URL with ACTION_VIEW; errors such as no app handling it are
                    // ignored.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                }
            });
        }

        @JavascriptInterface
        public void loggedOut() {
            // Clear every posted notification.
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Cancels this app's posted notifications from the bridge thread, then closes the
            // screen on the UI thread.
            if (nm != null) nm.cancelAll();
            runOnUiThread(StaffWebActivity.this::finish);
        }

        @JavascriptInterface
        public void listenOtp(String cb) {
        }

        @JavascriptInterface
        public void stopOtp() {
        }
    }
}
