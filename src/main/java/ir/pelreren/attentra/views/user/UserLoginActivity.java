package ir.pelreren.attentra.views.user;

import android.app.Activity;

/**
 * The sign-in screen, which a failed authentication opens. The sign-in itself is not in this code.
 */
public class UserLoginActivity extends Activity {
}
