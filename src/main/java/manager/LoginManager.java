package manager;

import app.dialog.AppConfig;

import android.content.Context;

/**
 * Tells whether a user is signed in, from the state that sign-in and logout store in AppConfig.
 */
public class LoginManager {
    private final Context context;

    private LoginManager(Context context) {
        this.context = context;
    }

    public static LoginManager getInstance(Context context) {
        // The application context keeps no activity alive. Every call makes a new instance that
        // stores nothing else.
        return new LoginManager(context.getApplicationContext());
    }

    public boolean isLoggedIn() {
        return AppConfig.getInstance().isLoggedIn(context);
    }
}
