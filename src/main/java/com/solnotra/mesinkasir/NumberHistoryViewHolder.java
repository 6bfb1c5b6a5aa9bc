/*
 * Shows one saved number-history row (provider, number and customer name) in a RecyclerView and
 * opens an edit dialog when the row is tapped. bind fills the row's text views and stores the
 * record id. onClick later copies those views' text into the dialog and uses the stored id to
 * delete the row, or to update its customer name, through the app's content provider. The dialog
 * always reflects whatever the last bind set, so bind must run before the row is clickable.
 */
package com.solnotra.mesinkasir;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class NumberHistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView numberView, customerNameView, providerView;
    /**
     * This is set only by bind. As an int field it stays 0 until then, so a click before binding
     * would target _id=0.
     */
    private int recordId;

    /* constructor */
    public NumberHistoryViewHolder(View view) {
        super(view);
        this.providerView = (TextView) view.findViewById(R.id.textViewProvider);
        this.numberView = (TextView) view.findViewById(R.id.textViewNumber);
        this.customerNameView = (TextView)view.findViewById(R.id.textViewCustomerName);
        view.setOnClickListener(this);
    }

    /**
     * The id is used as the row's _id in update and delete calls. Callers must pass
     * the record id, not the adapter index.
     */
    public void bind(String provider, String customerNumber, String customerName, int id) {
        this.providerView.setText(provider);
        this.numberView.setText(customerNumber);
        this.customerNameView.setText(customerName);
        this.recordId = id;
    }

    @Override
    public void onClick(View view) {
        final Context context = view.getContext();
        // The layout is inflated without a parent because the AlertDialog supplies its own
        // container through setView.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.number_history_dialog, null, false);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(R.string.number_history);
        // This local EditText shadows the customerNameView field. The field is the row's TextView,
        // while the local is the dialog's editable copy that the update listener reads.
        final EditText customerNameView = (EditText)dialogView.findViewById(R.id.editTextCustomerName);
        TextView textView = (TextView)dialogView.findViewById(R.id.textViewProvider);
        textView.setText(this.providerView.getText().toString());
        textView = (TextView)dialogView.findViewById(R.id.textViewNumber);
        textView.setText(this.numberView.getText().toString());
        customerNameView.setText(this.customerNameView.getText().toString());
        dialogBuilder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Deletes by matching _id to the stored id. If no row has that id, nothing
                // is removed.
                context.getContentResolver().delete(ItemProvider.Contract.numberHistoryUri, "_id="+String.valueOf(NumberHistoryViewHolder.this.recordId), null);
            }
        });
        // Abort only dismisses the dialog, so it needs no listener.
        dialogBuilder.setNegativeButton(R.string.abort, null);
        dialogBuilder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ContentValues cv = new ContentValues();
                // Only customer_name changes, trimmed of surrounding whitespace. Provider and
                // number appear in the dialog as read-only TextViews.
                cv.put("customer_name", customerNameView.getText().toString().trim());
                // This uses the same _id clause as delete, so a missing id updates no rows. This
                // holder does not change its own views after the update.
                context.getContentResolver().update(ItemProvider.Contract.numberHistoryUri, cv, "_id="+String.valueOf(NumberHistoryViewHolder.this.recordId), null);
            }
        });
        dialogBuilder.show();
    }

}
