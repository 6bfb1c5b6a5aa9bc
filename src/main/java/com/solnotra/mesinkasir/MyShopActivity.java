/*
 * Shows the signed-in user's shop account (balance, active period and a local history of sent
 * transactions) and lets the user top up, buy active period from the server or through Google
 * Play, and set how many rows are fetched and kept. At startup it gets a Firebase ID token and a
 * messaging token, then asks the server for the account status. Transactions from that reply are
 * written through a content provider by a background task, and then the Play purchases are checked
 * and reported. A cursor loader scoped to the account email feeds the RecyclerView, and search
 * text restarts it with an extra LIKE clause. While resumed, local broadcasts update balance and
 * period and show the reply. The fields idToken, messageToken, prefs and api are filled in
 * onCreate and async callbacks and read by later menu actions.
 */
package com.solnotra.mesinkasir;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solnotra.mesinkasir.model.AccountStatus;
import com.solnotra.mesinkasir.model.ApiResponse;
import com.solnotra.mesinkasir.model.ClientRequest;
import com.solnotra.mesinkasir.model.MessageRecord;
import com.solnotra.mesinkasir.model.ProductPrice;
import com.solnotra.mesinkasir.model.ProductPriceListResponse;
import com.solnotra.mesinkasir.model.ReceiveResponse;
import com.view.plugin.cet.ClearableEditText;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Activity for the account screen. It acts as loader callbacks for the history cursor, as the Play
 * billing purchase listener, and as the search box query listener, so all three kinds of callback
 * land on this instance and share its fields.
 */
public class MyShopActivity extends AppCompatActivity
        implements android.app.LoaderManager.LoaderCallbacks<Cursor>, PurchasesUpdatedListener, SearchView.OnQueryTextListener {
    /**
     * Current Firebase user, taken in onCreate. If there is none, onCreate finishes early and most
     * other fields stay unset.
     */
    private FirebaseUser user;
    /**
     * Built at the end of onCreate. It is only connected after the account-status call answers,
     * and only touched from callbacks that run later.
     */
    private BillingClient billingClient;
    private TextView balanceView;
    private TextView activePeriodView;
    private RecyclerView recyclerView;
    /**
     * Amount field of the deposit dialog, kept so the dialog's send button can read it after the
     * dialog has been built.
     */
    private EditText depositField;

    private String email;
    /**
     * Firebase ID token, sent with every server call. It is filled by refreshAccountStatus, or
     * fetched on demand before a payment request when still null or empty.
     */
    private String idToken;
    /**
     * Messaging token, empty until one of the token fetches succeeds. The price-list call sends
     * whatever value is held at that moment.
     */
    private String messageToken = "";
    /**
     * Option index picked in the active-period dialog. It is reset to 0 each time the dialog
     * opens, matching its preselected item.
     */
    int selectedIndex;
    /**
     * Latest cursor from the loader. The adapter reads rows from it, and null makes the list
     * empty.
     */
    private Cursor cursor;
    /**
     * How many transactions the server is asked for per refresh. It comes from the pref
     * trx_per_refresh (default 10) and is at least 10 once set through the dialog.
     */
    private int trxPerRefresh;
    /**
     * Most rows kept in the local history. It comes from the pref limit_row (default 200), and
     * HistorySaveTask deletes older rows beyond it.
     */
    private int trxPerRefreshLimit;
    /**
     * Parsed top-up amount. sendPaymentRequest truncates it to an int when building the command.
     */
    private double depositAmount;
    /**
     * Either "in" or "en", decided in onCreate and sent with the subscription and price-list
     * calls.
     */
    private String language;
    /**
     * Price of the chosen active-period option, sent as "ACTPERIOD.<price>".
     */
    private int selectedPrice;

    private ApiService api;
    /**
     * In-flight work held in fields. onDestroy cancels historyTask, accountCall and ticketCall.
     */
    private HistorySaveTask historyTask;
    private Call<AccountStatus> accountCall;
    private Call<ApiResponse> subscriptionCall;
    private Call<ReceiveResponse> ticketCall;
    private Call<ProductPriceListResponse> periodInfoCall;

    /**
     * Set true as soon as any subscription or in-app purchase is found, and saved as
     * mesin_kasir_premium.
     */
    private boolean premium = false;
    /**
     * Indeterminate, non-cancelable wait dialog for network work. It is dismissed by request
     * callbacks, onLoadFinished and onPause.
     */
    private ProgressDialog progressDialog;

    private SharedPreferences prefs;

    /**
     * Writes the records returned by the server into the pulsa_sent provider off the main thread,
     * then trims the table to the saved-row limit. It holds the activity through a WeakReference
     * so that a running task does not keep a destroyed activity in memory.
     */
    private static class HistorySaveTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<MessageRecord> items;
        private WeakReference<MyShopActivity> activityRef;

        HistorySaveTask(ArrayList<MessageRecord> i, MyShopActivity a) {
            items = i;
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // One ContentValues is reused for every row and cleared after each insert. Without the
            // clear, an optional "additional" value from one row would be carried into the next
            // row that has none.
            ContentValues values = new ContentValues();
            // The account email is read once. Every inserted row is tagged with it so the loader's
            // email filter finds it.
            String e = activityRef.get().email;
            for (int i = 0; i < items.size(); i++) {
                values.put("_id", items.get(i).getId());
                values.put("date_insert", items.get(i).getDateInsert());
                values.put("id_recv", items.get(i).getIdRecv());
                values.put("email", e);
                values.put("message", items.get(i).getMessage());
                values.put("reply", items.get(i).getReply());
                values.put("buy_price", items.get(i).getBuyPrice());
                values.put("product_type", items.get(i).getProductType());
                // "additional" is only put when it is present and non-empty; otherwise the column
                // is left out of that insert.
                if (items.get(i).getAdditional() != null && !items.get(i).getAdditional().isEmpty()) {
                    values.put("additional", items.get(i).getAdditional());
                }
                // Cancellation is checked before each insert, so the cancel(true) in onDestroy
                // stops the remaining writes part way through the list.
                if (isCancelled()) return null;
                activityRef.get().getContentResolver().insert(ItemProvider.Contract.pulsaSentUri, values);
                values.clear();
            }
            // Trimming runs only for a positive limit. The row count covers the whole table, which
            // is correct because onCreate already deleted rows belonging to other emails.
            if (activityRef.get().trxPerRefreshLimit > 0) {
                // Keep only the newest rows up to the saved-row limit
                String cond = "_id < (select min(_id) from (select _id from pulsa_sent order by _id desc limit " +
                        String.valueOf(activityRef.get().trxPerRefreshLimit) + "))";
                if (isCancelled()) return null;
                // Example: with limit 200 and rows with _id 1 to 250, the inner select takes ids
                // 250 down to 51. Its minimum is 51, so ids 1 to 50 are deleted and 200 rows
                // remain.
                activityRef.get().getContentResolver().delete(ItemProvider.Contract.pulsaSentUri, cond, null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    /**
     * Connects the menu's search action view to this activity's query listener. The view starts as
     * an icon and shows a submit button, so both typing and submitting reach the loader-restart
     * methods below.
     */
    private void setupSearchView(Menu menu) {
        androidx.appcompat.widget.SearchView searchView = (androidx.appcompat.widget.SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(true);
        searchView.setIconifiedByDefault(true);
    }

    /**
     * Runs a chain of async steps: a forced ID-token refresh, then a messaging-token fetch, then
     * getMyShop asking for limit transactions, then a Play billing check. Each step starts only
     * when the previous one succeeds, and a failure at any step shows a toast and stops the chain.
     * An anonymous or missing user, or an empty email, stops it before any request is made.
     */
    private void refreshAccountStatus(final int limit) {
        if (user == null || user.isAnonymous()) {
            Toast.makeText(this, R.string.something_wrong_relogin, Toast.LENGTH_LONG).show();
        } else if (email == null || email.length() == 0) {
            Toast.makeText(this, R.string.email_empty_please_use_google, Toast.LENGTH_LONG).show();
        } else {
            user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                public void onComplete(Task<GetTokenResult> task) {
                    // Callers show the wait dialog before calling this method, so it is dismissed
                    // as soon as the token task ends, whatever the outcome.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        if (!isFinishing()) progressDialog.dismiss();
                    }
                    if (task.isSuccessful()) {
                        if (task.getResult() == null) {
                            Toast.makeText(MyShopActivity.this, R.string.error_get_web_token, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Kept in the field so later payment and price-list calls can reuse it
                        // without another fetch.
                        idToken = task.getResult().getToken();
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                                new OnCompleteListener<String>() {
                                    public void onComplete(Task<String> task2) {
                                        if (!task2.isSuccessful()) {
                                            Toast.makeText(MyShopActivity.this, R.string.error_get_message_token, Toast.LENGTH_SHORT).show();
                                        } else {
                                            if (task2.getResult() == null) {
                                                Toast.makeText(MyShopActivity.this, R.string.error_get_message_token, Toast.LENGTH_SHORT).show();
                                            } else {
                                                messageToken = task2.getResult();
                                                accountCall = api.getMyShop(idToken, messageToken, limit);
                                                accountCall.enqueue(new Callback<AccountStatus>() {
                                                    @Override
                                                    public void onResponse(Call<AccountStatus> call, Response<AccountStatus> response) {
                                                        if (response.body() != null) {
                                                            AccountStatus status = response.body();
                                                            // Status 0 is the server's refusal. Only its message
                                                            // is shown, and balance, period and history are left
                                                            // as they were.
                                                            if (status.getStatus() == 0) {
                                                                Toast.makeText(MyShopActivity.this, status.getMessage(), Toast.LENGTH_LONG).show();
                                                            } else {
                                                                // Balance and active period are saved to prefs as
                                                                // well as shown in the views.
                                                                prefs.edit().putInt("balance", response.body().getBalance()).apply();
                                                                balanceView.setText(PrintUtils.formatNumber(response.body().getBalance(), 0));
                                                                activePeriodView.setText(response.body().getActivePeriod());
                                                                prefs.edit().putString("active_period", response.body().getActivePeriod()).apply();
                                                                ArrayList<MessageRecord> messages = response.body().getSent();
                                                                // The returned records go to a new HistorySaveTask.
                                                                // Its field reference lets onDestroy cancel it.
                                                                historyTask = new HistorySaveTask(messages, MyShopActivity.this);
                                                                historyTask.execute();
                                                            }
                                                        } else {
                                                            Toast.makeText(MyShopActivity.this, R.string.error_get_data, Toast.LENGTH_LONG).show();
                                                        }

                                                        // The billing connection starts after any HTTP
                                                        // response, with or without a body, but not after
                                                        // onFailure. So the purchase check follows every
                                                        // answered account call.
                                                        billingClient.startConnection(new BillingClientStateListener() {
                                                            @Override
                                                            public void onBillingSetupFinished(int billingResponseCode) {
                                                                // A result of 0 is treated as a successful setup. On
                                                                // any other result, only the current premium value
                                                                // is saved below.
                                                                if (billingResponseCode == 0) {
                                                                    // The subscription purchases are checked first. The
                                                                    // loop leaves the SKU, token and purchase time of
                                                                    // the last purchase in the list, and that time in
                                                                    // milliseconds becomes expDate.
                                                                    Purchase.PurchasesResult activeSubs = billingClient.queryPurchases("subs");
                                                                    String itemSku = "";
                                                                    String token = "";
                                                                    String expDate = "";
                                                                    int typeId;
                                                                    if (activeSubs != null && activeSubs.getResponseCode() == 0 && activeSubs.getPurchasesList().size() > 0) {
                                                                        premium = true;
                                                                        List<Purchase> purchases = activeSubs.getPurchasesList();
                                                                        for (Purchase purchase : purchases) {
                                                                            itemSku = purchase.getSku();
                                                                            token = purchase.getPurchaseToken();
                                                                            expDate = String.valueOf(purchase.getPurchaseTime());
                                                                        }
                                                                    }
                                                                    // In-app purchases are checked next and override the
                                                                    // SKU and token if any exist. They also set typeId 3
                                                                    // with a fixed expiry, while typeId stays 2 when
                                                                    // there are none.
                                                                    Purchase.PurchasesResult activeInApp = billingClient.queryPurchases("inapp");
                                                                    if (activeInApp != null && activeInApp.getResponseCode() == 0 && activeInApp.getPurchasesList().size() > 0) {
                                                                        premium = true;
                                                                        List<Purchase> purchases = activeInApp.getPurchasesList();
                                                                        for (Purchase purchase : purchases) {
                                                                            itemSku = purchase.getSku();
                                                                            token = purchase.getPurchaseToken();
                                                                        }
                                                                        // In-app purchases are reported with a far-future expiry date
                                                                        expDate = "2100-12-31";
                                                                        typeId = 3;
                                                                    } else {
                                                                        typeId = 2;
                                                                    }
                                                                    // Purchase info goes to the server only with a token
                                                                    // and when premium is set. The reply is not used in
                                                                    // either callback.
                                                                    if (idToken != null) {
                                                                        if (premium) {
                                                                            subscriptionCall = api.updateSubsInfo(idToken, messageToken, language, itemSku, expDate, typeId, token);
                                                                            subscriptionCall.enqueue(new Callback<ApiResponse>() {
                                                                                @Override
                                                                                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                                                                                }

                                                                                @Override
                                                                                public void onFailure(Call<ApiResponse> call, Throwable t) {

                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                }
                                                                // This runs whether or not setup succeeded, saving
                                                                // whatever premium holds at this point.
                                                                SharedPreferences.Editor editor = prefs.edit();
                                                                editor.putBoolean("mesin_kasir_premium", premium);
                                                                editor.apply();
                                                            }

                                                            @Override
                                                            public void onBillingServiceDisconnected() {

                                                            }
                                                        });

                                                    }

                                                    @Override
                                                    public void onFailure(Call<AccountStatus> call, Throwable t) {
                                                        Toast.makeText(MyShopActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                        );
                    } else {
                        Toast.makeText(MyShopActivity.this, R.string.error_get_token_my_shop, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Fetches the messaging token and then posts one command to the server. A deposit sends
     * "TIKET.<amount>", and anything else sends "ACTPERIOD.<price>". For example, depositAmount
     * 25000.0 gives "TIKET.25000" and selectedPrice 50000 gives "ACTPERIOD.50000". Callers make
     * sure idToken is set before calling.
     */
    private void sendPaymentRequest(final String action) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    public void onComplete(Task<String> task2) {
                        if (!task2.isSuccessful()) {
                            Toast.makeText(MyShopActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                        } else {
                            if (task2.getResult() == null) {
                                Toast.makeText(MyShopActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                            } else {
                                messageToken = task2.getResult();
                                ClientRequest data;
                                // The action is compared without case. Any action other than TIKET
                                // falls through to the active-period command.
                                if (action.equalsIgnoreCase("TIKET"))
                                    data = new ClientRequest(idToken, messageToken, "TIKET."
                                            + String.valueOf((int) (depositAmount)));
                                else
                                    data = new ClientRequest(idToken, messageToken, "ACTPERIOD." + String.valueOf(selectedPrice));
                                // The wait dialog is shown only once the messaging token is in
                                // hand, and dismissed in both callbacks below.
                                if (!isFinishing()) progressDialog.show();
                                ticketCall = api.postPulsaRecord(data);
                                ticketCall.enqueue(new Callback<ReceiveResponse>() {
                                    @Override
                                    public void onResponse(Call<ReceiveResponse> call, Response<ReceiveResponse> response) {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            if (!isFinishing()) progressDialog.dismiss();
                                        }
                                        // The server's own message is shown on success. A response
                                        // without a body gets the generic error.
                                        if (response.body() != null) {
                                            ReceiveResponse res = response.body();
                                            Toast.makeText(MyShopActivity.this, res.getMessage(), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(MyShopActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ReceiveResponse> call, Throwable t) {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            if (!isFinishing()) progressDialog.dismiss();
                                        }
                                        Toast.makeText(MyShopActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Play calls this after launchBillingFlow. A 0 result with at least one purchase marks
     * premium, saves it, and reports the last purchase's SKU and token with the same fixed expiry
     * and typeId 3 as the in-app branch of refreshAccountStatus. A result of 1 shows the canceled
     * message, and other codes show the failure message with the code appended, such as "...failed
     * 6" for code 6.
     */
    @Override
    public void onPurchasesUpdated(int billingResponseCode, final List<Purchase> purchases) {
        String expDate = "";
        int typeId = 0;
        String itemSku = "";
        String token = "";

        if (billingResponseCode == 0 && purchases != null) {
            if (purchases.size() > 0) {
                premium = true;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("mesin_kasir_premium", premium);
                editor.apply();
                expDate = "2100-12-31";
                typeId = 3;
                // Without an ID token the server report is skipped, but premium has already been
                // saved locally.
                if (idToken != null) {
                    List<Purchase> prodList = purchases;
                    for (Purchase purchase : prodList) {
                        itemSku = purchase.getSku();
                        purchase.getPurchaseTime();
                        token = purchase.getPurchaseToken();
                    }
                    subscriptionCall = api.updateSubsInfo(idToken, messageToken, language, itemSku, expDate, typeId, token);
                    subscriptionCall.enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {

                        }
                    });
                }
            } else {
                Toast.makeText(MyShopActivity.this, R.string.purchases_is_empty, Toast.LENGTH_LONG).show();
            }
        } else if (billingResponseCode == 1) {
            Toast.makeText(MyShopActivity.this, R.string.buy_active_period_is_canceled, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(MyShopActivity.this, getString(R.string.buy_active_period_is_failed) +
                    String.valueOf(billingResponseCode), Toast.LENGTH_LONG).show();
        }
        // Always ends the wait screen that the Play purchase path turned on before querying the
        // SKU.
        showWaitScreen(false);
    }

    /**
     * Swaps in the new cursor and redraws the whole list, because the adapter reads rows straight
     * from this cursor. It also dismisses a wait dialog that may still be showing from startup.
     */
    public void onLoadFinished(android.content.Loader<Cursor> loader, Cursor c) {
        cursor = c;
        recyclerView.getAdapter().notifyDataSetChanged();
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!isFinishing()) progressDialog.dismiss();
        }
    }

    /**
     * Switches between the main content and the full-screen wait view. The Play purchase flow uses
     * this instead of the dialog.
     */
    void showWaitScreen(boolean waiting) {
        findViewById(R.id.screen_main).setVisibility(waiting ? View.GONE : View.VISIBLE);
        findViewById(R.id.screen_wait).setVisibility(waiting ? View.VISIBLE : View.GONE);
    }

    /**
     * Startup order: register for EventBus, check for a signed-in user, prepare the views, the
     * wait dialog and the loader, build the HTTP API, read prefs and language, start the account
     * refresh, and build the billing client.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before the sign-in check, and onDestroy unregisters it even when
        // the activity finished early.
        EventBus.getDefault().register(this);
        setContentView(R.layout.my_shop_activity);
        TextView userView = findViewById(R.id.textViewEmail);
        ImageView imgProfile = findViewById(R.id.imageViewAvatar);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            Toast.makeText(this, getString(R.string.login_first), Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        balanceView = findViewById(R.id.textViewBalance);
        activePeriodView = findViewById(R.id.textViewActivePeriod);

        // The dialog is built before any request so that every callback can dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.please_wait_for_internet));
        progressDialog.setCancelable(false);

        user = auth.getCurrentUser();
        email = user.getEmail();

        // It is dismissed by whichever comes first, the token callback in refreshAccountStatus or
        // onLoadFinished.
        progressDialog.show();
        userView.setText(email);
        if (user.getPhotoUrl() == null) {
            Picasso.get()
                    .load(R.drawable.ic_account_circle_blue_48dp)
                    .into(imgProfile);
        } else {
            Picasso.get()
                    .load(user.getPhotoUrl())
                    .placeholder(R.drawable.ic_account_circle_blue_48dp)
                    .error(R.drawable.ic_account_circle_blue_48dp)
                    .into(imgProfile);
        }
        // Drop rows stored for any other account
        getContentResolver().delete(ItemProvider.Contract.pulsaSentUri, "email !=" + DatabaseUtils.sqlEscapeString(String.valueOf(email)), null);
        // The loader starts after the purge of other accounts' rows. Its query also filters on
        // this email, and String.valueOf gives "null" for a null email, so the quoted value is
        // never null.
        getLoaderManager().initLoader(0, null, this);
        recyclerView = findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(new ShopRowAdapter());
        // Logs full request and response bodies. Write, connect and read each time out after 30
        // seconds.
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);
        httpClient.writeTimeout(30, TimeUnit.SECONDS);
        httpClient.connectTimeout(30, TimeUnit.SECONDS);
        httpClient.readTimeout(30, TimeUnit.SECONDS);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PrintUtils.serverUrl)
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Retrofit builds the ApiService from the base URL in PrintUtils, with Gson converting the
        // JSON replies.
        api = retrofit.create(ApiService.class);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.getBoolean("mesin_kasir_premium", false);
        // Defaults of 200 kept rows and 10 rows per refresh match the minimums enforced in the
        // settings dialog.
        trxPerRefreshLimit = prefs.getInt("limit_row", 200);
        trxPerRefresh = prefs.getInt("trx_per_refresh", 10);
        // A device language of "in" forces Indonesian. Otherwise the pref "language" decides, with
        // 0 meaning "in" and any other value, default 1, meaning "en". For example, an English
        // device with pref 0 still gets "in".
        String defLang = Locale.getDefault().getLanguage();
        int activeLang;
        if (defLang.equalsIgnoreCase("in")) {
            activeLang = 0;
        } else {
            activeLang = prefs.getInt("language", 1);
        }
        if (activeLang == 0) {
            language = "in";
        } else {
            language = "en";
        }
        // The refresh is started before billingClient exists. It only uses the client inside a
        // network callback, which runs on the main thread after onCreate has returned.
        refreshAccountStatus(trxPerRefresh);

        billingClient = BillingClient.newBuilder(this)
                .setListener(this).build();
    }

    /**
     * Always limits the rows to this account's email. When search args are given, their clause is
     * added with "and", and results come newest first. For example, query "abc" gives
     * email='<email>' and message like '%abc%'.
     */
    public android.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String condition = "email=" + DatabaseUtils.sqlEscapeString(String.valueOf(email));
        if (args != null) {
            if (args.getString("search").length() > 0) {
                condition += " and " + args.getString("search");
            }
        }
        return new CursorLoader(this, ItemProvider.Contract.pulsaSentUri, new String[]{"*"}, condition, null, "_id desc");
    }

    /**
     * Inflates the menu and attaches the search view listener.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.myshop, menu);
        setupSearchView(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the account and ticket calls and the history task, so their callbacks and writes do
     * not run after the activity is gone. The billing connection is ended only if it is ready.
     */
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (ticketCall != null) ticketCall.cancel();
        if (accountCall != null) accountCall.cancel();
        if (historyTask != null) historyTask.cancel(true);
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    /**
     * EventBus delivers a MessageRecord here on the main thread. The activity returns it to its
     * caller as JSON in the extra "pulsa_sent" with RESULT_OK, then closes.
     */
    public void onEventMainThread(MessageRecord msg) {
        Intent i = new Intent();
        i.putExtra("pulsa_sent", msg.toJson());
        setResult(RESULT_OK, i);
        this.finish();
    }

    /**
     * The old cursor is about to be closed, so the adapter is told to stop reading it.
     */
    @Override
    public void onLoaderReset(android.content.Loader<Cursor> loader) {
        cursor = null;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Handles the menu actions. Each case starts its own dialog or request, and every case falls
     * through to the superclass at the end.
     */
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            // Shows the wait dialog before refreshing, because refreshAccountStatus expects it to
            // be up and dismisses it in its token callback.
            case R.id.checkstatus:
                if (!isFinishing()) progressDialog.show();
                refreshAccountStatus(trxPerRefresh);
                break;
            case R.id.buy_active_period:
                progressDialog.show();
                // Uses whatever tokens were last stored. The reply lists the server-priced active
                // periods.
                periodInfoCall = api.getActivePeriod(idToken, messageToken, language);
                periodInfoCall.enqueue(new Callback<ProductPriceListResponse>() {
                    @Override
                    public void onResponse(Call<ProductPriceListResponse> call, Response<ProductPriceListResponse> response) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            if (!isFinishing()) progressDialog.dismiss();
                        }
                        if (response.body() == null) {
                            Toast.makeText(MyShopActivity.this, R.string.failed_call_subs_info, Toast.LENGTH_LONG).show();
                        } else {
                            if (response.body().getStatus() == 0) {
                                Toast.makeText(MyShopActivity.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                final ArrayList<ProductPrice> priceList = response.body().getData();
                                // The array has one more entry than the price list so the Play
                                // option fits last. For example, two prices give three items, and
                                // index 2 is the Play entry.
                                String[] pp = new String[priceList.size() + 1];
                                int x = 0;
                                for (ProductPrice p : priceList) {
                                    pp[x] = String.format(getString(R.string.active_period_list),
                                            p.getActivePeriod(), PrintUtils.formatNumber(p.getPrice(), 0));
                                    x++;
                                }
                                // The last option buys through Google Play
                                pp[x] = getString(R.string.active_period_google);
                                final String[] pe = pp;
                                // Reset to match the preselected first item, because selection
                                // clicks only set it on change.
                                selectedIndex = 0;
                                AlertDialog.Builder adb2 = new AlertDialog.Builder(MyShopActivity.this);
                                adb2.setTitle(R.string.choose_active_period);
                                adb2.setSingleChoiceItems(pp, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        selectedIndex = i;
                                    }
                                });
                                adb2.setNegativeButton(R.string.abort, null);
                                adb2.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        // The chosen label is matched by rebuilding each price's
                                        // label and comparing the text. The first match wins, and
                                        // no match, which is the Play entry, leads to the Play
                                        // purchase below.
                                        String choice = pe[selectedIndex];
                                        boolean optionFound = false;
                                        for (ProductPrice p : priceList) {
                                            if (choice.equalsIgnoreCase(String.format(getString(R.string.active_period_list),
                                                    p.getActivePeriod(), PrintUtils.formatNumber(p.getPrice(), 0)))) {
                                                optionFound = true;
                                                selectedPrice = p.getPrice();
                                                AlertDialog.Builder adb = new AlertDialog.Builder(MyShopActivity.this);
                                                adb.setTitle(R.string.confirmation);
                                                adb.setMessage(getString(R.string.confirm_buy_active_period) + " " +
                                                        PrintUtils.formatNumber(p.getPrice(), 0) + "?");
                                                adb.setNegativeButton(R.string.abort, null);
                                                adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int i) {
                                                        // With no ID token held, one is fetched first, and
                                                        // the payment request is sent only if that fetch
                                                        // succeeds.
                                                        if (idToken == null || idToken.isEmpty()) {
                                                            if (!isFinishing()) progressDialog.show();
                                                            user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                                                public void onComplete(Task<GetTokenResult> task) {
                                                                    if (task.isSuccessful()) {
                                                                        idToken = task.getResult().getToken();
                                                                        sendPaymentRequest("ACTPERIOD");
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            sendPaymentRequest("ACTPERIOD");
                                                        }
                                                    }
                                                });
                                                adb.show();
                                                break;
                                            }
                                        }
                                        if (!optionFound) {
                                            // The wait screen stays up until a failure here or
                                            // onPurchasesUpdated hides it.
                                            showWaitScreen(true);
                                            List<String> skuList = new ArrayList<> ();
                                            // A single fixed SKU is queried as an in-app product.
                                            // Only the first details entry is used to launch the
                                            // flow.
                                            skuList.add("mesin_kasir_premium_60");
                                            SkuDetailsParams flowParams = SkuDetailsParams.newBuilder()
                                                    .setSkusList(skuList)
                                                    .setType("inapp")
                                                    .build();
                                            billingClient.querySkuDetailsAsync(flowParams, new SkuDetailsResponseListener() {
                                                @Override
                                                public void onSkuDetailsResponse(int skuResponseCode, List<SkuDetails> skuDetailsList) {
                                                    if (skuResponseCode != 0 || skuDetailsList == null || skuDetailsList.isEmpty()) {
                                                        Toast.makeText(MyShopActivity.this, getString(R.string.failed_call_billing_flow) +
                                                                String.valueOf(skuResponseCode), Toast.LENGTH_LONG).show();
                                                        showWaitScreen(false);
                                                        return;
                                                    }
                                                    BillingFlowParams bf = BillingFlowParams.newBuilder()
                                                            .setSkuDetails(skuDetailsList.get(0))
                                                            .build();
                                                    // A non-zero launch result is reported here. After a
                                                    // successful launch, the outcome arrives in
                                                    // onPurchasesUpdated.
                                                    int responseCode = billingClient.launchBillingFlow(MyShopActivity.this, bf);
                                                    if (responseCode != 0) {
                                                        Toast.makeText(MyShopActivity.this, getString(R.string.failed_call_billing_flow) +
                                                                String.valueOf(responseCode), Toast.LENGTH_LONG).show();
                                                        showWaitScreen(false);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                                adb2.show();
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<ProductPriceListResponse> call, Throwable t) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            if (!isFinishing()) progressDialog.dismiss();
                        }
                        Toast.makeText(MyShopActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
                break;
            // Builds the top-up dialog. CurrencyTextWatcher formats the amount as the user types
            // it.
            case R.id.ticketdeposit:
                View v = getLayoutInflater().inflate(R.layout.deposit_dialog, null);
                depositField = (EditText) v.findViewById(R.id.editTextNominal);
                depositField.addTextChangedListener(new CurrencyTextWatcher(depositField));
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.fill_balance);
                adb.setView(v);
                adb.setNegativeButton(R.string.abort, null);
                adb.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the digit count is checked first, capped at 8. For example,
                        // "12.500.000" strips to "12500000", which has 8 digits and passes, and
                        // then fails the upper bound after parsing.
                        String temp = depositField.getText().toString().replaceAll("[^0-9]+", "");
                        Log.d(getClass().getSimpleName(), "temp=" + temp);
                        if (temp.length() > 8) {
                            Toast.makeText(MyShopActivity.this, R.string.deposit_too_big, Toast.LENGTH_LONG).show();
                            return;
                        }

                        try {
                            // Parsed with the default locale's number format, so grouping
                            // separators follow the device locale. Accepted amounts run from
                            // 10,000 to 10,000,000 inclusive.
                            depositAmount = DecimalFormat.getNumberInstance(Locale.getDefault()).parse(
                                    depositField.getText().toString()).doubleValue();
                            if (depositAmount < 10000) {
                                Toast.makeText(MyShopActivity.this, R.string.minimum_deposit, Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (depositAmount > 10000000) {
                                Toast.makeText(MyShopActivity.this, R.string.deposit_too_big, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // With no ID token yet, one is fetched, and the deposit is sent only
                            // if that fetch succeeds.
                            if (idToken == null || idToken.isEmpty()) {
                                if (!isFinishing()) progressDialog.show();
                                user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                    public void onComplete(Task<GetTokenResult> task) {
                                        if (task.isSuccessful()) {
                                            idToken = task.getResult().getToken();
                                            sendPaymentRequest("TIKET");
                                        }
                                    }
                                });
                            } else {
                                sendPaymentRequest("TIKET");
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Toast.makeText(MyShopActivity.this, getString(R.string.failed_deposit) +
                                    e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }).show();
                break;
            // The next four items only open other screens with plain intents.
            case R.id.price:
                Intent intent2 = new Intent(this, DigitalPriceActivity.class);
                this.startActivity(intent2);
                break;
            case R.id.selada:
                Intent intent3 = new Intent(this, RegisterSeladaActivity.class);
                this.startActivity(intent3);
                break;
            case R.id.receipt_logo:
                Intent intent4 = new Intent(this, LogoActivity.class);
                this.startActivity(intent4);
                break;
            case R.id.contactus:
                Intent intent5 = new Intent(this, AboutActivity.class);
                this.startActivity(intent5);
                break;
            // Settings dialog for rows kept and rows per refresh. The kept-rows field shows at
            // least 200 even if the stored value is lower.
            case R.id.limitrow:
                AlertDialog.Builder adb3 = new AlertDialog.Builder(this);
                adb3.setTitle(R.string.saved_data);
                View v3 = getLayoutInflater().inflate(R.layout.limit_row_dialog, null);
                final ClearableEditText e_num_of_trx = v3.findViewById(R.id.editTextNumOfTrxPerRefresh);
                final ClearableEditText limitRowInput = v3.findViewById(R.id.editTextLimitRow);
                if (trxPerRefreshLimit < 200) {
                    limitRowInput.setText(String.valueOf(200));
                } else {
                    limitRowInput.setText(String.valueOf(trxPerRefreshLimit));
                }
                e_num_of_trx.setText(String.valueOf(trxPerRefresh));
                adb3.setView(v3);
                adb3.setNegativeButton(R.string.abort, null);
                adb3.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        String temp = limitRowInput.getText().toString().replaceAll("[^0-9]+", "");
                        Log.d(getClass().getSimpleName(), "temp=" + temp);
                        String temp2 = e_num_of_trx.getText().toString().replaceAll("[^0-9]+", "");
                        Log.d(getClass().getSimpleName(), "temp2=" + temp2);
                        // The 8-digit cap keeps Integer.valueOf within int range, since the
                        // largest value is 99,999,999.
                        if (temp.length() > 8 || temp2.length() > 8) {
                            Toast.makeText(MyShopActivity.this, R.string.number_is_too_big, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (temp.isEmpty() || temp2.isEmpty()) {
                            Toast.makeText(MyShopActivity.this, R.string.cant_empty, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Rules: at least 200 kept rows, at least 10 per refresh, and per refresh
                        // no greater than kept rows. For example, 300 kept with 500 per refresh is
                        // rejected.
                        if (Integer.valueOf(temp) < 200) {
                            Toast.makeText(MyShopActivity.this, R.string.min_saved_trx, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (Integer.valueOf(temp2) < 10) {
                            Toast.makeText(MyShopActivity.this, R.string.set_10_trx_per_refresh, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (Integer.valueOf(temp2) >
                                Integer.valueOf(temp)) {
                            Toast.makeText(MyShopActivity.this, R.string.per_refresh_should_lower_than_saved, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // New values are saved, and an immediate refresh fetches the new count.
                        trxPerRefreshLimit = Integer.valueOf(temp);
                        trxPerRefresh = Integer.valueOf(temp2);
                        prefs.edit().putInt("limit_row", trxPerRefreshLimit).apply();
                        prefs.edit().putInt("trx_per_refresh", trxPerRefresh).apply();
                        refreshAccountStatus(trxPerRefresh);
                    }
                });
                adb3.show();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(mi);
    }

    /**
     * Receives replies broadcast by the messaging service while the activity is resumed. For
     * product type "12" it shows the text after the first "=" of reply as the balance. With no
     * "=", indexOf gives -1 and substring(0) shows the whole reply. For example, "abc=150.000"
     * shows "150.000".
     */
    private BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String idSent = intent.getStringExtra("idSent");
            String dateSent = intent.getStringExtra("dateSent");
            String idRecv = intent.getStringExtra("idRecv");
            String productType = intent.getStringExtra("productType");
            String reply = intent.getStringExtra("reply");
            String message = intent.getStringExtra("message");
            String additional = intent.getStringExtra("additional");
            if (productType.equalsIgnoreCase("12")) {
                int idx = reply.indexOf("=");
                String bal = reply.substring(idx + 1).trim();
                balanceView.setText(bal);
            } else if (productType.equalsIgnoreCase("41")) {
                int idx = additional.indexOf(":");
                if (idx > 0) {
                    String actPeriod = additional.substring(idx + 1).trim();
                    activePeriodView.setText(actPeriod);
                    prefs.edit().putString("active_period", actPeriod).apply();
                }

                idx = reply.indexOf("=");
                if (idx > 0) {
                    String bal = reply.substring(idx + 1).trim();
                    balanceView.setText(bal);
                }
            }
            // Scrolls to the top, where the newest history rows are because of the loader's _id
            // desc order.
            recyclerView.scrollToPosition(0);

            AlertDialog.Builder b = new AlertDialog.Builder(MyShopActivity.this);
            b.setTitle(getString(R.string.reply));

            // The history row layout is reused as the dialog body. The message row is hidden when
            // the message is empty.
            View inflatedView = getLayoutInflater().inflate(R.layout.my_shop_row, null, false);
            TextView tv = inflatedView.findViewById(R.id.textViewCreationDate);
            tv.setText(dateSent);
            tv = inflatedView.findViewById(R.id.textViewId);
            tv.setText(idSent);
            tv = inflatedView.findViewById(R.id.textViewMessage);
            TableRow tr = inflatedView.findViewById(R.id.tableRowMessage);
            if (message.isEmpty()) {
                tr.setVisibility(View.GONE);
            } else {
                tr.setVisibility(View.VISIBLE);
                tv.setText(message);
            }
            tv = inflatedView.findViewById(R.id.textViewResponse);
            tv.setText(reply);

            b.setView(inflatedView);

            // The dialog is built but shown only when the activity is not finishing.
            if (!isFinishing()) {
                b.setPositiveButton("OK", null);
                b.show();
            }
        }
    };

    /**
     * Unregisters the reply receiver, so broadcasts are only handled between onResume and onPause.
     * It also dismisses the wait dialog so it does not outlive the visible screen.
     */
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(replyReceiver);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // This action string must match the one the messaging service uses for its local
        // broadcast.
        IntentFilter replyFilter = new IntentFilter("com.solnotra.mesinkasir.MyFirebaseMessagingService.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(replyReceiver,
                replyFilter);
    }

    /**
     * Binds history rows from the shared cursor field. The item count follows the cursor and is
     * zero when there is none.
     */
    class ShopRowAdapter extends RecyclerView.Adapter<MyShopViewHolder> {
        ShopRowAdapter() {
        }

        @Override
        public void onBindViewHolder(MyShopViewHolder holder, int position) {
            if (cursor != null) {
                // Moves to the row and rebuilds a MessageRecord from the same columns
                // HistorySaveTask writes.
                cursor.moveToPosition(position);
                MessageRecord m = new MessageRecord(cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("date_insert")),
                        cursor.getString(cursor.getColumnIndex("message")),
                        cursor.getString(cursor.getColumnIndex("reply")),
                        cursor.getString(cursor.getColumnIndex("additional")),
                        cursor.getInt(cursor.getColumnIndex("buy_price"))
                );
                m.setProductType(cursor.getInt(cursor.getColumnIndex("product_type")));
                m.setIdRecv(cursor.getInt(cursor.getColumnIndex("id_recv")));
                holder.bindTransaction(m);
            }
        }

        @Override
        public MyShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.my_shop_row, parent, false);
            return new MyShopViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            if (cursor != null) {
                return cursor.getCount();
            } else {
                return 0;
            }
        }
    }

    /**
     * Restarts loader 0 with a LIKE clause on message, with the pattern quoted by sqlEscapeString.
     * For example, "abc" becomes message like '%abc%', and an empty query gives '%%', which
     * matches every non-null message.
     */
    public boolean onQueryTextSubmit(String query) {
        Bundle args = new Bundle();
        args.putString("search", "message like " + DatabaseUtils.sqlEscapeString("%" + query + "%"));
        getLoaderManager().restartLoader(0, args, this);
        return true;
    }

    /**
     * Same restart as on submit, so the list filters with each change to the text.
     */
    public boolean onQueryTextChange(String query) {
        Bundle args = new Bundle();
        args.putString("search", "message like " + DatabaseUtils.sqlEscapeString("%" + query + "%"));
        getLoaderManager().restartLoader(0, args, this);
        return true;
    }
}
