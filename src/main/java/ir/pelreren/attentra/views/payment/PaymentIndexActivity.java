/*
 * Shows the stored user's payments fetched from the server and opens the purchase screen on
 * request. onCreate reads the user, shows a non-cancelable progress dialog and asks
 * PaymentController for the payments. The reply arrives through update, which dismisses the
 * progress and either fills the list or shows an error. Unlike the add screen, errors leave this
 * screen open, except the 666 code, which logs the user out.
 */
package ir.pelreren.attentra.views.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import ir.pelreren.attentra.R;
import ir.pelreren.attentra.models.ErrorMessageResolver;
import ir.pelreren.attentra.models.PaymentRecord;
import ir.pelreren.attentra.models.SessionManager;
import ir.pelreren.attentra.models.User;
import ir.pelreren.attentra.models.datasource.UserStorage;
import ir.pelreren.attentra.utils.BaseActivity;
import ir.pelreren.attentra.utils.MessageUtil;
import ir.pelreren.attentra.utils.PaymentListAdapter;
import ir.pelreren.attentra.controllers.PaymentController;
import ir.pelreren.attentra.views.user.UserLoginActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PaymentIndexActivity extends BaseActivity implements Observer{

    /**
     * Initialized to this, so it refers to the activity itself.
     */
    Context context = this;
    /**
     * Replaced in onCreate by the user read from storage; the default instance is never sent to
     * the server.
     */
    private User user = new User();
    private ProgressDialog progressDialog;
    private PaymentListAdapter paymentAdapter;
    private PaymentController paymentController;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_index);
        super.initNavigation();

        // Initialization
        UserStorage userDS = new UserStorage(getApplicationContext());
        user = userDS.getUser();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.dlg_Wait));
        progressDialog.show();
        paymentController = new PaymentController(getApplicationContext());
        // The observer is registered before the fetch so the reply reaches update.
        paymentController.addObserver(this);
        paymentController.fetchPayments(user);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
        // Removing the observer stops a late reply from touching a destroyed activity.
        paymentController.deleteObserver(this);
    }

    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent; nothing else in this class reads it.
        setIntent(intent);

    }

    @Override
    public void update(Observable o, Object arg) {
        // Stop the progress.
        progressDialog.dismiss();
        if (arg != null) {
            if (arg instanceof Boolean) {
                if (!Boolean.parseBoolean(arg.toString())) {
                    MessageUtil.showToast(getApplicationContext(), getString(R.string.msg_OperationError), Toast.LENGTH_LONG);
                }
            } else if (arg instanceof ArrayList) {
                // Any ArrayList is treated as the payment list; the cast is unchecked, so other
                // element types fail only when the adapter reads them.
                showPayments((List<PaymentRecord>) arg);
            } else if (arg instanceof Integer) {
                if (Integer.parseInt(arg.toString()) == 666) {
                    MessageUtil.showToast(getApplicationContext(), getApplicationContext().getString(R.string.error_auth_fail), Toast.LENGTH_LONG);
                    // mark the session as logged out
                    SessionManager sessionManager = new SessionManager(getApplicationContext());
                    sessionManager.setLoggedOut(true);
                    Intent login = new Intent(this, UserLoginActivity.class);
                    login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(login);
                    finish();
                } else {
                    MessageUtil.showToast(getApplicationContext(), new ErrorMessageResolver(this).getMessage(Integer.parseInt(arg.toString())), Toast.LENGTH_LONG);
                }
            } else {
                MessageUtil.showToast(getApplicationContext(), getString(R.string.msg_OperationError), Toast.LENGTH_LONG);
            }
        } else {
            MessageUtil.showToast(getApplicationContext(), getString(R.string.msg_OperationError), Toast.LENGTH_LONG);
        }
    }

    // new payment
    public void payNewPayment(View v){
        Intent payment = new Intent(context, PaymentAddActivity.class);
        context.startActivity(payment);
    }

    // Show list of payments
    private void showPayments(List<PaymentRecord> payments){
        ListView paymentList = (ListView) findViewById(R.id.lsw_payment_list);
        // The list is copied into a new ArrayList and a new adapter replaces the previous one on
        // each reply, with "index_payment" passed as its mode.
        paymentAdapter = new PaymentListAdapter(this, new ArrayList<PaymentRecord>(payments), "index_payment");
        paymentList.setAdapter(paymentAdapter);
        // Forces the visible rows to redraw with the new adapter's data.
        paymentList.invalidateViews();
    }

}
