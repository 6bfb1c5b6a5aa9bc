/*
 * Binds one transaction record into a list row and reacts to taps on it. bindTransaction fills the
 * row's text views and stores the record, and the click handlers read both, so a row must be bound
 * before it is tapped. A tap on a record with a buy price offers to post it on the EventBus and,
 * for some product types, to open a print screen. A tap on product type 11 loads bank accounts
 * over Retrofit and copies the chosen amount or account number to the clipboard. A long press
 * picks a complaint dialog from the shown reply text and the minutes since the shown creation
 * date, and its Komplain button shares a text message through ACTION_SEND.
 */
package com.solnotra.mesinkasir;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solnotra.mesinkasir.model.BankAccount;
import com.solnotra.mesinkasir.model.BankListResponse;
import com.solnotra.mesinkasir.model.MessageRecord;
import com.view.plugin.cet.ClearableEditText;

import de.greenrobot.event.EventBus;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Context taken from the item view is cast to Activity before every dialog is shown, so the
 * holder must be created from a view inflated inside an Activity.
 */
public class MyShopViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private TextView creationDateView;
    private TextView idView;
    private TextView messageView;
    private TableRow messageRow;
    private TextView responseView;
    private Context context;
    /**
     * Record last passed to bindTransaction; onClick reads it directly, so bindTransaction must
     * run before the first click.
     */
    MessageRecord transaction;
    /**
     * Text shared by the Komplain button. Every long press branch that reaches the button sets it,
     * except the transfer branch, where the button builds it from the spinners and nominal field
     * instead.
     */
    private String complainMessage;
    /**
     * Non-null only when the current long press took the transfer branch; the Komplain button uses
     * this to choose how to build the message.
     */
    private Spinner yesNoSpinner;
    private Spinner bankSpinner;
    /**
     * Set together with yesNoSpinner and bankSpinner, and read only when yesNoSpinner is non-null.
     */
    private ClearableEditText nominalInput;
    /**
     * Row index in the copy dialog, where 0 is the price row. It is set to 0 each time the dialog
     * is built, to match the row pre-checked by setSingleChoiceItems.
     */
    private int selectedBankIndex = 0;

    /**
     * Looks up the row's views once and registers this holder for both tap and long press on the
     * whole row, so later binds only change texts.
     */
    public MyShopViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        creationDateView = itemView.findViewById(R.id.textViewCreationDate);
        idView = itemView.findViewById(R.id.textViewId);
        messageView = itemView.findViewById(R.id.textViewMessage);
        messageRow = itemView.findViewById(R.id.tableRowMessage);
        responseView = itemView.findViewById(R.id.textViewResponse);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    /**
     * An empty message hides the whole message row instead of leaving a blank line. A non-empty
     * additional text goes under the reply on a new line, so reply OK with additional SN 1 shows
     * as two lines. getMessage is called without a null check, so the record must carry a non-null
     * message.
     */
    public void bindTransaction(MessageRecord transaction) {
        creationDateView.setText(transaction.getDateInsert());
        idView.setText(String.valueOf(transaction.getId()));
        if (transaction.getMessage().isEmpty()) {
            messageRow.setVisibility(View.GONE);
        } else {
            messageRow.setVisibility(View.VISIBLE);
            messageView.setText(transaction.getMessage());
        }

        if (transaction.getAdditional() != null && !transaction.getAdditional().isEmpty()) {
            responseView.setText(transaction.getReply() + "\n" + transaction.getAdditional());
        } else {
            responseView.setText(transaction.getReply());
        }
        // onLongClick reads the texts set above rather than the record, while onClick reads this
        // field.
        this.transaction = transaction;
    }

    @Override
    public void onClick(final View view) {
        // A positive buy price selects the sell dialog; zero or less falls through to the product
        // type 11 copy flow, and for any other type a tap does nothing.
        if (transaction.getBuyPrice() > 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialog = inflater.inflate(R.layout.my_alert_dialog, null);
            TextView messageView = dialog.findViewById(R.id.textViewMessage);
            messageView.setText(R.string.add_to_sell);
            builder.setView(dialog);
            builder.setNegativeButton(R.string.abort, null);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Posts the record itself as the event, so subscribers receive it by its
                    // MessageRecord type.
                    EventBus.getDefault().post(transaction);
                }
            });
            // Only these product types get a print button, each opening its own print activity
            // with the record as JSON under the pulsa_sent extra; any other type shows just abort
            // and yes.
            if (transaction.getProductType() == 4) {
                builder.setNeutralButton(R.string.print, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(view.getContext(), PaymentPrintActivity.class);
                        intent.putExtra("pulsa_sent", transaction.toJson());
                        view.getContext().startActivity(intent);
                    }
                });
            } else if (transaction.getProductType() == 30
                    || transaction.getProductType() == 37
                    || transaction.getProductType() == 39) {
                builder.setNeutralButton(R.string.print, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(view.getContext(), PaymentPrintV2Activity.class);
                        intent.putExtra("pulsa_sent", transaction.toJson());
                        view.getContext().startActivity(intent);
                    }
                });
            } else if (transaction.getProductType() == 3) {
                builder.setNeutralButton(R.string.print, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(view.getContext(), PaymentPrintV3Activity.class);
                        intent.putExtra("pulsa_sent", transaction.toJson());
                        view.getContext().startActivity(intent);
                    }
                });
            }
            // Showing a dialog on a finishing Activity can fail for lack of a valid window, so the
            // dialog is skipped then; the same check comes before every show below.
            if (!((Activity) context).isFinishing()) {
                builder.show();
            }
        } else {
            if (transaction.getProductType() == 11) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(R.string.copy);

                // A new client and Retrofit instance are built on every tap, logging full bodies,
                // with 30-second write, connect and read timeouts.
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                httpClient.addInterceptor(interceptor);
                httpClient.writeTimeout(30, TimeUnit.SECONDS);
                httpClient.connectTimeout(30, TimeUnit.SECONDS);
                httpClient.readTimeout(30, TimeUnit.SECONDS);

                final ApiService api = new Retrofit.Builder().baseUrl(PrintUtils.serverUrl).client(httpClient.build()).addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class);

                Call<BankListResponse> callBank = api.getPulsaBank();
                // the tapped row's record, even if the holder is bound to another before the reply
                final MessageRecord tappedTransaction = transaction;
                // Retrofit delivers these callbacks on the main thread on Android, so the dialog
                // and toasts are built here directly.
                callBank.enqueue(new Callback<BankListResponse>() {
                    @Override
                    public void onResponse(Call<BankListResponse> call, Response<BankListResponse> response) {
                        // A null response, body or bank list shows an error toast instead of a
                        // dialog.
                        if (response != null && response.body() != null && response.body().getPulsaBank() != null) {
                            String replyText = tappedTransaction.getReply().replace("\n", " ");
                            // Rupiah amount such as Rp.12.345
                            Pattern pattern = Pattern.compile("Rp\\.\\d{1,3}(\\.\\d{3})*");
                            Matcher matcher = pattern.matcher(replyText);
                            // Only the first match is used: in total Rp.12.345 fee Rp.500 the
                            // price is Rp.12.345. With no match no dialog appears, only a
                            // not-found toast.
                            if (matcher.find()) {
                                String price = matcher.group(0);
                                ArrayList<BankAccount> bankList = response.body().getPulsaBank();
                                // Row 0 holds the price and row i holds bank i-1, so the array is
                                // one longer than the list; two banks give three rows.
                                String[] bankPulsaChoices = new String[bankList.size() + 1];
                                bankPulsaChoices[0] = price;
                                int i = 1;
                                for (BankAccount bankAccount : bankList) {
                                    // An online status of 0 appends the bank_off text to that row;
                                    // any other status shows only name and account number.
                                    if (bankAccount.getOnlineStatus() == 0) {
                                        bankPulsaChoices[i] = bankAccount.getBankNameInfo() + " " + bankAccount.getAccountNumber() + context.getString(R.string.bank_off);
                                    } else {
                                        bankPulsaChoices[i] = bankAccount.getBankNameInfo() + " " + bankAccount.getAccountNumber();
                                    }
                                    i++;
                                }

                                selectedBankIndex = 0;
                                // Pre-checks row 0 and records each later pick in
                                // selectedBankIndex, which the copy button reads when pressed.
                                builder.setSingleChoiceItems(bankPulsaChoices, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectedBankIndex = which;
                                    }
                                });
                                builder.setNegativeButton(R.string.abort, null);
                                builder.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        String bankName = context.getString(R.string.unique_number);
                                        // The clipboard label is the first of these names found in
                                        // the chosen row, tested in this order, else the
                                        // unique_number text; the price row normally gets that
                                        // default.
                                        if (bankPulsaChoices[selectedBankIndex].contains("BCA")) {
                                            bankName = "BCA";
                                        } else if (bankPulsaChoices[selectedBankIndex].contains("MANDIRI")) {
                                            bankName = "MANDIRI";
                                        } else if (bankPulsaChoices[selectedBankIndex].contains("BRI")) {
                                            bankName = "BRI";
                                        } else if (bankPulsaChoices[selectedBankIndex].contains("BNI")) {
                                            bankName = "BNI";
                                        }
                                        // Every run of non-digits is removed, so Rp.12.345 is
                                        // copied as 12345 and a bank row keeps only its digits;
                                        // the array entry is replaced by this digit-only text,
                                        // which the toast then shows.
                                        bankPulsaChoices[selectedBankIndex] = bankPulsaChoices[selectedBankIndex].replaceAll("\\D+", "");
                                        ClipData clip = ClipData.newPlainText(bankName, bankPulsaChoices[selectedBankIndex]);
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(context, bankPulsaChoices[selectedBankIndex] + context.getString(R.string.copied_successfully), Toast.LENGTH_LONG).show();
                                    }
                                });
                                if (!((Activity) context).isFinishing()) {
                                    builder.show();
                                }
                            } else {
                                Toast.makeText(context, R.string.unique_number_not_found, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(context, R.string.error_get_data, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BankListResponse> call, Throwable t) {
                        // Network or conversion failures show only the exception's localized
                        // message.
                        Toast.makeText(context, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Returns true on every path, so the long press is consumed even when parsing fails or only an
     * information dialog appears.
     */
    @Override
    public boolean onLongClick(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Komplain");
        // set again only by the transfer branch below
        yesNoSpinner = null;

        // The shown date is parsed as yyyy-MM-dd HH:mm:ss in the Asia/Jakarta zone, so the elapsed
        // minutes do not depend on the device's own zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        // The destination number is the second dot-separated part of the shown message: AB.0812.1
        // gives 0812. Fewer than two parts ends with a toast.
        String[] strNumber = messageView.getText().toString().split("\\.");
        if (strNumber.length < 2) {
            Toast.makeText(view.getContext(), "Gagal parsing nomor tujuan.", Toast.LENGTH_LONG).show();
            return true;
        }
        String complainNumber = strNumber[1];

        Date transactionTime;
        // minutes elapsed since the transaction
        long different;
        try {
            transactionTime = dateFormat.parse(creationDateView.getText().toString());
            Date nowTime = Calendar.getInstance().getTime();
            // Integer division truncates, so 6 minutes 59 seconds counts as 6; a creation date in
            // the future gives a negative count.
            different = (nowTime.getTime() - transactionTime.getTime()) / 1000 / 60;
        } catch (ParseException e) {
            Toast.makeText(view.getContext(), "Gagal parsing tanggal transaksi.", Toast.LENGTH_LONG).show();
            return true;
        }

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog = inflater.inflate(R.layout.my_alert_dialog, null);
        // The reply is tested in this order, so one holding both PROSES and SUCCESS takes this
        // branch; each test is case sensitive except the last, which lower-cases the text first.
        if (responseView.getText().toString().contains("PROSES")) {
            // Within the first 7 minutes only an information dialog appears and the method returns
            // before the Komplain button is added; at 3 minutes it says to come back in 4.
            if (different < 7) {
                String dialogText = "Transaksi masih dalam proses. Silahkan kembali ke sini dalam " + String.valueOf(7 - different) + " menit jika status masih proses untuk proses komplain";
                TextView messageView = dialog.findViewById(R.id.textViewMessage);
                messageView.setText(dialogText);
                builder.setView(dialog);
                builder.setPositiveButton(android.R.string.ok, null);
                if (!((Activity) context).isFinishing()) {
                    builder.show();
                }
                return true;
            } else {
                String dialogText = "Nomor " + complainNumber + "\n\nTekan tombol Komplain kemudian pilih WhatsApp jika ingin komplain transaksi ini melalui WhatsApp.";
                complainMessage = "Mohon cek id " + idView.getText().toString() + ", nomor " + complainNumber + " sudah " + String.valueOf(different) + " menit masih proses.";
                TextView messageView = dialog.findViewById(R.id.textViewMessage);
                messageView.setText(dialogText);
                builder.setView(dialog);
            }
        } else if (responseView.getText().toString().contains("SUCCESS")) {
            // A success reply matching any of these markers goes straight to the complaint with no
            // 7-minute wait. The two equalsIgnoreCase tests compare the whole reply text, not a
            // part of it.
            if (responseView.getText().toString().contains("N/A") || responseView.getText().toString().equalsIgnoreCase("SN=") || responseView.getText().toString().equalsIgnoreCase("SN= pending") || responseView.getText().toString().contains("SN:000") || responseView.getText().toString().contains("Update")) {
                String dialogText = "Nomor " + complainNumber + "\n\nTekan tombol Komplain kemudian pilih WhatsApp jika ingin komplain transaksi ini melalui WhatsApp.";
                complainMessage = "Mohon cek id " + idView.getText().toString() + ", nomor " + complainNumber + " sudah sukses tapi SN tidak sesuai.";
                TextView messageView = dialog.findViewById(R.id.textViewMessage);
                messageView.setText(dialogText);
                builder.setView(dialog);
            } else {
                // Same 7-minute wait as for a reply in process, counted from the creation date.
                if (different < 7) {
                    String dialogText = "Transaksi sudah sukses. Silahkan cek pulsa / kuota kembali di nomor tujuan." +
                            "Silahkan kembali ke sini dalam " + String.valueOf(7 - different) + " menit jika pulsa/kuota masih belum masuk untuk proses komplain.";
                    TextView messageView = dialog.findViewById(R.id.textViewMessage);
                    messageView.setText(dialogText);
                    builder.setView(dialog);
                    builder.setPositiveButton(android.R.string.ok, null);
                    if (!((Activity) context).isFinishing()) {
                        builder.show();
                    }
                    return true;
                } else {
                    String dialogText = "Nomor " + complainNumber + "\n\nTekan tombol Komplain kemudian pilih WhatsApp jika ingin komplain transaksi ini melalui WhatsApp.";
                    TextView messageView = dialog.findViewById(R.id.textViewMessage);
                    messageView.setText(dialogText);
                    builder.setView(dialog);
                    complainMessage = "Mohon cek id " + idView.getText().toString() + ", nomor " + complainNumber + " sudah sukses tapi belum masuk.";
                }
            }
        } else if (responseView.getText().toString().contains("transfer")) {
            // Transfers wait 22 minutes before a complaint: at 10 minutes the dialog says 12.
            if (different < 22) {
                String dialogText = "Silahkan kembali ke sini dalam " + String.valueOf(22 - different) + " menit untuk proses komplain jika saldo belum bertambah";
                TextView messageView = dialog.findViewById(R.id.textViewMessage);
                messageView.setText(dialogText);
                builder.setView(dialog);
                builder.setPositiveButton(android.R.string.ok, null);
                if (!((Activity) context).isFinishing()) {
                    builder.show();
                }
                return true;
            } else if (!DateUtils.isToday(transactionTime.getTime())) {
                TextView messageView = dialog.findViewById(R.id.textViewMessage);
                String dialogText = "Angka unik hanya berlaku satu kali di hari yang sama. Silahkan ambil angka unik kembali sebelum melakukan transfer di hari ini.";
                messageView.setText(dialogText);
                builder.setView(dialog);
                builder.setPositiveButton(android.R.string.ok, null);
                if (!((Activity) context).isFinishing()) {
                    builder.show();
                }
                return true;
            } else {
                // The spinner and nominal fields are assigned only here. The Komplain button reads
                // them only when this branch has set them.
                View transferDialog = inflater.inflate(R.layout.complain_transfer_dialog, null);
                yesNoSpinner = transferDialog.findViewById(R.id.spinnerYesNo);
                bankSpinner = transferDialog.findViewById(R.id.spinnerBank);
                nominalInput = transferDialog.findViewById(R.id.editTextNominal);
                builder.setView(transferDialog);
            }
        } else if (responseView.getText().toString().toLowerCase().contains("gagal")) {
            String dialogText = "Nomor " + complainNumber + "\n\nTransaksi gagal dapat diulang dengan kode alternatif lainnya. Misal pertama AA kedua CR atau pertama DA kedua DT." +
                    "\n\nTekan tombol Komplain kemudian pilih WhatsApp jika ingin komplain transaksi ini.";
            complainMessage = "Mohon cek id " + idView.getText().toString() + ", nomor " + complainNumber + " kenapa gagal ?";
            TextView messageView = dialog.findViewById(R.id.textViewMessage);
            messageView.setText(dialogText);
            builder.setView(dialog);
        } else {
            String dialogText = "Nomor " + complainNumber + "\n\nTekan tombol Komplain kemudian pilih WhatsApp jika ingin komplain melalui WhatsApp.";
            TextView messageView = dialog.findViewById(R.id.textViewMessage);
            messageView.setText(dialogText);
            builder.setView(dialog);
            complainMessage = "Mohon cek id " + idView.getText().toString() + ", nomor " + complainNumber;
        }

        // The transfer message is built when the button is pressed, from the fields that the
        // transfer branch set.
        builder.setPositiveButton("Komplain", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Yes/no item id 0 picks the matching wording and any other the non-matching one;
                // bank ids 0 to 3 add BCA, BNI, BRI or Mandiri, and any other id adds no name. Ids
                // 0 and 2 with nominal 50000 at 30 minutes give a message naming BRI, 50000 and 30
                // minutes.
                if (yesNoSpinner != null) {
                    if (yesNoSpinner.getSelectedItemId() == 0) {
                        complainMessage = "Transfer sesuai angka unik ke";
                    } else {
                        complainMessage = "Transfer tidak sesuai angka unik ke";
                    }
                    if (bankSpinner.getSelectedItemId() == 0) {
                        complainMessage += " BCA";
                    } else if (bankSpinner.getSelectedItemId() == 1) {
                        complainMessage += " BNI";
                    } else if (bankSpinner.getSelectedItemId() == 2) {
                        complainMessage += " BRI";
                    } else if (bankSpinner.getSelectedItemId() == 3) {
                        complainMessage += " Mandiri";
                    }
                    complainMessage += " sebesar " + nominalInput.getText().toString() + " sudah " + different + " menit belum masuk";
                }
                // No target package is set, so the system lets any app that accepts text/plain
                // receive the message.
                sendIntent.putExtra(Intent.EXTRA_TEXT, complainMessage);
                context.startActivity(sendIntent);
            }
        });
        builder.setNegativeButton(R.string.abort, null);
        if (!((Activity) context).isFinishing()) {
            builder.show();
        }
        return true;
    }
}
