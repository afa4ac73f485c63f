/*
 * Registers the app with CrashReport for uncaught exceptions when the process starts, and provides
 * the storage-permission check used to decide on listing external sounds.
 */
package de.welverio.ringtones;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import de.welverio.tools.CrashReport;

public class TheApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.registerForUncaughtExceptions(this);
    }

    /**
     * Reports whether READ_EXTERNAL_STORAGE is currently granted. The picker combines this with
     * its saved preference.
     */
    static public boolean hasStoragePermission(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)
                       == PackageManager.PERMISSION_GRANTED;
    }

}
