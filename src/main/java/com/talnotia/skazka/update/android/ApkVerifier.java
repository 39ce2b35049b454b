/*
 * Checks a downloaded APK against the manifest it was fetched for before anything installs,
 * imports or exports it: the exact size and SHA-256, then the package, version code and minimum
 * SDK read from the archive itself, and the signing certificate when the manifest names one.
 */
package com.talnotia.skazka.update.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.talnotia.skazka.update.Hashing;
import com.talnotia.skazka.update.UpdateManifest;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HexFormat;

final class ApkVerifier {
    private ApkVerifier() {
    }

    static void verify(Context context, File apk, UpdateManifest manifest) throws IOException {
        // The length is compared first, so a truncated or oversized file is refused before it is
        // hashed.
        if (!apk.isFile() || apk.length() != manifest.size()
                || !Hashing.sha256(apk.toPath()).equals(manifest.sha256()))
            throw new IOException("APK does not match the published digest");
        var signer = manifest.signerSha256();
        var info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(),
                signer.isEmpty() ? 0 : PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || !manifest.packageName().equals(info.packageName)
                || info.getLongVersionCode() != manifest.versionCode()
                || info.applicationInfo == null || info.applicationInfo.minSdkVersion != manifest.minSdk())
            throw new IOException("APK identity differs from the manifest");
        if (signer.isEmpty()) return;
        if (info.signingInfo == null) throw new IOException("APK signer unavailable");
        for (Signature signature : info.signingInfo.getApkContentsSigners()) {
            try {
                if (HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(signature.toByteArray())).equals(signer)) return;
            } catch (java.security.NoSuchAlgorithmException exception) {
                throw new IOException(exception);
            }
        }
        throw new IOException("APK signer differs from the manifest");
    }
}
