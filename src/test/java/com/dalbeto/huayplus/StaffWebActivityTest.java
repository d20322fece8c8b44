package com.dalbeto.huayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StaffWebActivityTest {
    private final List<String> reported = new ArrayList<>();

    static ActivityController<StaffWebActivity> open(Intent i) {
        return Robolectric.buildActivity(StaffWebActivity.class, i).setup();
    }

    /** Calls HuayPlusApp.name(args) as the page would. */
    static Object call(Activity a, String name, Object... args) throws Exception {
        Object bridge = shadowOf(Start.web(a)).getJavascriptInterface("HuayPlusApp");
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until done holds, while other threads work. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the bridge's next reply to the page. */
    static String reply(Activity a) throws InterruptedException {
        ShadowWebView w = shadowOf(Start.web(a));
        await(() -> w.getLastEvaluatedJavascript() != null);
        String js = w.getLastEvaluatedJavascript();
        ReflectionHelpers.setField(w, "lastEvaluatedJavascript", null);
        return js;
    }

    static String hp(String cb, boolean ok, String data) {
        return "window.__hp&&window.__hp(" + JSONObject.quote(cb) + "," + ok + "," + JSONObject.quote(data) + ")";
    }

    private StaffWebActivity handoff(String path) {
        HuayDeviceModule.host = reported::add;
        return open(new Intent().putExtra("path", path)).get();
    }

    private static void visit(Activity a, String url) {
        WebView web = Start.web(a);
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, url, false);
    }

    @After
    public void dropHost() {
        HuayDeviceModule.host = null;
    }

    @Test
    public void freshLaunchLoadsStaffWithAppUserAgent() {
        WebView web = Start.web(open(new Intent()).get());
        assertEquals("https://staff-portal.example/staff", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" HuayPlusApp/2.0.13"));
        web = Start.web(open(new Intent().putExtra("sub", true)).get());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" HuayPlusApp/2.0.13 HuayPlusSub"));
        web = Start.web(open(new Intent().putExtra("path", "tickets")).get());
        assertEquals("https://staff-portal.example/staff", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void handoffOpensPathClearsHistoryAndReportsHowItEnds() {
        StaffWebActivity a = handoff("/tickets");
        WebView web = Start.web(a);
        assertEquals("https://staff-portal.example/tickets", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "https://staff-portal.example/staff/x");
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        client.onPageFinished(web, "https://staff-portal.example/tickets");
        assertTrue(shadowOf(web).wasClearHistoryCalled());

        visit(a, "https://staff-portal.example/staff/sales");
        assertTrue(reported.isEmpty());
        visit(a, "https://staff-portal.example/staff?handoff=expired");
        assertTrue(a.isFinishing());
        visit(handoff("/x"), "https://staff-portal.example/staff");
        assertEquals(List.of("expired", "logout"), reported);
    }

    @Test
    public void handoffClosedOtherwiseReportsClosedOnce() {
        HuayDeviceModule.host = reported::add;
        ActivityController<StaffWebActivity> c = open(new Intent().putExtra("path", "/tickets"));
        c.get().finish();
        c.pause().stop().destroy();
        ActivityController<StaffWebActivity> told = open(new Intent().putExtra("path", "/tickets"));
        visit(told.get(), "https://staff-portal.example/staff");
        told.pause().stop().destroy();
        assertEquals(List.of("closed", "logout"), reported);
    }

    @Test
    public void linksCloseStayOrLeave() {
        StaffWebActivity a = open(new Intent()).get();
        WebView web = Start.web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://STAFF-portal.example/staff/sales")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/help")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(a.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://staff-portal.example/c/42")));
        assertTrue(a.isFinishing());
        StaffWebActivity b = open(new Intent()).get();
        WebView other = Start.web(b);
        assertTrue(shadowOf(other).getWebViewClient()
                .shouldOverrideUrlLoading(other, request("https://staff-portal.example/login")));
        assertTrue(b.isFinishing());
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        StaffWebActivity main = open(new Intent()).get();
        shadowOf(Start.web(main)).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(Start.web(main)).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(Start.web(main)).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());

        StaffWebActivity sub = open(new Intent().putExtra("sub", true).putExtra("path", "/x")).get();
        sub.onBackPressed();
        assertTrue(sub.isFinishing());

        StaffWebActivity handoff = handoff("/x");
        handoff.onBackPressed();
        assertTrue(shadowOf(handoff).isTaskMovedToBack());
        assertFalse(handoff.isFinishing());
    }

    @Test
    public void pauseFlushesCookies() {
        int[] flushes = {0};
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager",
                new RoboCookieManager() { @Override public void flush() { flushes[0]++; } });
        open(new Intent()).pause();
        assertEquals(1, flushes[0]);
    }

    @Test
    public void bridgeVersionPushTokenShareOpenAndLogout() throws Exception {
        StaffWebActivity a = open(new Intent()).get();
        assertEquals("2.0.13", call(a, "version"));

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        call(a, "pushToken", "t1");
        assertEquals(hp("t1", true, token), reply(a));

        call(a, "share", "ticket 42");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("ticket 42", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        call(a, "openExternal", "https://example.org/x");
        assertEquals(Uri.parse("https://example.org/x"), shadowOf(a).getNextStartedActivity().getData());

        NotificationManager nm = a.getSystemService(NotificationManager.class);
        nm.notify(1, new Notification.Builder(a, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        call(a, "loggedOut");
        assertEquals(0, shadowOf(nm).size());
        assertTrue(a.isFinishing());
    }
}
