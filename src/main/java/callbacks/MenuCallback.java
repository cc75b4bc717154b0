package callbacks;

import app.model.MenuItemSink;

public interface MenuCallback {
    /**
     * All sign-in fields arrive as strings, socialType included, exactly as given to the sign-in.
     */
    void onSignInResult(String userId, String password, String socialType, String socialInfo, String sessionId, MenuItemSink user);
}
