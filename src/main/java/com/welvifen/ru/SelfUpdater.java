/*
 * Checks the manifest for a newer launcher build, downloads its APK into the cache, and hands it
 * to the system installer. isAvailable compares the manifest version with the installed
 * versionCode. downloadAndVerify fetches the file with ResumableDownloader, then checks the
 * package name, exact version and signing certificate set against the installed app; its result is
 * the file to pass to openSystemInstaller. When installs from unknown sources are not allowed,
 * openSystemInstaller opens that settings screen and returns false, so the caller has to call it
 * again once the user allows it.
 */
package com.welvifen.ru;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class SelfUpdater {
    /**
     * Holds the application context, so no activity is retained, and every startActivity call
     * needs FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;

    SelfUpdater(Context context) {
        this.context = context.getApplicationContext();
    }

    long installedVersionCode() throws Exception {
        return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0)
                .getLongVersionCode();
    }

    /**
     * True only for a strictly greater version; a manifest without a launcher entry never offers
     * an update.
     */
    boolean isAvailable(SignedManifest manifest) throws Exception {
        return manifest.launcher != null
                && manifest.launcher.version > installedVersionCode();
    }

    File downloadAndVerify(SignedManifest.Artifact artifact,
                           ResumableDownloader.Progress progress) throws Exception {
        File directory = new File(context.getCacheDir(), "reborn-launcher");
        AtomicFiles.ensureDirectory(directory);
        // The version in the file name keeps different builds from resuming each other's .part
        // files.
        File apk = new File(
                directory,
                "CABAL_RU_CBT_" + artifact.version + ".apk");
        ResumableDownloader.download(artifact, apk, progress);
        PackageManager packageManager = context.getPackageManager();
        PackageInfo archive = packageManager.getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        // A null result means the package manager could not parse the archive; the version must
        // equal exactly what the manifest announced.
        if (archive == null
                || !"com.welvifen.ru".equals(archive.packageName)
                || archive.getLongVersionCode() != artifact.version) {
            throw new SecurityException(
                    "Новый APK имеет неверный package/versionCode");
        }
        PackageInfo installed = packageManager.getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // The sets are compared whole, so an extra or a missing certificate on either side fails.
        if (!certificateDigests(archive).equals(certificateDigests(installed))) {
            throw new SecurityException("Новый APK подписан другим ключом");
        }
        return apk;
    }

    boolean openSystemInstaller(File apk) throws Exception {
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + context.getPackageName()));
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settings);
            return false;
        }

        // Only the file name goes into the URI; the installer reads the file through the provider
        // for this authority, using the read grant added below.
        Uri uri = new Uri.Builder()
                .scheme("content")
                .authority("com.welvifen.ru.reborn.update-apk")
                .appendPath(apk.getName())
                .build();
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        install.setData(uri);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);
        return true;
    }

    /**
     * With multiple signers the current signer set is used, and with a single signer its whole
     * certificate history is used. Each certificate becomes a lowercase hex SHA-256 string, and a
     * SigningInfo that is absent throws.
     */
    private static Set<String> certificateDigests(PackageInfo packageInfo) throws Exception {
        if (packageInfo.signingInfo == null) {
            throw new SecurityException("В APK отсутствует SigningInfo");
        }
        Signature[] signatures = packageInfo.signingInfo.hasMultipleSigners()
                ? packageInfo.signingInfo.getApkContentsSigners()
                : packageInfo.signingInfo.getSigningCertificateHistory();
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures) {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray());
            StringBuilder builder = new StringBuilder(64);
            for (byte b : digest) {
                builder.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            }
            result.add(builder.toString());
        }
        return result;
    }
}
