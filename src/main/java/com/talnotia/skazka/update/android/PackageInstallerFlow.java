/*
 * Installs a verified APK through a PackageInstaller session when no installer activity takes
 * the content URI. The file is written in chunks with the gate checked between them, then the
 * session is committed with a mutable broadcast of the given status intent, so the installer can
 * add its status extras. A failure before the commit abandons the session.
 */
package com.talnotia.skazka.update.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.update.UpdateManifest;

import java.io.File;
import java.io.FileInputStream;

final class PackageInstallerFlow {
    private PackageInstallerFlow() {
    }

    static void launch(Activity activity, File apk, UpdateManifest manifest, Intent status,
                       HttpTransferClient.Gate gate) throws Exception {
        var installer = activity.getPackageManager().getPackageInstaller();
        var params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(manifest.packageName());
        params.setSize(manifest.size());
        var sessionId = installer.createSession(params);
        try (var session = installer.openSession(sessionId)) {
            try (var input = new FileInputStream(apk);
                 var output = session.openWrite("base.apk", 0, manifest.size())) {
                var chunk = new byte[64 * 1024];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    gate.check();
                    output.write(chunk, 0, read);
                }
                session.fsync(output);
            }
            gate.check();
            // The request code is the install request, so each attempt keeps its own broadcast.
            var callback = PendingIntent.getBroadcast(activity,
                    status.getIntExtra(UpdateInstallReceiver.EXTRA_REQUEST, 0), status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(callback.getIntentSender());
        } catch (Exception exception) {
            installer.abandonSession(sessionId);
            throw exception;
        }
    }
}
