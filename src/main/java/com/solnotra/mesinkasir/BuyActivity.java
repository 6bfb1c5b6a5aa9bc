/*
 * Buys stock. The purchase list starts with the item handed in as "sell_data" (the ShopItem JSON
 * of ItemDetailActivity: name = item code, code = item name, weight = buy price, note = unit,
 * total = stock, category = stock flag, minStock = product type) with its "quantity", and takes
 * more items picked from mst_item. A tap on a line changes its quantity and buy price or removes
 * it. Saving writes one trn_buy_pay row and its trn_buy lines, raises the stock of stock-counted
 * items and stores the new buy price in mst_item, then returns RESULT_OK.
 */
package com.solnotra.mesinkasir;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BuyActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher {
    private final ArrayList<CartItem> buyItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private SimpleCursorAdapter itemAdapter;
    private TextView totalText;
    private String currency;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        currency = PreferenceManager.getDefaultSharedPreferences(this).getString("currency", "");
        if (currency.trim().isEmpty()) {
            currency = "Rp.";
        }
        totalText = findViewById(R.id.textViewTotal);
        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new BuyAdapter());

        // the items to pick from: regular goods, searched by code or name
        itemAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"item_name", "item_code"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView itemList = findViewById(R.id.listViewItem);
        itemList.setAdapter(itemAdapter);
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = (Cursor) itemAdapter.getItem(position);
                addItem(new CartItem(c.getInt(c.getColumnIndex("_id")),
                        c.getString(c.getColumnIndex("item_code")),
                        c.getString(c.getColumnIndex("item_name")),
                        c.getDouble(c.getColumnIndex("item_buy_price")),
                        c.getDouble(c.getColumnIndex("item_stock")),
                        c.getInt(c.getColumnIndex("stock_enable")),
                        1, c.getString(c.getColumnIndex("unit"))));
            }
        });
        ((EditText) findViewById(R.id.editTextSearch)).addTextChangedListener(this);
        getLoaderManager().initLoader(0, null, this);

        String sellData = getIntent().getStringExtra("sell_data");
        if (sellData != null && sellData.length() > 0) {
            ShopItem shopItem = ShopItem.fromJson(sellData);
            CartItem item = new CartItem((int) shopItem.id, shopItem.name, shopItem.code, shopItem.weight,
                    shopItem.total, shopItem.category, getIntent().getDoubleExtra("quantity", 1), shopItem.note);
            item.productType = shopItem.minStock;
            addItem(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * A picked item already in the list adds one to its quantity instead of a second line.
     */
    void addItem(CartItem item) {
        for (CartItem line : buyItems) {
            if (line.id == item.id) {
                line.setQuantity(line.getQuantity() + item.getQuantity());
                showLines();
                return;
            }
        }
        buyItems.add(item);
        showLines();
    }

    private void showLines() {
        double total = 0;
        for (CartItem line : buyItems) {
            total += line.getTotalPrice();
        }
        totalText.setText(currency + " " + PrintUtils.formatNumber(total, 0));
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Quantity and buy price of a line; a quantity of 0 or less, or the delete button, removes it.
     */
    void editLine(final CartItem item) {
        View view = getLayoutInflater().inflate(R.layout.buy_line_dialog, null);
        final EditText quantityEdit = view.findViewById(R.id.editTextQuantity);
        final EditText buyPriceEdit = view.findViewById(R.id.editTextBuyPrice);
        quantityEdit.setText(PrintUtils.formatNumber(item.getQuantity(), -1));
        buyPriceEdit.setText(PrintUtils.formatNumber(item.buyPrice, -1));
        new AlertDialog.Builder(this)
                .setTitle(item.itemName)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            double quantity = Double.parseDouble(quantityEdit.getText().toString().replace(",", "."));
                            double buyPrice = Double.parseDouble(buyPriceEdit.getText().toString().replace(",", "."));
                            if (quantity <= 0) {
                                buyItems.remove(item);
                            } else {
                                item.setQuantity(quantity);
                                item.setSellPrice(buyPrice);
                            }
                            showLines();
                        } catch (NumberFormatException e) {
                            Toast.makeText(BuyActivity.this, R.string.buy_wrong_number, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNeutralButton(R.string.buy_delete_line, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buyItems.remove(item);
                        showLines();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Writes the purchase: trn_buy_pay with the date and total, one trn_buy row per line with the
     * stock before and after, and the item's new buy price and stock in mst_item.
     */
    public void save(View v) {
        if (buyItems.isEmpty()) {
            Toast.makeText(this, R.string.buy_no_item, Toast.LENGTH_LONG).show();
            return;
        }
        ContentResolver resolver = getContentResolver();
        double total = 0;
        for (CartItem line : buyItems) {
            total += line.getTotalPrice();
        }
        ContentValues pay = new ContentValues();
        pay.put("date_insert", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        pay.put("total_price", total);
        long payId = ContentUris.parseId(resolver.insert(ItemProvider.Contract.trnBuyPayUri, pay));

        for (CartItem line : buyItems) {
            double startStock = line.stock;
            int stockEnabled = line.stockEnabled;
            Uri itemUri = ContentUris.withAppendedId(ItemProvider.Contract.mstItemUri, line.id);
            Cursor c = resolver.query(itemUri, new String[]{"item_stock", "stock_enable"}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    startStock = c.getDouble(0);
                    stockEnabled = c.getInt(1);
                }
                c.close();
            }
            double endStock = stockEnabled == 1 ? startStock + line.getQuantity() : startStock;

            ContentValues cv = new ContentValues();
            cv.put("pay_id", payId);
            cv.put("item_code", line.itemCode);
            cv.put("item_name", line.itemName);
            cv.put("buy_price", line.buyPrice);
            cv.put("quantity", line.getQuantity());
            cv.put("unit", line.unit);
            cv.put("total_price", line.getTotalPrice());
            cv.put("start_stock", startStock);
            cv.put("end_stock", endStock);
            resolver.insert(ItemProvider.Contract.trnBuyUri, cv);

            ContentValues item = new ContentValues();
            item.put("item_buy_price", line.buyPrice);
            item.put("item_stock", endStock);
            resolver.update(ItemProvider.Contract.mstItemUri, item, "_id=?", new String[]{String.valueOf(line.id)});
        }
        Toast.makeText(this, R.string.buy_saved, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String search = args == null ? "" : args.getString("search", "");
        return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"},
                "status=1 and product_type=1 and (item_code like ? or item_name like ?)",
                new String[]{"%" + search + "%", "%" + search + "%"}, "item_name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        itemAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        itemAdapter.swapCursor(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Bundle args = new Bundle();
        args.putString("search", s.toString());
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    class BuyAdapter extends RecyclerView.Adapter<BuyRowHolder> {
        @Override
        public BuyRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BuyRowHolder(getLayoutInflater().inflate(R.layout.buy_row, parent, false));
        }

        @Override
        public void onBindViewHolder(BuyRowHolder holder, int position) {
            holder.bind(buyItems.get(position));
        }

        @Override
        public int getItemCount() {
            return buyItems.size();
        }
    }

    class BuyRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameText, quantityText, buyPriceText, totalPriceText;
        private CartItem item;

        BuyRowHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.textViewItemName);
            quantityText = view.findViewById(R.id.textViewQuantity);
            buyPriceText = view.findViewById(R.id.textViewBuyPrice);
            totalPriceText = view.findViewById(R.id.textViewTotalPrice);
            view.setOnClickListener(this);
        }

        void bind(CartItem cartItem) {
            item = cartItem;
            nameText.setText(cartItem.itemCode + " " + cartItem.itemName);
            String unit = cartItem.unit == null ? "" : " " + cartItem.unit.trim();
            quantityText.setText(PrintUtils.formatNumber(cartItem.getQuantity(), 0) + unit);
            buyPriceText.setText(currency + " " + PrintUtils.formatNumber(cartItem.buyPrice, 0));
            totalPriceText.setText(currency + " " + PrintUtils.formatNumber(cartItem.getTotalPrice(), 0));
        }

        @Override
        public void onClick(View v) {
            editLine(item);
        }
    }
}
