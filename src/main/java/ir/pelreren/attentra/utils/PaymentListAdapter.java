package ir.pelreren.attentra.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ir.pelreren.attentra.R;
import ir.pelreren.attentra.models.PaymentRecord;

/**
 * A row for each payment: its follow-up code and its amount. The mode names the screen that
 * lists them; every screen shows the same row.
 */
public class PaymentListAdapter extends ArrayAdapter<PaymentRecord> {

    public PaymentListAdapter(Context context, ArrayList<PaymentRecord> payments, String mode) {
        // The base adapter fills text1 with each item's toString; getView then overwrites both
        // lines.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, payments);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter reuses convertView or inflates simple_list_item_2, which has both text1
        // and text2.
        View row = super.getView(position, convertView, parent);
        PaymentRecord payment = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(getContext().getString(R.string.lbl_followeup) + " " + payment.getFollowUpCode());
        ((TextView) row.findViewById(android.R.id.text2)).setText(payment.getAmount() + " " + getContext().getString(R.string.Tooman));
        return row;
    }
}
