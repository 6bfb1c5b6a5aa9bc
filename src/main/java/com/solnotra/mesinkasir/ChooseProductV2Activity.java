package com.solnotra.mesinkasir;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

/**
 * Lists the digital products (item_digital) of the providers InputPhoneActivity found for the
 * number; the chosen one goes to ConfirmSellActivity, whose result is passed back in the shape
 * InputPhoneActivity reads.
 */
public class ChooseProductV2Activity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private final int confirmRequestCode = 1000;
    private String destNumber;
    private ArrayList<String> providers;
    private SimpleCursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_product_v2_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        destNumber = getIntent().getStringExtra("dest_number");
        providers = getIntent().getStringArrayListExtra("provider");
        if (providers == null) providers = new ArrayList<>();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(destNumber);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        adapter = productList(this, "item_sell_price");
        ListView listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = adapter.getCursor();
                c.moveToPosition(position);
                confirm(c);
            }
        });
        getLoaderManager().initLoader(0, null, this);
    }

    /** The ShopItem field reuse of the digital screens: name = item code, code = item name, minStock = product type. */
    private void confirm(Cursor c) {
        ShopItem sellData = new ShopItem();
        sellData.id = c.getLong(c.getColumnIndex("_id"));
        sellData.name = c.getString(c.getColumnIndex("item_code"));
        sellData.code = c.getString(c.getColumnIndex("item_name"));
        sellData.minStock = c.getInt(c.getColumnIndex("product_type"));
        // ConfirmSellActivity shows discount as the sell price and margin as the discount amount
        sellData.discount = c.getDouble(c.getColumnIndex("item_sell_price"));
        double discount = c.getDouble(c.getColumnIndex("discount"));
        sellData.margin = c.getInt(c.getColumnIndex("discount_type")) == 1 ? discount : discount / 100 * sellData.discount;
        Intent intent = new Intent(this, ConfirmSellActivity.class);
        intent.putExtra("sell_data", sellData.toJson());
        intent.putExtra("dest_number", destNumber);
        startActivityForResult(intent, confirmRequestCode);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        StringBuilder selection = new StringBuilder("(0");
        String[] selectionArgs = new String[providers.size()];
        for (int i = 0; i < providers.size(); i++) {
            selection.append(" or item_code like ?");
            selectionArgs[i] = providers.get(i) + "-%";
        }
        selection.append(")");
        return new CursorLoader(this, ItemProvider.Contract.itemDigitalUri, null, selection.toString(), selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == confirmRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            Intent intent = new Intent();
            intent.putExtra("dest_number", data.getStringExtra("dest_number"));
            intent.putExtra("buy_price", data.getIntExtra("buy_price", 0));
            intent.putExtra("id_recv", data.getIntExtra("id_recv", 0));
            intent.putExtra("item_code", data.getStringExtra("item_code"));
            intent.putExtra("product_type", data.getIntExtra("product_type", 0));
            // ConfirmSellActivity puts the discount as a double; InputPhoneActivity reads an int
            intent.putExtra("discount", (int) Math.round(data.getDoubleExtra("discount", 0)));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The product rows of choose_product_row (name, code and the price column given) in the
     * activity's listView, with textViewEmpty shown while it is empty.
     */
    static SimpleCursorAdapter productList(Activity activity, String priceColumn) {
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, R.layout.choose_product_row, null,
                new String[]{"item_name", "item_code", priceColumn},
                new int[]{R.id.textViewItemName, R.id.textViewItemCode, R.id.textViewPrice}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() != R.id.textViewPrice) return false;
                ((TextView) view).setText(PrintUtils.formatNumber(cursor.getDouble(columnIndex), 0));
                return true;
            }
        });
        ListView listView = activity.findViewById(R.id.listView);
        listView.setEmptyView(activity.findViewById(R.id.textViewEmpty));
        listView.setAdapter(adapter);
        return adapter;
    }
}
