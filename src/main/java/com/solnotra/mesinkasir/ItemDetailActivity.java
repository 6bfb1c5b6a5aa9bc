/*
 * Creates or edits one item record through the app's content provider, along with two lists of
 * child price rows: wholesale prices and multi prices. onCreate reads an optional "item_data" JSON
 * extra. When the extra is present, it fills the form and starts loaders 0 and 1, which load the
 * existing child rows from the provider into the in-memory lists. Dialogs opened from buttons or
 * from EventBus events add, replace or remove entries in those lists, but only in memory.
 * saveInput validates and parses the form, then inserts or updates the item. It then writes the
 * lists as the item's full set of child rows and returns a result whose "go_to_buy" flag depends
 * on which view started the save.
 */
package com.solnotra.mesinkasir;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.solnotra.mesinkasir.model.ItemPrice;
import com.solnotra.mesinkasir.model.WholesalePrice;
import com.view.plugin.cet.ClearableEditText;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Screen for creating or editing an item together with its wholesale prices and multi prices.
 */
public class ItemDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Form fields for the item itself. The three price fields get a CurrencyTextWatcher in
     * onCreate, and their text is later parsed with the default locale's number format.
     */
    private EditText itemCodeInput, itemNameInput, buyPriceInput, sellPriceInput, unitInput;
        TextView stockTextView, stockDescView;
    private CheckBox stockCheckBox;
    /**
     * Stock amount taken from the loaded item. It is only displayed and passed back in the result,
     * never edited here. New items are saved with stock "0" regardless of this value.
     */
    double stock = 0;
    private EditText sellDiscountInput;
    private Spinner discountTypeSpinner;

    private RecyclerView wholesaleRecycler;
    private RecyclerView multiPriceRecycler;

    /**
     * Working copy of the wholesale prices shown by wholesaleRecycler. Dialog edits change only
     * this list; saveInput writes its whole content as the item's wholesale rows.
     */
    private ArrayList<WholesalePrice> wholesalePrices;
    /**
     * Working copy of the multi prices shown by multiPriceRecycler, handled the same way as
     * wholesalePrices.
     */
    private ArrayList<ItemPrice> multiPrices;
    /**
     * Zero means the item has not been stored yet. saveInput replaces it with the id parsed from
     * the insert URI, and every query, update and delete filters by it.
     */
    private int itemId = 0;
    /**
     * Product type of the loaded item. Values above 1 lock several fields in onCreate, only type 1
     * shows the delete button, and a newly inserted item is always given type 1.
     */
    private int itemType;
    /**
     * Status read from the loaded item and written back unchanged when an existing item is
     * updated.
     */
    private int itemStatus;
    /**
     * Parsed from the "barcode_list" preference. 0 scans with BarcodeActivity; any other value
     * uses the ZXing IntentIntegrator.
     */
    private int barcodeMode;
    private SharedPreferences preferences;
    /**
     * Created lazily on the first beep and shared by every beep path, so at most one generator is
     * held.
     */
    private ToneGenerator toneG;

    /**
     * Shows the multi price dialog. A null argument means add mode. A non-null argument prefills
     * the fields and adds a delete button; that entry is found again in multiPrices with indexOf
     * when a button is pressed, and if it is no longer there a toast is shown instead of a change.
     */
    private void showMultiPriceDialog(final ItemPrice itemPrice) {
        View view = getLayoutInflater().inflate(R.layout.mst_item_multi_price_dialog, null);
        TextView sellPriceTextView = (TextView) view.findViewById(R.id.textViewSellPrice);
        final ClearableEditText descriptionInput = (ClearableEditText) view.findViewById(R.id.editTextDescription);
        final ClearableEditText priceInput = (ClearableEditText) view.findViewById(R.id.editTextItemSellPrice);
        priceInput.addTextChangedListener(new CurrencyTextWatcher(priceInput));

        if (itemPrice != null) {
            descriptionInput.setText(itemPrice.getPriceDescription());
            priceInput.setText(PrintUtils.formatNumber(itemPrice.getItemSellPrice(), 0));
        }
        // The currency label comes from the "currency" preference and falls back to "Rp." when the
        // preference is unset.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String currency = sharedPreferences.getString("currency", "Rp.");
        sellPriceTextView.setText(getString(R.string.price) + " (" + currency + ")");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.price);
        dialogBuilder.setView(view);
        dialogBuilder.setNegativeButton(R.string.abort, null);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only an empty field or the exact text "0" is refused here; any other text goes
                // on to the parser.
                if (!priceInput.getText().toString().isEmpty() && !priceInput.getText().toString().equalsIgnoreCase("0")) {
                    try {
                        // Parsing follows the device locale. For example, "12.500" reads as 12500
                        // under an Indonesian locale, where the dot groups thousands, and "12,500"
                        // reads as 12500 under a US locale. NumberFormat.parse stops at the first
                        // character it cannot use and throws ParseException only when no number
                        // begins the text.
                        double sellPriceParsed = DecimalFormat.getNumberInstance(Locale.getDefault())
                                .parse(priceInput.getText().toString()).doubleValue();

                        if (itemPrice != null) {
                            int index = multiPrices.indexOf(itemPrice);
                            if (index != -1) {
                                // The old entry is replaced by a new object at the same index, so
                                // the list order is kept and only that one row is rebound by
                                // notifyItemChanged.
                                ItemPrice multiPrice = new ItemPrice(descriptionInput.getText().toString(), sellPriceParsed, index);
                                multiPrices.set(index, multiPrice);
                                multiPriceRecycler.getAdapter().notifyItemChanged(index);
                            } else {
                                Toast.makeText(ItemDetailActivity.this, "2131755713 : multi price ", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Appends at the end and notifies at size - 1 after the add. With two
                            // entries, the new one lands at index 2 and row 2 is inserted.
                            multiPrices.add(multiPrices.size(), new ItemPrice(descriptionInput.getText().toString(), sellPriceParsed, multiPrices.size()));
                            multiPriceRecycler.getAdapter().notifyItemInserted(multiPrices.size() - 1);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Toast.makeText(ItemDetailActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ItemDetailActivity.this, R.string.price_cannot_0, Toast.LENGTH_LONG).show();
                }

            }
        });
        // Delete is offered only when editing an existing entry, since in add mode there is
        // nothing to remove.
        if (itemPrice != null) {
            dialogBuilder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int index = multiPrices.indexOf(itemPrice);
                    if (index != -1) {
                        multiPrices.remove(index);
                        multiPriceRecycler.getAdapter().notifyItemRemoved(index);
                    } else {
                        Toast.makeText(ItemDetailActivity.this, "2131755713 : delete wholesale price ", Toast.LENGTH_LONG).show();
                    }

                }
            });
        }
        dialogBuilder.show();
    }

    /**
     * Wholesale counterpart of showMultiPriceDialog. It takes a minimum quantity instead of a
     * description, and uses the same add-or-edit rule keyed on a null argument plus the same
     * indexOf lookup.
     */
    private void showWholesalePriceDialog(final WholesalePrice wholesalePrice) {
        View view = getLayoutInflater().inflate(R.layout.wholesale_dialog, null);
        TextView sellPriceTextView = (TextView) view.findViewById(R.id.textViewSellPrice);
        final ClearableEditText minimumQtyInput = (ClearableEditText) view.findViewById(R.id.editTextMinimumBuy);
        final ClearableEditText priceInput = (ClearableEditText) view.findViewById(R.id.editTextItemSellPrice);
        // The minimum quantity field gets the same watcher as the price, so both are parsed with
        // the same locale rules below.
        minimumQtyInput.addTextChangedListener(new CurrencyTextWatcher(minimumQtyInput));
        priceInput.addTextChangedListener(new CurrencyTextWatcher(priceInput));

        if (wholesalePrice != null) {
            minimumQtyInput.setText(PrintUtils.formatNumber(wholesalePrice.getMinimumQuantity(), 0));
            priceInput.setText(PrintUtils.formatNumber(wholesalePrice.getItemSellPrice(), 0));
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String currency = sharedPreferences.getString("currency", "Rp.");
        sellPriceTextView.setText(getString(R.string.wholesale_price) + " (" + currency + ")");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.wholesale_price);
        dialogBuilder.setView(view);
        dialogBuilder.setNegativeButton(R.string.abort, null);

        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Quantity is checked before price, so when both are empty or "0" only the
                // quantity message appears.
                if (!minimumQtyInput.getText().toString().isEmpty() && !minimumQtyInput.getText().toString().equalsIgnoreCase("0")) {
                    if (!priceInput.getText().toString().isEmpty() && !priceInput.getText().toString().equalsIgnoreCase("0")) {
                        try {
                            double minimumQtyParsed = DecimalFormat.getNumberInstance(Locale.getDefault())
                                    .parse(minimumQtyInput.getText().toString()).doubleValue();
                            double sellPriceParsed = DecimalFormat.getNumberInstance(Locale.getDefault())
                                    .parse(priceInput.getText().toString()).doubleValue();


                            if (wholesalePrice != null) {
                                int index = wholesalePrices.indexOf(wholesalePrice);
                                if (index != -1) {
                                    // This local hides the parameter of the same name; the
                                    // parameter was already used for the indexOf lookup above.
                                    WholesalePrice wholesalePrice = new WholesalePrice(minimumQtyParsed, sellPriceParsed, index);
                                    wholesalePrices.set(index, wholesalePrice);
                                    wholesaleRecycler.getAdapter().notifyItemChanged(index);
                                } else {
                                    Toast.makeText(ItemDetailActivity.this, "2131755713 : wholesale price ", Toast.LENGTH_LONG).show();
                                }

                            } else {
                                // The index is taken before the add, so it equals the new entry's
                                // position. With three entries, the new one is added at 3 and row
                                // 3 is notified.
                                int index = wholesalePrices.size();
                                wholesalePrices.add(index, new WholesalePrice(minimumQtyParsed, sellPriceParsed, index));
                                wholesaleRecycler.getAdapter().notifyItemInserted(index);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Toast.makeText(ItemDetailActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(ItemDetailActivity.this, R.string.price_cannot_0, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ItemDetailActivity.this, R.string.quantity_cannot_0, Toast.LENGTH_LONG).show();
                }


            }
        });
        if (wholesalePrice != null) {
            dialogBuilder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int index = wholesalePrices.indexOf(wholesalePrice);
                    if (index != -1) {
                        wholesalePrices.remove(index);
                        wholesaleRecycler.getAdapter().notifyItemRemoved(index);
                    } else {
                        Toast.makeText(ItemDetailActivity.this, "2131755713 : delete wholesale price ", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        dialogBuilder.show();
    }

    /**
     * Opens the multi price dialog in add mode; the View parameter matches the form a layout
     * onClick handler takes.
     */
    public void addMultiPrice(View view) {
        showMultiPriceDialog(null);
    }

    /**
     * Opens the wholesale price dialog in add mode.
     */
    public void addPrice(View view) {
        showWholesalePriceDialog(null);
    }

    /**
     * Asks for confirmation and then saves with the same view that was clicked. That matters
     * because saveInput decides the "go_to_buy" result from that view's id.
     */
    public void addStock(final View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.suggest_add_stock);
        dialog.setNegativeButton(R.string.later, null);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    saveInput(view);
                } catch (ParseException e) {
                    Toast.makeText(ItemDetailActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * Closes without calling setResult, so the caller receives the default cancelled result and
     * nothing is written.
     */
    public void cancelInput(View view) {
        finish();
    }

    /**
     * Removes the item row and then its wholesale and multi price rows by item_id. It reports
     * RESULT_CANCELED, so the caller sees the same code as a plain cancel. The button calling this
     * is shown only for stored type 1 items.
     */
    public void deleteInput(View view) {
        ContentResolver resolver = getContentResolver();
        resolver.delete(ItemProvider.Contract.mstItemUri, "_id=?", new String[]{String.valueOf(itemId)});
        resolver.delete(ItemProvider.Contract.mstWholesalePriceUri, "item_id=" + String.valueOf(itemId), null);
        resolver.delete(ItemProvider.Contract.mstItemMultiPriceUri, "item_id=" + String.valueOf(itemId), null);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Request code 10002 is what onActivityResult matches to read BarcodeActivity's result; the
     * other path goes through IntentIntegrator's own request code.
     */
    public void detectBarcode(View view) {
        if (barcodeMode == 0) {
            startActivityForResult(new Intent(this, BarcodeActivity.class), 10002);
        } else {
            new IntentIntegrator(this).initiateScan();
        }
    }

    /**
     * Loader 0 fills the wholesale list and any other id fills the multi price list. An empty or
     * null cursor leaves the list untouched, so entries already in memory stay. Rows arrive in the
     * order set by onCreateLoader, and each new object gets itemId as its third argument.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 0) {
            if (data != null && data.getCount() > 0) {
                wholesalePrices.clear();
                // Moves to the first row before reading, and the loop advances one row per entry,
                // so getCount rows are read in order.
                data.moveToFirst();
                for (int i = 0; i < data.getCount(); i++) {
                    wholesalePrices.add(new WholesalePrice(data.getDouble(data.getColumnIndex("minimum_quantity")),
                            data.getDouble(data.getColumnIndex("item_sell_price")), itemId));
                    data.moveToNext();
                }
                wholesaleRecycler.getAdapter().notifyDataSetChanged();
            }
        } else {
            if (data != null && data.getCount() > 0) {
                multiPrices.clear();
                data.moveToFirst();
                for (int i = 0; i < data.getCount(); i++) {
                    multiPrices.add(new ItemPrice(data.getString(data.getColumnIndex("price_description")),
                            data.getDouble(data.getColumnIndex("item_sell_price")), itemId));
                    data.moveToNext();
                }
                multiPriceRecycler.getAdapter().notifyDataSetChanged();
            }
        }

    }

    /**
     * Handles both scanners. IntentIntegrator.parseActivityResult returns null for request codes
     * other than its own, so a BarcodeActivity result falls through to the 10002 branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A scan that was cancelled yields null contents and changes nothing.
        if (scanResult != null && scanResult.getContents() != null) {
            itemCodeInput.setText(scanResult.getContents());
            if (preferences.getBoolean("enable_barcode_sound", true)) {
                // One ToneGenerator serves every beep and is released in onDestroy.
                if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                toneG.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            }
        } else if (requestCode == 10002 && resultCode == RESULT_OK) {
            if (preferences.getBoolean("enable_barcode_sound", true)) {
                if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                toneG.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            }
            itemCodeInput.setText(data.getStringExtra("barcode_code"));
        }
    }

    /**
     * Builds the form and its lists, then, when an "item_data" extra is present, fills the form
     * from that JSON. Without the extra, the screen stays in new-item mode with itemId 0 and no
     * loaders started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_detail_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        itemCodeInput = (EditText) findViewById(R.id.editTextItemCode);
        itemNameInput = (EditText) findViewById(R.id.editTextItemName);
        buyPriceInput = (EditText) findViewById(R.id.editTextBuyPrice);
        sellPriceInput = (EditText) findViewById(R.id.editTextSellPrice);
        unitInput = (EditText) findViewById(R.id.editTextUnit);
        stockTextView = (TextView)findViewById(R.id.textViewItemStock);
        stockDescView = (TextView)findViewById(R.id.textViewItemStockDesc);
        stockCheckBox = (CheckBox) findViewById(R.id.checkBoxStock);
        // The checkbox starts checked, so a new item has stock tracking on by default.
        stockCheckBox.setChecked(true);
        sellDiscountInput = (EditText) findViewById(R.id.editTextSellDiscount);
        discountTypeSpinner = (Spinner) findViewById(R.id.spinnerDiscountType);

        wholesaleRecycler = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        wholesaleRecycler.setLayoutManager(llm);
        wholesaleRecycler.setAdapter(new WholesalePriceAdapter());

                multiPriceRecycler = (RecyclerView) findViewById(R.id.rvMultiPrice);

                LinearLayoutManager llm2 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

                multiPriceRecycler.setLayoutManager(llm2);

                multiPriceRecycler.setAdapter(new MultiPriceAdapter());

                // Keeps the stock text and its description visible only while stock tracking is
                // checked.
                stockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                           stockTextView.setVisibility(View.VISIBLE);
                            stockDescView.setVisibility(View.VISIBLE);
                        } else {
                            stockTextView.setVisibility(View.GONE);
                            stockDescView.setVisibility(View.GONE);
                        }
                    }
                });
        // Registration lets the onEventMainThread methods receive WholesalePrice and ItemPrice
        // events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Integer.parseInt throws NumberFormatException if the stored preference is not a whole
        // number.
        barcodeMode = Integer.parseInt(preferences.getString("barcode_list", "0"));

        wholesalePrices = new ArrayList<>();
        multiPrices = new ArrayList<>();

        buyPriceInput.addTextChangedListener(new CurrencyTextWatcher(buyPriceInput));
        sellPriceInput.addTextChangedListener(new CurrencyTextWatcher(sellPriceInput));
        sellDiscountInput.addTextChangedListener(new CurrencyTextWatcher(sellDiscountInput));

        String itemData = getIntent().getStringExtra("item_data");
        if (itemData != null) {
            Item mstItem = Item.fromJson(itemData);
            itemId = mstItem.id;
            itemCodeInput.setText(mstItem.itemCode);
            itemNameInput.setText(mstItem.itemName);
            unitInput.setText(mstItem.unit);
            itemType = mstItem.productType;
            itemStatus = mstItem.status;
            // The loaders start only after itemId is set, because onCreateLoader builds its
            // item_id selection from it. initLoader reuses an existing loader with the same id
            // instead of creating a new one.
            getLoaderManager().initLoader(0, null, this);
            getLoaderManager().initLoader(1, null, this);
            // A zero or negative buy price shows as an empty field; saveInput turns an empty field
            // back into 0.
            String bp = mstItem.buyPrice > 0 ? PrintUtils.formatNumber(mstItem.buyPrice, 0) : "";
            buyPriceInput.setText(bp);
            // Items with a type above 1 keep their name, code and buy price fixed. The barcode
            // button, the cardView, the wholesale button and the unit row are hidden, and focus
            // moves to the sell price.
            if (itemType > 1) {
                buyPriceInput.setEnabled(false);
                itemNameInput.setEnabled(false);
                itemCodeInput.setEnabled(false);
                findViewById(R.id.imageButtonBarcode).setVisibility(View.GONE);
                findViewById(R.id.cardView).setVisibility(View.GONE);
                findViewById(R.id.buttonWholesalePrice).setVisibility(View.GONE);
                findViewById(R.id.tableRowUnit).setVisibility(View.GONE);
                sellPriceInput.requestFocus();
            }

            String sp = "";
            if (mstItem.sellPrice > 0) {
                // A value with a fractional part uses two decimals without grouping. A whole value
                // uses grouping. For example, 12500.5 becomes "12500,50" under an Indonesian
                // locale, while 12500.0 becomes "12.500" there and "12,500" under a US locale.
                if ((mstItem.sellPrice - (long) mstItem.sellPrice) > 0) {
                    sp = String.format(Locale.getDefault(), "%.2f", mstItem.sellPrice);
                } else {
                    sp = String.format(Locale.getDefault(), "%,d", (long) mstItem.sellPrice);
                }
            }

            sellPriceInput.setText(sp);

            String discountStr = "";
            if (mstItem.discount > 0) {
                if ((mstItem.discount - (long) mstItem.discount) > 0) {
                    discountStr = String.format(Locale.getDefault(), "%.2f", mstItem.discount);
                } else {
                    discountStr = String.format(Locale.getDefault(), "%,d", (long) mstItem.discount);
                }

            }

            sellDiscountInput.setText(discountStr);
            // The stored discount type is used directly as the spinner position, so 0 selects
            // percentage and 1 selects fixed amount, as saveInput reads them.
            discountTypeSpinner.setSelection(mstItem.discountType);
            // Only a stored item (id above 0) takes its saved stock flag; otherwise tracking stays
            // on.
            if (mstItem.id > 0) {
                stockCheckBox.setChecked(mstItem.stockEnabled == 1);
            } else {
                stockCheckBox.setChecked(true);
            }
            // Visibility is set explicitly here because setChecked calls the listener only when
            // the state actually changes. Re-checking an already checked box would otherwise leave
            // the views untouched.
            if (stockCheckBox.isChecked()) {
                stockTextView.setVisibility(View.VISIBLE);
                stockDescView.setVisibility(View.VISIBLE);
            } else {
                stockTextView.setVisibility(View.GONE);
                stockDescView.setVisibility(View.GONE);
            }
            this.stock = mstItem.stock;
            String stocks = PrintUtils.formatNumber(stock, 0);
            stockTextView.setText(stocks);

            Button button_delete = ((Button) findViewById(R.id.buttonDelete));
            // Delete is shown only for a stored item of type 1.
            if (itemId != 0 && itemType == 1) {
                button_delete.setVisibility(View.VISIBLE);
            } else {
                button_delete.setVisibility(View.GONE);
            }
        }

        itemCodeInput.requestFocus();
        // The Enter key is consumed so it is not processed further by the field, and a beep is
        // played when barcode sound is enabled.
        itemCodeInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (preferences.getBoolean("enable_barcode_sound", true)) {
                        if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        toneG.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Loader 0 queries wholesale prices sorted by minimum_quantity, and any other id queries multi
     * prices sorted by price_description. Both are filtered by the current itemId.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        if (i == 0) {
            return new CursorLoader(this, ItemProvider.Contract.mstWholesalePriceUri, new String[]{"*"},
                    "item_id=" + String.valueOf(itemId), null, "minimum_quantity");
        } else {
            return new CursorLoader(this, ItemProvider.Contract.mstItemMultiPriceUri, new String[]{"*"},
                    "item_id=" + String.valueOf(itemId), null, "price_description");
        }
    }

    /**
     * Unregisters from EventBus to match the registration in onCreate, and releases the tone
     * generator if one was ever created.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (toneG != null) toneG.release();
        super.onDestroy();
    }

    /**
     * EventBus calls this on the main thread for each posted WholesalePrice and opens the edit
     * dialog for it. The dialog finds the entry in wholesalePrices with indexOf, so the event
     * object has to match a list entry.
     */
    public void onEventMainThread(WholesalePrice wholesalePrice) {
        showWholesalePriceDialog(wholesalePrice);
    }

    /**
     * Clears both lists whichever loader was reset, and refreshes both recyclers so they do not
     * show stale rows.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        wholesalePrices.clear();
        wholesaleRecycler.getAdapter().notifyDataSetChanged();
        multiPrices.clear();
        multiPriceRecycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Validates in a fixed order and stops at the first failure with an error on that field. The
     * order is: code present, name present, then no "|" in the name, the code or the unit. It then
     * parses the numbers, writes the item and its child rows, and finishes with RESULT_OK.
     */
    public void saveInput(View view) throws ParseException {
        if (itemCodeInput.getText().toString().trim().length() == 0) {
            itemCodeInput.setError(getString(R.string.item_code_is_required));
            itemCodeInput.requestFocus();
        } else {
            if (itemNameInput.getText().toString().trim().length() == 0) {
                itemNameInput.setError(getString(R.string.item_name_is_required));
                itemNameInput.requestFocus();
            } else {
                if (itemNameInput.getText().toString().contains("|")) {
                    itemNameInput.setError(getString(R.string.cant_contain));
                    itemNameInput.requestFocus();
                } else {
                    if (itemCodeInput.getText().toString().contains("|")) {
                        itemCodeInput.setError(getString(R.string.item_code_cant_contain));
                        itemCodeInput.requestFocus();
                    } else {
                        if (unitInput.getText().toString().contains("|")) {
                            unitInput.setError(getString(R.string.unit_cant_contain));
                            unitInput.requestFocus();
                        } else {
                            String code = itemCodeInput.getText().toString().trim();
                            String name = itemNameInput.getText().toString().trim();

                            String unit = unitInput.getText().toString().trim();

                            ContentResolver resolver = getContentResolver();

                            ContentValues cv = new ContentValues();

                            cv.put("item_code", code);

                            cv.put("item_name", name);

                            cv.put("unit", unit);

                            // Empty numeric fields are filled with "0" on screen so the parser
                            // always receives a number.
                            if (buyPriceInput.getText().toString().length() == 0)
                                buyPriceInput.setText("0");
                            if (sellPriceInput.getText().toString().length() == 0)
                                sellPriceInput.setText("0");
                            if (sellDiscountInput.getText().toString().length() == 0)
                                sellDiscountInput.setText("0");

                            final double buyPriceParsed;
                            final double sellPriceParsed;
                            final double discountParsed;

                            try {

                                buyPriceParsed = (DecimalFormat.getNumberInstance(Locale.getDefault())
                                        .parse(buyPriceInput.getText().toString())).doubleValue();

                                sellPriceParsed = (DecimalFormat.getNumberInstance(Locale.getDefault())
                                        .parse(sellPriceInput.getText().toString())).doubleValue();

                                discountParsed = (DecimalFormat.getNumberInstance(Locale.getDefault())
                                        .parse(sellDiscountInput.getText().toString())).doubleValue();

                                // discount type 0 is a percentage, 1 is a fixed amount
                                if (discountTypeSpinner.getSelectedItemPosition() == 0 && (discountParsed > 100 || discountParsed < 0)) {
                                    sellDiscountInput.setError(getString(R.string.discount_range));
                                    sellDiscountInput.requestFocus();
                                    return;
                                }
                                // Rejects a fixed discount above the sell price. For example, a
                                // sell price of 10000 with a fixed discount of 12000 is refused,
                                // while a discount equal to the price passes.
                                if (discountTypeSpinner.getSelectedItemPosition() == 1 && discountParsed > sellPriceParsed) {
                                    sellDiscountInput.setError(getString(R.string.discount_should_lower));
                                    sellDiscountInput.requestFocus();
                                    return;
                                }

                            } catch (ParseException pe) {
                                Toast.makeText(ItemDetailActivity.this, pe.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                return;
                            }
                            cv.put("item_buy_price", buyPriceParsed);
                            cv.put("item_sell_price", sellPriceParsed);
                            cv.put("discount", discountParsed);
                            cv.put("discount_type", discountTypeSpinner.getSelectedItemPosition());
                            int stockEnabled = stockCheckBox.isChecked() ? 1 : 0;
                            cv.put("stock_enable", stockEnabled);
                            try {
                                // New item path. The item is inserted with stock "0", product type
                                // 1 and status 1. Its id is then taken from the last segment of
                                // the returned URI and used as item_id for the child rows.
                                if (itemId == 0) {
                                    cv.put("item_stock", "0");
                                    itemType = 1;
                                    cv.put("product_type", itemType);
                                    cv.put("status", 1);
                                    Uri itemUri = resolver.insert(ItemProvider.Contract.mstItemUri, cv);

                                    itemId = (int) ContentUris.parseId(itemUri);
                                    if (wholesalePrices != null && wholesalePrices.size() > 0) {

                                        for (int i = 0; i < wholesalePrices.size(); i++) {
                                            ContentValues cvs = new ContentValues();
                                            cvs.put("item_id", itemId);
                                            cvs.put("minimum_quantity", wholesalePrices.get(i).getMinimumQuantity());
                                            cvs.put("item_sell_price", wholesalePrices.get(i).getItemSellPrice());
                                            resolver.insert(ItemProvider.Contract.mstWholesalePriceUri, cvs);
                                            // Each iteration builds its own ContentValues, so
                                            // clearing it after the insert only empties that one
                                            // object.
                                            cvs.clear();
                                        }
                                    }

                                    if (multiPrices != null && multiPrices.size() > 0) {

                                        for (int i = 0; i < multiPrices.size(); i++) {
                                            ContentValues cvs = new ContentValues();
                                            cvs.put("item_id", itemId);
                                            cvs.put("price_description", multiPrices.get(i).getPriceDescription());
                                            cvs.put("item_sell_price", multiPrices.get(i).getItemSellPrice());
                                            resolver.insert(ItemProvider.Contract.mstItemMultiPriceUri, cvs);
                                            cvs.clear();
                                        }
                                    }
                                } else {

                                    // Existing item path. Type and status are written back as
                                    // loaded, so editing never changes them.
                                    cv.put("product_type", itemType);
                                    cv.put("status", itemStatus);
                                    resolver.update(ItemProvider.Contract.mstItemUri, cv, "_id=?", new String[]{String.valueOf(itemId)});

                                    // The stored child rows are deleted first and then rebuilt
                                    // from the in-memory lists. The lists therefore become the
                                    // complete set of prices, and an emptied list removes every
                                    // row of that kind.
                                    resolver.delete(ItemProvider.Contract.mstWholesalePriceUri, "item_id=" + String.valueOf(itemId), null);
                                    resolver.delete(ItemProvider.Contract.mstItemMultiPriceUri, "item_id=" + String.valueOf(itemId), null);

                                    if (wholesalePrices.size() > 0) {

                                        for (int i = 0; i < wholesalePrices.size(); i++) {
                                            ContentValues cvs = new ContentValues();
                                            cvs.put("item_id", itemId);
                                            cvs.put("minimum_quantity", wholesalePrices.get(i).getMinimumQuantity());
                                            cvs.put("item_sell_price", wholesalePrices.get(i).getItemSellPrice());
                                            resolver.insert(ItemProvider.Contract.mstWholesalePriceUri, cvs);
                                            cvs.clear();
                                        }
                                    }
                                    if (multiPrices.size() > 0) {

                                        for (int i = 0; i < multiPrices.size(); i++) {
                                            ContentValues cvs = new ContentValues();
                                            cvs.put("item_id", itemId);
                                            cvs.put("price_description", multiPrices.get(i).getPriceDescription());
                                            cvs.put("item_sell_price", multiPrices.get(i).getItemSellPrice());
                                            resolver.insert(ItemProvider.Contract.mstItemMultiPriceUri, cvs);
                                            cvs.clear();
                                        }
                                    }
                                }
                                Intent i = new Intent();
                                // Saving from the cardView returns "go_to_buy" 1 with the saved
                                // item packed as ShopItem JSON in "sell_data". Every other view
                                // returns "go_to_buy" 0.
                                if (view.getId() == R.id.cardView) {
                                    ShopItem sItem = new ShopItem();
                                    sItem.id = itemId;
                                    sItem.name = code;
                                    sItem.code = name;
                                    sItem.weight = buyPriceParsed;
                                    sItem.note = unit;
                                    sItem.total = stock;
                                    sItem.category = stockEnabled;
                                    sItem.minStock = itemType;
                                    i.putExtra("go_to_buy", 1);
                                    i.putExtra("sell_data", sItem.toJson());
                                } else {
                                    i.putExtra("go_to_buy", 0);
                                }

                                setResult(RESULT_OK, i);
                                finish();
                            } catch (SQLException exception) {
                                Toast.makeText(this, exception.getMessage() + "\n" + getString(R.string.double_code), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * EventBus calls this on the main thread for each posted ItemPrice and opens the multi price
     * dialog in edit mode for that entry.
     */
    public void onEventMainThread(ItemPrice itemPrice) {
        showMultiPriceDialog(itemPrice);
    }

    /**
     * Adapter for multiPriceRecycler that reads multiPrices directly. Changes made in the dialogs
     * reach it only through their notify calls.
     */
    public class MultiPriceAdapter extends RecyclerView.Adapter<PriceViewHolder> {
        @Override
        public int getItemCount() {
            // Reports zero rows while the list is still null, which covers the time between
            // setAdapter and the list being created in onCreate.
            return multiPrices == null ? 0 : multiPrices.size();
        }

        @Override
        public void onBindViewHolder(PriceViewHolder holder, int position) {
            ItemPrice itemPrice = multiPrices.get(position);
            holder.bind(itemPrice);

        }

        @Override
        public PriceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PriceViewHolder(getLayoutInflater().inflate(R.layout.multi_price_row, parent, false));
        }
    }

    /**
     * Adapter for wholesaleRecycler that reads wholesalePrices directly, with the same null guard
     * as MultiPriceAdapter.
     */
    public class WholesalePriceAdapter extends RecyclerView.Adapter<WholesalePriceViewHolder> {
        @Override
        public int getItemCount() {
            return wholesalePrices == null ? 0 : wholesalePrices.size();
        }

        @Override
        public void onBindViewHolder(WholesalePriceViewHolder holder, int position) {
            WholesalePrice wholesalePrice = wholesalePrices.get(position);
            holder.bind(wholesalePrice);
        }

        @Override
        public WholesalePriceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WholesalePriceViewHolder(getLayoutInflater().inflate(R.layout.wholesale_row, parent, false));
        }
    }
}
