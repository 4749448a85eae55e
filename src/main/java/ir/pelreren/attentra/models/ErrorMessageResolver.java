/*
 * Codes 400, 409 and 666 each get their own string resource; any other code gets the generic
 * operation error.
 */
package ir.pelreren.attentra.models;

import android.content.Context;

import ir.pelreren.attentra.R;

/**
 * Turns an error code that the server answered into a message for the user.
 */
public class ErrorMessageResolver {

    private final Context context;

    public ErrorMessageResolver(Context context) {
        this.context = context;
    }

    /**
     * Reads the text from the context's resources on each call, so it follows the current locale.
     */
    public String getMessage(int code) {
        switch (code) {
            case 400:
                return context.getString(R.string.error_bad_request);
            case 409:
                return context.getString(R.string.error_payment_stored);
            case 666:
                return context.getString(R.string.error_auth_fail);
            default:
                return context.getString(R.string.msg_OperationError);
        }
    }
}
