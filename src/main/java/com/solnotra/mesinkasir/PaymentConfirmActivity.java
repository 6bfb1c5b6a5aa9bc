/*
 * Submits a purchase order for one shop item to a remote API, then collects the reply to that
 * order and hands it back to the calling screen as the activity result. onCreate reads the item
 * (JSON extra "sell_data") and the destination number, then builds the Retrofit ApiService. send()
 * gets a fresh Firebase ID token and a messaging token, posts the order, keeps the returned idRecv
 * and restarts the cursor loader so the list shows stored messages for that id. The reply arrives
 * either as a local broadcast handled by messageReceiver or by polling through getStatus. Both
 * paths parse the additional text for a sell price and build the same RESULT_OK intent; they share
 * idRecv, webToken, additionalInfo and buyPrice.
 */
package com.solnotra.mesinkasir;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import com.solnotra.mesinkasir.model.ClientRequest;
import com.solnotra.mesinkasir.model.MessageRecord;
import com.solnotra.mesinkasir.model.MessageResponse;
import com.solnotra.mesinkasir.model.ReceiveResponse;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Acts as the callbacks for loader 0, which reads the sent-messages provider rows belonging to the
 * current idRecv into the MyShopAdapter list.
 */
public class PaymentConfirmActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Receives the message of a NumberFormatException when a tag price cannot be parsed as an
     * integer.
     */
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private String userUid;
    private FirebaseUser currentUser;
    private ShopItem sellData;
    private ApiService apiService;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private Call<ReceiveResponse> sendCall;
    private Call<MessageResponse> statusCall;
    /**
     * Stays 0 until send() gets a response. It is used in the loader selection, matched against
     * broadcast replies, sent with getStatus and returned as id_recv.
     */
    private int idRecv = 0;
    /**
     * An empty string means no ID token has been fetched yet; getStatus fetches one in that case,
     * while send() always fetches a fresh one.
     */
    private String webToken = "";
    private String fcmToken;
    private TextView destNumberText;
    private TextView itemCodeText;
    private TextView itemNameText;
    private TextView additionalText;
    private Button sendButton, checkStatusButton;
    /**
     * buyPrice and additionalInfo are written both by messageReceiver and by getStatus, so they
     * hold whichever reply was handled last.
     */
    private int buyPrice;
    private String additionalInfo;
    /**
     * Registered only between onResume and onPause, so replies broadcast while the screen is
     * paused are not seen here and must be fetched with getStatus.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // This local idRecv is a String and shadows the int field, which is why the field is
            // reached through PaymentConfirmActivity.this and compared as text.
            String idRecv, reply, message, idSent, dateSent, productType;

            idSent = intent.getStringExtra("idSent");
            dateSent = intent.getStringExtra("dateSent");
            idRecv = intent.getStringExtra("idRecv");
            productType = intent.getStringExtra("productType");
            reply = intent.getStringExtra("reply");
            message = intent.getStringExtra("message");
            additionalInfo = intent.getStringExtra("additional");
            // The buy price travels as a string extra and is parsed to an int here, before the
            // idRecv check, so it is overwritten even by replies to other orders.
            buyPrice = PulsaSellActivity.parseIntExtra(intent.getStringExtra("buy_price"));

            recyclerView.scrollToPosition(0);

            // Only a reply for the order sent from this screen shows the dialog and sets the
            // result; any other broadcast stops after the recyclerView call above.
            if (String.valueOf(PaymentConfirmActivity.this.idRecv).equalsIgnoreCase(idRecv))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentConfirmActivity.this);
                builder.setTitle("Balasan");
                // Reuses the list row layout so the reply dialog looks like one entry of the
                // message list; it is inflated with no parent because it becomes the dialog's
                // view.
                @SuppressLint("InflateParams") View rowView = PaymentConfirmActivity.this.getLayoutInflater().inflate(R.layout.my_shop_row, null, false);
                TextView textViewCreationDate = (TextView) rowView.findViewById(R.id.textViewCreationDate);
                TextView textViewId = (TextView) rowView.findViewById(R.id.textViewId);
                TextView textViewMessage = (TextView) rowView.findViewById(R.id.textViewMessage);
                TextView textViewResponse = (TextView) rowView.findViewById(R.id.textViewResponse);
                textViewCreationDate.setText(dateSent);
                textViewId.setText(idSent);
                textViewMessage.setText(message);
                Intent replyDataIntent = new Intent();

                // When the reply carries additional text, that text is appended to both the shown
                // reply and the returned dest_number, and a sell price is parsed from it.
                if(additionalInfo != null && ! additionalInfo.isEmpty())
                {
                    textViewResponse.setText(reply + "\n" + additionalInfo);
                    replyDataIntent.putExtra("dest_number", destNumberText.getText().toString() + "\n" + additionalInfo);

                    if (sellData.minStock == 4)
                    {
                        // The fourth "/"-separated field carries the price after "Rp."
                        String sellPriceString = "";
                        String[] dataArray;
                        // Both label variants are first turned into "SN:" and then removed.
                        // Rewriting "SN/Token:" first matters, because its own slash would
                        // otherwise add a field. Example: "SN: 1234/NAME/R1/Rp. 50000" becomes
                        // "1234/NAME/R1/Rp. 50000", which splits into 4 fields, and the fourth
                        // gives 50000.
                        dataArray = additionalInfo.replace("SN/Token:", "SN:").replace("SN=", "SN:").replace("SN:", "").trim().split("/");

                        // Fewer than four fields means no price field exists, so sell_price is
                        // returned as 0.
                        if (dataArray.length >= 4) {
                            sellPriceString = dataArray[3].replace("Rp.", "").replace(".", "").trim();
                            try { replyDataIntent.putExtra("sell_price", Integer.valueOf(sellPriceString).intValue()); }
                            catch (NumberFormatException ex) {
                                crashlytics.log(ex.getLocalizedMessage());
                            }
                        }
                        else replyDataIntent.putExtra("sell_price", 0);
                    }
                    else
                    {
                        // For other product types the price is taken from a "TTAG" token; text
                        // without that token gives a sell price of 0.
                        if(additionalInfo.indexOf("TTAG") < 0)
                            replyDataIntent.putExtra("sell_price", 0);
                        else
                        {
                            //Get sell tag price only
                            int start = additionalInfo.indexOf("TTAG"), end = additionalInfo.indexOf(" ", start);

                            // end is -1 when no space follows the token, so a token at the very
                            // end of the text also yields 0. Example: "OK TTAG:12.500 ref" gives
                            // the substring "TTAG:12.500".
                            if(end > 0)
                            {
                                String value = additionalInfo.substring(start, end);

                                //Cek validitas format
                                String[] dataArray = value.split(":");
                                // The token must hold exactly one colon. Dots and slashes are
                                // stripped from the value, so "12.500" becomes 12500.
                                if (dataArray.length == 2)
                                {
                                    String sellPriceString = dataArray[1];
                                    sellPriceString = sellPriceString.replace(".", "").replace("/","");

                                    // If the value is not numeric, no sell_price extra is added at
                                    // all, unlike the other branches, which add 0.
                                    try {  replyDataIntent.putExtra("sell_price", Integer.valueOf(sellPriceString).intValue()); }
                                    catch (NumberFormatException ex){
                                        crashlytics.log(ex.getLocalizedMessage());
                                    }
                                }
                                else replyDataIntent.putExtra("sell_price", 0);
                            }
                            else replyDataIntent.putExtra("sell_price", 0);
                        }
                    }
                }
                else
                {
                    // Without additional text the reply is shown as is, dest_number is returned
                    // unchanged and no sell_price extra is set.
                    textViewResponse.setText(reply);
                    replyDataIntent.putExtra("dest_number", destNumberText.getText().toString());
                }

                // item_code is the name with "TAG-" already removed in onCreate, and product_type
                // is minStock, the same value that chose the parsing format above.
                replyDataIntent.putExtra("item_code", sellData.name);
                replyDataIntent.putExtra("product_type", sellData.minStock);
                replyDataIntent.putExtra("buy_price", buyPrice);
                replyDataIntent.putExtra("id_recv", PaymentConfirmActivity.this.idRecv);
                // The result is only stored here; the caller receives it when this activity
                // finishes, for example through the Up button.
                PaymentConfirmActivity.this.setResult(Activity.RESULT_OK, replyDataIntent);

                builder.setView(rowView);
                // The dialog is skipped when the activity is already finishing, since its window
                // may be going away.
                if(!PaymentConfirmActivity.this.isFinishing()) builder.setPositiveButton("OK", null).show();

                // The reply has arrived, so polling with getStatus is turned off.
                checkStatusButton.setEnabled(false);
            }
        }
    };

    /**
     * The selection is built from the current idRecv, so before send() succeeds it matches rows
     * with id_recv=0. Rows are ordered newest first by _id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this,
                ItemProvider.Contract.pulsaSentUri,
                new String[]{"*"},
                "id_recv=" + String.valueOf(idRecv),
                null,
                "_id desc");

    }

    /**
     * Hands the new cursor to the adapter and redraws the list.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((MyShopAdapter) recyclerView.getAdapter()).swapCursor(data);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Disables the button while a request is pending. Without a token it fetches one with a forced
     * refresh and calls itself again with a null view, which now takes the polling branch;
     * otherwise it asks the API for the status of idRecv.
     */
    public void getStatus(View v)
    {
        checkStatusButton.setEnabled(false);
        if(webToken.isEmpty())
            currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if(task.isSuccessful()) {
                            webToken = task.getResult().getToken();
                            getStatus(null);
                        }
                        else {
                            Toast.makeText(PaymentConfirmActivity.this, "Error get Token.", Toast.LENGTH_LONG).show();
                            checkStatusButton.setEnabled(true);
                        }
                    }
            });
        else
        {
            statusCall = apiService.getStatus(webToken, idRecv);
            statusCall.enqueue(new Callback<MessageResponse>() {
                @Override
                public void onResponse(@NonNull Call<MessageResponse> call, @NonNull Response<MessageResponse> response) {
                    // A null body saves nothing and only re-enables the button below.
                    if (response.body()!= null)
                    {
                        // Status 1 means the server returned the sent record. It is copied into
                        // ContentValues for the local provider and parsed for a sell price with
                        // the same rules as the broadcast path.
                        if (response.body().getStatus() == 1)
                        {
                            MessageRecord receivedMessage = response.body().getSent();

                            ContentValues values = new ContentValues();
                            values.put("_id", receivedMessage.getId());
                            values.put("date_insert", receivedMessage.getDateInsert());
                            values.put("id_recv", receivedMessage.getIdRecv());
                            values.put("email", receivedMessage.getEmail());
                            values.put("message", receivedMessage.getMessage());
                            values.put("reply", receivedMessage.getReply());
                            additionalInfo = receivedMessage.getAdditional();
                            values.put("additional", additionalInfo);
                            values.put("buy_price", receivedMessage.getBuyPrice());
                            values.put("product_type", receivedMessage.getProductType());

                            Intent replyDataIntent = new Intent();

                            if (additionalInfo != null && !additionalInfo.isEmpty()) {
                                replyDataIntent.putExtra("dest_number", destNumberText.getText().toString() + "\n" + additionalInfo);

                                if (sellData.minStock == 4) {
                                    // The fourth "/"-separated field carries the price after "Rp."
                                    String sellPriceString = "";
                                    String[] dataArray;
                                    // Same normalisation as in messageReceiver: for example
                                    // "SN=1234/A/B/Rp. 7000" yields 7000 from the fourth field.
                                    dataArray = additionalInfo.replace("SN/Token:", "SN:").replace("SN=", "SN:").replace("SN:", "").trim().split("/");

                                    if (dataArray.length >= 4) {
                                        sellPriceString = dataArray[3].replace("Rp.", "").replace(".", "").trim();
                                        try {
                                            replyDataIntent.putExtra("sell_price", Integer.valueOf(sellPriceString).intValue());
                                        } catch (NumberFormatException ex) {
                                            crashlytics.log(ex.getLocalizedMessage());
                                        }
                                    } else replyDataIntent.putExtra("sell_price", 0);
                                } else {
                                    //Get sell tag price only
                                    int start = additionalInfo.indexOf("TTAG"), end = additionalInfo.indexOf(" ", start);

                                    // start must be checked on its own, because indexOf(" ", -1)
                                    // searches from the beginning and could return a positive end
                                    // even when there is no "TTAG".
                                    if (start < 0 || end <= 0)
                                        replyDataIntent.putExtra("sell_price", 0);
                                    else {
                                        String value = additionalInfo.substring(start, end);

                                        //Cek validitas format
                                        String[] dataArray = value.split(":");
                                        if (dataArray.length == 2) {
                                            String sellPriceString = dataArray[1];
                                            sellPriceString = sellPriceString.replace(".", "").replace("/", "");

                                            try {
                                                replyDataIntent.putExtra("sell_price", Integer.valueOf(sellPriceString).intValue());
                                            } catch (NumberFormatException ex) {
                                                // As in the broadcast path, a non-numeric tag value
                                                // leaves sell_price unset.
                                                crashlytics.log(ex.getLocalizedMessage());
                                            }
                                        } else replyDataIntent.putExtra("sell_price", 0);
                                    }
                                }
                            } else
                                replyDataIntent.putExtra("dest_number", destNumberText.getText().toString());

                            // Here buyPrice comes as a number from the record, not as a string
                            // extra.
                            buyPrice = receivedMessage.getBuyPrice();
                            replyDataIntent.putExtra("buy_price", buyPrice);
                            replyDataIntent.putExtra("id_recv", idRecv);
                            replyDataIntent.putExtra("item_code", sellData.name);
                            replyDataIntent.putExtra("product_type", sellData.minStock);
                            setResult(Activity.RESULT_OK, replyDataIntent);

                            // The row is stored under the server's own _id, so the loader list can
                            // show it for this idRecv.
                            getContentResolver().insert(ItemProvider.Contract.pulsaSentUri, values);
                        }
                        else
                        {
                            Toast.makeText(PaymentConfirmActivity.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Re-enabled after both a status-1 reply, a message reply and a null body, so
                    // the user can poll again.
                    checkStatusButton.setEnabled(true);
                }

                @Override
                public void onFailure(@NonNull Call<MessageResponse> call, @NonNull Throwable t) {
                    // A network failure also re-enables the button, so the status can be requested
                    // again.
                    Toast.makeText(PaymentConfirmActivity.this, "Error get status.\n" + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    checkStatusButton.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without a signed-in user the screen shows a message and returns at once. No views,
        // adapter or ApiService are set up, so none of the other handlers may run.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_confirm_activity);

        //check firebase
        FirebaseAuth auth = FirebaseAuth.getInstance();

        if (auth.getCurrentUser() == null) {
            //Please login first
            Toast.makeText(this, R.string.login_first, Toast.LENGTH_LONG).show();
            finish();
            return;
        } else currentUser = auth.getCurrentUser();

        //noinspection ConstantConditions
        userUid = currentUser.getUid();

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // Find a reference to the {@link RecyclerView} in the layout
        recyclerView = findViewById(R.id.rv);
        // Set a linear layout manager to it
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Adapter for the sent messages; its cursor arrives when the loader finishes.
        MyShopAdapter myShopAdapter = new MyShopAdapter(this);
        // Attach the adapter to the RecycleView
        recyclerView.setAdapter(myShopAdapter);

        // Starts loader 0 while idRecv is still 0; send() later restarts it with the real id.
        getLoaderManager().initLoader(0, null, this);
        // Find a reference to the {@link Button} in the layout
        checkStatusButton = findViewById(R.id.buttonCheckStatus);

        sendButton = findViewById(R.id.buttonSend);
        destNumberText = findViewById(R.id.textViewDestNumber);
        itemCodeText = findViewById(R.id.textViewItemCode);
        itemNameText = findViewById(R.id.textViewItemName);
        additionalText = findViewById(R.id.textViewAdditional);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.processing));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.make_sure_internet));
        progressDialog.setCancelable(false);

        Intent intent = getIntent();
        // The item arrives as JSON; its name, code, unit, minStock and sortOrder drive the
        // display, the request and the result.
        sellData = ShopItem.fromJson(intent.getStringExtra("sell_data"));

        // Display the back button in the app bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.confirmation);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        destNumberText.setText(intent.getStringExtra("dest_number"));
        // itemNameText shows the item's code and itemCodeText shows its name.
        itemNameText.setText(sellData.code);
        // The "TAG-" prefix is removed once here, so the displayed name, the request text and the
        // returned item_code all use the stripped form.
        sellData.name = sellData.name.replace("TAG-","");
        itemCodeText.setText(sellData.name);
        // Removes the same SN label variants as the reply parsing, so only the unit value is
        // shown.
        String unit = sellData.unit.replace("SN/Token:", "").replace("SN=", "").replace("SN:", "").trim();
        additionalText.setText(unit);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE makes the interceptor log nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        String domain = PrintUtils.serverUrl;
        // ApiService calls go through the client built above.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domain)
                .client(client)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();

        // Create an instance of the {@link ApiService} interface.
        apiService = retrofit.create(ApiService.class);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending send request so its callback does not run against this destroyed
        // screen; the dialog is dismissed so its window is not left attached.
        if (sendCall != null)
            sendCall.cancel();

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Callback called when the data needs to be deleted
        ((MyShopAdapter) recyclerView.getAdapter()).swapCursor(null);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the app bar simply finishes, which delivers whatever result was set so far.
        switch (item.getItemId()) {
            // Respond to a click on the "Up" arrow button in the app bar
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Unregisters in step with onResume, so the receiver is never registered twice or left
        // registered after the screen stops.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action must match the one used when the messaging service broadcasts a reply.
        IntentFilter filter = new IntentFilter("com.solnotra.mesinkasir.MyFirebaseMessagingService.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
    }

    /**
     * Disables the send button and shows the blocking progress dialog, then chains two async
     * steps: a forced ID-token refresh, then the messaging token. Every failure path dismisses the
     * dialog and turns the send button back on.
     */
    public void send(View v)
    {
        sendButton.setEnabled(false);
        progressDialog.show();

        currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful())
                {
                    // A successful task can still carry a null result, and that is treated as a
                    // token error.
                    if (task.getResult() == null) {
                        Toast.makeText(PaymentConfirmActivity.this, R.string.error_get_web_token, Toast.LENGTH_LONG).show();
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        sendButton.setEnabled(true);
                        return;
                    }
                    webToken = task.getResult().getToken();
                    // Get new Instance ID token
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        Toast.makeText(PaymentConfirmActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        sendButton.setEnabled(true);
                                        return;
                                    }
                                    if (task.getResult() == null) {
                                        Toast.makeText(PaymentConfirmActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        sendButton.setEnabled(true);
                                        return;
                                    }
                                    fcmToken = task.getResult();
                                    // The request text is name, destination number and 1 joined by
                                    // dots; for example "PLN20" and "0812" give "PLN20.0812.1".
                                    // The messaging token is sent along with the ID token.
                                    ClientRequest clientRequest = new ClientRequest(webToken, fcmToken, sellData.name + "." + destNumberText.getText().toString() + ".1");
                                    clientRequest.setIdRecvCheckBill(sellData.sortOrder);
                                    sendCall = apiService.postPulsaRecord(clientRequest);
                                    sendCall.enqueue(new Callback<ReceiveResponse>() {
                                        @Override
                                        public void onResponse(@NonNull Call<ReceiveResponse> call, @NonNull Response<ReceiveResponse> response) {
                                            if (progressDialog != null && progressDialog.isShowing())
                                                progressDialog.dismiss();
                                            if (response.body() == null) {
                                                Toast.makeText(PaymentConfirmActivity.this, getString(R.string.failed_is_happen) + sellData.name, Toast.LENGTH_LONG).show();
                                                sendButton.setEnabled(true);
                                                return;
                                            }

                                            ReceiveResponse receiveResponse = response.body();
                                            // The returned idRecv ties this order to later
                                            // broadcasts and status calls. Restarting loader 0
                                            // re-queries the list with the new id.
                                            idRecv = receiveResponse.getIdRecv();
                                            getLoaderManager().restartLoader(0, null, PaymentConfirmActivity.this);

                                            // Status polling is offered only when the server
                                            // accepted the order with status 1; otherwise the order
                                            // may be sent again. The server message is shown in
                                            // every case.
                                            if (receiveResponse.getStatus() == 1)
                                                checkStatusButton.setEnabled(true);
                                            else
                                                sendButton.setEnabled(true);

                                            Toast.makeText(PaymentConfirmActivity.this, receiveResponse.getMessage(), Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onFailure(@NonNull Call<ReceiveResponse> call, @NonNull Throwable t) {
                                            if (progressDialog != null && progressDialog.isShowing())
                                                progressDialog.dismiss();

                                            Toast.makeText(PaymentConfirmActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            sendButton.setEnabled(true);
                                        }
                                    });
                                }
                            });
                }
                else
                {
                    // On token failure the dialog is dismissed and the send button turned back on.
                    Toast.makeText(PaymentConfirmActivity.this, "Error get Token. Please try again", Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    sendButton.setEnabled(true);

                    return;
                }
            }
        });
    }
}
