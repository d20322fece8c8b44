package com.dalbeto.huayplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the launcher would, with Robolectric as its host, and prints what the staff
 * screen loaded; then, as a host app, opens a hand-off, closes it and prints the reason it gets.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dalbeto.huayplus");
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        WebView web = web(Robolectric.buildActivity(main, launch).setup().get());
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("user agent: " + web.getSettings().getUserAgentString());

        HuayDeviceModule.host = reason -> System.out.println("hand-off reported: " + reason);
        ActivityController<StaffWebActivity> handoff = Robolectric.buildActivity(
                StaffWebActivity.class, new Intent(launch).putExtra("path", "/tickets")).setup();
        System.out.println("hand-off loaded: " + shadowOf(web(handoff.get())).getLastLoadedUrl());
        handoff.get().finish();
        handoff.pause().stop().destroy();
    }

    static WebView web(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }
}
