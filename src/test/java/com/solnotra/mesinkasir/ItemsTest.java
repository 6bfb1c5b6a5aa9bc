package com.solnotra.mesinkasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

@RunWith(RobolectricTestRunner.class)
public class ItemsTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        TestHost.start();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // the database helper is a process-wide singleton, so rows of an earlier test remain
        resolver.delete(ItemProvider.Contract.mstItemUri, null, null);
        resolver.delete(ItemProvider.Contract.mstWholesalePriceUri, null, null);
        resolver.delete(ItemProvider.Contract.mstItemMultiPriceUri, null, null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_barcode_sound", false).commit();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private Item insertItem(String code, String name, double sell) {
        ContentValues v = new ContentValues();
        v.put("item_code", code);
        v.put("item_name", name);
        v.put("item_buy_price", sell - 500);
        v.put("item_sell_price", sell);
        v.put("item_stock", 0);
        v.put("stock_enable", 1);
        v.put("discount", 0);
        v.put("discount_type", 0);
        Uri uri = resolver.insert(ItemProvider.Contract.mstItemUri, v);
        Item item = new Item();
        item.id = Integer.parseInt(uri.getLastPathSegment());
        item.itemCode = code;
        item.itemName = name;
        item.buyPrice = sell - 500;
        item.sellPrice = sell;
        item.stockEnabled = 1;
        item.status = 1;
        item.productType = 1;
        return item;
    }

    private int count(Uri uri, String selection) {
        try (Cursor c = resolver.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    private void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Fills the two fields of the open price dialog and presses OK. */
    private void fillPriceDialog(int firstId, String first, String price) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(firstId)).setText(first);
        ((EditText) dialog.findViewById(R.id.editTextItemSellPrice)).setText(price);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ItemDetailActivity detail(Item item) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class);
        if (item != null) i.putExtra("item_data", item.toJson());
        return Robolectric.buildActivity(ItemDetailActivity.class, i).setup().get();
    }

    @Test
    public void addItemWithWholesaleAndMultiPriceAndReadItBack() throws Exception {
        ItemDetailActivity a = detail(null);
        text(a, R.id.editTextItemCode, "A001");
        text(a, R.id.editTextItemName, "Sabun");
        text(a, R.id.editTextUnit, "pcs");
        text(a, R.id.editTextBuyPrice, "4500");
        text(a, R.id.editTextSellPrice, "5000");
        a.addPrice(null);
        fillPriceDialog(R.id.editTextMinimumBuy, "10", "4800");
        a.addMultiPrice(null);
        fillPriceDialog(R.id.editTextDescription, "Member", "4900");
        a.saveInput(a.findViewById(R.id.buttonSave));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        Item saved;
        try (Cursor c = resolver.query(ItemProvider.Contract.mstItemUri, null, "item_code='A001'", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            saved = new Item();
            saved.id = c.getInt(c.getColumnIndex("_id"));
            saved.itemCode = c.getString(c.getColumnIndex("item_code"));
            saved.itemName = c.getString(c.getColumnIndex("item_name"));
            saved.unit = c.getString(c.getColumnIndex("unit"));
            saved.buyPrice = c.getDouble(c.getColumnIndex("item_buy_price"));
            saved.sellPrice = c.getDouble(c.getColumnIndex("item_sell_price"));
            saved.status = c.getInt(c.getColumnIndex("status"));
            saved.productType = c.getInt(c.getColumnIndex("product_type"));
            saved.stockEnabled = c.getInt(c.getColumnIndex("stock_enable"));
            assertEquals("Sabun", saved.itemName);
            assertEquals(5000, saved.sellPrice, 0.001);
        }
        try (Cursor c = resolver.query(ItemProvider.Contract.mstWholesalePriceUri, null, "item_id=" + saved.id, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals(10, c.getDouble(c.getColumnIndex("minimum_quantity")), 0.001);
            assertEquals(4800, c.getDouble(c.getColumnIndex("item_sell_price")), 0.001);
        }
        try (Cursor c = resolver.query(ItemProvider.Contract.mstItemMultiPriceUri, null, "item_id=" + saved.id, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("Member", c.getString(c.getColumnIndex("price_description")));
            assertEquals(4900, c.getDouble(c.getColumnIndex("item_sell_price")), 0.001);
        }

        // opened again for editing, the screen shows the item with both price lists
        final ItemDetailActivity b = detail(saved);
        final RecyclerView wholesale = b.findViewById(R.id.rv);
        final RecyclerView multi = b.findViewById(R.id.rvMultiPrice);
        waitFor(() -> wholesale.getAdapter().getItemCount() == 1 && multi.getAdapter().getItemCount() == 1);
        assertEquals("A001", ((EditText) b.findViewById(R.id.editTextItemCode)).getText().toString());
        assertEquals("5,000", ((EditText) b.findViewById(R.id.editTextSellPrice)).getText().toString());
        multi.measure(0, 0);
        multi.layout(0, 0, 1000, 200);
        assertEquals("Member", ((TextView) multi.getChildAt(0).findViewById(R.id.textViewDescription)).getText().toString());
    }

    @Test
    public void editAndDeleteItem() throws Exception {
        Item item = insertItem("B001", "Sikat", 7000);
        ItemDetailActivity a = detail(item);
        text(a, R.id.editTextItemName, "Sikat gigi");
        text(a, R.id.editTextSellPrice, "7500");
        a.saveInput(a.findViewById(R.id.buttonSave));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        try (Cursor c = resolver.query(ItemProvider.Contract.mstItemUri, null, "_id=" + item.id, null, null)) {
            c.moveToFirst();
            assertEquals("Sikat gigi", c.getString(c.getColumnIndex("item_name")));
            assertEquals(7500, c.getDouble(c.getColumnIndex("item_sell_price")), 0.001);
        }

        ItemDetailActivity b = detail(item);
        b.findViewById(R.id.buttonDelete).performClick();
        assertTrue(b.isFinishing());
        assertEquals(0, count(ItemProvider.Contract.mstItemUri, "_id=" + item.id));
    }

    @Test
    public void saveInputRefusesInvalidInput() throws Exception {
        ItemDetailActivity a = detail(null);
        Spinner type = a.findViewById(R.id.spinnerDiscountType);
        // {code, name, unit, sell, discount, discount type, field in error, message}
        Object[][] cases = {
                {" ", "Roti", "", "1000", "0", 0, R.id.editTextItemCode, R.string.item_code_is_required},
                {"F001", " ", "", "1000", "0", 0, R.id.editTextItemName, R.string.item_name_is_required},
                {"F001", "Ro|ti", "", "1000", "0", 0, R.id.editTextItemName, R.string.cant_contain},
                {"F0|1", "Roti", "", "1000", "0", 0, R.id.editTextItemCode, R.string.item_code_cant_contain},
                {"F001", "Roti", "p|c", "1000", "0", 0, R.id.editTextUnit, R.string.unit_cant_contain},
                {"F001", "Roti", "", "1000", "101", 0, R.id.editTextSellDiscount, R.string.discount_range},
                {"F001", "Roti", "", "1000", "1001", 1, R.id.editTextSellDiscount, R.string.discount_should_lower},
        };
        for (Object[] c : cases) {
            text(a, R.id.editTextItemCode, (String) c[0]);
            text(a, R.id.editTextItemName, (String) c[1]);
            text(a, R.id.editTextUnit, (String) c[2]);
            text(a, R.id.editTextSellPrice, (String) c[3]);
            text(a, R.id.editTextSellDiscount, (String) c[4]);
            type.setSelection((Integer) c[5]);
            for (int id : new int[]{R.id.editTextItemCode, R.id.editTextItemName, R.id.editTextUnit, R.id.editTextSellDiscount})
                ((EditText) a.findViewById(id)).setError(null);
            a.saveInput(a.findViewById(R.id.buttonSave));
            assertEquals(a.getString((Integer) c[7]), String.valueOf(((EditText) a.findViewById((Integer) c[6])).getError()));
        }
        assertFalse(a.isFinishing());
        assertEquals(0, count(ItemProvider.Contract.mstItemUri, null));
    }

    @Test
    public void duplicateCodeIsRefused() throws Exception {
        insertItem("G001", "Beras", 12000);
        ItemDetailActivity a = detail(null);
        text(a, R.id.editTextItemCode, "G001");
        text(a, R.id.editTextItemName, "Beras lain");
        a.saveInput(a.findViewById(R.id.buttonSave));
        assertFalse(a.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(a.getString(R.string.double_code)));
        assertEquals(1, count(ItemProvider.Contract.mstItemUri, "item_code='G001'"));
    }
}
