/*
 * Drives the payment list and buy screens under Robolectric, against a PaymentServer and the
 * billing service. It checks what the user sees (rows, drawer header, spinner, toasts, dialogs)
 * and what is kept (balance, pending payment, the store's owned purchases). Each test starts from
 * signIn's state. Answers come from controller threads through the main looper, and await runs
 * that looper in steps until a condition holds. storeOnServer, openList and openBuyScreen set up
 * data and screens. assertCredited checks every effect of a finished purchase.
 */
package ir.pelreren.attentra;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import billing.BillingService;
import ir.pelreren.attentra.controllers.PaymentController;
import ir.pelreren.attentra.models.PaymentRecord;
import ir.pelreren.attentra.models.SessionManager;
import ir.pelreren.attentra.models.User;
import ir.pelreren.attentra.models.datasource.UserStorage;
import ir.pelreren.attentra.views.payment.PaymentAddActivity;
import ir.pelreren.attentra.views.payment.PaymentIndexActivity;
import ir.pelreren.attentra.views.user.UserLoginActivity;
import server.PaymentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PaymentServer server;

    @Before
    public void signIn() throws Exception {
        // The port comes from server_url, so the controller's requests reach this server, started
        // with the token that storeUser saves next.
        server = new PaymentServer(new URL(app.getString(R.string.server_url)).getPort(), "token-1");
        storeUser(app, "token-1", "5000.0");
        // Purchases come to nothing unless a test turns paying on.
        BillingService.setPaying(false);
    }

    @After
    public void stopServer() {
        // Frees the port for the next test's signIn.
        server.stop();
    }

    @Test
    public void listShowsTheUsersPaymentsAndBalance() throws Exception {
        // Stored in order, so row 1 is order-2; the header shows the stored balance 5000.0.
        storeOnServer(payment("order-1", "balance_2000", "2000.0"), payment("order-2", "balance_5000", "5000.0"));
        ListView list = openList();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Follow-up code: order-2", rowText(list, 1, android.R.id.text1));
        assertEquals("5000.0 Tooman", rowText(list, 1, android.R.id.text2));
        assertEquals("Balance: 5000.0 Tooman", header((Activity) list.getContext()));
    }

    @Test
    public void newPaymentButtonOpensTheBuyScreen() throws Exception {
        ListView list = openList();
        ((ViewGroup) list.getParent()).getChildAt(0).performClick();
        assertEquals(PaymentAddActivity.class.getName(),
                shadowOf((Activity) list.getContext()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndTheBalanceStays() throws Exception {
        PaymentAddActivity screen = openBuyScreen();
        Spinner balances = screen.findViewById(R.id.sp_balances);
        // All three balance ids are offered, in the app's order, so position 0 is balance_2000.
        assertEquals(3, balances.getCount());
        assertEquals("2000 Tooman balance", balances.getItemAtPosition(0));
        // With paying off the buy brings nothing, so a cancel toast follows and the balance stays.
        screen.findViewById(R.id.btn_Purchase_Balance).performClick();
        awaitToast(R.string.error_user_canceled);
        assertEquals("5000.0", new UserStorage(app).getUser().getBalance());
    }

    @Test
    public void paidPurchaseIsConsumedStoredAndCredited() throws Exception {
        BillingService.setPaying(true);
        PaymentAddActivity screen = openBuyScreen();
        screen.findViewById(R.id.btn_Purchase_Balance).performClick();
        awaitToast(R.string.msg_OperationSuccess);
        // The first spinner item, balance_2000, is bought: 5000.0 + 2000 = 7000.0.
        assertCredited(screen, "7000.0");
        // The dialog's follow-up text must equal the only stored row's text.
        String followUp = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_box_dialog)).getText().toString();
        assertEquals(followUp, rowText(openList(), 0, android.R.id.text1));
    }

    @Test
    public void unconsumedPurchaseIsFinishedWhenTheScreenOpens() throws Exception {
        BillingService.setPaying(true);
        // An unconsumed balance_5000 purchase is already owned before the screen opens.
        BillingService.buy("balance_5000", "earlier");
        // Only create runs, so the result below comes before the screen's later steps.
        PaymentAddActivity screen = Robolectric.buildActivity(PaymentAddActivity.class).create().get();
        // The store's answer can reach a screen made anew before the key does.
        shadowOf(screen).callOnActivityResult(313, Activity.RESULT_OK, null);
        awaitToast(R.string.msg_OperationSuccess);
        // The earlier purchase is still credited once: 5000.0 + 5000 = 10000.0, with one stored
        // payment.
        assertCredited(screen, "10000.0");
        assertEquals(1, openList().getAdapter().getCount());
    }

    @Test
    public void consumedButUnstoredPaymentIsStoredAgain() throws Exception {
        // order-9 is pending for 10000 before either screen opens.
        new SessionManager(app).setPendingPayment(payment("order-9", "balance_10000", "10000.0"));
        // A newer purchase in the store is credited first, and order-9 stays pending.
        BillingService.setPaying(true);
        BillingService.buy("balance_2000", "later");
        openBuyScreen();
        awaitToast(R.string.msg_OperationSuccess);
        assertEquals("order-9", new SessionManager(app).getPendingPayment().getOrderId());
        // Clears the first toast, so the next awaitToast waits for a new one.
        ShadowToast.reset();
        PaymentAddActivity screen = openBuyScreen();
        awaitToast(R.string.msg_OperationSuccess);
        // 7000.0 after the first screen, plus order-9's 10000 = 17000.0.
        assertCredited(screen, "17000.0");
        // Row 1, because the balance_2000 purchase was stored first.
        assertEquals("Follow-up code: order-9", rowText(openList(), 1, android.R.id.text1));
    }

    @Test
    public void leavingAScreenWhileItLoadsClosesItsDialog() {
        for (Class<? extends Activity> screenClass : List.of(PaymentIndexActivity.class, PaymentAddActivity.class)) {
            // Destroyed right after create, before any answer; the loading dialog must be closed.
            Robolectric.buildActivity(screenClass).create().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void unknownUserIsLoggedOutOnBothScreens() throws Exception {
        // A token other than the token-1 the server was started with.
        storeUser(app, "stranger", "5000.0");
        for (Class<? extends Activity> screenClass : List.of(PaymentIndexActivity.class, PaymentAddActivity.class)) {
            // What the first screen left must not answer for the second.
            new SessionManager(app).setLoggedOut(false);
            // Clears the toast from the previous screen.
            ShadowToast.reset();
            Activity screen = Robolectric.buildActivity(screenClass).setup().get();
            // Waits until the screen finishes itself.
            await(screen::isFinishing);
            assertEquals(app.getString(R.string.error_auth_fail), ShadowToast.getTextOfLatestToast());
            // Reads the raw key that SessionManager writes; mode 0 is MODE_PRIVATE.
            assertTrue(app.getSharedPreferences("session", 0).getBoolean("logged_out", false));
            assertEquals(UserLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void otherServerErrorShowsItsMessage() throws Exception {
        storeOnServer(payment("order-3", "balance_2000", "2000.0"));
        // order-3 is both stored and pending, so storing it again brings the 409 message, the
        // screen closes and nothing is credited.
        new SessionManager(app).setPendingPayment(payment("order-3", "balance_2000", "2000.0"));
        PaymentAddActivity screen = openBuyScreen();
        awaitToast(R.string.error_payment_stored);
        assertTrue(screen.isFinishing());
        assertEquals("5000.0", new UserStorage(app).getUser().getBalance());
    }

    @Test
    public void unreachableServerShowsOperationError() throws Exception {
        // Stopped first, so the list request cannot connect.
        server.stop();
        Robolectric.buildActivity(PaymentIndexActivity.class).setup();
        awaitToast(R.string.msg_OperationError);
    }

    // As a sign-in stores the user.
    static void storeUser(Application app, String token, String balance) {
        // Package-private and static so Start can reuse it.
        User user = new User();
        user.setToken(token);
        user.setBalance(balance);
        new UserStorage(app).editUser(user);
    }

    private PaymentRecord payment(String orderId, String sku, String amount) {
        PaymentRecord payment = new PaymentRecord(app);
        payment.setOrderId(orderId);
        // Each payment's token is derived from its order id, e.g. "token-order-1".
        payment.setToken("token-" + orderId);
        payment.setSku(sku);
        payment.setAmount(amount);
        return payment;
    }

    // One after another, so that the server lists them in this order.
    private void storeOnServer(PaymentRecord... payments) throws Exception {
        List<Object> answers = new ArrayList<>();
        for (PaymentRecord payment : payments) {
            // A new controller per payment, so each observer sees only its own answer.
            PaymentController controller = new PaymentController(app);
            controller.addObserver((o, answer) -> answers.add(answer));
            // Counted before the call, e.g. the second payment waits for two answers.
            int stored = answers.size() + 1;
            controller.storePayment(payment);
            // Waits before sending the next, so the server gets them in order.
            await(() -> answers.size() == stored);
        }
    }

    private ListView openList() throws Exception {
        // The adapter is set only once the server's answer arrives, so it is awaited.
        ListView list = Robolectric.buildActivity(PaymentIndexActivity.class).setup().get().findViewById(R.id.lsw_payment_list);
        await(() -> list.getAdapter() != null);
        return list;
    }

    private PaymentAddActivity openBuyScreen() throws Exception {
        PaymentAddActivity screen = Robolectric.buildActivity(PaymentAddActivity.class).setup().get();
        Spinner balances = screen.findViewById(R.id.sp_balances);
        // A spinner adapter means the store's balances have loaded.
        await(() -> balances.getAdapter() != null);
        return screen;
    }

    private void assertCredited(Activity screen, String balance) {
        assertEquals(balance, new UserStorage(app).getUser().getBalance());
        assertEquals("Balance: " + balance + " Tooman", header(screen));
        assertFalse(new SessionManager(app).hasPendingPayment());
        // No purchase is left unconsumed in the store.
        assertTrue(BillingService.getOwned().isEmpty());
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds a fresh row with no view to reuse.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static String header(Activity screen) {
        NavigationView navigation = screen.findViewById(R.id.nav_view);
        return ((TextView) navigation.getHeaderView(0).findViewById(R.id.nav_hdr_payment)).getText().toString();
    }

    private void awaitToast(int message) throws Exception {
        // Waits for any toast, then compares the latest one.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    // Runs the main looper until the server's answer has come through, for ten seconds at most.
    static void await(BooleanSupplier done) throws InterruptedException {
        // Returns quietly on timeout, so the next assertion fails instead; the sleep lets the
        // request thread work and idle runs what it posted.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
