/*
 * The app's launcher: creates the update checker and forwards the lifecycle to it, and schedules
 * the licence sync. Its one menu item runs the interactive update check that failure notices point
 * the user to.
 */
package com.melvenex.hotspot;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Locale;

public final class MainActivity extends Activity {
    private AppUpdates updates;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // This screen has no busy work, so an update prompt or install may always interrupt it.
        updates = new AppUpdates(this, () -> true, () -> "ar".equals(Locale.getDefault().getLanguage()));
        LicenseSync.schedule(this);
    }

    @Override protected void onStart() { super.onStart(); updates.opened(); }

    @Override protected void onResume() { super.onResume(); updates.resume(true); }

    @Override protected void onPause() { updates.pause(); super.onPause(); }

    @Override protected void onDestroy() { updates.close(); super.onDestroy(); }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Check for updates");
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        updates.check(true);
        return true;
    }
}
