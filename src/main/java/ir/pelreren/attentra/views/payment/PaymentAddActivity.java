/*
 * Lets the user buy balance through a payment gateway, then credits the locally stored user
 * balance once the server has recorded the payment. onCreate asks PaymentController for a key, and
 * update builds the gateway from it, runs setup and queries the inventory. verifyCallback fills
 * the spinner and settles any unconsumed purchase or pending session record. A button click runs
 * startPayment, purchaseCallback consumes the purchase, and tokenCallback sends it to the server,
 * whose "store_payment" reply updates the balance. The session's pending PaymentRecord links these
 * steps across launches, and the gateway must exist before startPayment or onActivityResult can
 * use it.
 */
package ir.pelreren.attentra.views.payment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ir.pelreren.attentra.R;
import ir.pelreren.attentra.models.BalanceParser;
import ir.pelreren.attentra.models.ErrorMessageResolver;
import ir.pelreren.attentra.models.PaymentRecord;
import ir.pelreren.attentra.models.SessionManager;
import ir.pelreren.attentra.models.User;
import ir.pelreren.attentra.models.datasource.UserStorage;
import ir.pelreren.attentra.utils.BaseActivity;
import ir.pelreren.attentra.utils.MessageUtil;
import ir.pelreren.attentra.utils.payment.PaymentGateway;
import ir.pelreren.attentra.utils.payment.PaymentInventory;
import ir.pelreren.attentra.utils.payment.PaymentResult;
import ir.pelreren.attentra.utils.payment.PaymentTransaction;
import ir.pelreren.attentra.controllers.PaymentController;
import ir.pelreren.attentra.views.user.UserLoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Every server reply comes back through update, because the activity registers itself as observer
 * on each PaymentController it creates: the key, a stored payment, a boolean status or an integer
 * error code.
 */
public class PaymentAddActivity extends BaseActivity implements Observer {

    private Context context;
    /**
     * Set from the second element of the "key_payment" reply and used only to construct the
     * gateway.
     */
    private String paymentKey;
    private ProgressDialog progressDialog;
    private ArrayList<BalanceParser> balances;
    private Spinner balanceSpinner;
    /**
     * Maps a spinner position to a balance id; filled from the inventory in verifyCallback and
     * read by startPayment with the selected position.
     */
    HashMap<Integer, String> balanceIds;
    /**
     * Static, so this and transactionId outlive a single activity instance; resetPaymentState
     * nulls both after a payment is stored.
     */
    private static PaymentInventory inventory;
    private static String transactionId;
    Button purchaseButton;
    /**
     * Null until the key reply arrives and again after onDestroy, so the null check in
     * onActivityResult covers both windows.
     */
    private PaymentGateway gateway;
    private PaymentController paymentController;
    /**
     * Holds at most one pending PaymentRecord across launches; verifyCallback and tokenCallback
     * only set it when none exists, so an older record is never overwritten.
     */
    SessionManager sessionManager;

    /**
     * The gateway is created only after the server returns the key. A result that arrives before
     * then goes to the base class, and the inventory query finishes its purchase.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A true return means the gateway consumed this result, so the base class never sees it.
        if (gateway != null && gateway.handleActivityResult(requestCode, resultCode, data)) {
            // Result was handled by the payment gateway
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_add);
        super.initNavigation();

        // Initialization
        context = this;
        sessionManager = new SessionManager(context);
        balances = new ArrayList<>();
        progressDialog = new ProgressDialog(context);
        // Not cancelable, so the user cannot dismiss it while a server or gateway call runs; each
        // callback dismisses it itself.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.dlg_Wait));

        purchaseButton = (Button) findViewById(R.id.btn_Purchase_Balance);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start purchase
                startPayment();
            }
        });

        // Get payment key from server
        paymentController = new PaymentController(getApplicationContext());
        // The observer is added before the request so the key reply reaches update.
        paymentController.addObserver(this);
        paymentController.fetchPaymentKey();
        progressDialog.show();
        // Find balance spinner
        balanceSpinner = (Spinner) findViewById(R.id.sp_balances);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here avoids leaving a showing dialog attached to a destroyed window.
        progressDialog.dismiss();
        // Detaching stops later controller replies from calling update on a destroyed activity.
        paymentController.deleteObserver(this);

        if (gateway != null) {
            gateway.dispose();
        }
        gateway = null;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Dismiss the progress.
        progressDialog.dismiss();
        // A null argument and any type other than Boolean, ArrayList or Integer both end with the
        // generic error and close the screen.
        if (arg != null) {
            if (arg instanceof Boolean) {
                // A true status needs no action beyond the dismissed progress; only false closes
                // the screen.
                if (!Boolean.parseBoolean(arg.toString())) {
                    MessageUtil.showToast(getApplicationContext(), getString(R.string.msg_OperationError), Toast.LENGTH_LONG);
                    finish();
                }
            } else if (arg instanceof ArrayList) {
                if (((ArrayList) arg).size() > 0) {
                    // The first element is a tag naming the reply, the second its payload: the key
                    // string here, a PaymentRecord for "store_payment".
                    if (((ArrayList) arg).get(0).toString().equals("key_payment")) {
                        paymentKey = ((ArrayList) arg).get(1).toString();
                        gateway = new PaymentGateway(context, paymentKey);
                        progressDialog.show();
                        // Setup runs asynchronously; only on success does the inventory query
                        // start, and its result arrives in verifyCallback.
                        gateway.startSetup(new PaymentGateway.KeyCallback() {
                            @Override
                            public void onSetupFinished(PaymentResult result) {
                                // Dismiss the progress bar.
                                progressDialog.dismiss();
                                if (!result.isSuccess()) {
                                    MessageUtil.showToast(getApplicationContext(), getString(R.string.msg_ConnectionError), Toast.LENGTH_LONG);
                                    finish();
                                    return;
                                }
                                // Get balances from server
                                progressDialog.show();
                                gateway.queryInventoryAsync(true, BalanceParser.getAllBalanceIds(), verifyCallback);
                            }
                        });
                    } else if (((ArrayList) arg).get(0).toString().equals("store_payment")) {
                        // The server has stored the payment, so the amount is credited to the
                        // local balance once and its pending record is cleared. If the order were
                        // changed, a crash between the credit and clearPendingPayment would credit
                        // the amount again on the next store.
                        MessageUtil.showToast(getApplicationContext(), getString(R.string.msg_OperationSuccess), Toast.LENGTH_LONG);
                        // Show purchase button
                        purchaseButton.setVisibility(View.VISIBLE);
                        // Reset static variables
                        resetPaymentState();

                        PaymentRecord stored = (PaymentRecord) ((ArrayList) arg).get(1);
                        UserStorage userDS = new UserStorage(this);
                        User user = userDS.getUser();

                        // sum user remain with buy account amount and store in db
                        double currentRemaind = Double.parseDouble(user.getBalance());
                        // Both strings must parse as doubles; e.g. a balance of "1000" plus an
                        // amount of "500" gives 1500.0, saved as the string "1500.0".
                        double newRemaind = currentRemaind + Double.parseDouble(stored.getAmount());
                        user.setBalance("" + newRemaind);
                        userDS.editUser(user);

                        // show new buy charge remid in navigation bar
                        NavigationView nvView = (NavigationView) findViewById(R.id.nav_view);
                        View headerLayout = nvView.getHeaderView(0);
                        TextView balanceRemidText = (TextView) headerLayout.findViewById(R.id.nav_hdr_payment);
                        // The user is read again from storage, so the header shows the value just
                        // saved rather than the local variable.
                        balanceRemidText.setText(getApplicationContext().getString(R.string.chargRemidTitle) + " " + userDS.getUser().getBalance()  + " " + getApplicationContext().getString(R.string.Tooman));

                        // clear this payment from session if pending
                        if (stored.getOrderId().equals(sessionManager.getPendingPayment().getOrderId())) {
                            sessionManager.clearPendingPayment();
                        }
                    }
                }
            } else if (arg instanceof Integer) {
                // The value 666 is handled by showing the auth-failure message, marking the
                // session logged out and returning to login.
                if (Integer.parseInt(arg.toString()) == 666) {
                    MessageUtil.showToast(getApplicationContext(), getApplicationContext().getString(R.string.error_auth_fail), Toast.LENGTH_LONG);
                    // mark the session as logged out
                    sessionManager.setLoggedOut(true);
                    Intent login = new Intent(this, UserLoginActivity.class);
                    // CLEAR_TOP removes activities above an existing login screen in the task, so
                    // back does not return to this screen.
                    login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(login);
                    finish();
                } else {
                    // Any other integer is turned into a message by ErrorMessageResolver before
                    // the screen closes.
                    MessageUtil.showToast(getApplicationContext(), new ErrorMessageResolver(this).getMessage(Integer.parseInt(arg.toString())), Toast.LENGTH_LONG);
                    finish();
                }
            } else {
                MessageUtil.showToast(getApplicationContext(), getString(R.string.msg_OperationError), Toast.LENGTH_LONG);
                finish();
            }
        } else {
            MessageUtil.showToast(getApplicationContext(), getString(R.string.msg_OperationError), Toast.LENGTH_LONG);
            finish();
        }
    }

    public void startPayment() {
        // Get wanted balance
        String balanceId = balanceIds.get(balanceSpinner.getSelectedItemPosition());

        // generate transaction id
        transactionId = UUID.randomUUID().toString();
        progressDialog.show();

        gateway.launchPurchaseFlow((Activity) context, balanceId, 313, this.purchaseCallback, transactionId);
    }

    /**
     * Runs when the gateway's purchase flow ends; on success a follow-up dialog is shown and
     * consumption starts at once.
     */
    PaymentGateway.PurchaseCallback purchaseCallback = new PaymentGateway.PurchaseCallback() {
        @Override
        public void onPurchaseFinished(PaymentResult result, PaymentTransaction transaction) {
            // Hide the progress bar.
            progressDialog.dismiss();
            if (result.isFailure()) {
                // Any failure is reported as a user cancel and the screen stays open, so the user
                // can try again.
                MessageUtil.showToast(getApplicationContext(),getString(R.string.error_user_canceled), Toast.LENGTH_LONG);
            } else {
                // Show follow up
                PaymentRecord paymentRecord = new PaymentRecord(context);
                paymentRecord.setOrderId(transaction.getOrderId());
                showFollowUpDialog(paymentRecord);
                // The consume result goes to tokenCallback, which sends the payment to the server.
                gateway.consumeAsync(transaction, tokenCallback);
            }
        }
    };

    /**
     * Receives the inventory query started after setup and decides which of three paths to take:
     * an unconsumed purchase, a pending session record with no purchase, or neither.
     */
    PaymentGateway.VerifyCallback verifyCallback = new PaymentGateway.VerifyCallback() {
        @Override
        public void onQueryInventoryFinished(PaymentResult result, PaymentInventory inventory) {
            // Hide the waiting progress bar.
            progressDialog.dismiss();
            if (result.isFailure()) {
                MessageUtil.showToast(getApplicationContext(),getString(R.string.error_operation_fail), Toast.LENGTH_LONG);
                finish();
            } else {
                // Save inventory as static
                PaymentAddActivity.inventory = inventory;
                // Handle balances
                balances = BalanceParser.parseBalances(inventory);
                // Handle the balance ids.
                balanceIds = BalanceParser.parseBalanceIds(inventory);
                // Set up the balance spinner.
                setBalanceSpinner(BalanceParser.getTitles(balances));
                // If an unconsumed purchase exists, finish it first
                if (BalanceParser.hasPurchase(inventory)){
                    // Get purchased balance id
                    String balanceId = BalanceParser.getPurchasedBalanceId(inventory);
                    // With no pending record the purchase is saved first, so if the app stops
                    // before the store reply the next launch can resend it.
                    if (!sessionManager.hasPendingPayment()) {
                        // Keep this payment in session if none is pending yet
                        PaymentRecord paymentRecord = new PaymentRecord(context);
                        paymentRecord.setOrderId(inventory.getPurchase(balanceId).getOrderId());
                        paymentRecord.setToken(inventory.getPurchase(balanceId).getToken());
                        paymentRecord.setSku(inventory.getPurchase(balanceId).getSku());
                        paymentRecord.setAmount(BalanceParser.getAmount(balanceId).toString());
                        sessionManager.setPendingPayment(paymentRecord);
                        // Consume the pending purchase
                        gateway.consumeAsync(inventory.getPurchase(balanceId), tokenCallback);
                    } else {
                        // A record is already pending, so the button is hidden while this
                        // purchase is settled.
                        purchaseButton.setVisibility(View.GONE);
                        progressDialog.show();
                        // Consume the pending purchase
                        gateway.consumeAsync(inventory.getPurchase(balanceId), tokenCallback);
                    }
                } else if (sessionManager.hasPendingPayment()){
                    purchaseButton.setVisibility(View.GONE);
                    PaymentController paymentController = new PaymentController(getApplicationContext());
                    // context is this activity, so the cast registers it to receive the
                    // "store_payment" reply.
                    paymentController.addObserver((Observer) context);
                    // save payment info
                    progressDialog.show();
                    paymentController.storePayment(sessionManager.getPendingPayment());
                }
            }
        }
    };
    
    /**
     * After a consume succeeds, the payment is sent to the server. A record already in the session
     * is kept until it is stored itself. A failed consume closes the screen.
     */
    PaymentGateway.TokenCallback tokenCallback = new PaymentGateway.TokenCallback() {
        @Override
        public void onConsumeFinished(PaymentTransaction transaction, PaymentResult result){
            // Built from the consumed transaction, whose sku also serves as the balance id for
            // looking up the amount.
            if (result.isSuccess()) {
                PaymentRecord paymentRecord = new PaymentRecord(context);
                paymentRecord.setOrderId(transaction.getOrderId());
                paymentRecord.setToken(transaction.getToken());
                paymentRecord.setSku(transaction.getSku());
                paymentRecord.setAmount(BalanceParser.getAmount(transaction.getSku()).toString());
                // If a record is already pending, this one is still stored but not saved in the
                // session, so only the older record survives a crash.
                if (!sessionManager.hasPendingPayment()) {
                    // Keep this payment in session if none is pending yet
                    sessionManager.setPendingPayment(paymentRecord);
                }
                // allow user to use bought balance
                PaymentController paymentController = new PaymentController(getApplicationContext());
                paymentController.addObserver((Observer) context);
                // save payment info
                paymentController.storePayment(paymentRecord);
            } else {
                MessageUtil.showToast(context, getString(R.string.error_operation_fail), Toast.LENGTH_LONG);
                finish();
            }
        }
    };

    /**
     * Fills the spinner from the parsed titles; startPayment later uses its selected position as
     * the key into balanceIds.
     */
    private void setBalanceSpinner(ArrayList<String> balances) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_01, balances);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        balanceSpinner.setAdapter(adapter);
    }

    /**
     * Shows the record's follow-up code in a borderless dialog with one OK button that only closes
     * it.
     */
    private void showFollowUpDialog(PaymentRecord payment) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.message_dialog);
        TextView messageText = (TextView) dialog.findViewById(R.id.message_box_dialog);
        messageText.setText(context.getString(R.string.lbl_followeup) + " " + payment.getFollowUpCode());
        Button okButton = (Button) dialog.findViewById(R.id.btn_mess_01);
        okButton.setText(context.getString(R.string.btn_OK));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Called after a successful store so a later purchase does not reuse this transaction id or
     * inventory.
     */
    private void resetPaymentState() {
        PaymentAddActivity.transactionId = null;
        PaymentAddActivity.inventory = null;
    }
}
