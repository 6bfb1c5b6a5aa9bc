/*
 * Exercises the digital-product flows against a LocalServer started for each test: fetching the
 * price list, sending to a number, checking status, and the number history. Before each test a
 * user is signed in and given a server balance of 50000. Tests build activities by hand and pass
 * Intents and results between them through Robolectric shadows. They then check the server
 * balance, the result extras, and the rows written through the content resolver. All background
 * work is awaited with waitFor, which idles the main looper and polls a condition.
 */
package com.solnotra.mesinkasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DigitalTest {
    /**
     * The account the tests sign in as, and whose balance they set on the server and read back.
     */
    static final String USER = "ani@example.com";
    /**
     * Started in setUp and stopped in tearDown, so each test has its own server.
     */
    LocalServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.androidVm();
        TestHost.start();
        server = TestHost.startServer();
        TestHost.signIn(USER);
        // The starting balance that the balance assertions subtract from.
        server.setBalance(USER, 50000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls done up to 200 times. It idles the main looper before each check and sleeps 20 ms
     * after each false answer, so it gives up after about 4 seconds with an AssertionError. An
     * exception thrown by done propagates at once.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Queries all columns with the given selection and arguments and no sort order. The caller
     * must close the cursor.
     */
    static Cursor query(android.net.Uri uri, String selection, String... args) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
    }

    /**
     * Row count for a selection. The cursor is closed before returning, and a null selection
     * counts the whole table.
     */
    static int count(android.net.Uri uri, String selection, String... args) {
        try (Cursor c = query(uri, selection, args)) {
            return c.getCount();
        }
    }

    /**
     * Inserts a master item with product_type 2 and status 1. discountType chooses how discount is
     * read: in the third test, type 0 with discount 10 on a price of 7000 yields a discount of
     * 700.
     */
    static void digitalItem(String code, String name, int buyPrice, double sellPrice, double discount, int discountType) {
        ContentValues cv = new ContentValues();
        cv.put("item_code", code);
        cv.put("item_name", name);
        cv.put("item_buy_price", buyPrice);
        cv.put("item_sell_price", sellPrice);
        cv.put("discount", discount);
        cv.put("discount_type", discountType);
        cv.put("product_type", 2);
        cv.put("status", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ItemProvider.Contract.mstItemUri, cv);
    }

    /**
     * Builds the sell_data extra that a selling screen reads: a ShopItem serialized with toJson,
     * with the product type carried in its minStock field.
     */
    static Intent sellData(String name, String code, int productType) {
        ShopItem item = new ShopItem();
        item.name = name;
        item.code = code;
        item.minStock = productType;
        return new Intent().putExtra("sell_data", item.toJson());
    }

    /** Sends from a started screen: waits for the price, types the number, sends, then checks the status. */
    static void sendAndCheckStatus(Activity activity, String number) throws Exception {
        // send becomes enabled once the screen is ready, and the status button only after a send
        // succeeds, so each wait gates the next click. A null number keeps whatever the screen
        // already shows. The last wait ends when the result Intent holds buy_price, which callers
        // then read.
        final Button send = activity.findViewById(R.id.buttonSend);
        final Button status = activity.findViewById(R.id.buttonCheckStatus);
        waitFor(() -> send.isEnabled());
        if (number != null) ((TextView) activity.findViewById(R.id.editTextDestinationNumber)).setText(number);
        send.performClick();
        waitFor(() -> status.isEnabled());
        status.performClick();
        waitFor(() -> shadowOf(activity).getResultIntent() != null && shadowOf(activity).getResultIntent().hasExtra("buy_price"));
    }

    @Test
    public void priceListIsFetchedAndStored() throws Exception {
        // Seeds an item with a shop sell price of 7000 and a buy price of 5000, to show which
        // fields the fetched list overwrites.
        digitalItem("TSEL-AA-5", "Telkomsel 5.000", 5000, 7000, 0, 1);
        final DigitalPriceActivity activity = Robolectric.buildActivity(DigitalPriceActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView);
        // Waits until the list shows 9 entries after the fetch.
        waitFor(() -> list.getAdapter().getCount() == 9);

        try (Cursor c = query(ItemProvider.Contract.mstItemUri, "item_code=?", "TSEL-AA-5")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The buy price now comes from the server list, 5600, replacing the 5000 inserted
            // above.
            assertEquals(5600, c.getInt(c.getColumnIndex("item_buy_price")));
            // a stored item keeps the sell price the shop set
            assertEquals(7000, c.getInt(c.getColumnIndex("item_sell_price")));
        }
        try (Cursor c = query(ItemProvider.Contract.mstItemUri, "item_code=?", "PLN-PASCA")) {
            c.moveToFirst();
            // A code absent before the fetch is stored with the type and sell price the server
            // sends.
            assertEquals(4, c.getInt(c.getColumnIndex("product_type")));
            assertEquals(2500, c.getInt(c.getColumnIndex("item_sell_price")));
        }
        // a product the server marks as off is stored with status 0 and left out of the list
        assertEquals(1, count(ItemProvider.Contract.mstItemUri, "item_code=? and status=0", "AXIS-AA-10"));
    }

    @Test
    public void sellByProduct() throws Exception {
        Activity activity = Robolectric.buildActivity(PulsaSellActivity.class, sellData("TSEL-AA-5", "Telkomsel 5.000", 2)).setup().get();
        sendAndCheckStatus(activity, "081234567890");

        // The server debits the buy price: 50000 - 5600 = 44400.
        assertEquals(50000 - 5600, server.getBalance(USER));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("081234567890", result.getStringExtra("dest_number"));
        assertEquals(5600, result.getIntExtra("buy_price", 0));
        assertEquals(2, result.getIntExtra("product_type", 0));
        // id_recv links the result to its pulsa_sent row, which holds the server reply and the buy
        // price.
        int idRecv = result.getIntExtra("id_recv", 0);
        try (Cursor c = query(ItemProvider.Contract.pulsaSentUri, "id_recv=?", String.valueOf(idRecv))) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(c.getString(c.getColumnIndex("reply")).startsWith("SUCCESS"));
            assertEquals(5600, c.getInt(c.getColumnIndex("buy_price")));
        }
        // A successful send also records the number once in number_history, under its provider.
        assertEquals(1, count(ItemProvider.Contract.numberHistoryUri, "provider=? and number_history=?", "TSEL", "081234567890"));
    }

    @Test
    public void sellByPhoneNumberThroughOperatorAndProduct() throws Exception {
        // 10 % off 7,000
        digitalItem("TSEL-AA-5", "Telkomsel 5.000", 5600, 7000, 10, 0);
        // A second item under another provider, so choosing by number must narrow the product list
        // to the provider the number belongs to.
        digitalItem("ISAT-AA-10", "Indosat 10.000", 10800, 12000, 0, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu item opens the phone input screen. Its Intent is kept so the final result can
        // be handed back to main later.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.pulsa_by_number));
        Intent inputIntent = shadowOf(main).getNextStartedActivity();
        Activity input = Robolectric.buildActivity(InputPhoneActivity.class, inputIntent).setup().get();
        ((TextView) input.findViewById(R.id.editTextDestinationNumber)).setText("081234567890");
        input.findViewById(R.id.buttonChooseProduct).performClick();
        Intent chooseIntent = shadowOf(input).getNextStartedActivity();
        // The number's prefix resolves to a single provider, which is passed on as a one-element
        // list.
        assertEquals("[TSEL]", chooseIntent.getStringArrayListExtra("provider").toString());

        Activity choose = Robolectric.buildActivity(ChooseProductV2Activity.class, chooseIntent).setup().get();
        final ListView list = choose.findViewById(R.id.listView);
        // Only the one item for that provider is listed.
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Clicking position 0 starts the confirmation screen, with the destination number carried
        // along.
        list.performItemClick(null, 0, 0);
        Intent confirmIntent = shadowOf(choose).getNextStartedActivity();
        assertEquals("081234567890", confirmIntent.getStringExtra("dest_number"));

        Activity confirm = Robolectric.buildActivity(ConfirmSellActivity.class, confirmIntent).setup().get();
        assertEquals("TSEL-AA-5", ((TextView) confirm.findViewById(R.id.textViewItemCode)).getText().toString());
        sendAndCheckStatus(confirm, null);
        assertEquals(50000 - 5600, server.getBalance(USER));

        // Results are passed back by hand up the chain: confirm to choose, then choose to input.
        // Input then finishes with its own result.
        shadowOf(choose).receiveResult(confirmIntent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        shadowOf(input).receiveResult(chooseIntent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        Intent result = shadowOf(input).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertTrue(input.isFinishing());
        // The destination extra is the number, a newline, and an SN: part obtained from the status
        // check.
        assertTrue(result.getStringExtra("dest_number").startsWith("081234567890\nSN:"));
        assertEquals("TSEL-AA-5", result.getStringExtra("item_code"));
        assertEquals(5600, result.getIntExtra("buy_price", 0));
        assertEquals(2, result.getIntExtra("product_type", 0));
        // 10 % of 7000 = 700, from discount type 0 on the item seeded above.
        assertEquals(700, result.getIntExtra("discount", 0));
        assertTrue(result.getIntExtra("id_recv", 0) > 0);

        shadowOf(main).receiveResult(inputIntent, Activity.RESULT_OK, result);
        // Pays 10000 through RegisterTest.pay. The sold line's total_price must then be 7000 - 700
        // = 6300.
        RegisterTest.pay(main, "10000");
        try (Cursor c = query(ItemProvider.Contract.trnSellUri, "item_code=?", "TSEL-AA-5")) {
            c.moveToFirst();
            assertEquals(6300, c.getDouble(c.getColumnIndex("total_price")), 0.001);
        }
    }

    @Test
    public void saleRefusedForWrongNumberOrShortBalance() throws Exception {
        // Each row gives a product code, its type, a destination number, and the name of the
        // string resource expected as the error on the number field.
        String[][] cases = {
                // product, type, number, error
                {"TSEL-AA-5", "2", "081234", "min_10_digits"},
                {"TSEL-AA-5", "2", "6281234567890", "dest_num_prefix"},
                {"TSEL-AA-5", "2", "085612345678", "not_telkomsel"},
                {"ISAT-AA-10", "2", "081234567890", "not_indosat"},
                {"PLN-K1-20", "3", "12345", "pln_too_short"},
                {"OVO-10", "29", "1234567890", "should_16_digit"},
        };
        for (String[] c : cases) {
            // sellData receives the product code as both name and code, and c[1] as the product
            // type.
            PulsaSellActivity activity = Robolectric.buildActivity(PulsaSellActivity.class, sellData(c[0], c[0], Integer.parseInt(c[1]))).setup().get();
            final Button send = activity.findViewById(R.id.buttonSend);
            TextView number = activity.findViewById(R.id.editTextDestinationNumber);
            number.setText(c[2]);
            // Calls the activity's send handler directly with the button. Unlike
            // sendAndCheckStatus, it does not wait for the button to be enabled first.
            activity.send(send);
            // Looks up the error resource by the name in c[3]. Its text must equal the field's
            // error, and the field stays enabled so it can be corrected.
            int error = activity.getResources().getIdentifier(c[3], "string", activity.getPackageName());
            assertEquals(c[0] + " " + c[2], activity.getString(error), String.valueOf(number.getError()));
            assertTrue(number.isEnabled());
        }
        // The input screen rejects a number whose prefix matches no provider, and starts no
        // activity.
        Activity input = Robolectric.buildActivity(InputPhoneActivity.class).setup().get();
        TextView number = input.findViewById(R.id.editTextDestinationNumber);
        number.setText("099912345678");
        input.findViewById(R.id.buttonChooseProduct).performClick();
        assertEquals(input.getString(R.string.number_unknown), String.valueOf(number.getError()));
        assertNull(shadowOf(input).getNextStartedActivity());
        // None of the refused attempts changed the balance.
        assertEquals(50000, server.getBalance(USER));

        // the server refuses a sale the balance does not cover
        server.setBalance(USER, 1000);
        Activity activity = Robolectric.buildActivity(PulsaSellActivity.class, sellData("TSEL-AA-5", "Telkomsel 5.000", 2)).setup().get();
        final Button send = activity.findViewById(R.id.buttonSend);
        waitFor(() -> send.isEnabled());
        ((TextView) activity.findViewById(R.id.editTextDestinationNumber)).setText("081234567890");
        send.performClick();
        // A refused sale shows up as a toast. The wait ends at the first toast starting with the
        // failure prefix, and the next line checks its text for the balance message.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("GAGAL"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Saldo tidak cukup"));
        // After a failed send the status button stays disabled and the balance is unchanged.
        assertFalse(activity.findViewById(R.id.buttonCheckStatus).isEnabled());
        assertEquals(1000, server.getBalance(USER));
    }

    @Test
    public void numberHistoryEditAndDelete() throws Exception {
        // Three numbers under three providers. Only the second starts with 0817, which the search
        // below narrows the list to.
        for (String[] row : new String[][]{{"TSEL", "081234567890"}, {"XL", "081712345678"}, {"TRI", "089612345678"}}) {
            ContentValues cv = new ContentValues();
            cv.put("provider", row[0]);
            cv.put("number_history", row[1]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(ItemProvider.Contract.numberHistoryUri, cv);
        }
        NumberHistoryActivity activity = Robolectric.buildActivity(NumberHistoryActivity.class).setup().get();
        final RecyclerView rv = activity.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("0817");
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // Measure and layout make getChildAt(0) return the single filtered row.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);

        // Tapping a row opens an edit dialog showing its number. A name typed with surrounding
        // spaces must be stored trimmed.
        rv.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("081712345678", ((TextView) dialog.findViewById(R.id.textViewNumber)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editTextCustomerName)).setText(" Budi ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, count(ItemProvider.Contract.numberHistoryUri, "number_history=? and customer_name=?", "081712345678", "Budi"));

        // On the same row, the neutral button deletes only that number and leaves the other two.
        rv.getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, count(ItemProvider.Contract.numberHistoryUri, "number_history=?", "081712345678"));
        assertEquals(2, count(ItemProvider.Contract.numberHistoryUri, null));

        // The delete menu item asks for confirmation in an AppCompat dialog. Confirming empties
        // number_history, and the list then drops to zero.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, count(ItemProvider.Contract.numberHistoryUri, null));
        waitFor(() -> rv.getAdapter().getItemCount() == 0);
    }
}
