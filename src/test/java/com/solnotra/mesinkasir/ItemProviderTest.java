/*
 * Checks the item content provider and the database helper directly, without any screen. Three
 * tests insert and query through the resolver: a plain item defaults to product_type 1, a repeated
 * code and digital type replaces the earlier row while another type adds a row, and the
 * digital-item and distinct number-history URIs answer with or without a selection. The last test
 * writes schemas of several old database versions by hand. It then checks that opening each
 * through CashierDbHelper yields the same index and trigger names as a fresh database.
 */
package com.solnotra.mesinkasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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

    /**
     * The buy price is set 500 below the sell price. productType is only put when it is not null,
     * so a null leaves the column to the provider's default.
     */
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
        // insert returns a non-null Uri for the new row.
        assertNotNull(resolver.insert(ItemProvider.Contract.mstItemUri, item("A001", "Sabun", 5000, null)));
        try (Cursor c = resolver.query(ItemProvider.Contract.mstItemUri, null, "item_code=?", new String[]{"A001"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Sabun", c.getString(c.getColumnIndex("item_name")));
            assertEquals(5000, c.getDouble(c.getColumnIndex("item_sell_price")), 0.001);
            // No product_type was given, yet the row reads back with 1.
            assertEquals(1, c.getInt(c.getColumnIndex("product_type")));
        }
    }

    @Test
    public void digitalProductInsertIsAnUpsertByCodeAndType() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(ItemProvider.Contract.mstItemUri, item("TSEL-AA-5", "Pulsa 5rb", 6000, 2));
        // Same code and type 2 with a new price. This replaces the first row, so only the later
        // price of 6500 remains.
        resolver.insert(ItemProvider.Contract.mstItemUri, item("TSEL-AA-5", "Pulsa 5rb", 6500, 2));
        // the same code under another digital type is another row
        resolver.insert(ItemProvider.Contract.mstItemUri, item("TSEL-AA-5", "Paket 5rb", 7000, 3));
        // Sorting by product_type puts the type-2 row first and the type-3 row second.
        try (Cursor c = resolver.query(ItemProvider.Contract.mstItemUri, null, "item_code=?", new String[]{"TSEL-AA-5"}, "product_type")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(6500, c.getDouble(c.getColumnIndex("item_sell_price")), 0.001);
            c.moveToNext();
            assertEquals(3, c.getInt(c.getColumnIndex("product_type")));
        }
    }

    @Test
    public void digitalItemsAndNumberHistoryAreReadWithOrWithoutASelection() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(ItemProvider.Contract.mstItemUri, item("TSEL-AA-5", "Pulsa 5rb", 6000, 2));
        ContentValues number = new ContentValues();
        number.put("provider", "TSEL");
        number.put("number_history", "08121234567");
        resolver.insert(ItemProvider.Contract.numberHistoryUri, number);
        // itemDigitalUri returns the one type-2 item when no selection is given.
        try (Cursor c = resolver.query(ItemProvider.Contract.itemDigitalUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // The distinct number-history URI takes a projection of * and a sort order. With no filter
        // and with a like filter, it returns the single stored number.
        try (Cursor c = resolver.query(ItemProvider.Contract.numberHistoryDistinctUri, new String[]{"*"}, null, null, "number_history")) {
            assertEquals(1, c.getCount());
        }
        try (Cursor c = resolver.query(ItemProvider.Contract.numberHistoryDistinctUri, new String[]{"*"}, "number_history like ?", new String[]{"0812%"}, "number_history")) {
            assertEquals(1, c.getCount());
        }
    }

    /** The database's own indexes and triggers, as the app's helper opens (and upgrades) it. */
    private static String indexesAndTriggers(Context app) {
        // Gets the singleton helper after TestHost.start. getReadableDatabase opens the file and
        // runs any create or upgrade before the query.
        TestHost.start();
        CashierDbHelper helper = CashierDbHelper.getInstance(app);
        StringBuilder names = new StringBuilder();
        // Lists index and trigger names, leaving out SQLite's own sqlite_ objects, ordered by
        // name. Two databases therefore compare equal as joined strings, whatever order their
        // objects were created in.
        try (Cursor c = helper.getReadableDatabase().rawQuery("select name from sqlite_master where type in ('index', 'trigger') and name not like 'sqlite_%' order by name", null)) {
            while (c.moveToNext()) names.append(c.getString(0)).append(' ');
        }
        // The helper is closed so the next round can delete the file and open it again.
        helper.close();
        return names.toString();
    }

    @Test
    public void upgradedDatabaseHasTheIndexesAndTriggersOfAFreshOne() {
        Context app = RuntimeEnvironment.getApplication();
        // Deleting the file first makes the helper create the database from nothing. Its names
        // become the reference string.
        app.deleteDatabase("mesinkasir.db");
        String fresh = indexesAndTriggers(app);
        // one old version from each upgrade path that rebuilds trn_sell or trn_buy
        for (int v : new int[]{4, 6, 8, 9, 10, 11, 12}) {
            app.deleteDatabase("mesinkasir.db");
            // Each round writes an old schema with raw SQL, bypassing the helper, so the helper
            // later finds an existing database at version v.
            SQLiteDatabase db = app.openOrCreateDatabase("mesinkasir.db", Context.MODE_PRIVATE, null);
            // Columns vary by version. From 5 on, mst_item has product_type and status, and the
            // other tables below gain their columns at their own thresholds.
            db.execSQL("CREATE TABLE mst_item ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_code TEXT, item_name TEXT, item_buy_price REAL, item_sell_price REAL, item_stock REAL, stock_enable INTEGER" + (v >= 5 ? ", product_type INTEGER, status INTEGER)" : ")"));
            db.execSQL("CREATE TABLE trn_sell ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pay_id INTEGER, item_code TEXT, item_name TEXT, sell_price REAL, quantity REAL, total_price REAL, start_stock REAL, end_stock REAL" + (v >= 5 ? ", product_type INTEGER" : "") + (v >= 7 ? ", id_recv INTEGER)" : ")"));
            db.execSQL("CREATE TABLE trn_buy ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pay_id INTEGER, item_code TEXT, item_name TEXT, buy_price REAL, quantity REAL, total_price REAL, start_stock REAL, end_stock REAL" + (v >= 5 ? ", sell_id INTEGER)" : ")"));
            db.execSQL("CREATE TABLE trn_pay ( _id INTEGER PRIMARY KEY AUTOINCREMENT, date_insert TEXT, total_price REAL, pay REAL, change REAL, customer_name TEXT, customer_email TEXT" + (v >= 6 ? ", customer_phone TEXT)" : ")"));
            db.execSQL("CREATE TABLE trn_buy_pay ( _id INTEGER PRIMARY KEY AUTOINCREMENT, date_insert TEXT, total_price REAL);");
            db.execSQL("CREATE TABLE mst_customer ( _id INTEGER PRIMARY KEY AUTOINCREMENT, customer_email TEXT, customer_name TEXT, date_insert TEXT" + (v >= 6 ? ", customer_phone TEXT)" : ")"));
            db.execSQL("CREATE VIEW v_history_selling AS SELECT * FROM trn_pay");
            if (v >= 5) {
                db.execSQL("CREATE TABLE pulsa_sent ( _id INTEGER PRIMARY KEY, date_insert TEXT, id_recv INTEGER, email TEXT, message TEXT, reply TEXT, additional TEXT, buy_price INTEGER" + (v >= 12 ? ", product_type INTEGER)" : ")"));
                db.execSQL("CREATE VIEW v_trn_sell AS SELECT * FROM trn_sell");
            }
            // trn_sell_additional exists only in versions 5 and 6.
            if (v >= 5 && v <= 6) db.execSQL("CREATE TABLE trn_sell_additional ( _id INTEGER PRIMARY KEY)");
            // Version 7 on adds the id_recv indexes, 10 on adds the pulsa_sent triggers and the
            // trn_buy index, and 11 on adds the trn_buy update trigger. After the upgrade the
            // names must match a fresh database, with none missing and none extra.
            if (v >= 7) db.execSQL("CREATE INDEX ix_trn_sell_pulsa ON trn_sell (id_recv);");
            if (v >= 7) db.execSQL("CREATE INDEX ix_pulsa_sent ON pulsa_sent (id_recv);");
            if (v >= 9) db.execSQL("CREATE TABLE number_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT, provider TEXT, number_history TEXT);");
            if (v >= 10) db.execSQL("CREATE TRIGGER tgr_insert_pulsa_sent AFTER INSERT ON pulsa_sent BEGIN update trn_buy set buy_price=new.buy_price where sell_id=new.id_recv; END");
            if (v >= 10) db.execSQL("CREATE TRIGGER tgr_update_pulsa_sent AFTER UPDATE ON pulsa_sent BEGIN update trn_buy set buy_price=new.buy_price where sell_id=new.id_recv; END");
            if (v >= 10) db.execSQL("CREATE INDEX ix_trn_buy ON trn_buy (sell_id);");
            if (v >= 11) db.execSQL("CREATE TRIGGER tgr_update_trn_buy AFTER UPDATE ON trn_buy BEGIN update trn_buy_pay set total_price=(select sum(total_price) from trn_buy where pay_id=new.pay_id) where _id=new.pay_id; END");
            // setVersion stores v as the database's user version. SQLiteOpenHelper compares this
            // with its own version to decide whether to upgrade.
            db.setVersion(v);
            db.close();
            // The message names the starting version, so a failure shows which upgrade path
            // differs.
            assertEquals("from version " + v, fresh, indexesAndTriggers(app));
        }
    }
}
