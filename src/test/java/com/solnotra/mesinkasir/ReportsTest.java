/*
 * Checks the report screen under Robolectric against one fixed data set that setUp writes before
 * every test. The data holds two items; sales today, yesterday, and seven and eight days back; one
 * credit sale; a digital sale with its purchase and reply; and a stock purchase of 20,000. Tests
 * start ReportActivity through start(), which keeps the controller for tearDown. They then poll,
 * idling the main looper and sleeping 20 ms a round, until a page's WebView has HTML, the summary
 * list has an adapter or the export file is written. Expected totals are worked out from these
 * seeded rows.
 */
package com.solnotra.mesinkasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jxl.Sheet;
import jxl.Workbook;

/**
 * Sales and purchases are written through ItemProvider with the columns the reports read; the
 * report screen is then started and each tab's HTML, the summary rows and the export are read.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Set in setUp and used by the seeding helpers and by the export test's provider query.
     */
    private ContentResolver resolver;
    /**
     * Kept by start() so tearDown can destroy the activity; null when a test starts none.
     */
    private ActivityController<ReportActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // FileProvider keeps each authority's roots in a static map: a new test's cache folder
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it must be opened by reflection before its map can be emptied.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        item("A001", "Sabun", 4000, 5000, 10);
        item("B002", "Gula", 10000, 12000, 3);
        // Today, paid in full: 20,000 for 15,000 gives change 5,000, with one line of 3 soap at
        // 5,000 bought at 4,000.
        long sabun = sale(day(0), 15000, 20000, "Budi");
        sell(sabun, "A001", "Sabun", 5000, 3, 4000, 1, 0);
        long gula = sale(day(0), 12000, 2000, "Ani");   // credit: change < 0
        // The sale's change of 2,000 - 12,000 = -10,000 is what the customer credit tab shows for
        // Ani.
        sell(gula, "B002", "Gula", 12000, 1, 10000, 1, 0);
        // Yesterday's only sale; it counts once the date range starts yesterday, taking 21,000 to
        // 26,000.
        sell(sale(day(-1), 5000, 5000, null), "A001", "Sabun", 5000, 1, 4000, 1, 0);
        sale(day(-7), 9000, 9000, null);                  // same weekday as today
        sale(day(-8), 4000, 4000, null);                  // same weekday as yesterday
        // A product_type 2 line at 6,000 with buy price 0 and receive id 77. Its id is kept so the
        // purchase below can point at it.
        long pulsa = sell(sale(day(0), 6000, 6000, null), "TSEL5", "Pulsa 5rb", 6000, 1, 0, 2, 77);
        ContentValues buy = new ContentValues();
        // pay_id 0 ties this 5,500 purchase to no buy payment; sell_id links it to the digital
        // line instead.
        buy.put("pay_id", 0);
        buy.put("item_code", "TSEL5");
        buy.put("item_name", "Pulsa 5rb");
        buy.put("buy_price", 5500);
        buy.put("quantity", 1);
        buy.put("total_price", 5500);
        buy.put("sell_id", pulsa);
        resolver.insert(ItemProvider.Contract.trnBuyUri, buy);
        ContentValues sent = new ContentValues();
        sent.put("date_insert", day(0));
        // Receive id 77 matches the digital sell line. The middle field of the message is the
        // destination number the selling tab shows.
        sent.put("id_recv", 77);
        sent.put("message", "TSEL5.081234567890.1234");
        sent.put("additional", "SN 998877");
        sent.put("buy_price", 5500);
        resolver.insert(ItemProvider.Contract.pulsaSentUri, sent);
        ContentValues buyPay = new ContentValues();
        buyPay.put("date_insert", day(0));
        buyPay.put("total_price", 20000);
        // The buy payment's id is read from the returned URI so the purchase line below can sit
        // under it.
        long buyPayId = Long.parseLong(resolver.insert(ItemProvider.Contract.trnBuyPayUri, buyPay).getLastPathSegment());
        buy = new ContentValues();
        buy.put("pay_id", buyPayId);
        buy.put("item_code", "A001");
        buy.put("item_name", "Sabun");
        buy.put("buy_price", 4000);
        buy.put("quantity", 5);
        buy.put("unit", "pcs");
        // 5 x 4,000 = 20,000, the buying total the buying and income tabs show.
        buy.put("total_price", 20000);
        resolver.insert(ItemProvider.Contract.trnBuyUri, buy);
    }

    @Test
    public void everyTabShowsItsTotals() {
        ReportActivity activity = start();
        assertContains(html(activity, 1), "Total : 13");              // stock 10 + 3
        assertContains(html(activity, 2), "Laba  : 19,000");          // all months: 39,000 sold - 20,000 bought
        assertContains(html(activity, 3), "21,000");                  // today sold (credit left out)
        assertContains(html(activity, 3), "Laba  : 1,000");
        String selling = html(activity, 4);
        assertContains(selling, "Total : 21,000");
        assertContains(selling, "081234567890");                      // destination number from the reply
        assertContains(html(activity, 5), "Total : 12,000");          // credit
        assertContains(html(activity, 6), "Total : 20,000");          // buying
        String income = html(activity, 7);
        assertContains(income, "Total Pembelian : 20,000");
        assertContains(income, "Total Penjualan : 21,000");
        assertContains(income, "Laba : 1,000");
        assertContains(html(activity, 8), "Total : 21,000");          // best seller
        assertContains(html(activity, 9), "Laba  : 1,000");           // product: -5,000 + 6,000
        assertContains(html(activity, 10), "Total  : 21,000");        // customer
        String customerCredit = html(activity, 11);
        assertContains(customerCredit, "Ani");
        assertContains(customerCredit, "-10,000");
        String reload = html(activity, 12);
        assertContains(reload, "5,500");
        assertContains(reload, "Laba : 500");
        // Today's non-credit lines: sold 15,000 + 6,000 = 21,000, cost 3 x 4,000 + 5,500 = 17,500,
        // profit 3,500.
        assertContains(html(activity, 13), "<td class=\"alt\">21,000</td><td class=\"alt\">17,500</td><td class=\"alt\">3,500</td>");
    }

    @Test
    public void dateRangeFromTheParameterDialogDecidesWhichSalesCount() {
        ReportActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Page 4 is made current so its fragment is created and loads.
        pager.setCurrentItem(4);
        ShadowLooper.idleMainLooper();
        // The first load uses the default range, which counts only today's non-credit sales.
        ShadowWebView.LoadDataWithBaseURL first = loaded(activity, 4, null);
        assertContains(first.data, "Total : 21,000");               // yesterday's 5,000 is outside
        assertFalse(first.data.contains("26,000"));

        shadowOf(activity).clickMenuItem(R.id.set_param);
        // The set_param dialog's start button opens a date picker. Setting it to yesterday and
        // confirming both dialogs makes the page load again.
        AlertDialog params = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        params.findViewById(R.id.buttonStart).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        params.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Passing the first load makes loaded() wait for a newer one: 21,000 + 5,000 from
        // yesterday = 26,000.
        assertContains(loaded(activity, 4, first).data, "Total : 26,000");
    }

    @Test
    public void summaryTabComparesYesterdayWithTheSameWeekdayLastWeek() {
        ReportActivity activity = start();
        Fragment summary = fragment(activity, 0);
        RecyclerView rv = summary.getView().findViewById(R.id.rv);
        // The summary list gets its adapter only once its data is ready, so this polls up to 500
        // rounds, about ten seconds.
        for (int i = 0; i < 500 && rv.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper();
            sleep();
        }
        RecyclerView.Adapter adapter = rv.getAdapter();
        assertNotNull(adapter);
        // Six summary rows; rows 0, 1 and 4 are checked here.
        assertEquals(6, adapter.getItemCount());
        assertEquals("Rp. 21,000", row(rv, 0, R.id.textViewValue));
        // Row 0 shows 21,000, matching today's non-credit sales, with no trend shown.
        assertEquals(View.GONE, rowView(rv, 0, R.id.textViewTrend).getVisibility());
        assertEquals("Rp. 5,000", row(rv, 1, R.id.textViewValue));
        // against 4,000 eight days ago, not the 9,000 of seven days ago
        assertEquals("Rp. 1,000 (25%)", row(rv, 1, R.id.textViewTrend));
        assertEquals("Rp. 12,000", row(rv, 4, R.id.textViewValue)); // total credit
    }

    @Test
    public void exportIsWrittenAndSharedThroughTheFileProvider() throws Exception {
        // an app that takes the share
        ComponentName target = new ComponentName("com.example.mail", "com.example.mail.Send");
        // Without an activity that accepts an Excel send, the share menu would have no target to
        // pick.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("application/vnd.ms-excel");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(target, filter);
        ReportActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(4);
        loaded(activity, 4, null);
        // The selling report's export is written to the cache folder under the name held in
        // file_selling.
        File file = new File(activity.getCacheDir(), activity.getString(R.string.file_selling));
        Toolbar toolbar = activity.findViewById(R.id.app_bar);
        MenuItem share = null;
        // Polls until the file has bytes and the share item is visible. After 500 rounds it goes
        // on anyway, and the checks below fail instead.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            share = toolbar.getMenu().findItem(R.id.share);
            if (file.length() > 0 && share != null && share.isVisible()) break;
            sleep();
        }
        Workbook workbook = Workbook.getWorkbook(file);
        Sheet sheet = workbook.getSheet("Report");
        // The soap row's last column holds the sold total 3 x 5,000 = 15,000.
        int sabunRow = sheet.findCell("Sabun").getRow();
        assertEquals(15000, Double.parseDouble(sheet.getCell(sheet.getColumns() - 1, sabunRow).getContents()), 0.001);
        workbook.close();

        // the share item's target as the user picks it
        assertTrue(share.isVisible());
        // Opening the share item fills its submenu with targets, and the first one is then picked.
        toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        Menu targets = share.getSubMenu();
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("application/vnd.ms-excel", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.solnotra.mesinkasir", uri.getAuthority());
        // Registers the file provider in this test so the content URI below resolves to it.
        Robolectric.setupContentProvider(LegacyCompatFileProvider.class);
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            c.moveToFirst();
            // The size the provider reports for the URI must match the written file's length.
            assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @After
    public void tearDown() {
        // ends the reports' coroutines with the views, before the next test's data folder
        if (controller != null) controller.pause().stop().destroy();
        // Runs anything still posted to the main looper after the activity is destroyed.
        ShadowLooper.idleMainLooper();
    }

    // ---------------------------------------------------------------------------------------

    private ReportActivity start() {
        // setup() takes the activity through create, start, resume and visible before the looper
        // is idled once.
        controller = Robolectric.buildActivity(ReportActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private Fragment fragment(ReportActivity activity, int position) {
        // Pages are found by the tag FragmentPagerAdapter gives them, built from the pager id and
        // position; null until that page's fragment exists.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** Waits for the tab's report to be loaded into its WebView, other than {@code before}. */
    private ShadowWebView.LoadDataWithBaseURL loaded(ReportActivity activity, int position, ShadowWebView.LoadDataWithBaseURL before) {
        ShadowWebView.LoadDataWithBaseURL data = null;
        // Up to 500 rounds of idling and 20 ms sleeps, about ten seconds, before failing.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Fragment f = fragment(activity, position);
            if (f != null && f.getView() != null) {
                WebView webView = f.getView().findViewById(R.id.webView);
                data = shadowOf(webView).getLastLoadDataWithBaseURL();
                // Compared by reference, so only a new load call counts as different from before.
                if (data != null && data != before) {
                    // Each report is loaded with the asset folder as base URL and its WebView made
                    // visible.
                    assertEquals("file:///android_asset/", data.baseUrl);
                    assertEquals(View.VISIBLE, webView.getVisibility());
                    return data;
                }
            }
            sleep();
        }
        throw new AssertionError("report " + position + " not shown");
    }

    private String html(ReportActivity activity, int position) {
        return loaded(activity, position, null).data;
    }

    private View rowView(RecyclerView rv, int position, int id) {
        // A fresh holder of view type 0 is created and bound directly, so any position can be read
        // without layout; this assumes every row uses type 0.
        RecyclerView.ViewHolder holder = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(holder, position);
        return holder.itemView.findViewById(id);
    }

    private String row(RecyclerView rv, int position, int id) {
        return ((TextView) rowView(rv, position, id)).getText().toString();
    }

    private static void assertContains(String html, String part) {
        // The failure message includes the whole HTML so a missing figure can be seen in context.
        assertTrue("expected \"" + part + "\" in " + html, html.contains(part));
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so the polling loops need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so offsets like -8 work on any date.
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Every seeded row is stamped 09:00:00 on its day, in the same yyyy-MM-dd HH:mm:ss shape
        // the register test checks.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime()) + " 09:00:00";
    }

    private void item(String code, String name, double buyPrice, double sellPrice, double stock) {
        ContentValues v = new ContentValues();
        v.put("item_code", code);
        v.put("item_name", name);
        v.put("item_buy_price", buyPrice);
        v.put("item_sell_price", sellPrice);
        v.put("item_stock", stock);
        // Unlike RegisterTest.item, no unit or discount is set and no id is returned.
        v.put("stock_enable", 1);
        resolver.insert(ItemProvider.Contract.mstItemUri, v);
    }

    private long sale(String date, double total, double pay, String customer) {
        ContentValues v = new ContentValues();
        v.put("date_insert", date);
        v.put("total_price", total);
        v.put("pay", pay);
        // Change is pay minus total, so paying less gives the negative change that marks a credit
        // sale.
        v.put("change", pay - total);
        v.put("customer_name", customer);
        // The new row's id, parsed from the URI the insert returns.
        return Long.parseLong(resolver.insert(ItemProvider.Contract.trnPayUri, v).getLastPathSegment());
    }

    private long sell(long payId, String code, String name, double price, double qty, double buyPrice, int productType, int idRecv) {
        ContentValues v = new ContentValues();
        v.put("pay_id", payId);
        v.put("item_code", code);
        v.put("item_name", name);
        v.put("sell_price", price);
        v.put("quantity", qty);
        // The line total is price times quantity, with no discount.
        v.put("total_price", price * qty);
        v.put("buy_price_mst", buyPrice);
        v.put("product_type", productType);
        v.put("id_recv", idRecv);
        v.put("discount", 0);
        v.put("discount_type", 0);
        return Long.parseLong(resolver.insert(ItemProvider.Contract.trnSellUri, v).getLastPathSegment());
    }
}
