/*
 * Builds a 32-column text receipt from a MessageRecord passed as JSON in the launching intent,
 * shows it, and lets the user print or share it. onCreate builds the receipt string once and keeps
 * it in a field that print and share both reuse. Printing goes through static socket and stream
 * fields held in PrintUtils, so a connection opened here stays in use for later prints until a
 * write fails.
 */
package com.solnotra.mesinkasir;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solnotra.mesinkasir.model.MessageRecord;

import java.io.IOException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receipt of one bill payment or token purchase (extra "pulsa_sent", MessageRecord JSON): shows
 * it, prints it on the Bluetooth printer of PrintUtils and shares it through ReceiptSharer.
 * Product type 4 replies carry "SN/name/period/total" in additional; the other types carry
 * "KEY:value" pairs (TTAG, NAMA, PERIODE, SN/Token).
 */
public class PaymentPrintActivity extends AppCompatActivity {
    /**
     * Width in characters of each printed line; wrapped text, rows and the dashed separator all
     * use it.
     */
    private static final int TEXT_PER_LINE = 32;

    /**
     * Set once in onCreate; print and share send exactly this text.
     */
    private String receipt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_print_activity);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.print);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        MessageRecord record = MessageRecord.fromJson(getIntent().getStringExtra("pulsa_sent"));
        receipt = buildReceipt(record);
        TextView receiptView = findViewById(R.id.textViewReceipt);
        receiptView.setText(receipt);
    }

    /**
     * Order is optional shop name and address from the default preferences, a dashed line, date,
     * id and destination rows, the parsed additional fields, another dashed line, then the reply
     * followed by blank lines.
     */
    String buildReceipt(MessageRecord record) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        StringBuilder sb = new StringBuilder();
        String shopName = prefs.getString("shop_name", "");
        String shopAddress = prefs.getString("shop_address", "");
        // The trim check skips blank values, so no empty line is printed.
        if (!shopName.trim().isEmpty()) sb.append(PrintUtils.wrapText(shopName, TEXT_PER_LINE)).append("\n");
        if (!shopAddress.trim().isEmpty()) sb.append(PrintUtils.wrapText(shopAddress, TEXT_PER_LINE)).append("\n");
        sb.append(line()).append("\n");
        sb.append(row(getString(R.string.receipt_date), record.getDateInsert()));
        sb.append(row(getString(R.string.receipt_id), String.valueOf(record.getIdRecv())));
        // The message is CODE.destination[.n]: the destination is the second part
        String[] parts = record.getMessage() == null ? new String[0] : record.getMessage().split("\\.");
        // For example "ABC.0812.1" gives destination 0812; a message without a dot adds no
        // destination row.
        if (parts.length > 1) sb.append(row(getString(R.string.receipt_dest), parts[1]));
        String additional = record.getAdditional() == null ? "" : record.getAdditional();
        if (record.getProductType() == 4) {
            // Fields map to titles by position: "SN:11/X/JAN/5000" gives SN 11, NAMA X, PERIODE
            // JAN, TOTAL 5000. Fields past the fourth are dropped, and fewer fields give fewer
            // rows.
            String[] fields = additional.split("/");
            String[] titles = {"SN", "NAMA", "PERIODE", "TOTAL"};
            for (int i = 0; i < fields.length && i < titles.length; i++) {
                sb.append(row(titles[i], fields[i].replaceFirst("^SN:", "").trim()));
            }
        } else {
            // A key is letters or slashes before a colon, and its value runs lazily up to
            // whitespace followed by the next key, or to the end. So "TTAG: 5000 NAMA: A B" yields
            // TTAG=5000 and NAMA="A B".
            Matcher matcher = Pattern.compile("([A-Za-z/]+):\\s*(.*?)(?=\\s+[A-Za-z/]+:|$)").matcher(additional);
            while (matcher.find()) {
                // Keys are upper-cased, and any TTAG inside a key is shown as TOTAL.
                sb.append(row(matcher.group(1).toUpperCase().replace("TTAG", "TOTAL"), matcher.group(2).trim()));
            }
        }
        sb.append(line()).append("\n");
        sb.append(PrintUtils.wrapText(record.getReply() == null ? "" : record.getReply(), TEXT_PER_LINE)).append("\n\n\n");
        return sb.toString();
    }

    private String row(String title, String value) {
        return PrintUtils.wrapText(title + ": " + value, TEXT_PER_LINE) + "\n";
    }

    private String line() {
        // Builds TEXT_PER_LINE NUL characters and turns each into a dash.
        return new String(new char[TEXT_PER_LINE]).replace('\0', '-');
    }

    /**
     * Writes the receipt to the connected printer, connecting first to the first paired device
     * when no printer stream is open yet.
     */
    public void print(View v) {
        try {
            // A null stream means there is no open connection yet; the catch below clears it again
            // so the next tap reconnects.
            if (PrintUtils.outputStream == null) {
                PrintUtils.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> devices = PrintUtils.bluetoothAdapter == null ? null : PrintUtils.bluetoothAdapter.getBondedDevices();
                if (devices == null || devices.isEmpty()) {
                    Toast.makeText(this, R.string.printer_not_found, Toast.LENGTH_LONG).show();
                    return;
                }
                // The order of a Set is not defined, so with several paired devices whichever the
                // iterator returns first is used.
                PrintUtils.bluetoothSocket = devices.iterator().next().createRfcommSocketToServiceRecord(PrintUtils.sppUuid);
                // connect() blocks until the link is up or throws IOException, which the catch
                // reports.
                PrintUtils.bluetoothSocket.connect();
                PrintUtils.outputStream = PrintUtils.bluetoothSocket.getOutputStream();
            }
            // getBytes uses the platform default charset.
            PrintUtils.outputStream.write(receipt.getBytes());
            PrintUtils.outputStream.flush();
        } catch (IOException e) {
            PrintUtils.outputStream = null;
            Toast.makeText(this, getString(R.string.print_failed) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void share(View v) {
        new ReceiptSharer().shareReceipt(this, receipt, 5, "", "", "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
