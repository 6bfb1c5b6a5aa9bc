/*
 * Lists the saved number-history rows through a CursorLoader on numberHistoryUri, sorted by
 * provider and then by number. Every change to the search field restarts loader 0 with a LIKE
 * filter. A scanned barcode is written into the search field, which starts the same search. The
 * delete menu item removes every row after a confirmation. The cursor field is shared state: the
 * loader callbacks swap it and tell the adapter, and the adapter reads rows from it.
 */
package com.solnotra.mesinkasir;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class NumberHistoryActivity extends androidx.appcompat.app.AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher {
    private RecyclerView recyclerView;
    private Cursor cursor;
    /**
     * Parsed from the "barcode_list" preference. 0 opens BarcodeActivity; any other number uses
     * the zxing integrator. A value that is not a number makes parseInt throw in onCreate.
     */
    private int barcodeMode;
    private EditText searchField;
    private SharedPreferences preferences;
    private int searchState = 0;

    private final int requestCodeFirst = 1000;
    private final int requestCodeSecond = 1001;
    private final int requestCodeThird = 1002;

    public void detectBarcode(View v) {
        if (barcodeMode == 0) {
            // Request code 10002 must match the check in onActivityResult, which reads the
            // "barcode_code" extra from the result.
            startActivityForResult(new Intent(this, BarcodeActivity.class), 10002);
        } else {
            com.google.zxing.integration.android.IntentIntegrator intentIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
            intentIntegrator.initiateScan();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor. The field only keeps it so the adapter can read rows, and
        // the adapter is told to redraw.
        cursor = data;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The zxing result is tried first, and the 10002 branch only runs when it holds no code.
        // Both branches set the search field, which fires onTextChanged and restarts the filtered load.
        com.google.zxing.integration.android.IntentResult result = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            searchField.setText(result.getContents());
        } else if (requestCode == 10002 && resultCode == Activity.RESULT_OK)
            searchField.setText(data.getStringExtra("barcode_code"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.number_history_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        searchField = findViewById(R.id.editTextSearch);
        searchField.addTextChangedListener(this);

        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new HistoryAdapter());

        Bundle bundle = new Bundle();
        bundle.putInt("param", 0);
        // Loader 0 starts with param 0, which loads the full list with no filter.
        getLoaderManager().initLoader(0, bundle, this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default "0" selects the in-app scanner.
        barcodeMode = Integer.parseInt(preferences.getString("barcode_list", "0"));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // param 1 filters with the given selection. 0, and any other value, loads every row.
        // bundle must not be null, and every call in this class passes one.
        int flag = bundle.getInt("param");
        String selection = bundle.getString("selection");

        if (flag == 0) {
            searchState = 0;
            return new CursorLoader(
                    this,
                    ItemProvider.Contract.numberHistoryUri,
                    new String[]{"*"},
                    null,
                    null,
                    "provider, number_history"
            );
        } else if (flag == 1) {
            searchState = 0;
            return new CursorLoader(
                    this,
                    ItemProvider.Contract.numberHistoryUri,
                    new String[]{"*"},
                    selection,
                    null,
                    "provider, number_history"
            );
        }
        return new CursorLoader(
                this,
                ItemProvider.Contract.numberHistoryUri,
                new String[]{"*"},
                null,
                null,
                "provider, number_history"
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.number_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // With cursor null the adapter reports zero items, so the list empties until the next load
        // finishes.
        cursor = null;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // "Yes" deletes every number-history row, since the selection is null. "Abort" has no
            // listener, so it only closes the dialog.
            case R.id.delete:
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.confirmation)
                        .setMessage(R.string.delete_all_number)
                        .setNegativeButton(R.string.abort, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getContentResolver().delete(ItemProvider.Contract.numberHistoryUri, null, null);
                            }
                        }).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        Bundle bundle = new Bundle();

        // Text that is only whitespace counts as empty and reloads the full list. Trimming is used
        // only for this check, so leading and trailing spaces stay in the search value.
        if (sequence.toString().trim().length() > 0) {
            bundle.putInt("param", 1);

            // Single quotes are doubled to keep the SQL literal closed, so O'Neil becomes O''Neil.
            // With search_mode true, 0812 matches as a prefix ('0812%'); otherwise it matches
            // anywhere ('%0812%'). Any % or _ typed by the user also acts as a wildcard.
            String searchValue = sequence.toString().replace("'", "''");
            if (preferences.getBoolean("search_mode", false))
                bundle.putString("selection", "number_history like '" + searchValue + "%'");
            else
                bundle.putString("selection", "number_history like '%" + searchValue + "%'");
        } else {
            bundle.putInt("param", 0);
        }

        // Each keystroke restarts loader 0, which drops the previous query and runs a new one.
        getLoaderManager().restartLoader(0, bundle, this);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Reads rows straight from the activity's cursor field and shows no rows while that field is
     * null.
     */
    class HistoryAdapter extends RecyclerView.Adapter<NumberHistoryViewHolder> {

        @Override
        public void onBindViewHolder(NumberHistoryViewHolder holder, int position) {
            if (cursor != null) {
                // The shared cursor is moved to the requested row before reading it. Columns are
                // looked up by name on each bind, and a null customer_name is passed through as it
                // is.
                cursor.moveToPosition(position);
                holder.bind(cursor.getString(cursor.getColumnIndex("provider")),
                        cursor.getString(cursor.getColumnIndex("number_history")),
                        cursor.getString(cursor.getColumnIndex("customer_name")),
                        cursor.getInt(cursor.getColumnIndex("_id")));
            }
        }

        @Override
        public NumberHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row layout is inflated with attachToRoot false, so the parent's layout
            // parameters apply and the view is not added twice.
            return new NumberHistoryViewHolder(
                    getLayoutInflater()
                            .inflate(R.layout.number_history_row, parent, false));
        }

        @Override
        public int getItemCount() {
            if (cursor != null)
                return cursor.getCount();
            return 0;
        }
    }
}
