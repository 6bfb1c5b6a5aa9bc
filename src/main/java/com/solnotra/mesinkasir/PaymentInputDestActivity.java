/*
 * Collects a destination number for a product passed in as JSON, sends a bill check for it to the
 * server, and shows the replies before handing off to a confirmation screen. The number can be
 * typed with suggestions from a per-provider history, picked from contacts, or read by a barcode
 * scanner, and each of these fills the same input. A bill check fetches a Firebase ID token and
 * then a messaging token, posts both with the product name and number, and stores the returned
 * request id in receiverId. That id filters the loader's list of sent messages, selects which
 * local-broadcast replies are shown, and is the id that checkReply polls for. Additional text from
 * a reply can enable the next button, which opens the confirmation screen; that screen's result is
 * forwarded to this screen's caller before it finishes.
 */
package com.solnotra.mesinkasir;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.solnotra.mesinkasir.model.ClientRequest;
import com.solnotra.mesinkasir.model.MessageRecord;
import com.solnotra.mesinkasir.model.MessageResponse;
import com.solnotra.mesinkasir.model.ReceiveResponse;
import com.view.plugin.cet.ClearableAutoCompleteTextView;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Serves as its own loader callback for the sent-message list, using loader id 0. onCreate starts
 * that loader and each answered bill check restarts it.
 */
public class PaymentInputDestActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Lists sent-message rows whose id_recv equals receiverId, fed by the loader through
     * MyShopAdapter.
     */
    private RecyclerView historyList;
    /**
     * Holds the destination number. checkBill validates and sends its text, checkBill saves it to
     * history, and next passes it on.
     */
    private ClearableAutoCompleteTextView destinationInput;
    /**
     * additionalInfo is overwritten by every matching broadcast and every successful status poll,
     * and its content decides whether next is enabled.
     */
    private String userId, messageToken, additionalInfo;
    private ProgressDialog progressDialog;
    private ShopItem sellData;
    /**
     * Request codes that onActivityResult switches on to tell contact, confirmation and in-app
     * barcode results apart. The external scanner's result is recognised by its own parser before
     * this switch is reached.
     */
    private final int pickContactRequestCode = 1001, confirmRequestCode = 1002, barcodeRequestCode = 1003;
    /**
     * Kept so onDestroy can cancel a bill check that is still in flight.
     */
    private retrofit2.Call<ReceiveResponse> checkBillCall;
    private retrofit2.Call<MessageResponse> checkReplyCall;
    private ApiService apiService;
    private Button checkReplyButton, checkBillButton, nextButton;
    /**
     * receiverId is the server's id for the current request and stays 0 until a bill check
     * response arrives. barcodeMode chooses the scanner in detectBarcode.
     */
    private int receiverId = 0, buyPrice, barcodeMode;
    /**
     * Latest cursor handed to the number suggestions. Each filter query replaces it, and onDestroy
     * closes the last one.
     */
    private Cursor historyCursor;
    private FirebaseUser user;
    /**
     * webToken starts empty, and checkReply treats an empty value as a token that has not been
     * fetched yet.
     */
    private String provider, webToken = "";

    /**
     * Opens a picker limited to phone entries, so the returned URI points at a phone data row that
     * onActivityResult can query for its NUMBER column. If no app handles the pick, a toast is
     * shown instead of crashing.
     */
    private void startContactPicker() {
        try {
            Intent myIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            myIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(myIntent, pickContactRequestCode);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, R.string.failed_open_contact, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the loader's cursor of sent messages to the list adapter. This runs after initLoader
     * and again after each restartLoader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((MyShopAdapter) historyList.getAdapter()).swapCursor(data);
        historyList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Receives replies relayed by local broadcast while the screen is resumed, since it is only
     * registered between onResume and onPause. Broadcasts for other requests still update
     * additionalInfo and buyPrice and scroll the list, but they open no dialog and change no
     * buttons.
     */
    private BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String idSent = intent.getStringExtra("idSent");
            final String dateSent = intent.getStringExtra("dateSent");
            final String idRecv = intent.getStringExtra("idRecv");
            String productType = intent.getStringExtra("productType");
            final String reply = intent.getStringExtra("reply");
            final String message = intent.getStringExtra("message");
            additionalInfo = intent.getStringExtra("additional");
            // A missing or non-numeric "buy_price" extra reads as 0 instead of throwing.
            buyPrice = PulsaSellActivity.parseIntExtra(intent.getStringExtra("buy_price"));
            historyList.scrollToPosition(0);
            // Only show replies that belong to the current request
            if (String.valueOf(receiverId).equalsIgnoreCase(idRecv)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(PaymentInputDestActivity.this);
                builder.setTitle("Balasan");
                View customRow = getLayoutInflater().inflate(R.layout.payment_input_dest_row, null, false);
                TextView textViewCreationDate = customRow.findViewById(R.id.textViewCreationDate);
                TextView textViewId = customRow.findViewById(R.id.textViewId);
                TextView textViewMessage = customRow.findViewById(R.id.textViewMessage);
                TextView textViewResponse = customRow.findViewById(R.id.textViewResponse);
                textViewCreationDate.setText(dateSent);
                textViewId.setText(idSent);
                textViewMessage.setText(message);
                // With no additional text, only the reply is shown. Otherwise the additional text
                // is appended on a new line and also stored as the product unit, which next sends
                // on inside the JSON.
                if (additionalInfo == null || additionalInfo.length() <= 0) {
                    textViewResponse.setText(reply);
                } else {
                    textViewResponse.setText(reply + "\n" + additionalInfo);
                    sellData.unit = additionalInfo;
                }
                builder.setView(customRow);
                // A dialog is only shown while the activity is not finishing, so none is attached
                // to a closing screen.
                if (!isFinishing()) {
                    builder.setPositiveButton("OK", null).show();
                }
                // A reply has arrived, so polling through the check reply button is switched off.
                checkReplyButton.setEnabled(false);
                // Next stays disabled for a missing value, a value containing "GAGAL", or one
                // shorter than 3 characters. For example, "AB" disables it and "ABC" enables it.
                if (additionalInfo == null || additionalInfo.contains("GAGAL") || additionalInfo.length() < 3) {
                    nextButton.setEnabled(false);
                } else {
                    nextButton.setEnabled(true);
                }
            }
        }
    };

    /**
     * Validates the typed number, records it in the number history, then chains two token fetches
     * before posting the request. Each step runs only after the previous one completes.
     */
    public void checkBill(View view) {
        String inputAsString = destinationInput.getText().toString();
        // When minStock is 39 the minimum is 4 characters, and otherwise it is 8. Any input over
        // 25 characters is refused. For example, a 6-character input passes only when minStock is
        // 39.
        if (sellData.minStock == 39 && inputAsString.length() < 4) {
            destinationInput.setError(getString(R.string.min_4_digits));
            destinationInput.requestFocus();
            return;
        }
        if (sellData.minStock != 39 && inputAsString.length() < 8) {
            destinationInput.setError(getString(R.string.min_8_digits));
            destinationInput.requestFocus();
            return;
        }
        if (inputAsString.length() > 25) {
            destinationInput.setError(getString(R.string.too_many));
            destinationInput.requestFocus();
            return;
        }
        // The button and input stay disabled after this point; only a failed token fetch, which
        // sends nothing, turns them back on. Later steps re-enable only the check reply button, so
        // a second bill check needs a new screen.
        checkBillButton.setEnabled(false);
        destinationInput.setEnabled(false);
        // The history row is written before any network step, so the number is kept for
        // suggestions even if the token fetches or the post fail.
        ContentValues contentValues = new ContentValues();
        contentValues.put("provider", provider);
        contentValues.put("number_history", destinationInput.getText().toString());
        getContentResolver().insert(ItemProvider.Contract.numberHistoryUri, contentValues);

        // The dialog is not cancelable, so it blocks the screen until one of the branches below
        // dismisses it.
        progressDialog.show();
        if (user == null) {
            progressDialog.dismiss();
            Toast.makeText(this, R.string.something_wrong_relogin, Toast.LENGTH_LONG).show();
            return;
        }
        // Passing true forces a fresh ID token instead of a cached one. The messaging token is
        // only requested after this fetch succeeds, because the request needs both tokens.
        user.getIdToken(true)
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() == null) {
                                progressDialog.dismiss();
                                checkBillButton.setEnabled(true);
                                destinationInput.setEnabled(true);
                                Toast.makeText(PaymentInputDestActivity.this, R.string.error_get_web_token, Toast.LENGTH_LONG).show();
                                return;
                            }
                            webToken = task.getResult().getToken();
                            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    if (task.isSuccessful()) {
                                        if (task.getResult() == null) {
                                            progressDialog.dismiss();
                                            checkBillButton.setEnabled(true);
                                            destinationInput.setEnabled(true);
                                            Toast.makeText(PaymentInputDestActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        messageToken = task.getResult();
                                        // The message tag joins the product name and number. For
                                        // example, name "X-10" and number "12345678" give
                                        // "TAG-X-10.12345678".
                                        ClientRequest clientRequest = new ClientRequest(webToken, messageToken, "TAG-" + sellData.name + "." + destinationInput.getText().toString());
                                        checkBillCall = apiService.postPulsaRecord(clientRequest);
                                        checkBillCall.enqueue(new Callback<ReceiveResponse>() {
                                            @Override
                                            public void onResponse(retrofit2.Call<ReceiveResponse> call, Response<ReceiveResponse> response) {
                                                // The dialog is checked before dismissing because
                                                // onDestroy may already have dismissed it.
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                if (response.body() != null) {
                                                    ReceiveResponse resp = response.body();
                                                    // The response carries the server's id for this
                                                    // request. Restarting the loader rebuilds its query
                                                    // with the new id, so the list switches to that
                                                    // request's messages.
                                                    receiverId = resp.getIdRecv();
                                                    getLoaderManager().restartLoader(0, null, PaymentInputDestActivity.this);
                                                    // Only status 1 enables polling for a reply. Any
                                                    // other status just shows the server's message.
                                                    if (resp.getStatus() == 1) {
                                                        checkReplyButton.setEnabled(true);
                                                    }
                                                    Toast.makeText(PaymentInputDestActivity.this, resp.getMessage(), Toast.LENGTH_LONG).show();
                                                } else {
                                                    // No body means the server sent no usable answer.
                                                    // The product name is appended to the failure text.
                                                    Toast.makeText(PaymentInputDestActivity.this, getString(R.string.failed_is_happen) + sellData.name, Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(retrofit2.Call<ReceiveResponse> call, Throwable t) {
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                Toast.makeText(PaymentInputDestActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        progressDialog.dismiss();
                                        checkBillButton.setEnabled(true);
                                        destinationInput.setEnabled(true);
                                        Toast.makeText(PaymentInputDestActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            progressDialog.dismiss();
                            checkBillButton.setEnabled(true);
                            destinationInput.setEnabled(true);
                            Toast.makeText(PaymentInputDestActivity.this, "Error get Token. Please try again", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Polls the server for the status of request receiverId. The button is disabled first so that
     * repeated taps do not start parallel polls, and each branch that finishes turns it back on.
     */
    public void checkReply(View view) {
        checkReplyButton.setEnabled(false);
        if (webToken.isEmpty()) {
            // Fetch a web token first, then retry
            user.getIdToken(true)
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                webToken = task.getResult().getToken();
                                // Calls itself again now that webToken is set, so the second pass
                                // goes straight to the status request. The view argument is
                                // unused.
                                checkReply(null);
                            } else {
                                Toast.makeText(PaymentInputDestActivity.this, "Error get Token.", Toast.LENGTH_LONG).show();
                                checkReplyButton.setEnabled(true);
                            }

                        }
                    });
        } else {
            checkReplyCall = apiService.getStatus(webToken, receiverId);
            checkReplyCall.enqueue(new Callback<MessageResponse>() {
                @Override
                public void onResponse(retrofit2.Call<MessageResponse> call, Response<MessageResponse> response) {
                    if (response.body() != null) {
                        // Status 1 means a sent record is available. It is copied column by column
                        // into the local sent-message table, and the fields that drive the next
                        // step are also kept in fields.
                        if (response.body().getStatus() == 1) {
                            MessageRecord resp = response.body().getSent();
                            ContentValues messageValues = new ContentValues();
                            messageValues.put("_id", resp.getId());
                            messageValues.put("date_insert", resp.getDateInsert());
                            messageValues.put("id_recv", resp.getIdRecv());
                            messageValues.put("email", resp.getEmail());
                            messageValues.put("message", resp.getMessage());
                            messageValues.put("reply", resp.getReply());
                            additionalInfo = resp.getAdditional();
                            messageValues.put("additional", additionalInfo);
                            messageValues.put("buy_price", resp.getBuyPrice());
                            messageValues.put("product_type", resp.getProductType());
                            buyPrice = resp.getBuyPrice();
                            // Uses the same rule as the broadcast path. A missing value, a value
                            // containing "GAGAL", or one shorter than 3 characters keeps next
                            // disabled.
                            if (additionalInfo == null || additionalInfo.contains("GAGAL") || additionalInfo.length() < 3) {
                                nextButton.setEnabled(false);
                            } else {
                                nextButton.setEnabled(true);
                            }
                            // Stores the additional text as the product unit, even when it is
                            // null, so next always sends the latest polled value.
                            sellData.unit = additionalInfo;
                            getContentResolver().insert(ItemProvider.Contract.pulsaSentUri, messageValues);
                        } else {
                            Toast.makeText(PaymentInputDestActivity.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                        }
                        checkReplyButton.setEnabled(true);
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<MessageResponse> call, Throwable t) {
                    Toast.makeText(PaymentInputDestActivity.this, "Error get status.\n" + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    checkReplyButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Mode 0 opens the in-app BarcodeActivity, whose result comes back under barcodeRequestCode.
     * Any other mode launches the ZXing scanner, whose result is picked up by
     * IntentIntegrator.parseActivityResult in onActivityResult.
     */
    public void detectBarcode(View view) {
        if (barcodeMode == 0) {
            startActivityForResult(
                    new Intent(PaymentInputDestActivity.this, BarcodeActivity.class),
                    barcodeRequestCode);
        } else {
            IntentIntegrator barcodeScannerIntegrator = new IntentIntegrator(PaymentInputDestActivity.this);
            barcodeScannerIntegrator.initiateScan();
        }
    }

    /**
     * Copies the request id into sortOrder so that it travels to the confirmation screen inside
     * the product JSON, along with the current number.
     */
    public void next(View view) {
        sellData.sortOrder = receiverId;
        Intent intent = new Intent(PaymentInputDestActivity.this, PaymentConfirmActivity.class);
        intent.putExtra("dest_number", destinationInput.getText().toString());
        intent.putExtra("sell_data", sellData.toJson());
        startActivityForResult(intent, confirmRequestCode);
    }

    /**
     * Handles results from the contact picker, both scanners and the confirmation screen.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner integration result is checked first. When it holds a code the barcode text
        // fills the input and the request-code switch is skipped.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            destinationInput.setText(result.getContents());
        } else {
            switch (requestCode) {
                case pickContactRequestCode:
                    if (resultCode == RESULT_OK) {
                        // Reads the first row's number from the picked phone entry and closes the
                        // cursor whether or not a row was found.
                        Uri contactData = data.getData();
                        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                        Cursor c = getContentResolver().query(contactData, projection, null, null, null);
                        if (c != null && c.getCount() > 0) {
                            c.moveToFirst();
                            // Turn the contact number into a local number without separators
                            String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Trims the contact number to digits with a leading 0. For example,
                            // "+62 12-34 (5).6" becomes "01234 (5).6" and then "0123456" once
                            // spaces, dashes, dots and brackets are removed.
                            number = number.replace("+62", "0");
                            number = number.replace("-", "");
                            number = number.replace(" ", "");
                            number = number.replace(".", "");
                            number = number.replace("(", "");
                            number = number.replace(")", "");
                            // Clears any earlier length error so it does not remain shown over the
                            // newly filled number.
                            destinationInput.setError(null);
                            destinationInput.setText(number);
                        }
                        if (c != null) {
                            c.close();
                        }
                    }
                    break;
                // Forwards the confirmation result to this screen's caller, using 0 for any
                // missing number extra. finish runs even when data is null, so leaving the
                // confirmation screen also closes this one.
                case confirmRequestCode:
                    if (data != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("dest_number", data.getStringExtra("dest_number"));
                        returnIntent.putExtra("buy_price", data.getIntExtra("buy_price", 0));
                        returnIntent.putExtra("id_recv", data.getIntExtra("id_recv", 0));
                        returnIntent.putExtra("item_code", data.getStringExtra("item_code"));
                        returnIntent.putExtra("product_type", data.getIntExtra("product_type", 0));
                        returnIntent.putExtra("sell_price", data.getIntExtra("sell_price", 0));
                        setResult(RESULT_OK, returnIntent);
                    }
                    finish();
                    break;
                case barcodeRequestCode:
                    if (resultCode == RESULT_OK) {
                        // The in-app scanner returns its text under "barcode_code", which replaces
                        // the current input.
                        destinationInput.setText(data.getStringExtra("barcode_code"));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the screen in a fixed order. It checks sign-in before anything else, then builds the
     * list and loader, the dialog, the product data, the HTTP client, and finally the suggestion
     * adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_input_dest_activity);
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // Without a signed-in user the screen closes right away. Everything later relies on user
        // being set.
        if (mAuth.getCurrentUser() == null) {
            Toast.makeText(this, R.string.login_first, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        user = mAuth.getCurrentUser();
        userId = user.getUid();

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        historyList = findViewById(R.id.rv);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        historyList.setLayoutManager(layoutManager);
        // The adapter must be attached before initLoader, because onLoadFinished casts and uses
        // it.
        historyList.setAdapter(new MyShopAdapter(this));
        getLoaderManager().initLoader(0, null, this);

        checkReplyButton = findViewById(R.id.buttonCheckReply);
        checkBillButton = findViewById(R.id.buttonCheckBill);
        nextButton = findViewById(R.id.buttonNext);
        destinationInput = findViewById(R.id.editTextDestinationNumber);
        // The progress dialog is built once here and reused by every bill check.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.processing));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.make_sure_internet));
        progressDialog.setCancelable(false);

        // The product arrives as JSON from the caller. Its name, code and minStock drive the
        // title, the provider and the length rules.
        sellData = ShopItem.fromJson(getIntent().getStringExtra("sell_data"));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(sellData.code);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // HTTP logging is set to NONE, so the interceptor records nothing. Gson converts request
        // and response bodies.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PrintUtils.serverUrl)
                .client(httpClient)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);

        // The provider is the part of the product name before the first dash
        int firstDash = sellData.name.indexOf("-");
        provider = sellData.name.substring(0, firstDash);
        String selection = "provider=?";
        String[] selectionArgs = new String[]{provider};
        String sortOrder = "number_history";
        // Initial suggestions are every saved number for this provider, sorted by number.
        historyCursor = getContentResolver().query(ItemProvider.Contract.numberHistoryUri, new String[]{"*"}, selection, selectionArgs, sortOrder);
        SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(
                this,
                R.layout.simple_dropdown_item_2line,
                historyCursor,
                new String[]{"number_history", "customer_name"},
                new int[]{R.id.textViewItemCode, R.id.textViewItemName}, 0);
        // Re-queries on each typed prefix. For example, typing "12" matches saved numbers for the
        // same provider that start with "12".
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence query) {
                String selection = "provider=? and number_history like ?";
                String sortOrder = "number_history";
                historyCursor = getContentResolver().query(ItemProvider.Contract.numberHistoryUri, new String[]{"*"}, selection, new String[]{provider, query + "%"}, sortOrder);
                return historyCursor;
            }
        });
        // Picking a suggestion puts its number_history text into the input, not the customer name
        // shown beside it.
        mAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex("number_history"));
            }
        });
        destinationInput.setAdapter(mAdapter);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean premium = sharedPref.getBoolean("mesin_kasir_premium", false);
        // The preference is stored as a string, so it is parsed to an int here. It defaults to 0,
        // which selects the in-app scanner.
        barcodeMode = Integer.valueOf(sharedPref.getString("barcode_list", "0"));
    }

    /**
     * Builds the query from receiverId at the time the loader is created, which is why checkBill
     * restarts the loader after the id changes. Newest rows come first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
        return new CursorLoader(
                this, ItemProvider.Contract.pulsaSentUri, new String[]{"*"},
                "id_recv=" + String.valueOf(receiverId),
                null, "_id desc");
    }

    /**
     * Cancels a pending bill check so its callbacks cannot touch this destroyed screen. It also
     * dismisses the dialog and closes the last suggestion cursor.
     */
    @Override
    public void onDestroy() {
        if (checkBillCall != null) {
            checkBillCall.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (historyCursor != null) {
            if (!historyCursor.isClosed()) {
                historyCursor.close();
            }
        }
        super.onDestroy();
    }

    /**
     * Drops the adapter's cursor when the loader is reset, so the list stops using data the loader
     * no longer provides.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((MyShopAdapter) historyList.getAdapter()).swapCursor(null);
        historyList.getAdapter().notifyDataSetChanged();
    }

    /**
     * The toolbar's up arrow closes this screen without setting a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the receiver, so replies broadcast while the screen is paused are not shown.
     * checkReply can still fetch them later.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(replyReceiver);
        super.onPause();
    }

    /**
     * Code 50 is the one pickContact uses. The permission state is checked again here instead of
     * reading grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 50: {
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    startContactPicker();
                } else {
                    Toast.makeText(this, R.string.read_contacts, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Registers for the broadcast action that carries replies, pairing with the unregister call in
     * onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.solnotra.mesinkasir.MyFirebaseMessagingService.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(replyReceiver, filter);
    }

    /**
     * Asks for contact access first when it is missing. The picker then opens from
     * onRequestPermissionsResult once access is granted.
     */
    public void pickContact(View view) {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(PaymentInputDestActivity.this, new String[]{android.Manifest.permission.READ_CONTACTS}, 50);
            return;
        } else {
            startContactPicker();
        }
    }
}
