package com.solnotra.mesinkasir;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Adds a customer (no extras) or edits and deletes one (extras _id, customer_name,
 * customer_email, customer_phone from CustomerViewHolder), through ItemProvider's mst_customer.
 */
public class CustomerDetailActivity extends AppCompatActivity {
    private EditText nameInput, emailInput, phoneInput;
    // 0 while adding a new customer
    private int customerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_detail_activity);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        nameInput = findViewById(R.id.editTextCustomerName);
        emailInput = findViewById(R.id.editTextCustomerEmail);
        phoneInput = findViewById(R.id.editTextCustomerPhone);
        Button deleteButton = findViewById(R.id.buttonDelete);

        customerId = getIntent().getIntExtra("_id", 0);
        if (customerId > 0) {
            setTitle(R.string.edit_customer);
            nameInput.setText(getIntent().getStringExtra("customer_name"));
            emailInput.setText(getIntent().getStringExtra("customer_email"));
            phoneInput.setText(getIntent().getStringExtra("customer_phone"));
        } else {
            setTitle(R.string.new_customer);
            deleteButton.setVisibility(View.GONE);
        }
    }

    public void saveCustomer(View view) {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            nameInput.setError(getString(R.string.customer_name_is_required));
            nameInput.requestFocus();
            return;
        }
        ContentValues values = new ContentValues();
        values.put("customer_name", name);
        values.put("customer_email", emailInput.getText().toString().trim());
        values.put("customer_phone", phoneInput.getText().toString().trim());
        if (customerId > 0) {
            getContentResolver().update(ItemProvider.Contract.mstCustomerUri, values, "_id=?",
                    new String[]{String.valueOf(customerId)});
        } else {
            values.put("date_insert", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            customerId = (int) ContentUris.parseId(getContentResolver().insert(ItemProvider.Contract.mstCustomerUri, values));
        }
        setResult(RESULT_OK);
        finish();
    }

    public void deleteCustomer(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_customer_confirm);
        builder.setNegativeButton(R.string.abort, null);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getContentResolver().delete(ItemProvider.Contract.mstCustomerUri, "_id=?",
                        new String[]{String.valueOf(customerId)});
                setResult(RESULT_OK);
                finish();
            }
        });
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
