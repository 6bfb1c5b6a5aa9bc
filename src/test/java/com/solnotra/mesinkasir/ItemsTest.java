/*
 * Covers the item management screens: the detail form with its wholesale and multi-price dialogs,
 * the item list with search, sort and long press, spreadsheet import, barcode entry, and input
 * validation. setUp clears the three item tables and turns the barcode sound off. Each test then
 * builds activities with Robolectric, drives them by clicks or by calling their public handlers,
 * and reads results back through the content resolver. Background loading is awaited with waitFor.
 * RecyclerViews are measured and laid out before their children are read.
 */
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
    /**
     * Set in setUp, and used for cleanup, seeding and reading back.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        TestHost.start();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // the database helper is a process-wide singleton, so rows of an earlier test remain
        resolver.delete(ItemProvider.Contract.mstItemUri, null, null);
        // Wholesale and multi-price rows are cleared along with the items, so the one-row checks
        // below count only this test's entries.
        resolver.delete(ItemProvider.Contract.mstWholesalePriceUri, null, null);
        resolver.delete(ItemProvider.Contract.mstItemMultiPriceUri, null, null);
        // Turns the barcode sound off in the default shared preferences. commit writes the change
        // before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_barcode_sound", false).commit();
    }

    /**
     * Polls up to 200 rounds, idling the main looper and sleeping 20 ms after each false answer.
     * After about 4 seconds it throws an AssertionError.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Inserts an item with stock 0 and no discount, and returns a matching Item for the detail
     * screen. status and productType are set on the object only, not in the inserted values.
     */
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
        // The Uri returned by insert ends in the new row id.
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

    /**
     * Counts rows matching a raw selection with no arguments. A null selection counts the whole
     * table.
     */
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
        // The latest dialog is the price dialog just opened by addPrice or addMultiPrice. Both are
        // AppCompat AlertDialogs that share the sell price field id.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(firstId)).setText(first);
        ((EditText) dialog.findViewById(R.id.editTextItemSellPrice)).setText(price);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs posted main-thread work so the new entry is in place before the next step.
        ShadowLooper.idleMainLooper();
    }

    /**
     * With an item, its JSON goes into item_data for editing. With null, the screen starts empty
     * for a new item.
     */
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
        // addPrice and addMultiPrice are button handlers, called directly with a null view. Each
        // opens a dialog that fillPriceDialog completes.
        a.addPrice(null);
        // Wholesale entry: a minimum quantity of 10 at 4800 each.
        fillPriceDialog(R.id.editTextMinimumBuy, "10", "4800");
        a.addMultiPrice(null);
        fillPriceDialog(R.id.editTextDescription, "Member", "4900");
        // Saving writes the item and both price lists, then finishes with RESULT_OK.
        a.saveInput(a.findViewById(R.id.buttonSave));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        Item saved;
        // The saved row is read into a new Item so it can be reopened in the detail screen the
        // same way the list passes one.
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
        // Wholesale and multi-price rows are tied to the item through item_id.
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
        // Both price lists load in the background, so the test waits until each shows its single
        // entry.
        waitFor(() -> wholesale.getAdapter().getItemCount() == 1 && multi.getAdapter().getItemCount() == 1);
        assertEquals("A001", ((EditText) b.findViewById(R.id.editTextItemCode)).getText().toString());
        // The form shows prices with a thousands separator, so 5000 appears as 5,000.
        assertEquals("5,000", ((EditText) b.findViewById(R.id.editTextSellPrice)).getText().toString());
        // Measure and layout create the first child of the multi-price list for the text check.
        multi.measure(0, 0);
        multi.layout(0, 0, 1000, 200);
        assertEquals("Member", ((TextView) multi.getChildAt(0).findViewById(R.id.textViewDescription)).getText().toString());
    }

    @Test
    public void editAndDeleteItem() throws Exception {
        Item item = insertItem("B001", "Sikat", 7000);
        ItemDetailActivity a = detail(item);
        // a cancelled ZXing scan leaves the item code as it is
        a.onActivityResult(com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("B001", ((EditText) a.findViewById(R.id.editTextItemCode)).getText().toString());
        text(a, R.id.editTextItemName, "Sikat gigi");
        text(a, R.id.editTextSellPrice, "7500");
        // Saving an item opened for editing updates the row with its _id instead of inserting a
        // new one.
        a.saveInput(a.findViewById(R.id.buttonSave));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        try (Cursor c = resolver.query(ItemProvider.Contract.mstItemUri, null, "_id=" + item.id, null, null)) {
            c.moveToFirst();
            assertEquals("Sikat gigi", c.getString(c.getColumnIndex("item_name")));
            assertEquals(7500, c.getDouble(c.getColumnIndex("item_sell_price")), 0.001);
        }

        ItemDetailActivity b = detail(item);
        // Delete finishes the screen straight away, with no dialog to confirm, and the row is
        // gone.
        b.findViewById(R.id.buttonDelete).performClick();
        assertTrue(b.isFinishing());
        assertEquals(0, count(ItemProvider.Contract.mstItemUri, "_id=" + item.id));
    }

    @Test
    public void searchFiltersTheListAndTapOpensTheItem() throws Exception {
        // Two of the three names contain kop, ignoring case, so the search below leaves 2 rows.
        insertItem("C001", "Kopi", 3000);
        insertItem("C002", "Teh", 2000);
        insertItem("C003", "Kopi susu", 5000);
        final ManageItemActivity a = Robolectric.buildActivity(ManageItemActivity.class).setup().get();
        final RecyclerView rv = a.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        ((EditText) a.findViewById(R.id.editTextSearch)).setText("kop");
        waitFor(() -> rv.getAdapter().getItemCount() == 2);

        // sorting by highest price keeps the search
        shadowOf(a).clickMenuItem(R.id.sort);
        // The sort dialog is a platform AlertDialog with a spinner. Choosing position 2 and
        // confirming reorders the list while it stays filtered.
        android.app.AlertDialog sort = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) sort.findViewById(R.id.spinner)).setSelection(2);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lays the list out on every poll, because rows rebind after the reload. The wait ends
        // once the first row is the 5000 item.
        waitFor(() -> {
            rv.measure(0, 0);
            rv.layout(0, 0, 1000, 1000);
            return rv.getChildCount() > 0 && "Kopi susu".equals(((TextView) rv.getChildAt(0).findViewById(R.id.textViewItemName)).getText().toString());
        });
        assertEquals(2, rv.getAdapter().getItemCount());
        // Prices in the list carry an Rp. prefix and a thousands separator.
        assertEquals("Rp. 5,000", ((TextView) rv.getChildAt(0).findViewById(R.id.textViewItemSellPrice)).getText().toString());

        // Tapping the top row opens ItemDetailActivity with that item as JSON in item_data.
        rv.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("C003", Item.fromJson(next.getStringExtra("item_data")).itemCode);
    }

    @Test
    public void importXlsAddsAndUpdatesItems() throws Exception {
        // D001 already exists, so the import must update it, while D002 is new.
        insertItem("D001", "Lama", 1000);
        File xls = new File(RuntimeEnvironment.getApplication().getCacheDir(), "items.xls");
        WritableWorkbook wb = Workbook.createWorkbook(xls);
        WritableSheet sheet = wb.createSheet("items", 0);
        // Row 0 is a header. In the stock column, Ya and Tidak become stock_enable 1 and 0, as the
        // assertions below check.
        String[][] rows = {
                {"code", "name", "unit", "buy", "sell", "discount", "stock", "discount type"},
                {"D001", "Gula", "kg", "12000", "14000", "5", "Ya", "0"},
                {"D002", "Garam", "pcs", "2000", "3000", "500", "Tidak", "1"},
        };
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                sheet.addCell(new Label(c, r, rows[r][c]));
        // The workbook must be written and closed before the activity reads the file.
        wb.write();
        wb.close();

        // Read permission is granted before the activity is built and the import started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ManageItemActivity a = Robolectric.buildActivity(ManageItemActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.import_xls);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the import dialog starts a GET_CONTENT picker. Its result is fed back below
        // with the file's Uri.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xls)));

        assertEquals(a.getString(R.string.import_finished), ShadowToast.getTextOfLatestToast());
        try (Cursor c = resolver.query(ItemProvider.Contract.mstItemUri, null, null, null, "item_code")) {
            // Two rows in total, so the import updated D001 instead of adding a row. The item_code
            // sort puts D001 first.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Gula", c.getString(c.getColumnIndex("item_name")));
            assertEquals(14000, c.getDouble(c.getColumnIndex("item_sell_price")), 0.001);
            assertEquals(1, c.getInt(c.getColumnIndex("stock_enable")));
            c.moveToNext();
            assertEquals("Garam", c.getString(c.getColumnIndex("item_name")));
            // With discount type 1, the discount of 500 is stored as written.
            assertEquals(500, c.getDouble(c.getColumnIndex("discount")), 0.001);
            assertEquals(1, c.getInt(c.getColumnIndex("discount_type")));
            assertEquals(0, c.getInt(c.getColumnIndex("stock_enable")));
        }
    }

    @Test
    public void barcodeResultFillsTheSearch() throws Exception {
        // The first code is all digits like a barcode. The second item must be filtered out by the
        // search.
        insertItem("8991234567890", "Mie", 3500);
        insertItem("E002", "Susu", 9000);
        ManageItemActivity a = Robolectric.buildActivity(ManageItemActivity.class).setup().get();
        // detectBarcode, called with a null view, starts BarcodeActivity.
        a.detectBarcode(null);
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(BarcodeActivity.class.getName(), scan.getComponent().getClassName());

        // the scanner types the code and Enter
        BarcodeActivity barcode = Robolectric.buildActivity(BarcodeActivity.class, scan).setup().get();
        EditText field = barcode.findViewById(R.id.editTextBarcode);
        field.setText("8991234567890");
        // Pressing done on the field finishes the barcode screen with RESULT_OK and the code in
        // its result.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(barcode.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(barcode).getResultCode());

        // Handing that result back writes the code into the search field, which filters the list
        // to one row.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, shadowOf(barcode).getResultIntent());
        final EditText search = a.findViewById(R.id.editTextSearch);
        assertEquals("8991234567890", search.getText().toString());
        final RecyclerView rv = a.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);

        // a cancelled ZXing scan leaves the search as it is
        a.onActivityResult(com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("8991234567890", search.getText().toString());
    }

    @Test
    public void longPressSignsInThenOpensPictures() throws Exception {
        insertItem("H001", "Tas", 50000);
        ManageItemActivity a = Robolectric.buildActivity(ManageItemActivity.class).setup().get();
        final RecyclerView rv = a.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // Long press needs a laid-out row, hence the measure and layout first.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        rv.getChildAt(0).performLongClick();
        // With no user signed in, a long press first starts the sign-in screen.
        Intent signIn = shadowOf(a).getNextStartedActivity();
        assertEquals(com.firebase.ui.auth.SignInActivity.class.getName(), signIn.getComponent().getClassName());

        TestHost.signIn("owner@example.com");
        // Once signed in, a RESULT_OK from sign-in leads straight to the pictures screen. It
        // receives the signed-in email and the item's code and name.
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, null);
        Intent pictures = shadowOf(a).getNextStartedActivity();
        assertEquals(PicturesSeladaActivity.class.getName(), pictures.getComponent().getClassName());
        assertEquals("owner@example.com", pictures.getStringExtra("email"));
        assertEquals("H001", pictures.getStringExtra("item_code"));
        assertEquals("Tas", pictures.getStringExtra("item_name"));
    }

    @Test
    public void saveInputRefusesInvalidInput() throws Exception {
        // One screen is reused for every case, so each case overwrites all five fields and the
        // discount type before saving.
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
        // Each row fills code, name, unit, sell price, discount and discount type. It then names
        // the field that must carry the error and the message expected there.
        for (Object[] c : cases) {
            text(a, R.id.editTextItemCode, (String) c[0]);
            text(a, R.id.editTextItemName, (String) c[1]);
            text(a, R.id.editTextUnit, (String) c[2]);
            text(a, R.id.editTextSellPrice, (String) c[3]);
            text(a, R.id.editTextSellDiscount, (String) c[4]);
            // With type 0, a discount of 101 fails the range check. With type 1, a discount of
            // 1001 against a sell price of 1000 fails the must-be-lower check.
            type.setSelection((Integer) c[5]);
            // Errors on the four checked fields are cleared before each save, so a stale error
            // from an earlier case cannot pass the assertion.
            for (int id : new int[]{R.id.editTextItemCode, R.id.editTextItemName, R.id.editTextUnit, R.id.editTextSellDiscount})
                ((EditText) a.findViewById(id)).setError(null);
            a.saveInput(a.findViewById(R.id.buttonSave));
            assertEquals(a.getString((Integer) c[7]), String.valueOf(((EditText) a.findViewById((Integer) c[6])).getError()));
        }
        // No case saved: the screen is still open and the item table is empty.
        assertFalse(a.isFinishing());
        assertEquals(0, count(ItemProvider.Contract.mstItemUri, null));
    }

    @Test
    public void duplicateCodeIsRefused() throws Exception {
        // G001 already exists. Saving a new item with that code shows a toast ending in the
        // duplicate message and leaves a single row.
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
