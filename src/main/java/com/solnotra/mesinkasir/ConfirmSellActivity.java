/*
 * Confirms one sale, sends it to the server and follows up on the reply. On start it requires a
 * signed-in user, shows the item and destination from the launching intent, and asks the server
 * for a buy price; only a status of 1 in that answer enables the send button. Sending gets an ID
 * token and then a messaging token, posts the request, and stores the returned receive id. That id
 * then drives the local list query, the status check and the reply receiver's filter. Each reply
 * path records the outcome with setResult, so the caller gets the latest details when this screen
 * closes.
 */
package com.solnotra.mesinkasir;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.firebase.messaging.FirebaseMessaging;

import com.solnotra.mesinkasir.model.ClientRequest;
import com.solnotra.mesinkasir.model.MessageRecord;
import com.solnotra.mesinkasir.model.MessageResponse;
import com.solnotra.mesinkasir.model.ReceiveResponse;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ConfirmSellActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Built once in onCreate and shared by the buy-price, send and status calls.
     */
    private ApiService apiService;
    private Button checkStatusButton, sendButton, checkBuyPriceButton;
    /**
     * Held so onDestroy can cancel whichever requests are still in flight.
     */
    private Call<MessageResponse> statusCall;
    private Call<ReceiveResponse> sendCall, checkBuyPriceCall;
    private FirebaseUser currentUser;
    /**
     * An empty authToken means no ID token has been fetched yet; getStatus tests for exactly that
     * and fetches one first.
     */
    private String userUid, authToken = "", messageToken;
    private RecyclerView recyclerView;
    /**
     * recvId stays 0 until a send gets a response, and proposedBuyPrice stays 0 until the server
     * quotes a price; send refuses to run while that price is 0.
     */
    private int recvId = 0, proposedBuyPrice = 0, buyPrice;
    private TextView destNumberView, itemCodeView, itemNameView , buyPriceView;
    private TextView discountView, sellPriceView;
    private TableRow discountRow;
    private ProgressBar progressBar;
    /**
     * Parsed once from the launching intent's sell_data extra and read by every request and result
     * intent.
     */
    private ShopItem sellData;
    /**
     * Set by the reply broadcast or the status check; when non-empty it is appended to dest_number
     * in the result on its own line.
     */
    private String additionalInfo;
    // Shows the server's reply to the current request when it arrives via messaging
    private BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String idSent = intent.getStringExtra("idSent");
            String creationDate = intent.getStringExtra("dateSent");
            String idRecv = intent.getStringExtra("idRecv");
            String productType = intent.getStringExtra("productType");
            String reply = intent.getStringExtra("reply");
            String message = intent.getStringExtra("message");

            // Runs for every broadcast, even one for another request; the list is sorted newest
            // first, so position 0 is the latest row.
            recyclerView.scrollToPosition(0);

            // Only a reply whose idRecv equals the current receive id is shown. The id is an int,
            // so it is compared as a decimal string: recvId 57 matches an idRecv of "57".
            if (String.valueOf(recvId).equalsIgnoreCase(idRecv)) {
                additionalInfo = intent.getStringExtra("additional");
                // buy_price arrives as a decimal integer string; a broadcast without it reads as 0
                // rather than throwing.
                buyPrice = PulsaSellActivity.parseIntExtra(intent.getStringExtra("buy_price"));
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmSellActivity.this);
                builder.setTitle("Balasan");
                LayoutInflater inflater = getLayoutInflater();
                // The dialog reuses the list row layout, so a reply looks the same as a row in the
                // list below.
                View alertDialogView = inflater.inflate(R.layout.my_shop_row, null, false);
                TextView textViewCreationDate = (TextView) alertDialogView.findViewById(R.id.textViewCreationDate);
                TextView textViewId = (TextView) alertDialogView.findViewById(R.id.textViewId);
                TextView textViewMessage = (TextView) alertDialogView.findViewById(R.id.textViewMessage);
                TextView textViewResponse = (TextView) alertDialogView.findViewById(R.id.textViewResponse);
                textViewCreationDate.setText(creationDate);
                textViewId.setText(idSent);
                textViewMessage.setText(message);

                Intent resultIntent = new Intent();
                // A null or empty additional field leaves dest_number and the reply text
                // unchanged.
                if (additionalInfo != null
                        && !additionalInfo.isEmpty()) {

                    textViewResponse.setText(reply + "\n" + additionalInfo);

                    resultIntent.putExtra("dest_number",
                            destNumberView.getText().toString()
                                    + "\n" + additionalInfo);
                } else {
                    textViewResponse.setText(reply);
                    resultIntent.putExtra("dest_number",
                            destNumberView.getText().toString());
                }
                // The result carries the item fields from sellData, the reply's buy price and the
                // receive id, so the caller can record the finished sale.
                resultIntent.putExtra("item_code", sellData.name);
                resultIntent.putExtra("product_type", sellData.minStock);
                resultIntent.putExtra("discount", sellData.margin);
                resultIntent.putExtra("buy_price", buyPrice);
                resultIntent.putExtra("id_recv", recvId);
                // This replaces any result set earlier by send or getStatus, so the last reply
                // received wins.
                ConfirmSellActivity.this.setResult(Activity.RESULT_OK, resultIntent);

                builder.setView(alertDialogView);
                // Showing a dialog on an activity that is finishing would attach a window to a
                // screen being torn down, so the result is still set but nothing is shown.
                if (!isFinishing()) {
                    builder.setPositiveButton("OK", null).show();
                }
                // The reply has already arrived, so a manual status check is no longer offered.
                checkStatusButton.setEnabled(false);
            }
        }
    };


    /**
     * Hands the fresh cursor to the adapter, and then tells the list its data changed.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ((MyShopAdapter) recyclerView.getAdapter()).swapCursor(cursor);
        recyclerView.getAdapter().notifyDataSetChanged();

    }

    /**
     * Asks the server what this item costs for the shown destination. Runs once on start and again
     * when the button is tapped. The button stays disabled on success and on status -1, so it can
     * be retried only after other failures.
     */
    public void checkBuyPrice(View view) {
        progressBar.setVisibility(View.VISIBLE);
        checkBuyPriceButton.setEnabled(false);

        checkBuyPriceCall = apiService.getBuyPrice(sellData.name, destNumberView.getText().toString());
        checkBuyPriceCall.enqueue(new Callback<ReceiveResponse>() {
            @Override
            public void onResponse(Call<ReceiveResponse> call, Response<ReceiveResponse> response) {
                progressBar.setVisibility(View.GONE);
                if (response.body() != null) {
                    ReceiveResponse receiveResponse = response.body();
                    // Status 1 means the message holds the price as a decimal integer string, for
                    // example "12500", which becomes proposedBuyPrice 12500.
                    if (receiveResponse.getStatus() == 1) {
                        sendButton.setEnabled(true);

                        proposedBuyPrice = Integer.parseInt(receiveResponse.getMessage());

                        ContentValues values = new ContentValues();
                        values.put("item_buy_price", proposedBuyPrice);
                        // Saves the quoted price to the local item table so the stored buy price
                        // follows the server; the row is matched by item_code equal to
                        // sellData.name.
                        getContentResolver().update(ItemProvider.Contract.mstItemUri, values, "item_code=?", new String[]{sellData.name});
                        values.clear();
                    } else if (receiveResponse.getStatus() == -1) {
                        Toast.makeText(ConfirmSellActivity.this, receiveResponse.getMessage(), Toast.LENGTH_LONG).show();
                        proposedBuyPrice = 0;
                    } else {
                        Toast.makeText(ConfirmSellActivity.this, R.string.failed_get_buy_price, Toast.LENGTH_LONG).show();
                        proposedBuyPrice = 0;
                        checkBuyPriceButton.setEnabled(true);
                    }
                } else {
                    Toast.makeText(ConfirmSellActivity.this, R.string.failed_get_buy_price, Toast.LENGTH_LONG).show();
                    proposedBuyPrice = 0;
                    checkBuyPriceButton.setEnabled(true);
                }

                // Runs on every branch, so the view shows 0 whenever no price was obtained.
                buyPriceView.setText(PrintUtils.formatNumber(proposedBuyPrice, 0));
            }

            // Also reached when onDestroy cancels the call.
            @Override
            public void onFailure(Call<ReceiveResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ConfirmSellActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                proposedBuyPrice = 0;
                buyPriceView.setText(PrintUtils.formatNumber(proposedBuyPrice, 0));
                checkBuyPriceButton.setEnabled(true);
            }
        });
    }

    /**
     * Asks the server for the stored record of the current receive id. When no ID token is held
     * yet, it first fetches one and then calls itself again with a null view; the second pass
     * skips the fetch because authToken is no longer empty.
     */
    public void getStatus(View view) {
        checkStatusButton.setEnabled(false);
        if (authToken.isEmpty()) {
            currentUser.getIdToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                authToken = task.getResult().getToken();
                                // The view argument is not read, so passing null is enough for the
                                // retry.
                                getStatus(null);
                            } else {
                                Toast.makeText(ConfirmSellActivity.this, "Error get Token.", Toast.LENGTH_LONG).show();
                                checkStatusButton.setEnabled(true);
                            }
                        }
                    });

            return;
        }

        // recvId comes from the last send response; the button is disabled until that response
        // reports status 1.
        statusCall = apiService.getStatus(authToken, recvId);
        statusCall.enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                String message;
                if (response.body() != null) {
                    // Status 1 carries the record; any other status only shows the server's
                    // message.
                    if (response.body().getStatus() == 1) {
                        MessageRecord sent = response.body().getSent();
                        ContentValues values = new ContentValues();
                        // The server's id is used as the local _id, so the row lines up with the
                        // server's record.
                        values.put("_id", sent.getId());
                        values.put("date_insert", sent.getDateInsert());
                        values.put("id_recv", sent.getIdRecv());
                        values.put("email", sent.getEmail());
                        values.put("message", sent.getMessage());
                        values.put("reply", sent.getReply());
                        additionalInfo = sent.getAdditional();
                        values.put("additional", additionalInfo);
                        values.put("buy_price", sent.getBuyPrice());
                        values.put("product_type", sent.getProductType());

                        // Builds the same result as the reply receiver, with the buy price taken
                        // from the fetched record.
                        Intent intent = new Intent();
                        if (additionalInfo != null
                                && !additionalInfo.isEmpty()) {
                            intent.putExtra("dest_number",
                                    destNumberView.getText().toString()
                                            + "\n" + additionalInfo);
                        } else {
                            intent.putExtra("dest_number",
                                    destNumberView.getText().toString());
                        }
                        buyPrice = sent.getBuyPrice();
                        intent.putExtra("buy_price", buyPrice);
                        intent.putExtra("id_recv", recvId);
                        intent.putExtra("item_code", sellData.name);
                        intent.putExtra("product_type", sellData.minStock);
                        intent.putExtra("discount", sellData.margin);
                        setResult(Activity.RESULT_OK, intent);

                        // Inserting into the sent table is what lets the loader, which watches
                        // this table filtered by id_recv, show the record in the list.
                        getContentResolver().insert(ItemProvider.Contract.pulsaSentUri, values);
                    } else {
                        message = response.body().getMessage();
                        Toast.makeText(ConfirmSellActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                    // The button comes back on for both status 1 and other statuses, so the check
                    // can be repeated.
                    checkStatusButton.setEnabled(true);
                }
            }

            // Runs on network errors and when onDestroy cancels the call.
            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                String message = "Error get status.\n" + t.getLocalizedMessage();
                Toast.makeText(ConfirmSellActivity.this, message, Toast.LENGTH_LONG).show();
                checkStatusButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_sell_activity);
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // Without a signed-in user the screen closes at once; returning early leaves every view
        // and the API service unset.
        if (firebaseAuth.getCurrentUser() == null) {
            Toast.makeText(this, R.string.login_first, Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
            currentUser = firebaseAuth.getCurrentUser();
            userUid = currentUser.getUid();
        }

        Toolbar mainToolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(mainToolbar);

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new MyShopAdapter(this));
        // Loader 0 starts while recvId is still 0, so the list shows only rows stored with id_recv
        // 0 until send restarts it.
        getLoaderManager().initLoader(0, null, this);

        checkStatusButton = (Button) findViewById(R.id.buttonCheckStatus);
        sendButton = (Button) findViewById(R.id.buttonSend);
        checkBuyPriceButton = (Button) findViewById(R.id.buttonCheckBuyPrice);
        // All three buttons start disabled: send waits for a price, status waits for a sent
        // request, and check waits for a failed lookup.
        sendButton.setEnabled(false);
        checkStatusButton.setEnabled(false);
        checkBuyPriceButton.setEnabled(false);
        destNumberView = (TextView) findViewById(R.id.textViewDestNumber);
        itemCodeView = (TextView) findViewById(R.id.textViewItemCode);
        itemNameView = (TextView) findViewById(R.id.textViewItemName);
        buyPriceView = (TextView) findViewById(R.id.textViewBuyPrice);
        discountRow = (TableRow) findViewById(R.id.trDiscount);
        discountView = (TextView) findViewById(R.id.textViewItemDiscount);
        sellPriceView = (TextView) findViewById(R.id.textViewItemSellPrice);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The item fields are displayed here and reused by every request and every result intent.
        sellData = ShopItem.fromJson(getIntent().getStringExtra("sell_data"));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.confirmation);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        destNumberView.setText(getIntent().getStringExtra("dest_number"));
        // The code field goes to the name view and the name field to the code view, and the
        // discount field is shown as the sell price; the rest of this class reads them the same
        // way.
        itemNameView.setText(sellData.code);
        itemCodeView.setText(sellData.name);
        sellPriceView.setText(PrintUtils.formatNumber(sellData.discount, 0));
        // The discount row appears only for a margin above 0; zero or negative values hide it.
        if (sellData.margin > 0) {
            discountRow.setVisibility(View.VISIBLE);
            discountView.setText(PrintUtils.formatNumber(sellData.margin, 0));
        } else {
            discountRow.setVisibility(View.GONE);
        }

        // Level NONE means the interceptor logs nothing.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        // Connecting gives up after 10 seconds, but a response may take up to 300 seconds to read,
        // so slow server work does not time out.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PrintUtils.serverUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);


        // Starts the price lookup as soon as the screen opens; the view argument is not used.
        checkBuyPrice(null);
    }

    /**
     * The selection joins the int recvId into the SQL text directly, for example "id_recv=57". It
     * sorts by _id descending so the newest record comes first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this,
                ItemProvider.Contract.pulsaSentUri,
                new String[]{"*"},
                "id_recv=" + String.valueOf(recvId),
                null,
                "_id desc");
    }

    /**
     * Cancels the pending requests so that no response is handled after the screen is gone. Each
     * field is checked because a request that never started leaves its call null.
     */
    @Override
    public void onDestroy() {
        if (sendCall != null)
            sendCall.cancel();
        if (checkBuyPriceCall != null)
            checkBuyPriceCall.cancel();
        if (statusCall != null)
            statusCall.cancel();
        super.onDestroy();
    }

    /**
     * Drops the adapter's cursor so the list stops reading from a cursor the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((MyShopAdapter) recyclerView.getAdapter()).swapCursor(null);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button just closes the screen and keeps whatever result was set last.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Paired with onResume: replies that arrive while the screen is paused are not shown here; the
     * status check can still fetch them.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(replyReceiver);
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens only through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach the receiver.
        IntentFilter filter = new IntentFilter("com.solnotra.mesinkasir.MyFirebaseMessagingService.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(replyReceiver, filter);
    }

    /**
     * Posts the sale to the server using a fresh ID token and the device's messaging token, which
     * are fetched one after the other before the request is sent.
     */
    @SuppressLint("SetTextI18n")
    public void send(View view) {
        // A price of 0 means the lookup failed or has not finished, so nothing is sent without a
        // quoted price.
        if (proposedBuyPrice == 0) {
            Toast.makeText(ConfirmSellActivity.this, R.string.failed_buy_price_is_0, Toast.LENGTH_LONG).show();
            return;
        }
        // The button is disabled and the progress bar shown before the token work starts, so a
        // second tap cannot send twice while it runs. A failure before the request goes out hides
        // the bar and turns the button back on.
        sendButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // An anonymous user is sent back to sign in rather than allowed to send.
        if (currentUser == null || currentUser.isAnonymous()) {
            Toast.makeText(this, R.string.something_wrong_relogin, Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            sendButton.setEnabled(true);
            return;
        }
        // Passing true forces a token refresh, so the server always gets a token that has not
        // expired.
        currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() == null) {
                        Toast.makeText(ConfirmSellActivity.this, R.string.error_get_web_token, Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        sendButton.setEnabled(true);
                        return;
                    }

                    authToken = task.getResult().getToken();
                    // The messaging token lets the server deliver its reply to this device
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    // Each failure before the request goes out resets the screen
                                    // so the user can tap send again.
                                    if (!task.isSuccessful()) {
                                        Toast.makeText(ConfirmSellActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                                        progressBar.setVisibility(View.GONE);
                                        sendButton.setEnabled(true);
                                        return;
                                    }

                                    if (task.getResult() == null) {
                                        Toast.makeText(ConfirmSellActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                                        progressBar.setVisibility(View.GONE);
                                        sendButton.setEnabled(true);
                                        return;
                                    }
                                    messageToken = task.getResult();

                                    // The request is one dot-separated command string: item "ABC"
                                    // and destination "123" give "ABC.123.1".
                                    ClientRequest clientRequest =
                                            new ClientRequest(authToken, messageToken, sellData.name
                                                    + "." + destNumberView.getText().toString() + ".1");
                                    clientRequest.setProposedBuyPrice(proposedBuyPrice);

                                    // From here on the send button is not turned back on, even
                                    // after a failure, so only one request is sent from this
                                    // screen.
                                    sendCall = apiService.postPulsaRecord(clientRequest);
                                    sendCall.enqueue(new Callback<ReceiveResponse>() {
                                        @Override
                                        public void onResponse(Call<ReceiveResponse> call, Response<ReceiveResponse> response) {
                                            progressBar.setVisibility(View.GONE);
                                            if (response.body() != null) {
                                                ReceiveResponse receiveResponse = response.body();

                                                // Every later step depends on this id: the list
                                                // filter, the status check and the match test in the
                                                // reply receiver.
                                                recvId = receiveResponse.getIdRecv();
                                                Intent resultIntent = new Intent();
                                                resultIntent.putExtra("id_recv", recvId);
                                                if (additionalInfo != null
                                                        && !additionalInfo.isEmpty()) {
                                                    resultIntent.putExtra("dest_number",
                                                            destNumberView.getText().toString()
                                                                    + "\n" + additionalInfo);
                                                } else {
                                                    resultIntent.putExtra("dest_number",
                                                            destNumberView.getText().toString());
                                                }
                                                resultIntent.putExtra("item_code", sellData.name);
                                                resultIntent.putExtra("product_type", sellData.minStock);
                                                // This result has no buy price yet; a later reply or
                                                // status check replaces it with a fuller one.
                                                setResult(Activity.RESULT_OK, resultIntent);

                                                // Restarting is needed because the loader's
                                                // selection was built from the old recvId.
                                                getLoaderManager().restartLoader(0, null, ConfirmSellActivity.this);

                                                // Only an accepted request can be looked up, so the
                                                // status button is enabled just for status 1.
                                                if (receiveResponse.getStatus() == 1) {
                                                    checkStatusButton.setEnabled(true);
                                                }
                                                Toast.makeText(ConfirmSellActivity.this, receiveResponse.getMessage(), Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(ConfirmSellActivity.this, getString(R.string.failed_is_happen) + sellData.name, Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        // The request may still have reached the server, so the
                                        // message asks the user to check the transaction instead
                                        // of retrying.
                                        @Override
                                        public void onFailure(Call<ReceiveResponse> call, Throwable t) {
                                            progressBar.setVisibility(View.GONE);
                                            Toast.makeText(ConfirmSellActivity.this, t.getLocalizedMessage() + "\n" + getString(R.string.please_check_trx), Toast.LENGTH_LONG).show();
                                        }

                                    });
                                }
                            });
                } else {
                    Toast.makeText(ConfirmSellActivity.this, "Error get Token. Please try again", Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                    sendButton.setEnabled(true);
                }
            }
        });

    }
}
