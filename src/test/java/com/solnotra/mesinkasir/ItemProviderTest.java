package com.solnotra.mesinkasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemProviderTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    private ContentValues item(String code, String name, double sellPrice, Integer productType) {
        ContentValues v = new ContentValues();
        v.put("item_code", code);
        v.put("item_name", name);
        v.put("item_buy_price", sellPrice - 500);
        v.put("item_sell_price", sellPrice);
        v.put("item_stock", 10);
        v.put("stock_enable", 1);
        if (productType != null) v.put("product_type", productType);
        return v;
    }

    @Test
    public void itemInsertedThroughTheResolverIsReadBack() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertNotNull(resolver.insert(ItemProvider.Contract.mstItemUri, item("A001", "Sabun", 5000, null)));
        try (Cursor c = resolver.query(ItemProvider.Contract.mstItemUri, null, "item_code=?", new String[]{"A001"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Sabun", c.getString(c.getColumnIndex("item_name")));
            assertEquals(5000, c.getDouble(c.getColumnIndex("item_sell_price")), 0.001);
            assertEquals(1, c.getInt(c.getColumnIndex("product_type")));
        }
    }

    @Test
    public void digitalProductInsertIsAnUpsertByCodeAndType() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(ItemProvider.Contract.mstItemUri, item("TSEL-AA-5", "Pulsa 5rb", 6000, 2));
        resolver.insert(ItemProvider.Contract.mstItemUri, item("TSEL-AA-5", "Pulsa 5rb", 6500, 2));
        // the same code under another digital type is another row
        resolver.insert(ItemProvider.Contract.mstItemUri, item("TSEL-AA-5", "Paket 5rb", 7000, 3));
        try (Cursor c = resolver.query(ItemProvider.Contract.mstItemUri, null, "item_code=?", new String[]{"TSEL-AA-5"}, "product_type")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(6500, c.getDouble(c.getColumnIndex("item_sell_price")), 0.001);
            c.moveToNext();
            assertEquals(3, c.getInt(c.getColumnIndex("product_type")));
        }
    }
}
