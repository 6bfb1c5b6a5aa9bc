package com.solnotra.mesinkasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.solnotra.mesinkasir.model.MessageRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        startHost();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        clear(resolver);
    }

    /** Other test classes share the database in this VM. */
    @After
    public void tearDown() {
        clear(resolver);
    }

    /**
     * TestHost.start, then: Firebase Sessions (started with Firebase) binds its lifecycle service,
     * which Robolectric answers with no binder; the NPE on Firebase's background thread reaches
     * Crashlytics' uncaught-exception handler, which exits the test VM. Such errors are printed.
     */
    static void startHost() {
        TestHost.start();
        final Thread.UncaughtExceptionHandler crashlytics = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (thread.getName().startsWith("Firebase Background Thread")) e.printStackTrace();
            else if (crashlytics != null) crashlytics.uncaughtException(thread, e);
        });
    }

    /** The database helper is a process-wide singleton, so each test starts from empty tables. */
    static void clear(ContentResolver resolver) {
        for (android.net.Uri uri : new android.net.Uri[]{ItemProvider.Contract.mstItemUri, ItemProvider.Contract.trnPayUri,
                ItemProvider.Contract.trnSellUri, ItemProvider.Contract.trnBuyUri, ItemProvider.Contract.trnBuyPayUri,
                ItemProvider.Contract.mstWholesalePriceUri, ItemProvider.Contract.mstCustomerUri}) {
            resolver.delete(uri, null, null);
        }
    }

    static long item(ContentResolver resolver, String code, String name, double buy, double sell, double stock) {
        ContentValues v = new ContentValues();
        v.put("item_code", code);
        v.put("item_name", name);
        v.put("item_buy_price", buy);
        v.put("item_sell_price", sell);
        v.put("item_stock", stock);
        v.put("stock_enable", 1);
        v.put("unit", "pcs");
        v.put("discount", 0);
        v.put("discount_type", 0);
        return ContentUris.parseId(resolver.insert(ItemProvider.Contract.mstItemUri, v));
    }

    static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView rv = activity.findViewById(R.id.rv);
        for (int i = 0; i < 200 && rv.getAdapter().getItemCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return activity;
    }

    /** Taps the item row showing this name. */
    static void tap(MainActivity activity, String name) {
        RecyclerView rv = activity.findViewById(R.id.rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.textViewItemName)).getText())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Pays through the pay dialog and returns the receipt shown after it. */
    static String pay(MainActivity activity, String amount) {
        activity.findViewById(R.id.buttonPay).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextPay)).setText(amount);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog receipt = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) receipt.findViewById(R.id.textViewReceipt)).getText().toString();
    }

    @Test
    public void startListsTheItems() throws Exception {
        item(resolver, "A001", "Sabun", 4000, 5000, 10);
        MainActivity activity = start();
        RecyclerView rv = activity.findViewById(R.id.rv);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Sabun", ((TextView) rv.getChildAt(0).findViewById(R.id.textViewItemName)).getText().toString());
    }

    @Test
    public void saleOfTwoItemsWritesPaySellLinesAndStock() throws Exception {
        long soap = item(resolver, "A001", "Sabun", 4000, 5000, 10);
        item(resolver, "B002", "Teh", 2000, 3000, 5);
        MainActivity activity = start();
        tap(activity, "Sabun");
        tap(activity, "Sabun");
        tap(activity, "Teh");
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rvCart)).getAdapter().getItemCount());

        pay(activity, "20000");

        try (Cursor c = resolver.query(ItemProvider.Contract.trnPayUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(13000, c.getDouble(c.getColumnIndex("total_price")), 0.001);
            assertEquals(20000, c.getDouble(c.getColumnIndex("pay")), 0.001);
            assertEquals(7000, c.getDouble(c.getColumnIndex("change")), 0.001);
            assertTrue(c.getString(c.getColumnIndex("date_insert")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
        try (Cursor c = resolver.query(ItemProvider.Contract.trnSellUri, null, null, null, "item_code")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("A001", c.getString(c.getColumnIndex("item_code")));
            assertEquals(5000, c.getDouble(c.getColumnIndex("sell_price")), 0.001);
            assertEquals(2, c.getDouble(c.getColumnIndex("quantity")), 0.001);
            assertEquals(10000, c.getDouble(c.getColumnIndex("total_price")), 0.001);
            assertEquals(4000, c.getDouble(c.getColumnIndex("buy_price_mst")), 0.001);
            assertEquals(10, c.getDouble(c.getColumnIndex("start_stock")), 0.001);
            assertEquals(8, c.getDouble(c.getColumnIndex("end_stock")), 0.001);
            assertEquals(1, c.getInt(c.getColumnIndex("product_type")));
        }
        try (Cursor c = resolver.query(ItemProvider.Contract.mstItemUri, null, "_id=?", new String[]{String.valueOf(soap)}, null)) {
            c.moveToFirst();
            assertEquals(8, c.getDouble(c.getColumnIndex("item_stock")), 0.001);
        }
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvCart)).getAdapter().getItemCount());
    }

    @Test
    public void payingLessIsACreditSaleWithNegativeChange() throws Exception {
        item(resolver, "A001", "Sabun", 4000, 5000, 10);
        MainActivity activity = start();
        tap(activity, "Sabun");
        String receipt = pay(activity, "3000");
        try (Cursor c = resolver.query(ItemProvider.Contract.trnPayUri, null, "change<0", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(-2000, c.getDouble(c.getColumnIndex("change")), 0.001);
        }
        assertTrue(receipt, receipt.contains("Hutang"));
    }

    @Test
    public void wholesalePriceFollowsTheQuantity() throws Exception {
        long soap = item(resolver, "A001", "Sabun", 4000, 5000, 10);
        ContentValues w = new ContentValues();
        w.put("item_id", soap);
        w.put("minimum_quantity", 3);
        w.put("item_sell_price", 4500);
        resolver.insert(ItemProvider.Contract.mstWholesalePriceUri, w);
        MainActivity activity = start();
        tap(activity, "Sabun");
        tap(activity, "Sabun");
        TextView total = activity.findViewById(R.id.textViewTotal);
        assertTrue(total.getText().toString(), total.getText().toString().endsWith("10,000"));

        // change the line's quantity to 3 through the cart row's dialog
        RecyclerView cart = activity.findViewById(R.id.rvCart);
        cart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        cart.layout(0, 0, 480, 400);
        cart.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog quantity = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(quantity).getView()).setText("3");
        quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(total.getText().toString(), total.getText().toString().endsWith("13,500"));

        pay(activity, "13500");
        try (Cursor c = resolver.query(ItemProvider.Contract.trnSellUri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(4500, c.getDouble(c.getColumnIndex("sell_price")), 0.001);
            assertEquals(13500, c.getDouble(c.getColumnIndex("total_price")), 0.001);
        }
    }

    @Test
    public void receiptShowsLinesTotalPayAndChange() throws Exception {
        ContentValues v = new ContentValues();
        long soap = item(resolver, "A001", "Sabun", 4000, 5000, 10);
        v.put("discount", 10);
        v.put("discount_type", 0);
        resolver.update(ItemProvider.Contract.mstItemUri, v, "_id=?", new String[]{String.valueOf(soap)});
        item(resolver, "B002", "Teh", 2000, 3000, 5);
        MainActivity activity = start();
        tap(activity, "Sabun");
        tap(activity, "Sabun");
        tap(activity, "Teh");
        String receipt = pay(activity, "15000");
        // Sabun 2 x 5,000 less 10% = 9,000; Teh 3,000; total 12,000, change 3,000
        assertTrue(receipt, receipt.contains("Sabun\n"));
        assertTrue(receipt, receipt.contains("2 pcs x 5,000\n(Disc. 1,000)"));
        assertTrue(receipt, receipt.matches("(?s).*\\(Disc\\. 1,000\\) +9,000\n.*"));
        assertTrue(receipt, receipt.matches("(?s).*\nTotal +Rp\\. +12,000\n.*"));
        assertTrue(receipt, receipt.matches("(?s).*\nBayar +Rp\\. +15,000\n.*"));
        assertTrue(receipt, receipt.matches("(?s).*\nKembali +Rp\\. +3,000\n.*"));
        try (Cursor c = resolver.query(ItemProvider.Contract.trnSellUri, null, "item_code='A001'", null, null)) {
            c.moveToFirst();
            assertEquals(9000, c.getDouble(c.getColumnIndex("total_price")), 0.001);
            assertEquals(10, c.getDouble(c.getColumnIndex("discount")), 0.001);
        }
    }
    @Test
    public void receiptIsSharedAsAnImage() throws Exception {
        item(resolver, "A001", "Sabun", 4000, 5000, 10);
        MainActivity activity = start();
        tap(activity, "Sabun");
        pay(activity, "5000");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpg", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertTrue(new File(activity.getCacheDir(), "receipt/receipt.jpg").length() > 0);
    }

    @Test
    public void myShopTransactionIsSoldAsADigitalLineWithItsPurchase() throws Exception {
        ContentValues v = new ContentValues();
        v.put("item_code", "S10");
        v.put("item_name", "Pulsa 10rb");
        v.put("item_sell_price", 11000);
        v.put("product_type", 2);
        resolver.insert(ItemProvider.Contract.mstItemUri, v);
        MainActivity activity = start();
        MessageRecord record = new MessageRecord();
        record.setIdRecv(77);
        record.setMessage("S10.08123456789.1");
        record.setProductType(2);
        record.setBuyPrice(10200);
        activity.onActivityResult(MainActivity.REQUEST_MY_SHOP, Activity.RESULT_OK, new Intent().putExtra("pulsa_sent", record.toJson()));
        String receipt = pay(activity, "11000");
        assertTrue(receipt, receipt.contains("Pulsa 10rb\n08123456789\n"));
        long sellId;
        try (Cursor c = resolver.query(ItemProvider.Contract.trnSellUri, null, null, null, null)) {
            c.moveToFirst();
            sellId = c.getLong(c.getColumnIndex("_id"));
            assertEquals(77, c.getInt(c.getColumnIndex("id_recv")));
            assertEquals(2, c.getInt(c.getColumnIndex("product_type")));
            assertEquals(11000, c.getDouble(c.getColumnIndex("total_price")), 0.001);
        }
        // the server's later buy price reaches the purchase through the pulsa_sent trigger
        ContentValues sent = new ContentValues();
        sent.put("_id", 5);
        sent.put("id_recv", 77);
        sent.put("buy_price", 10300);
        resolver.insert(ItemProvider.Contract.pulsaSentUri, sent);
        try (Cursor c = resolver.query(ItemProvider.Contract.trnBuyUri, null, "sell_id=?", new String[]{String.valueOf(sellId)}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(10300, c.getDouble(c.getColumnIndex("total_price")), 0.001);
        }
        try (Cursor c = resolver.query(ItemProvider.Contract.trnBuyPayUri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(10300, c.getDouble(c.getColumnIndex("total_price")), 0.001);
        }
    }

    @Test
    public void historyTransactionIsShownAsAReceiptAgain() throws Exception {
        MainActivity activity = start();
        CartItem line = new CartItem(1, "A001", "Sabun", 5000, 0, 0, 2, "pcs");
        Intent data = new Intent()
                .putExtra("trn_pay_id", 12)
                .putExtra("sell_data", new Gson().toJson(new ArrayList<>(Arrays.asList(line))))
                .putExtra("buy_data", "")
                .putExtra("total_price", 10000.0)
                .putExtra("pay", 20000.0)
                .putExtra("change", 10000.0);
        activity.onActivityResult(MainActivity.REQUEST_HISTORY, Activity.RESULT_OK, data);
        String receipt = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textViewReceipt)).getText().toString();
        assertTrue(receipt, receipt.contains("No.: 12\n"));
        assertTrue(receipt, receipt.matches("(?s).*\n2 pcs x 5,000 +10,000\n.*"));
        assertTrue(receipt, receipt.matches("(?s).*\nKembali +Rp\\. +10,000\n.*"));
    }
    @Test
    public void receiptGoesToThePairedPrinter() throws Exception {
        PrintUtils.bluetoothSocket = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"))));
        item(resolver, "A001", "Sabun", 4000, 5000, 10);
        MainActivity activity = start();
        tap(activity, "Sabun");
        String receipt = pay(activity, "5000");
        for (int i = 0; i < 200 && PrintUtils.bluetoothSocket == null; i++) Thread.sleep(20);
        ShadowBluetoothSocket socket = Shadow.extract(PrintUtils.bluetoothSocket);
        byte[] printed = new byte[receipt.getBytes().length];
        new DataInputStream(socket.getOutputStreamSink()).readFully(printed);
        assertEquals(receipt, new String(printed));
    }
}
