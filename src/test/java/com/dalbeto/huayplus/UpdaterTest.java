package com.dalbeto.huayplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void fails(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(IOException.class, call).getMessage());
    }

    @Test
    public void downloadWritesUpdateThroughPartFile() throws Exception {
        byte[] apk = new byte[200_000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            x.sendResponseHeaders(path.equals("/gone") ? 404 : 200, apk.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(apk, 0, path.equals("/short") ? apk.length / 2 : apk.length);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        List<long[]> progress = new ArrayList<>();
        try {
            fails("http_404", () -> Updater.download(app, base + "/gone", (d, t) -> {}));
            fails("incomplete", () -> Updater.download(app, base + "/short", (d, t) -> {}));
            assertFalse(Updater.file(app).exists());
            File out = Updater.download(app, base + "/update.apk", (d, t) -> progress.add(new long[]{d, t}));
            assertArrayEquals(apk, Files.readAllBytes(out.toPath()));
            assertEquals(Updater.file(app), out);
            assertArrayEquals(new long[]{apk.length, apk.length}, progress.get(progress.size() - 1));
            assertFalse(new File(app.getCacheDir(), "update.apk.part").exists());
        } finally {
            server.stop(0);
        }
    }

    private static SigningInfo signedBy(String hex) {
        SigningInfo s = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(s).setSignatures(new Signature[]{new Signature(hex)});
        return s;
    }

    @Test
    public void verifyWantsSameAppSameSignerNewerVersion() throws Exception {
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        self.signingInfo = signedBy("a1b2");
        self.setLongVersionCode(20013);
        File apk = new File(app.getCacheDir(), "update.apk");
        fails("wrong_app", () -> Updater.verify(app, apk));

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.signingInfo = signedBy("a1b2");
        info.setLongVersionCode(20014);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        fails("wrong_app", () -> Updater.verify(app, apk));
        info.packageName = app.getPackageName();
        info.signingInfo = signedBy("c3d4");
        fails("wrong_signature", () -> Updater.verify(app, apk));
        info.signingInfo = signedBy("a1b2");
        info.setLongVersionCode(20013);
        fails("not_newer", () -> Updater.verify(app, apk));
        info.setLongVersionCode(20014);
        Updater.verify(app, apk);
    }

    @Test
    public void installCommitsSessionAndStatusArrives() throws Exception {
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        List<Intent> status = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { status.add(i); }
        }, new IntentFilter(Updater.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
        Updater.install(app, apk);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, status.size());
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
    }
}
