package com.solnotra.mesinkasir;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The customers (mst_customer by name), reached from the register's menu. A row opens
 * CustomerDetailActivity to edit or delete it; the menu adds one.
 */
public class CustomerListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_list_activity);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new CustomerAdapter());
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, ItemProvider.Contract.mstCustomerUri, new String[]{"*"}, null, null, "customer_name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((CustomerAdapter) recyclerView.getAdapter()).swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CustomerAdapter) recyclerView.getAdapter()).swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.add_customer) {
            startActivity(new Intent(this, CustomerDetailActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class CustomerAdapter extends RecyclerView.Adapter<CustomerViewHolder> {
        Cursor cursor = null;

        @Override
        public CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CustomerViewHolder(getLayoutInflater().inflate(R.layout.customer_row, parent, false));
        }

        @Override
        public void onBindViewHolder(CustomerViewHolder holder, int position) {
            cursor.moveToPosition(position);
            holder.bind(cursor.getString(cursor.getColumnIndex("customer_email")),
                    cursor.getString(cursor.getColumnIndex("customer_name")),
                    cursor.getString(cursor.getColumnIndex("customer_phone")),
                    cursor.getString(cursor.getColumnIndex("date_insert")),
                    cursor.getInt(cursor.getColumnIndex("_id")));
        }

        @Override
        public int getItemCount() {
            if (cursor == null) return 0;
            return cursor.getCount();
        }

        void swapCursor(Cursor c) {
            cursor = c;
            notifyDataSetChanged();
        }
    }
}
