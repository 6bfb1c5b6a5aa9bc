/*
 * Shows a customer picker dialog backed by a customer content provider. Typing in the search box
 * restarts loader 1, and the adapter shows the returned rows as name and email suggestions.
 * Choosing a suggestion copies that row's name, email and phone into three text views. OK posts
 * those texts as a CustomerEvent, the neutral button posts NewCustomerEvent, and the barcode
 * button posts BarcodeScanRequest; a BarcodeEvent arriving on the main thread becomes the search
 * text. The dialog registers with the default EventBus when it builds itself and unregisters on
 * dismiss, so those two calls must stay paired.
 */
package com.solnotra.mesinkasir;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.solnotra.mesinkasir.model.BarcodeEvent;
import com.solnotra.mesinkasir.model.BarcodeScanRequest;
import com.solnotra.mesinkasir.model.CustomerEvent;
import com.solnotra.mesinkasir.model.NewCustomerEvent;
import com.view.plugin.cet.ClearableAutoCompleteTextView;

import de.greenrobot.event.EventBus;

public class CustomerInputDialog extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private View dialogView;
    /**
     * Targets for the chosen customer's fields, and the source of the values OK sends out.
     */
    private TextView emailView, phoneView, nameView;
    /**
     * Created with no cursor, so every cursor it shows comes from onLoadFinished; the item-click
     * handler reads rows from whichever cursor is current.
     */
    private SimpleCursorAdapter customerAdapter;
    private ImageButton barcodeButton;
    /**
     * Read on every filter query, so a change to search_mode takes effect on the next search
     * without reopening the dialog.
     */
    private SharedPreferences preferences;
    private ClearableAutoCompleteTextView searchView;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Registration happens each time the dialog is built; onDismiss undoes it.
        EventBus.getDefault().register(this);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.customer_input_dialog,null);
        nameView = (TextView)dialogView.findViewById(R.id.textViewName);
        emailView = (TextView)dialogView.findViewById(R.id.textViewEmail);
        phoneView = (TextView)dialogView.findViewById(R.id.textViewPhone);
        barcodeButton = (ImageButton)dialogView.findViewById(R.id.imageButtonBarcode);
        barcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new BarcodeScanRequest());
            }
        });
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Param 0 with no selection makes onCreateLoader query every customer sorted by
        // customer_name, which fills the first suggestion list.
        Bundle bundle = new Bundle();
        bundle.putInt("param", 0);
        bundle.putString("sort", "customer_name");
        searchView = (ClearableAutoCompleteTextView)dialogView.findViewById(R.id.editTextSearch);
        // Each dropdown row binds customer_name and customer_email to its two text views; the
        // cursor stays null until the first load finishes.
        customerAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.simple_dropdown_item_2line,
                null,
                new String[] {"customer_name",
                        "customer_email"},
                new int[] {R.id.textViewItemCode,
                        R.id.textViewItemName},
                0
        );
        customerAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                Bundle bundle = new Bundle();
                String searchVal = "";
                // A single character gives param 2, which onCreateLoader treats like param 0, so
                // one typed letter lists every customer instead of filtering.
                if (constraint.toString().length() == 1) {
                    bundle.putInt("param",2);
                    bundle.putString("sort", "customer_name");
                } else {
                    bundle.putString("sort", "customer_name");
                    bundle.putInt("param", 1);
                    searchVal = constraint.toString();
                    // Single quotes are doubled so the value stays inside the SQL string literal,
                    // for example O'Neil becomes O''Neil.
                    searchVal = searchVal.replace("'","''");
                    // With search_mode on, each column is matched by prefix: "ab" becomes
                    // customer_name like 'ab%', which matches "abel" but not "tabby"; the default
                    // '%ab%' form matches both.
                    if (preferences.getBoolean("search_mode",false)) {
                        bundle.putString("selection", "customer_name like '"
                                + searchVal + "%' or customer_email" +
                                " like '" + searchVal + "%' or customer_phone" +
                                " like '" +searchVal + "%'");
                    } else {
                        bundle.putString("selection", "customer_name like '%"
                                + searchVal + "%' or customer_email" +
                                " like '%" + searchVal + "%' or customer_phone" +
                                " like '%" +searchVal + "%'");
                    }
                }
                // runQuery runs on the filter's background thread; the loader is restarted on the
                // main thread through the search box.
                searchView.post(new Runnable() {
                    public void run() {
                        getLoaderManager().restartLoader(1, bundle, CustomerInputDialog.this);
                    }
                });
                // Nothing is returned here; the suggestion list changes only when the restarted
                // loader hands its cursor to onLoadFinished.
                return null;
            }
        });
        // Loader id 1 is the same id the filter restarts, so each search replaces this loader's
        // query rather than adding another loader.
        getLoaderManager().initLoader(1, bundle, this);
        searchView.setAdapter(customerAdapter);
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor =customerAdapter.getCursor();
                // The position indexes the adapter's current cursor, which is the one the dropdown
                // was drawn from.
                cursor.moveToPosition(position);
                emailView.setText(cursor.getString(cursor.getColumnIndex("customer_email")));
                nameView.setText(cursor.getString(cursor.getColumnIndex("customer_name")));
                phoneView.setText(cursor.getString(cursor.getColumnIndex("customer_phone")));
                searchView.setText("");
            }
        });
        builder.setTitle(R.string.customer_info);
        builder.setView(dialogView);
        // With a null listener this button only closes the dialog and posts nothing.
        builder.setNegativeButton(R.string.abort,null);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends whatever the three views currently show, so OK without picking a
                        // customer can post empty values.
                        CustomerEvent customerEvent = new CustomerEvent(
                                nameView.getText().toString(),
                                emailView.getText().toString(),
                                phoneView.getText().toString()
                        );
                        EventBus.getDefault().post(customerEvent);
                    }
                });
        builder.setNeutralButton(R.string.new_customer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EventBus.getDefault().post(new NewCustomerEvent());
            }
        });
        return builder.create();
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args is the bundle given to initLoader or restartLoader; for params 0 and 2 it has no
        // "selection" key, so selection is null there.
        int intParam = args.getInt("param");
        String selection = args.getString("selection");
        String sortField= args.getString("sort");
        CursorLoader cl;
        // Only param 1 applies the selection; case 0 and the default branch (param 2, from a
        // one-character search) build the same unfiltered query.
        switch (intParam) {
            case 1:
                cl = new CursorLoader(getActivity(),
                        ItemProvider.Contract.mstCustomerUri,
                        new String[] {"*"},
                        selection,
                        null,
                        sortField);
                break;
            case 0:
                cl = new CursorLoader(getActivity(),
                        ItemProvider.Contract.mstCustomerUri,
                        new String[] {"*"},
                        null,
                        null,
                        sortField);
                break;
            default:
                cl = new CursorLoader(getActivity(),
                        ItemProvider.Contract.mstCustomerUri,
                        new String[] {"*"},
                        null,
                        null,
                        sortField);
                break;
        }
        return cl;
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader keeps ownership of the cursor; swapCursor hands the old cursor back without
        // closing it.
        customerAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference when the loader resets, so the adapter does not read a
        // cursor the loader is about to close.
        customerAdapter.swapCursor(null);
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Balances the register call in onCreateDialog; without it the bus would keep delivering
        // barcode events to a dismissed dialog.
        EventBus.getDefault().unregister(this);
        super.onDismiss(dialog);
    }
    /**
     * Because of its method name, EventBus delivers this on the main thread, so the view can be
     * changed directly; the barcode replaces any current search text.
     */
    public void onEventMainThread(BarcodeEvent be) {
        searchView.setText(be.getBarcode());
    }
}
