package com.solnotra.mesinkasir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BuyHistoryTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        TestHost.start();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private long item(String code, String name, double buyPrice, double stock) {
        ContentValues v = new ContentValues();
        v.put("item_code", code);
        v.put("item_name", name);
        v.put("item_buy_price", buyPrice);
        v.put("item_sell_price", buyPrice + 1000);
        v.put("item_stock", stock);
        v.put("stock_enable", 1);
        v.put("unit", "pcs");
        return ContentUris.parseId(resolver.insert(ItemProvider.Contract.mstItemUri, v));
    }

    private Cursor query(android.net.Uri uri, String selection) {
        Cursor c = resolver.query(uri, null, selection, null, "_id");
        c.moveToFirst();
        return c;
    }

    /** Runs posted work until the loaders (background threads) have delivered. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void buyingTwoItemsWritesThePurchaseAndRaisesTheStock() {
        long soap = item("A001", "Sabun", 4000, 10);
        item("B001", "Beras", 2000, 5);
        // what ItemDetailActivity hands over through ManageItemActivity
        ShopItem handed = new ShopItem();
        handed.id = soap;
        handed.name = "A001";
        handed.code = "Sabun";
        handed.weight = 4000;
        handed.note = "pcs";
        handed.total = 10;
        handed.category = 1;
        handed.minStock = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class)
                .putExtra("sell_data", handed.toJson()).putExtra("quantity", 1.0);
        BuyActivity activity = Robolectric.buildActivity(BuyActivity.class, intent).setup().get();

        // pick the second item from the list
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("Ber");
        final ListView items = activity.findViewById(R.id.listViewItem);
        waitFor(() -> items.getAdapter().getCount() == 1);
        shadowOf(items).performItemClick(0);

        // the handed-in line: 3 at a new buy price
        RecyclerView lines = activity.findViewById(R.id.rv);
        lines.measure(0, 0);
        lines.layout(0, 0, 480, 800);
        lines.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextQuantity)).setText("3");
        ((EditText) dialog.findViewById(R.id.editTextBuyPrice)).setText("4500");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.buttonSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        try (Cursor pay = query(ItemProvider.Contract.trnBuyPayUri, null);
             Cursor buy = query(ItemProvider.Contract.trnBuyUri, null)) {
            assertEquals(1, pay.getCount());
            assertEquals(3 * 4500 + 2000, pay.getDouble(pay.getColumnIndex("total_price")), 0.001);
            assertEquals(2, buy.getCount());
            assertEquals(pay.getLong(pay.getColumnIndex("_id")), buy.getLong(buy.getColumnIndex("pay_id")));
            assertEquals("A001", buy.getString(buy.getColumnIndex("item_code")));
            assertEquals(3, buy.getDouble(buy.getColumnIndex("quantity")), 0.001);
            assertEquals(13500, buy.getDouble(buy.getColumnIndex("total_price")), 0.001);
            assertEquals(10, buy.getDouble(buy.getColumnIndex("start_stock")), 0.001);
            assertEquals(13, buy.getDouble(buy.getColumnIndex("end_stock")), 0.001);
            buy.moveToNext();
            assertEquals("B001", buy.getString(buy.getColumnIndex("item_code")));
            assertEquals(1, buy.getDouble(buy.getColumnIndex("quantity")), 0.001);
        }
        try (Cursor stock = query(ItemProvider.Contract.mstItemUri, null)) {
            assertEquals(13, stock.getDouble(stock.getColumnIndex("item_stock")), 0.001);
            assertEquals(4500, stock.getDouble(stock.getColumnIndex("item_buy_price")), 0.001);
            stock.moveToNext();
            assertEquals(6, stock.getDouble(stock.getColumnIndex("item_stock")), 0.001);
        }
    }
}
