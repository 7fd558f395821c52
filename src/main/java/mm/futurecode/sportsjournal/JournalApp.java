/*
 * Starts Firebase with the app. On a device FirebaseInitProvider does this first and the call
 * returns the app it made; Robolectric starts no providers, so here this call makes it.
 */
package mm.futurecode.sportsjournal;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public final class JournalApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }
}
