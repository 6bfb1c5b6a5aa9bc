/*
 * Runs the bill-payment flow in Robolectric against a local test server, with one signed-in user
 * who starts with a balance of 200000. The tests cover a known bill checked, confirmed and paid,
 * and an unknown bill answered with the server's failure text. They also cover destination numbers
 * turned down with a field error by the input screen. waitFor and sellData come from DigitalTest.
 */
package com.solnotra.mesinkasir;

import static com.solnotra.mesinkasir.DigitalTest.sellData;
import static com.solnotra.mesinkasir.DigitalTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class BillPaymentTest {
    static final String USER = "budi@example.com";
    LocalServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.androidVm();
        TestHost.start();
        server = TestHost.startServer();
        TestHost.signIn(USER);
        // Each test starts from this balance, so the deductions the tests assert are counted from
        // 200000.
        server.setBalance(USER, 200000);
    }

    @After
    public void tearDown() {
        // The server is stopped after each test because setUp starts a new one each time.
        server.stop();
    }

    /**
     * Starts the input screen for a product code and type, types the number and presses the bill
     * check. The caller waits for whatever follows.
     */
    private Activity checkBill(String code, int productType, String number) {
        Activity activity = Robolectric.buildActivity(PaymentInputDestActivity.class, sellData(code, code, productType)).setup().get();
        ((TextView) activity.findViewById(R.id.editTextDestinationNumber)).setText(number);
        activity.findViewById(R.id.buttonCheckBill).performClick();
        return activity;
    }

    @Test
    public void knownBillIsCheckedAndPaid() throws Exception {
        Activity input = checkBill("PLN-PASCA", 4, "512345678901");
        final Button checkReply = input.findViewById(R.id.buttonCheckReply);
        final Button next = input.findViewById(R.id.buttonNext);
        // The reply check is enabled only once the server has answered the bill check, and the
        // next button only once the reply has been checked. The waits follow that order.
        waitFor(() -> checkReply.isEnabled());
        checkReply.performClick();
        waitFor(() -> next.isEnabled());
        next.performClick();
        Intent confirmIntent = shadowOf(input).getNextStartedActivity();
        assertEquals(PaymentConfirmActivity.class.getName(), confirmIntent.getComponent().getClassName());

        Activity confirm = Robolectric.buildActivity(PaymentConfirmActivity.class, confirmIntent).setup().get();
        assertTrue(((TextView) confirm.findViewById(R.id.textViewAdditional)).getText().toString().contains("BUDI SANTOSO"));
        final Button status = confirm.findViewById(R.id.buttonCheckStatus);
        confirm.findViewById(R.id.buttonSend).performClick();
        waitFor(() -> status.isEnabled());
        status.performClick();
        waitFor(() -> shadowOf(confirm).getResultIntent() != null);
        // 200000 - 125000 - 2500 = 72500. The bill amount and the admin fee are both taken from
        // the balance.
        assertEquals(200000 - 125000 - 2500, server.getBalance(USER));

        // The confirm screen's result is passed back by hand, as Robolectric does not route
        // results between separately built activities.
        shadowOf(input).receiveResult(confirmIntent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        assertTrue(input.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        Intent result = shadowOf(input).getResultIntent();
        assertTrue(result.getStringExtra("dest_number").startsWith("512345678901\nSN:"));
        assertEquals("PLN-PASCA", result.getStringExtra("item_code"));
        assertEquals(4, result.getIntExtra("product_type", 0));
        // 127500 = 125000 + 2500. Buy and sell price are both the bill plus the fee.
        assertEquals(127500, result.getIntExtra("buy_price", 0));
        assertEquals(127500, result.getIntExtra("sell_price", 0));
        assertTrue(result.getIntExtra("id_recv", 0) > 0);
    }

    @Test
    public void unknownBillGetsTheServersFailureReply() throws Exception {
        Activity input = checkBill("PLN-PASCA", 4, "599999999999");
        // The expected text is the server's reply word for word, shown as a toast.
        waitFor(() -> "GAGAL. Tagihan 599999999999 tidak ditemukan".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(input.findViewById(R.id.buttonCheckReply).isEnabled());
        assertFalse(input.findViewById(R.id.buttonNext).isEnabled());
        // The balance is unchanged because the failed check charges nothing.
        assertEquals(200000, server.getBalance(USER));
    }

    @Test
    public void numberChecksBeforeAnyRequest() throws Exception {
        // Each case gives a code, a product type, a number and the error expected on the field.
        // The cases are an empty number for type 4, two digits for type 39 and 26 digits for type
        // 30.
        Object[][] cases = {{"PLN-PASCA", 4, "", R.string.min_8_digits}, {"PDAM-KOTA", 39, "12", R.string.min_4_digits},
                {"BPJS-KES", 30, "12345678901234567890123456", R.string.too_many}};
        for (Object[] c : cases) {
            Activity input = checkBill((String) c[0], (Integer) c[1], (String) c[2]);
            TextView number = input.findViewById(R.id.editTextDestinationNumber);
            assertEquals(input.getString((Integer) c[3]), String.valueOf(number.getError()));
            // The field and the check button stay enabled, so the user can correct the number and
            // check again.
            assertTrue(number.isEnabled());
            assertTrue(input.findViewById(R.id.buttonCheckBill).isEnabled());
        }
    }
}
