package com.solnotra.mesinkasir;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solnotra.mesinkasir.model.ProductItem;

import java.util.ArrayList;
import java.util.HashSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The digital price list: fetches the server's products (getProducts), stores them in mst_item
 * through ItemProvider's insert (an upsert by item code and product type for the digital types)
 * and lists the stored digital items with their buy price.
 */
public class DigitalPriceActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private SimpleCursorAdapter adapter;
    private ProgressBar progressBar;
    private Call<ArrayList<ProductItem>> productsCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_price_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.digital_price);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        progressBar = findViewById(R.id.progressBar);
        adapter = ChooseProductV2Activity.productList(this, "item_buy_price");
        getLoaderManager().initLoader(0, null, this);

        ApiService apiService = new Retrofit.Builder()
                .baseUrl(PrintUtils.serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        progressBar.setVisibility(View.VISIBLE);
        productsCall = apiService.getProducts();
        productsCall.enqueue(new Callback<ArrayList<ProductItem>>() {
            @Override
            public void onResponse(Call<ArrayList<ProductItem>> call, Response<ArrayList<ProductItem>> response) {
                progressBar.setVisibility(View.GONE);
                if (response.body() == null) {
                    Toast.makeText(DigitalPriceActivity.this, R.string.failed_get_price_list, Toast.LENGTH_LONG).show();
                    return;
                }
                saveProducts(response.body());
            }

            @Override
            public void onFailure(Call<ArrayList<ProductItem>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(DigitalPriceActivity.this, getString(R.string.failed_get_price_list) + "\n" + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void saveProducts(ArrayList<ProductItem> products) {
        // items already stored keep the sell price the shop has set; new ones start at the buy price
        HashSet<String> stored = new HashSet<>();
        Cursor c = getContentResolver().query(ItemProvider.Contract.mstItemUri, new String[]{"item_code", "product_type"}, "product_type<>?", new String[]{"1"}, null);
        if (c != null) {
            while (c.moveToNext()) stored.add(c.getString(0) + "/" + c.getInt(1));
            c.close();
        }
        for (ProductItem product : products) {
            if (product.getProductType() <= 1) continue;
            ContentValues cv = new ContentValues();
            cv.put("item_code", product.getItemCode());
            cv.put("item_name", product.getItemName());
            cv.put("item_buy_price", product.getBuyPrice());
            cv.put("product_type", product.getProductType());
            cv.put("status", product.getStatus());
            if (!stored.contains(product.getItemCode() + "/" + product.getProductType())) {
                cv.put("item_sell_price", product.getBuyPrice());
                cv.put("stock_enable", 0);
            }
            getContentResolver().insert(ItemProvider.Contract.mstItemUri, cv);
        }
        getLoaderManager().restartLoader(0, null, this);
        Toast.makeText(this, getString(R.string.price_list_saved) + products.size(), Toast.LENGTH_LONG).show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"},
                "product_type<>? and status=?", new String[]{"1", "1"}, "product_type, item_code");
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
    public void onDestroy() {
        if (productsCall != null) productsCall.cancel();
        super.onDestroy();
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
