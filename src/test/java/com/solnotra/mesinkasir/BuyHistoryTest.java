/*
 * Runs purchase and history flows in Robolectric against the app's ItemProvider. One test records
 * a purchase with a changed line and an added line, and checks the payment, the purchase rows and
 * the new stock. Another opens the history through the PIN screen and hands a sale back to the
 * register, whose receipt shows it again, then hands a purchase back. A third checks that the
 * credit tab lists only a sale paid short. Items are inserted straight into the provider, and
 * waitFor drives the main looper while loaders deliver on background threads.
 */
package com.solnotra.mesinkasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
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

    /**
     * Inserts a stock-tracked item with a sell price 1000 above its buy price, so 4000 gives a
     * sell price of 5000. It returns the new row id.
     */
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
        // Rows come sorted by _id, so the first row is the one inserted first. The cursor is
        // already on that row, and the caller closes it.
        Cursor c = resolver.query(uri, null, selection, null, "_id");
        c.moveToFirst();
        return c;
    }

    /** Runs posted work until the loaders (background threads) have delivered. */
    static void waitFor(BooleanSupplier done) {
        // At most 200 rounds, about 4 seconds of sleeping. The method returns quietly on timeout,
        // so the caller's next assertion reports the failure.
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
        // Starts A001 at a stock of 10 and B001 at a stock of 5.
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
        // Measuring and laying out the list creates the view holders, without which
        // findViewHolderForAdapterPosition returns null.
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
            // 3 × 4500 + 2000 = 15500. The changed line is 13500 and the added B001 line is one at
            // its buy price of 2000.
            assertEquals(3 * 4500 + 2000, pay.getDouble(pay.getColumnIndex("total_price")), 0.001);
            assertEquals(2, buy.getCount());
            assertEquals(pay.getLong(pay.getColumnIndex("_id")), buy.getLong(buy.getColumnIndex("pay_id")));
            assertEquals("A001", buy.getString(buy.getColumnIndex("item_code")));
            assertEquals(3, buy.getDouble(buy.getColumnIndex("quantity")), 0.001);
            assertEquals(13500, buy.getDouble(buy.getColumnIndex("total_price")), 0.001);
            assertEquals(10, buy.getDouble(buy.getColumnIndex("start_stock")), 0.001);
            // 10 + 3 = 13, the stock after the purchase.
            assertEquals(13, buy.getDouble(buy.getColumnIndex("end_stock")), 0.001);
            buy.moveToNext();
            assertEquals("B001", buy.getString(buy.getColumnIndex("item_code")));
            assertEquals(1, buy.getDouble(buy.getColumnIndex("quantity")), 0.001);
        }
        try (Cursor stock = query(ItemProvider.Contract.mstItemUri, null)) {
            assertEquals(13, stock.getDouble(stock.getColumnIndex("item_stock")), 0.001);
            // Saving also writes the line's new buy price onto the item.
            assertEquals(4500, stock.getDouble(stock.getColumnIndex("item_buy_price")), 0.001);
            stock.moveToNext();
            // B001 goes from 5 to 6 after one is bought.
            assertEquals(6, stock.getDouble(stock.getColumnIndex("item_stock")), 0.001);
        }
    }

    /** Buys one of the item found by the search, through the buying screen. */
    private void purchase(String search) {
        // Built without extras, so the screen starts with no handed-in line.
        BuyActivity activity = Robolectric.buildActivity(BuyActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText(search);
        final ListView items = activity.findViewById(R.id.listViewItem);
        waitFor(() -> items.getAdapter().getCount() == 1);
        shadowOf(items).performItemClick(0);
        activity.findViewById(R.id.buttonSave).performClick();
    }

    /** The history tab's list, once its loader has delivered count rows. */
    private static RecyclerView tab(HistorySummaryActivity activity, int position, int count) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        final RecyclerView rv = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView().findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == count);
        assertEquals(count, rv.getAdapter().getItemCount());
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    @Test
    public void historyHandsBackThePickedSaleOrPurchase() throws Exception {
        item("A001", "Sabun", 4000, 10);
        MainActivity main = RegisterTest.start();
        RegisterTest.tap(main, "Sabun");
        RegisterTest.tap(main, "Sabun");
        // Two at 5000 make a total of 10000. Paying 20000 leaves 10000 in change, which the
        // history result asserts.
        RegisterTest.pay(main, "20000");
        // Buys one A001 at its buy price of 4000, giving the purchase that tab 2 shows later.
        purchase("Sab");

        // from the menu, through the PIN (destination 12), to the history
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("pin", "1234").putBoolean("pin_transaction_history", true).commit();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.transaction_history));
        ShadowActivity.IntentForResult toLock = shadowOf(main).getNextStartedActivityForResult();
        PinLockActivity lock = Robolectric.buildActivity(PinLockActivity.class, toLock.intent).setup().get();
        PinTest.type(lock, "1234");
        ShadowActivity.IntentForResult toHistory = shadowOf(lock).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_HISTORY, toHistory.requestCode);
        ActivityController<HistorySummaryActivity> controller = Robolectric.buildActivity(HistorySummaryActivity.class, toHistory.intent).setup();
        HistorySummaryActivity history = controller.get();
        tab(history, 0, 1).getChildAt(0).performClick();
        Intent sale = shadowOf(history).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        assertEquals(10000, sale.getDoubleExtra("total_price", 0), 0.001);
        assertEquals(20000, sale.getDoubleExtra("pay", 0), 0.001);
        assertEquals(10000, sale.getDoubleExtra("change", 0), 0.001);
        CartItem[] lines = new Gson().fromJson(sale.getStringExtra("sell_data"), CartItem[].class);
        assertEquals("Sabun", lines[0].itemName);
        assertEquals(2, lines[0].getQuantity(), 0.001);
        controller.destroy();

        // PIN screen and register show the sale's receipt again
        shadowOf(lock).receiveResult(toHistory.intent, Activity.RESULT_OK, sale);
        shadowOf(main).receiveResult(toLock.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        String receipt = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textViewReceipt)).getText().toString();
        // The regex allows any text around the line for two pieces at 5,000 each, totalling
        // 10,000.
        assertTrue(receipt, receipt.matches("(?s).*\n2 pcs x 5,000 +10,000\n.*"));

        controller = Robolectric.buildActivity(HistorySummaryActivity.class).setup();
        tab(controller.get(), 2, 1).getChildAt(0).performClick();
        Intent purchase = shadowOf(controller.get()).getResultIntent();
        assertEquals(4000, purchase.getDoubleExtra("total_price", 0), 0.001);
        lines = new Gson().fromJson(purchase.getStringExtra("buy_data"), CartItem[].class);
        assertEquals("A001", lines[0].itemCode);
        assertEquals(4000, lines[0].buyPrice, 0.001);
        controller.destroy();
    }

    @Test
    public void creditTabShowsOnlySalesWithNegativeChange() throws Exception {
        item("A001", "Sabun", 4000, 10);
        MainActivity main = RegisterTest.start();
        RegisterTest.tap(main, "Sabun");
        // 5000 paid against a total of 5000 leaves no change, so this sale is not credit.
        RegisterTest.pay(main, "5000");
        RegisterTest.tap(main, "Sabun");
        // 1000 paid against 5000 leaves a change of -4000, which makes this the only sale the
        // credit tab should list.
        RegisterTest.pay(main, "1000");
        ActivityController<HistorySummaryActivity> controller = Robolectric.buildActivity(HistorySummaryActivity.class).setup();
        RecyclerView credit = tab(controller.get(), 1, 1);
        // The row shows the sale's total, 5,000, and not the amount paid.
        assertEquals("5,000", ((TextView) credit.getChildAt(0).findViewById(R.id.textViewTotalPrice)).getText().toString());
        credit.getChildAt(0).performClick();
        assertEquals(-4000, shadowOf(controller.get()).getResultIntent().getDoubleExtra("change", 0), 0.001);
        controller.destroy();
    }
}
