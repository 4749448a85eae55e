/*
 * Writes the token and balance under "token" and "balance" in the private "user" preferences, and
 * builds a new User from them on each read.
 */
package ir.pelreren.attentra.models.datasource;

import android.content.Context;
import android.content.SharedPreferences;

import ir.pelreren.attentra.models.User;

/**
 * Keeps the one signed-in user on the device.
 */
public class UserStorage {

    private final SharedPreferences preferences;

    public UserStorage(Context context) {
        preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public User getUser() {
        User user = new User();
        user.setToken(preferences.getString("token", null));
        // With nothing stored, the token is null and the balance is "0".
        user.setBalance(preferences.getString("balance", "0"));
        return user;
    }

    public void editUser(User user) {
        // commit writes at once; each call overwrites both values.
        preferences.edit().putString("token", user.getToken()).putString("balance", user.getBalance()).commit();
    }
}
