/*
 * Static checks that throw SecurityException when update metadata or a downloaded package does not
 * match this app. metadata runs on the signed manifest before download; archive runs on the parsed
 * package after its hash has matched. Neither keeps any state.
 */
package com.welvifen.ru;

import java.net.URI;
import java.util.Set;

final class ApkUpdatePolicy {
    static void metadata(String expectedPackage, String installedPackage,
                         long versionCode, long size, String sha256, String url,
                         int minSdk) throws Exception {
        // The URL must use HTTPS to one fixed host on the default port, with no user info, query
        // or fragment, and its path must contain the version code: version 42 needs the
        // /apk/releases/42/ prefix before the fixed file name. The size must be from 1 byte to 1
        // GiB.
        URI uri = new URI(url);
        if (!expectedPackage.equals(installedPackage) || versionCode <= 0
                || size <= 0 || size > 1_073_741_824L
                || !sha256.matches("[0-9a-f]{64}") || minSdk < 1
                || !"https".equals(uri.getScheme())
                || !"apk-feed.launcher.updates.example".equals(uri.getHost())
                || uri.getUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443
                || uri.getFragment() != null || uri.getQuery() != null
                || !uri.getPath().equals("/apk/releases/" + versionCode
                + "/CABAL_Nevareth_Launcher.apk"))
            throw new SecurityException("APK_METADATA");
    }

    static void archive(String packageName, String archivePackage,
                        long manifestVersion, long archiveVersion,
                        long installedVersion, Set<String> installedSigners,
                        Set<String> archiveSigners, String manifestSigner)
            throws Exception {
        // Requires the same package, a manifest version equal to the archive version and above the
        // installed one, identical non-empty signer sets, and the manifest's certificate among
        // those signers.
        if (!packageName.equals(archivePackage)
                || manifestVersion != archiveVersion
                || archiveVersion <= installedVersion || installedSigners.isEmpty()
                || !installedSigners.equals(archiveSigners)
                || !installedSigners.contains(manifestSigner))
            throw new SecurityException("APK_IDENTITY");
    }
}
