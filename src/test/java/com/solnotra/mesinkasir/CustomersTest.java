package com.solnotra.mesinkasir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomersTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        RegisterTest.startHost();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        RegisterTest.clear(resolver);
    }

    /** Other test classes share the database in this VM. */
    @After
    public void tearDown() {
        RegisterTest.clear(resolver);
    }

    private Cursor customers() {
        return resolver.query(ItemProvider.Contract.mstCustomerUri, null, null, null, null);
    }

    private static RecyclerView loaded(RecyclerView rv, int count) throws InterruptedException {
        for (int i = 0; i < 200 && rv.getAdapter().getItemCount() != count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    private static void fill(CustomerDetailActivity detail, String name, String email, String phone) {
        ((EditText) detail.findViewById(R.id.editTextCustomerName)).setText(name);
        ((EditText) detail.findViewById(R.id.editTextCustomerEmail)).setText(email);
        ((EditText) detail.findViewById(R.id.editTextCustomerPhone)).setText(phone);
    }

    @Test
    public void addEditAndDeleteFromTheCustomerList() throws Exception {
        CustomerListActivity list = Robolectric.buildActivity(CustomerListActivity.class).setup().visible().get();
        shadowOf(list).clickMenuItem(R.id.add_customer);
        Intent add = shadowOf(list).getNextStartedActivity();
        CustomerDetailActivity detail = Robolectric.buildActivity(CustomerDetailActivity.class, add).setup().get();
        fill(detail, "Budi", "budi@example.com", "0812");
        detail.findViewById(R.id.buttonSave).performClick();
        try (Cursor c = customers()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Budi", c.getString(c.getColumnIndex("customer_name")));
            assertEquals("0812", c.getString(c.getColumnIndex("customer_phone")));
            assertEquals(19, c.getString(c.getColumnIndex("date_insert")).length());
        }

        // edit: the list row opens the detail screen with the customer's extras
        RecyclerView rv = loaded(list.findViewById(R.id.rv), 1);
        rv.getChildAt(0).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals("budi@example.com", edit.getStringExtra("customer_email"));
        detail = Robolectric.buildActivity(CustomerDetailActivity.class, edit).setup().get();
        assertEquals("Budi", ((EditText) detail.findViewById(R.id.editTextCustomerName)).getText().toString());
        fill(detail, "Budi Santoso", "budi@example.com", "0813");
        detail.findViewById(R.id.buttonSave).performClick();
        try (Cursor c = customers()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Budi Santoso", c.getString(c.getColumnIndex("customer_name")));
            assertEquals("0813", c.getString(c.getColumnIndex("customer_phone")));
        }

        // delete, after confirming
        detail = Robolectric.buildActivity(CustomerDetailActivity.class, edit).setup().get();
        detail.findViewById(R.id.buttonDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        try (Cursor c = customers()) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void customerFoundInTheDialogIsTheSalesCustomer() throws Exception {
        ContentValues v = new ContentValues();
        v.put("customer_name", "Siti");
        v.put("customer_email", "siti@example.com");
        v.put("customer_phone", "0857");
        v.put("date_insert", "2026-01-01 10:00:00");
        resolver.insert(ItemProvider.Contract.mstCustomerUri, v);
        v.put("customer_name", "Budi");
        v.put("customer_email", "budi@example.com");
        v.put("customer_phone", "0812");
        resolver.insert(ItemProvider.Contract.mstCustomerUri, v);
        RegisterTest.item(resolver, "A001", "Sabun", 4000, 5000, 10);
        MainActivity activity = RegisterTest.start();

        activity.findViewById(R.id.buttonCustomer).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("customer");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        AutoCompleteTextView search = dialog.findViewById(R.id.editTextSearch);
        search.setText("sit");
        Cursor found = null;
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            found = ((androidx.cursoradapter.widget.SimpleCursorAdapter) search.getAdapter()).getCursor();
            if (found != null && found.getCount() == 1) break;
            Thread.sleep(20);
        }
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("Siti", found.getString(found.getColumnIndex("customer_name")));
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("0857", ((TextView) dialog.findViewById(R.id.textViewPhone)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        RegisterTest.tap(activity, "Sabun");
        RegisterTest.pay(activity, "5000");
        try (Cursor c = resolver.query(ItemProvider.Contract.trnPayUri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Siti", c.getString(c.getColumnIndex("customer_name")));
            assertEquals("siti@example.com", c.getString(c.getColumnIndex("customer_email")));
            assertEquals("0857", c.getString(c.getColumnIndex("customer_phone")));
        }
    }
}
