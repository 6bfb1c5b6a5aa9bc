/*
 * The transaction history: SummaryPagerAdapter's three HistorySummaryFragment tabs (selling,
 * credit, buying) under a customer-name search. A picked transaction (the fragment's
 * PaymentTransaction event) goes back to the caller as RESULT_OK with trn_pay_id, total_price and
 * either sell_data (the sale's lines as ArrayList<CartItem> JSON) with pay and change, or
 * buy_data, which PinLockActivity passes on and MainActivity shows as a receipt again.
 */
package com.solnotra.mesinkasir;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.solnotra.mesinkasir.model.PaymentTransaction;
import com.solnotra.mesinkasir.model.SearchRequest;
import com.solnotra.mesinkasir.model.TransactionRequest;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

public class HistorySummaryActivity extends AppCompatActivity implements TextWatcher {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_summary_activity);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new SummaryPagerAdapter(getSupportFragmentManager(), this));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        ((EditText) findViewById(R.id.editTextSearch)).addTextChangedListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The selling and credit tabs search by customer name; an emptied search reloads every tab.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.toString().isEmpty()) {
            EventBus.getDefault().post(new TransactionRequest(0));
        } else {
            EventBus.getDefault().post(new SearchRequest(s.toString()));
        }
    }

    /**
     * Tab 0 and 1 are sales (trn_pay/trn_sell), any other tab purchases (trn_buy_pay/trn_buy).
     */
    public void onEventMainThread(PaymentTransaction pt) {
        boolean isSell = pt.getTrxType() == 0 || pt.getTrxType() == 1;
        String[] args = new String[]{String.valueOf(pt.getPayId())};
        Intent data = new Intent();
        data.putExtra("trn_pay_id", pt.getPayId());
        Cursor pay = getContentResolver().query(isSell ? ItemProvider.Contract.trnPayUri : ItemProvider.Contract.trnBuyPayUri,
                null, "_id=?", args, null);
        if (pay != null && pay.moveToFirst()) {
            data.putExtra("total_price", pay.getDouble(pay.getColumnIndex("total_price")));
            if (isSell) {
                data.putExtra("pay", pay.getDouble(pay.getColumnIndex("pay")));
                data.putExtra("change", pay.getDouble(pay.getColumnIndex("change")));
            }
        }
        if (pay != null) pay.close();

        ArrayList<CartItem> lines = new ArrayList<>();
        Uri linesUri = isSell ? ItemProvider.Contract.trnSellUri : ItemProvider.Contract.trnBuyUri;
        Cursor c = getContentResolver().query(linesUri, null, "pay_id=?", args, "_id");
        while (c != null && c.moveToNext()) {
            CartItem line = new CartItem(0, c.getString(c.getColumnIndex("item_code")),
                    c.getString(c.getColumnIndex("item_name")),
                    c.getDouble(c.getColumnIndex(isSell ? "sell_price" : "buy_price")), 0, 0,
                    c.getDouble(c.getColumnIndex("quantity")), c.getString(c.getColumnIndex("unit")));
            if (isSell) {
                line.productType = c.getInt(c.getColumnIndex("product_type"));
                line.buyPriceMst = c.getDouble(c.getColumnIndex("buy_price_mst"));
                line.discount = c.getDouble(c.getColumnIndex("discount"));
                line.discountType = c.getInt(c.getColumnIndex("discount_type"));
                line.idRecv = c.getInt(c.getColumnIndex("id_recv"));
            }
            lines.add(line);
        }
        if (c != null) c.close();
        data.putExtra(isSell ? "sell_data" : "buy_data", new Gson().toJson(lines));
        setResult(RESULT_OK, data);
        finish();
    }
}
