/*
 * One run per launch: it reads the token and balance from system properties, opens the payment
 * list, and waits until either the list has an adapter or a toast has shown. It then prints the
 * text of each TextView in the window, parents before children, and the toast after them.
 */
package ir.pelreren.attentra;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import ir.pelreren.attentra.views.payment.PaymentIndexActivity;
import server.PaymentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, with the server stand-in and the user of -Dtoken and
 * -Dbalance, and prints the texts that the launcher screen and any toast show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the port from server_url, with the same token that is then stored for the user.
        PaymentServer server = new PaymentServer(new URL(app.getString(R.string.server_url)).getPort(), System.getProperty("token"));
        PaymentScreensTest.storeUser(app, System.getProperty("token"), System.getProperty("balance"));
        PaymentIndexActivity screen = Robolectric.buildActivity(PaymentIndexActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lsw_payment_list);
        // Stops at whichever comes first, a loaded list or an error toast.
        PaymentScreensTest.await(() -> list.getAdapter() != null || ShadowToast.getLatestToast() != null);
        // Runs what is still posted to the main looper, so late view updates show in the print.
        shadowOf(Looper.getMainLooper()).idle();
        print(screen.getWindow().getDecorView());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        server.stop();
    }

    /**
     * Depth-first over the view tree, children in index order; a plain view prints only itself.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        // The instanceof check in the loop condition guards the casts.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
