/*
 * Drives MyShopActivity under Robolectric against a LocalServer that setUp starts for a signed-in
 * USER with a balance of 50000. Each test opens the screen through open(), which waits until the
 * first account load shows "50,000". It then clicks menu items or list rows, fills and confirms
 * the latest AlertDialog, and checks the result in toasts, the server balance, default shared
 * preferences, clipboard and started intents. It also checks rows read back from ItemProvider's
 * sent-records URI. tearDown stops the server after every test.
 */
package com.solnotra.mesinkasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solnotra.mesinkasir.model.MessageRecord;
import com.view.plugin.cet.ClearableEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MyShopTest {
    /**
     * One account for every step: sign-in, the server balance, the email column of inserted
     * records and the filter in savedRows.
     */
    private static final String USER = "toko@example.com";
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.androidVm();
        TestHost.start();
        TestHost.picasso();
        server = TestHost.startServer();
        TestHost.signIn(USER);
        // open() waits for this amount, formatted as "50,000". The deposit test expects 25000 to
        // be left after one active-period purchase.
        server.setBalance(USER, 50000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume. The wait then holds the test
     * until the balance view shows the account data fetched from the server.
     */
    private MyShopActivity open() throws InterruptedException {
        final MyShopActivity activity = Robolectric.buildActivity(MyShopActivity.class).setup().get();
        waitFor(activity, "50,000");
        return activity;
    }

    private static void waitFor(final MyShopActivity a, final String balance) throws InterruptedException {
        // Compares the whole text of textViewBalance, so any prefix or currency mark added to the
        // view would make every wait here run out.
        SeladaTest.waitFor(() -> balance.equals(((TextView) a.findViewById(R.id.textViewBalance)).getText().toString()));
    }

    /** The latest androidx AlertDialog (a ProgressDialog may show after it). */
    private static AlertDialog dialog() {
        // Returns null while the newest dialog is of another type, which is why the polling
        // conditions below test for null before touching it.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /**
     * Counts USER's rows in the sent-records URI whose message matches a LIKE pattern. The
     * patterns passed here hold no % or _, so each matches only a message equal to it.
     */
    private static int savedRows(String like) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ItemProvider.Contract.pulsaSentUri,
                new String[]{"*"}, "email=? and message like ?", new String[]{USER, like}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void depositTicketAndActivePeriodReachTheServerAndComeBackOnRefresh() throws Exception {
        MyShopActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.ticketdeposit);
        ((EditText) dialog().findViewById(R.id.editTextNominal)).setText("20000");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SeladaTest.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Silahkan transfer"));

        shadowOf(activity).clickMenuItem(R.id.buy_active_period);
        // The option list may not be shown or filled yet when the menu click returns, so the test
        // polls until it has its four entries.
        SeladaTest.waitFor(() -> dialog() != null && dialog().getListView() != null && dialog().getListView().getCount() == 4);
        // No item is picked, so the list's default choice is bought; the balance assertion pins
        // its price at 25000.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmation dialog open, so the next dialog() call returns it instead
        // of the list.
        ShadowLooper.idleMainLooper();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SeladaTest.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("SUCCESS"));
        assertEquals(25000, server.getBalance(USER));

        shadowOf(activity).clickMenuItem(R.id.checkstatus);
        waitFor(activity, "25,000");
        // Both counts must be exactly 1, so a request stored twice fails as surely as one not
        // stored.
        SeladaTest.waitFor(() -> savedRows("TIKET.20000") == 1 && savedRows("ACTPERIOD.25000") == 1);
    }

    @Test
    public void googlePlayAnswersUnpaid() throws Exception {
        MyShopActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.buy_active_period);
        SeladaTest.waitFor(() -> dialog() != null && dialog().getListView() != null && dialog().getListView().getCount() == 4);
        dialog().getListView().performItemClick(null, 3, 3);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SeladaTest.waitFor(() -> activity.getString(R.string.buy_active_period_is_canceled).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("mesin_kasir_premium", true));
    }

    /**
     * Opens the limits dialog, enters the saved-row limit and the transactions-per-refresh count,
     * and confirms. It then expects the latest toast to be the given message string.
     */
    private static void limits(MyShopActivity activity, String saved, String perRefresh, int expected) {
        shadowOf(activity).clickMenuItem(R.id.limitrow);
        ((ClearableEditText) dialog().findViewById(R.id.editTextLimitRow)).setText(saved);
        ((ClearableEditText) dialog().findViewById(R.id.editTextNumOfTrxPerRefresh)).setText(perRefresh);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(expected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void limitsDialogRefusesBadInput() throws Exception {
        MyShopActivity activity = open();
        // Each call trips one check, from a non-number through a too-large value and a too-small
        // saved limit. It continues with fewer than 10 per refresh, then 400 per refresh against
        // 300 saved.
        limits(activity, "abc", "10", R.string.cant_empty);
        limits(activity, "123456789", "10", R.string.number_is_too_big);
        limits(activity, "100", "10", R.string.min_saved_trx);
        limits(activity, "300", "5", R.string.set_10_trx_per_refresh);
        limits(activity, "300", "400", R.string.per_refresh_should_lower_than_saved);
        // The getInt default is also 200, so this holds whether nothing was written or 200 was;
        // either way no refused entry reached limit_row.
        assertEquals(200, PreferenceManager.getDefaultSharedPreferences(activity).getInt("limit_row", 200));
        // separators in a number are dropped; the save refreshes the account
        server.setBalance(USER, 40000);
        shadowOf(activity).clickMenuItem(R.id.limitrow);
        ((ClearableEditText) dialog().findViewById(R.id.editTextLimitRow)).setText("1.000");
        ((ClearableEditText) dialog().findViewById(R.id.editTextNumOfTrxPerRefresh)).setText("20 ");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // "1.000" is stored as 1000, and the trailing space in "20 " does not cause a refusal.
        assertEquals(1000, PreferenceManager.getDefaultSharedPreferences(activity).getInt("limit_row", 200));
        waitFor(activity, "40,000");
    }

    /** Stores one sent record of the user's, then opens the list and lays out its rows. */
    private MyShopActivity openWithRecord(int id, String message, String reply, int buyPrice, int productType) throws Exception {
        // _id and id_recv get the same value. product_type and buy_price choose how the row
        // behaves when clicked in the tests below.
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("id_recv", id);
        v.put("email", USER);
        v.put("date_insert", "2024-01-01 10:00:00");
        v.put("message", message);
        v.put("reply", reply);
        v.put("buy_price", buyPrice);
        v.put("product_type", productType);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ItemProvider.Contract.pulsaSentUri, v);
        MyShopActivity activity = open();
        final RecyclerView rv = activity.findViewById(R.id.rv);
        // Robolectric gives the RecyclerView no size by itself, so each poll measures and lays it
        // out at 1000x1000 until the stored row has been bound as a child.
        SeladaTest.waitFor(() -> {
            rv.measure(1000, 1000);
            rv.layout(0, 0, 1000, 1000);
            return rv.getChildCount() > 0;
        });
        return activity;
    }

    @Test
    public void addToSellReturnsTheRecord() throws Exception {
        // A completed mobile-credit sale (product type 2, buy price 10600) that the tests expect
        // to be offered for sale.
        MyShopActivity activity = openWithRecord(900, "TSEL-AA-10.08121234567.1", "SUCCESS. Telkomsel 10.000 berhasil", 10600, 2);
        final RecyclerView rv = activity.findViewById(R.id.rv);
        // Clicking the row asks for confirmation. Confirming finishes the screen with RESULT_OK
        // and the record as JSON under "pulsa_sent", whose message must match the inserted one.
        rv.getChildAt(0).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SeladaTest.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("TSEL-AA-10.08121234567.1",
                MessageRecord.fromJson(shadowOf(activity).getResultIntent().getStringExtra("pulsa_sent")).getMessage());
    }

    @Test
    public void printScreenShowsTheReceiptOfItsRecord() {
        // The record is built in memory; no server or provider is involved. The receipt must show
        // the name and amount taken from the slash-separated fifth argument, plus the customer
        // number.
        MessageRecord m = new MessageRecord(7, "2024-01-05 09:00:00", "PLN-PASCA.512345678901.1",
                "SUCCESS. Pembayaran PLN Pascabayar 512345678901 berhasil", "SN:1234/BUDI SANTOSO/202401/Rp. 127500", 127500);
        m.setProductType(4);
        m.setIdRecv(7);
        // The record goes in as JSON under "pulsa_sent", the same key and format the list screen
        // returns in addToSellReturnsTheRecord.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PaymentPrintActivity.class).putExtra("pulsa_sent", m.toJson());
        PaymentPrintActivity activity = Robolectric.buildActivity(PaymentPrintActivity.class, i).setup().get();
        String receipt = ((TextView) activity.findViewById(R.id.textViewReceipt)).getText().toString();
        assertTrue(receipt, receipt.contains("NAMA: BUDI SANTOSO") && receipt.contains("TOTAL: Rp. 127500")
                && receipt.contains("512345678901"));
    }

    @Test
    public void pendingTicketRowCopiesTheCheckedRowAndComplains() throws Exception {
        MyShopActivity activity = openWithRecord(901, "TIKET.20000",
                "PROSES. Silahkan transfer Rp.20.123 ke salah satu rekening kami hari ini.", 0, 11);
        final RecyclerView rv = activity.findViewById(R.id.rv);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // a bank row copied once; the next copy dialog starts on the amount again
        rv.getChildAt(0).performClick();
        SeladaTest.waitFor(() -> dialog() != null && dialog().getListView() != null && dialog().getListView().getCount() == 4);
        final AlertDialog first = dialog();
        // Picks position 1, a bank account row, so the confirm button copies that account's
        // number.
        first.getListView().performItemClick(null, 1, 1);
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        rv.getChildAt(0).performClick();
        // Waits for a dialog other than the first, so the positive click below cannot land on the
        // dialog already closed.
        SeladaTest.waitFor(() -> dialog() != first && dialog() != null && dialog().getListView() != null);
        // Nothing is picked this time. Copying "20123" (the reply's Rp.20.123 without separators)
        // shows the choice went back to the amount and did not keep the earlier bank row.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("20123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // still pending after 7 minutes: Komplain sends the pending complaint
        rv.getChildAt(0).performLongClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so it is
        // read once and kept in sent.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("menit masih proses."));
    }
}
