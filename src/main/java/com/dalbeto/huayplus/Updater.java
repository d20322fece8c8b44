/*
 * Fetches a replacement APK over HTTP into the app cache, checks it against the running app, and
 * hands it to the platform PackageInstaller. download writes to a .part file and renames it to the
 * path file() returns only after the transfer ends; verify reads that archive's package name,
 * signers and version code; install streams it into a session and commits it with a broadcast
 * PendingIntent. The steps share only the cache file and install does no checks of its own, so
 * verify has to run between download and install. download blocks on network I/O, which Android
 * forbids on the main thread.
 */
package com.dalbeto.huayplus;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Downloads the update APK, verifies it and installs it via PackageInstaller.
 */
final class Updater {

    /**
     * Action of the install result broadcast; a receiver has to filter on it, and the intent is
     * limited to this package.
     */
    static final String ACTION_STATUS = "com.dalbeto.huayplus.INSTALL_STATUS";

    interface Progress { void on(long done, long total); }

    static File file(Context c) { return new File(c.getCacheDir(), "update.apk"); }

    /** Download url → cache file, reporting progress. Throws on HTTP/IO failure. */
    static File download(Context c, String url, Progress cb) throws IOException {
        File out = file(c);
        File tmp = new File(c.getCacheDir(), "update.apk.part");
        // Timeouts are 15 s to connect and 30 s for each read.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("User-Agent", "HuayPlus-Updater");
        try {
            // Any status other than 200, redirects included, throws, e.g. "http_404".
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("http_" + conn.getResponseCode());
            // This is -1 when the server sends no length, and then the completeness check below is
            // skipped.
            long total = conn.getContentLengthLong();
            long done = 0;
            try (InputStream in = conn.getInputStream();
                 OutputStream os = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int n; long last = 0;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n); done += n;
                    long now = System.currentTimeMillis();
                    // Progress is reported at most every 150 ms; the call after the loop always
                    // reports the final count.
                    if (now - last > 150) { cb.on(done, total); last = now; }
                }
            }
            cb.on(done, total);
            // A short transfer throws here and leaves update.apk untouched.
            if (total > 0 && done != total) throw new IOException("incomplete");
        } finally { conn.disconnect(); }
        // Any previous update.apk is removed first so the rename target is free.
        if (out.exists()) out.delete();
        if (!tmp.renameTo(out)) throw new IOException("rename");
        return out;
    }

    /** Same package + same signing key + strictly newer versionCode, or throw. */
    static void verify(Context c, File apk) throws IOException {
        PackageManager pm = c.getPackageManager();
        // API 28 and later read signing certificates; older releases read the legacy signatures.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), flags);
        // getPackageArchiveInfo returns null when the archive cannot be parsed.
        if (info == null || !c.getPackageName().equals(info.packageName))
            throw new IOException("wrong_app");
        try {
            PackageInfo self = pm.getPackageInfo(c.getPackageName(), flags);
            // Arrays.equals compares the signer arrays element by element and in order.
            if (!Arrays.equals(sigs(self), sigs(info))) throw new IOException("wrong_signature");
            // The archive must be strictly newer: installed 41 and archive 41 gives "not_newer".
            if (version(info) <= version(self))
                throw new IOException("not_newer");
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to find our own package info becomes an IOException too, so callers handle
            // one exception type.
            throw new IOException("self");
        }
    }

    // getLongVersionCode needs API 28; older releases only have the int versionCode.
    @SuppressWarnings("deprecation")
    private static long version(PackageInfo p) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
    }

    private static Signature[] sigs(PackageInfo p) {
        // Falls back to signatures when signingInfo is null.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && p.signingInfo != null
                ? p.signingInfo.getApkContentsSigners() : p.signatures;
    }

    /** Commit the APK to a PackageInstaller session; the result is broadcast as ACTION_STATUS. */
    static void install(Context c, File apk) throws IOException {
        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        p.setAppPackageName(c.getPackageName());
        // On API 31 and later this asks for a silent update; the system can still require a
        // prompt, reported through the status broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        // The session id also serves as the PendingIntent request code, giving each session its
        // own PendingIntent.
        int id = installer.createSession(p);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream os = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                // fsync flushes the staged bytes to storage before commit reads them.
                session.fsync(os);
            } catch (IOException e) {
                // A session that could not be written is dropped with its staged data.
                session.abandon();
                throw e;
            }
            PendingIntent cb = PendingIntent.getBroadcast(c, id,
                    new Intent(ACTION_STATUS).setPackage(c.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            // commit returns at once; the result arrives later as the ACTION_STATUS broadcast.
            session.commit(cb.getIntentSender());
        }
    }
}
