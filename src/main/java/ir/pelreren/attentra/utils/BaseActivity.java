/*
 * Subclasses call initNavigation to fill the drawer header with the balance as stored at that
 * moment.
 */
package ir.pelreren.attentra.utils;

import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import ir.pelreren.attentra.R;
import ir.pelreren.attentra.models.datasource.UserStorage;

/**
 * The app's screens: each has the navigation drawer nav_view, whose header shows the balance.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Call after the layout holding nav_view is set; calling again refreshes the text, e.g.
     * balance "5000.0" shows as label, "5000.0", then currency.
     */
    protected void initNavigation() {
        NavigationView navigation = (NavigationView) findViewById(R.id.nav_view);
        TextView balance = (TextView) navigation.getHeaderView(0).findViewById(R.id.nav_hdr_payment);
        balance.setText(getString(R.string.chargRemidTitle) + " " + new UserStorage(this).getUser().getBalance() + " " + getString(R.string.Tooman));
    }
}
