/*
 * Identity of one published APK: the package and version it installs, the device SDK it needs,
 * and the exact size, SHA-256 and URL of the file. The last field names the SHA-256 of the
 * signing certificate the APK must carry; an empty value leaves the signer to the system
 * installer, which refuses an update signed by another key.
 */
package com.talnotia.skazka.update;

/** Value describing one installable update artifact. */
public record UpdateManifest(int schema, String packageName, long versionCode, String versionName,
                             int minSdk, long size, String sha256, String apkUrl,
                             String signerSha256) {
    /**
     * Newer only when the code is above the installed one and the device meets minSdk.
     */
    public boolean isNewerThan(long installedCode, int sdk) {
        return versionCode > installedCode && minSdk <= sdk;
    }
}
