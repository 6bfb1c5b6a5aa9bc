/*
 * Sells one prepaid item. The item arrives as JSON from the launching intent. The screen asks the
 * server for a proposed buy price, checks the destination number, and posts the sale through
 * Retrofit after fetching a Firebase ID token and a messaging token. The receive id the server
 * returns (recvId) links every later step: the CursorLoader lists local pulsa_sent rows with that
 * id, getStatus polls the server with it, and the broadcast receiver only shows pushed replies
 * whose idRecv matches it. Each step that succeeds calls setResult, so the latest one decides what
 * the caller gets back. The destination number can be typed, picked from history suggestions,
 * taken from a contact or scanned.
 */
package com.solnotra.mesinkasir;

import android.Manifest;
import android.app.LoaderManager;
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
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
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
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Acts as the loader callback for its own list. Loader 0 is created in onCreate and restarted
 * after a send, so the list follows the current recvId.
 */
public class PulsaSellActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    private RecyclerView recyclerView;
    private Button checkStatusButton;
    private Button sendButton;
    private ProgressBar progressBar;
    private ClearableAutoCompleteTextView destinationNumber;
    private Spinner trxNumSpinner;
    private LinearLayout trxNumLayout;
    /**
     * The two request codes must differ so that onActivityResult can tell a picked contact (1001)
     * from the built-in barcode screen (1002).
     */
    private final int requestContactPick = 1001;
    private final int requestBarcode = 1002;
    private Button checkBuyPriceButton;
    private TextView buyPriceView;
    private ShopItem sellData;
    private String userId;
    private int barcodeMode;

    private FirebaseUser firebaseUser;
    /**
     * Stays 0 until a send response arrives. Until then the loader query is "id_recv=0" and
     * getStatus asks about id 0.
     */
    private int recvId = 0;
    /**
     * An empty string means no ID token is held yet. getStatus tests isEmpty to decide whether to
     * fetch one first, and send overwrites it on every attempt.
     */
    private String token = "";
    private int buyPrice;
    /**
     * Set only by checkBuyPrice: the parsed server price on status 1, and 0 on every other
     * outcome. send forwards it unchanged in the ClientRequest.
     */
    private int proposedBuyPrice=0;
    /**
     * Written by getStatus and by the push receiver, and read by the send callback. The send
     * result only carries it if a status or push arrived first.
     */
    private String additionalInfo;
    private ApiService apiService;
    private Call<ReceiveResponse> sendCall;
    private Call<MessageResponse> statusCall;
    private Call<ReceiveResponse> checkPriceCall;
    private String fcmToken;
    /**
     * Holds the suggestion cursor. Each filter run replaces it, so onDestroy closes only the most
     * recent one.
     */
    private Cursor cursor;
    /**
     * The part of the item name before the first '-'. It keys the number history and selects the
     * prefix rule in send.
     */
    private String provider;


    /**
     * Receives results from three places: the scanner library, the contact picker (1001) and the
     * built-in barcode screen (1002). Each one only writes into destinationNumber.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        IntentResult intentResult = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, data);

        // The scanner library result is checked first; when it holds no code the request came from
        // the contact picker or the built-in barcode screen.
        if (intentResult != null && intentResult.getContents() != null)
            destinationNumber.setText(intentResult.getContents());
        else {
            if (requestCode == requestContactPick) {
                if (resultCode == RESULT_OK) {
                    Uri contactData = data.getData();

                    // Queries only the phone NUMBER column of the picked contact URI and reads the
                    // first row.
                    Cursor cur = getContentResolver().query(contactData, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                    // The cursor is closed after this branch, so an empty cursor is closed too.
                    if (cur != null && cur.getCount() > 0)
                    {
                        cur.moveToFirst();
                        // strip the country code and separators to get a local number
                        String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Worked example: "+62 812-3456.789" becomes "0 812-3456.789", then "0
                        // 8123456.789", then "08123456789".
                        number = number.replace("+62","0").replace("-","").replace(" ","").replace(".","").replace("(","").replace(")","");
                        destinationNumber.setError(null);
                        destinationNumber.setText(number);
                    }
                    if (cur != null) cur.close();
                }
            } else if (requestCode == requestBarcode)
                if(resultCode == RESULT_OK)
                {
                // The built-in barcode screen returns its code in the "barcode_code" extra.
                destinationNumber.setText(data.getStringExtra("barcode_code"));
            }
        }

    }

    /**
     * Builds the screen in a fixed order. Views and the parsed item come first, because the hint
     * logic and the Retrofit client depend on them. checkBuyPrice runs only after apiService
     * exists. The suggestion adapter needs provider, which is derived from the item name.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pulsa_sell_activity);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Calling finish() inside onCreate skips onResume and goes straight to onDestroy. The null
        // checks there cover the calls and cursor that were never created.
        if(auth.getCurrentUser()==null)
        {
            Toast.makeText(this, R.string.login_first, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        firebaseUser = auth.getCurrentUser();

        userId = firebaseUser.getUid();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string. Value 0 selects the built-in BarcodeActivity, and
        // any other number selects the scanner library (see detectBarcode).
        barcodeMode = Integer.valueOf(settings.getString("barcode_list","0"));

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        MyShopAdapter adapter = new MyShopAdapter(this);
        recyclerView.setAdapter(adapter);

        // The loader is created before any send, so it first lists rows whose id_recv is 0.
        getLoaderManager().initLoader(0, null, PulsaSellActivity.this);

        buyPriceView = findViewById(R.id.textViewBuyPrice);
        checkStatusButton = findViewById(R.id.buttonCheckStatus);
        sendButton = findViewById(R.id.buttonSend);
        checkBuyPriceButton = findViewById(R.id.buttonCheckBuyPrice);
        sendButton.setEnabled(false);
        checkStatusButton.setEnabled(false);
        checkBuyPriceButton.setEnabled(false);
        destinationNumber = findViewById(R.id.editTextDestinationNumber);
        // The field starts as "0" so that typed numbers get the leading zero send requires. The
        // minStock branches below and the BOLT check clear it again for items where it does not
        // apply.
        destinationNumber.append("0");
        trxNumSpinner = findViewById(R.id.spinnerTrxNum);
        trxNumLayout = findViewById(R.id.linearLayoutTrxNumber);
        progressBar = findViewById(R.id.progressBar);
        Intent intent = getIntent();
        // The item comes from the "sell_data" extra. Its code becomes the title, its name drives
        // provider and the '#' check, and its minStock selects the input hint and the validation
        // rule in send.
        sellData = ShopItem.fromJson(intent.getStringExtra("sell_data"));

        if(getSupportActionBar()!=null)
        {
            getSupportActionBar().setTitle(sellData.code);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The transaction-number spinner is shown only when the item name contains '#'. Its
        // selected value is still appended to the send message either way.
        if(sellData.name.contains("#"))
            trxNumLayout.setVisibility(View.VISIBLE);
        else
            trxNumLayout.setVisibility(View.GONE);

        TextInputLayout textInputLayoutDestination = findViewById(R.id.textInputLayoutDestination);
            // minStock values 3, 29 and 32 to 36 each get their own hint and an empty field. These
            // same values pick the matching length rule in send.
            if(sellData.minStock==3)//pln
            {
                textInputLayoutDestination.setHint(getString(R.string.input_PLN));
                destinationNumber.setText("");
            }
            else if(sellData.minStock==29)//emoney
            {
                textInputLayoutDestination.setHint(getString(R.string.input_emoney_number));
                destinationNumber.setText("");
            }
            else if(sellData.minStock==32)//gojek hp
            {
                textInputLayoutDestination.setHint(getString(R.string.input_gojek_hp));
                destinationNumber.setText("");
            }
            else if(sellData.minStock==33)//gojek driver hp
            {
                textInputLayoutDestination.setHint(getString(R.string.input_gojek_driver_hp));
                destinationNumber.setText("");
            }
            else if(sellData.minStock==34)//tapcash bni
            {
                textInputLayoutDestination.setHint(getString(R.string.input_tap_cash_bni));
                destinationNumber.setText("");
            }
            else if(sellData.minStock==35)//Grab Top Up Driver
            {
                textInputLayoutDestination.setHint(getString(R.string.input_grab_number));
                destinationNumber.setText("");
            }
            else if(sellData.minStock==36)//MOBILE LEGENDS
            {
                textInputLayoutDestination.setHint(getString(R.string.input_user_id_mobile_legends));
                destinationNumber.setText("");
            }
        // A name containing BOLT overrides any hint set above. send also exempts these names from
        // the leading-zero rule.
        if(sellData.name.contains("BOLT"))
        {
            destinationNumber.setText("");
            textInputLayoutDestination.setHint(getString(R.string.input_dest_number));
        }


        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();

        // Every request goes through the ApiService built here against PrintUtils.serverUrl. The
        // logging interceptor is attached at Level.NONE, so nothing is logged.
        apiService = new Retrofit.Builder()
                .baseUrl(PrintUtils.serverUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);

        // Fetches a price right away with whatever the field holds at this point: "0", or empty
        // for the cleared categories.
        checkBuyPrice(null);

        // Example: a name "X-5" gives provider "X". The suggestion queries and the history insert
        // in send both use this value.
        int indexDash = sellData.name.indexOf("-");
        provider = sellData.name.substring(0, indexDash);
        String selection = "provider='"+provider+"'";
        cursor = getContentResolver().query(ItemProvider.Contract.numberHistoryUri, new String[] { "*" }, selection, null, "number_history");

        SimpleCursorAdapter adapterSuggestion = new SimpleCursorAdapter(
                this,
                R.layout.simple_dropdown_item_2line,
                cursor,
                new String[] { "number_history", "customer_name" },
                new int[] { R.id.textViewItemCode, R.id.textViewItemName },
                0);
        // Runs when the user types. The constraint becomes a LIKE prefix, so typing "0812" matches
        // stored numbers starting with "0812" for the same provider.
        adapterSuggestion.setFilterQueryProvider(new FilterQueryProvider()
        {
            public Cursor runQuery(CharSequence constraint)
            {
                String selection = "provider=? and number_history like ?";
                cursor = getContentResolver().query(ItemProvider.Contract.numberHistoryUri, new String[]{"*"}, selection, new String[]{provider, constraint + "%"}, "number_history");
                return cursor;
            }
        });

        // Picking a suggestion puts its number_history value into the field, not the customer name
        // shown beside it.
        adapterSuggestion.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
        {
            public CharSequence convertToString(Cursor cur)
            {
                int index = cur.getColumnIndex("number_history");
                return cur.getString(index);
            }
        });

        destinationNumber.setAdapter(adapterSuggestion);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The selection uses recvId as it is when the loader is created. A changed recvId only
        // takes effect after restartLoader. Rows are sorted newest id first.
        return new CursorLoader(
                this,
                ItemProvider.Contract.pulsaSentUri,
                new String[]{"*"},
                "id_recv="+String.valueOf(recvId),
                null,
                "_id desc");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        ((MyShopAdapter)recyclerView.getAdapter()).swapCursor(null);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Hands the loaded cursor to MyShopAdapter and redraws the whole list.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        ((MyShopAdapter)recyclerView.getAdapter()).swapCursor(data);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDestroy()
    {
        // A cancelled Retrofit call reports to onFailure. There the isFinishing guards stop a
        // toast from showing on a closing screen.
        if(sendCall!=null)sendCall.cancel();
        if(statusCall!=null)statusCall.cancel();
        if(checkPriceCall!=null)checkPriceCall.cancel();
        if(cursor!=null && !cursor.isClosed())
            cursor.close();
        super.onDestroy();
    }

    /**
     * The preference read in onCreate picks the scanner. Both paths return through
     * onActivityResult.
     */
    public void detectBarcode(View view)
    {
        if(barcodeMode == 0)
            startActivityForResult(new Intent(this, BarcodeActivity.class), requestBarcode);
        else
        {
            IntentIntegrator intentIntegrator = new IntentIntegrator(this);
            intentIntegrator.initiateScan();
        }
    }

    public void pickContact(View view)
    {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED)
        {
            // Request code 50 must match the check in onRequestPermissionsResult. Once permission
            // is granted, the picker opens from there.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_CONTACTS}, 50);
        }
        else
        {
            startContactPicker();
        }
    }

    private void startContactPicker()
    {
        try{
            Intent intentPickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            intentPickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intentPickContact, requestContactPick);
        }
        catch (ActivityNotFoundException anf)
        {
            if(!isFinishing()) Toast.makeText(this,R.string.failed_open_contact, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Re-checks the permission itself instead of reading grantResults. Whatever the dialog
     * outcome, a granted permission opens the picker and anything else shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if(requestCode == 50)
        {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)== PackageManager.PERMISSION_GRANTED)
            {
                startContactPicker();
            }
            else if(!isFinishing())Toast.makeText(this,R.string.read_contacts,Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server for the buy price of this item and number. Only status 1 enables the send
     * button. Retryable failures turn the check button back on, but it stays off after status 1
     * and after status -1.
     */
    public void checkBuyPrice(View view)
    {
        progressBar.setVisibility(View.VISIBLE);
        checkBuyPriceButton.setEnabled(false);

        checkPriceCall = apiService.getBuyPrice(sellData.name, destinationNumber.getText().toString());
        checkPriceCall.enqueue(new Callback<ReceiveResponse>()
        {
            @Override
            public void onResponse(Call<ReceiveResponse> call, Response<ReceiveResponse> response)
            {
                progressBar.setVisibility(View.GONE);
                if (response.body() != null)
                {
                    ReceiveResponse receiveResponse = response.body();
                    // Status 1 carries the price as the message text, for example "5200", which is
                    // parsed into proposedBuyPrice.
                    if(receiveResponse.getStatus() == 1)
                    {
                        sendButton.setEnabled(true);
                        proposedBuyPrice = Integer.parseInt(receiveResponse.getMessage());
                    }
                    else if(receiveResponse.getStatus() == -1)
                    {
                        // Status -1 carries a readable reason, shown as-is. The check button stays
                        // disabled here.
                        if(!isFinishing())Toast.makeText(PulsaSellActivity.this, receiveResponse.getMessage(), Toast.LENGTH_LONG).show();
                        proposedBuyPrice = 0;
                    }
                    else if(!isFinishing())
                    {
                        Toast.makeText(PulsaSellActivity.this, R.string.failed_get_buy_price,
                                Toast.LENGTH_LONG).show();
                        proposedBuyPrice = 0;
                        checkBuyPriceButton.setEnabled(true);
                    }
                    else
                    {
                        proposedBuyPrice = 0;
                        checkBuyPriceButton.setEnabled(true);
                    }
                }
                else
                {
                    if(!isFinishing())Toast.makeText(PulsaSellActivity.this, R.string.failed_get_buy_price, Toast.LENGTH_LONG).show();
                    proposedBuyPrice = 0;
                    checkBuyPriceButton.setEnabled(true);
                }
                // Runs for every response branch, so a failure shows 0 instead of an old price.
                buyPriceView.setText(PrintUtils.formatNumber(proposedBuyPrice,0));
            }

            @Override
            public void onFailure(Call<ReceiveResponse> call, Throwable t)
            {
                progressBar.setVisibility(View.GONE);
                if(!isFinishing())Toast.makeText(PulsaSellActivity.this,t.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                proposedBuyPrice = 0;
                buyPriceView.setText(PrintUtils.formatNumber(proposedBuyPrice,0));
                checkBuyPriceButton.setEnabled(true);
            }
        });
    }

    /**
     * Validates the number against the rule for sellData.minStock. Only the default branch also
     * checks the provider prefix. Each failure sets an error on the field and returns before
     * anything is sent or stored.
     */
    public void send(View view)
    {
        String destinationNumberString = destinationNumber.getText().toString();
        // minStock 3 needs at least 10 characters. 29 and 34 need exactly 16. 32 and 33 need 10 to
        // 20 with a leading 0 unless the name contains BOLT. 35 needs 7 to 20.
        if(sellData.minStock==3)//pln
        {
            if(destinationNumberString.length()<10)
            {
                destinationNumber.setError(getString(R.string.pln_too_short));
                destinationNumber.requestFocus();
                return;
            }
        }
        else if(sellData.minStock==29)//emoney
        {
            if(destinationNumberString.length()!=16)
            {
                destinationNumber.setError(getString(R.string.should_16_digit));
                destinationNumber.requestFocus();
                return;
            }
        }
        else if(sellData.minStock==32 ||sellData.minStock==33)//gojek hp
        {
            if(destinationNumberString.length()<10)
            {
                destinationNumber.setError(getString(R.string.min_10_digits));
                destinationNumber.requestFocus();
                return;
            }
            if(destinationNumberString.length()>20)
            {
                destinationNumber.setError(getString(R.string.too_many));
                destinationNumber.requestFocus();
                return;
            }
            if(!destinationNumberString.startsWith("0") && !sellData.name.contains("BOLT"))
            {
                destinationNumber.setError(getString(R.string.dest_num_prefix));
                destinationNumber.requestFocus();
                return;
            }
        }
        else if(sellData.minStock==34)//tap cash bni
        {
            if(destinationNumberString.length()!=16)
            {
                destinationNumber.setError(getString(R.string.should_16_digit));
                destinationNumber.requestFocus();
                return;
            }
        }
        else if(sellData.minStock==35)//grab number
        {
            if(destinationNumberString.length()<7)
            {
                destinationNumber.setError(getString(R.string.min_7_digits));
                destinationNumber.requestFocus();
                return;
            }
            if(destinationNumberString.length()>20)
            {
                destinationNumber.setError(getString(R.string.too_many));
                destinationNumber.requestFocus();
                return;
            }
        }
        else if(sellData.minStock==36)//MOBILE LEGENDS
        {
            // Parentheses are not counted. Example: "12345678(1234)" is checked as "123456781234",
            // 12 characters, which passes the 8 to 20 range.
            String temp = destinationNumberString.replace("(","").replace(")","");
            if(temp.length()<8)
            {
                destinationNumber.setError(getString(R.string.too_little));
                destinationNumber.requestFocus();
                return;
            }
            if(temp.length()>20)
            {
                destinationNumber.setError(getString(R.string.too_many));
                destinationNumber.requestFocus();
                return;
            }
        }
        else
        {
            // The rule of at least 10 characters also guarantees the 4-character substring calls
            // below never run past the end.
            if(destinationNumberString.length()<10)
            {
                destinationNumber.setError(getString(R.string.min_10_digits));
                destinationNumber.requestFocus();
                return;
            }
            if(!destinationNumberString.startsWith("0") && !sellData.name.contains("BOLT"))
            {
                destinationNumber.setError(getString(R.string.dest_num_prefix));
                destinationNumber.requestFocus();
                return;
            }

            // Each provider block is a separate if, so only the block matching provider applies. A
            // provider with no block skips the prefix check.
            if (provider.equalsIgnoreCase("TSEL")) {
                if (!destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0811") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0812") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0813") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0821") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0822") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0823") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0851") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0852") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0853")) {
                    destinationNumber.setError(getString(R.string.not_telkomsel));
                    destinationNumber.requestFocus();
                    return;
                }
            }
            if (provider.equalsIgnoreCase("ISAT")) {
                if (!destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0855") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0856") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0857") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0858") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0814") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0815") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0816")) {
                    destinationNumber.setError(getString(R.string.not_indosat));
                    destinationNumber.requestFocus();
                    return;
                }
            }
            if (provider.equalsIgnoreCase("XL")) {
                if (!destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0817") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0818") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0819") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0859") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0877") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0878") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0879")) {
                    destinationNumber.setError(getString(R.string.not_xl));
                    destinationNumber.requestFocus();
                    return;
                }
            }
            if (provider.equalsIgnoreCase("AXIS")) {
                if (!destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0831") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0832") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0838") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0859")) {
                    destinationNumber.setError(getString(R.string.not_axis));
                    destinationNumber.requestFocus();
                    return;
                }
            }
            if (provider.equalsIgnoreCase("XLAXIS")) {
                if (!destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0817") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0818") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0819") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0859") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0877") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0878") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0879") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0831") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0832") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0838") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0859")) {
                    destinationNumber.setError(getString(R.string.not_xl_axis));
                    destinationNumber.requestFocus();
                    return;
                }
            }
            if (provider.equalsIgnoreCase("TRI")) {
                if (!destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0895") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0896") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0897") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0898") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0899")) {
                    destinationNumber.setError(getString(R.string.not_tri));
                    destinationNumber.requestFocus();
                    return;
                }
            }
            if (provider.equalsIgnoreCase("SMARTFREN")) {
                if (!destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0881") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0882") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0883") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0884") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0885") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0886") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0887") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0888") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0889")) {
                    destinationNumber.setError(getString(R.string.not_smartfren));
                    destinationNumber.requestFocus();
                    return;
                }
            }
            if (provider.equalsIgnoreCase("SMART")) {
                if (!destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0881") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0882") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0883") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0884") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0885") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0886") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0887")) {
                    destinationNumber.setError(getString(R.string.not_smart));
                    destinationNumber.requestFocus();
                    return;
                }
            }
            if (provider.equalsIgnoreCase("FREN")) {
                if (!destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0888") &&
                        !destinationNumber.getText().toString().substring(0, 4).equalsIgnoreCase("0889")) {
                    destinationNumber.setError(getString(R.string.not_fren));
                    destinationNumber.requestFocus();
                    return;
                }
            }
            if (provider.equalsIgnoreCase("BOLT")) {
                if (!(destinationNumber.getText().toString().substring(0, 3).equalsIgnoreCase("998") ||
                        destinationNumber.getText().toString().substring(0, 3).equalsIgnoreCase("999"))) {
                    destinationNumber.setError(getString(R.string.not_bolt));
                    destinationNumber.requestFocus();
                    return;
                }
            }
        }

        // The send button and the number field stay disabled after this point; only a failed token
        // fetch, which sends nothing, turns them back on. A failed send needs the screen reopened to
        // retry.
        sendButton.setEnabled(false);
        destinationNumber.setEnabled(false);

        // The number is stored in history for this provider before any network step. It is kept
        // even if the send later fails.
        ContentValues cv = new ContentValues();
        cv.put("provider", provider);
        cv.put("number_history", destinationNumber.getText().toString());
        getContentResolver().insert(ItemProvider.Contract.numberHistoryUri, cv);

        progressBar.setVisibility(View.VISIBLE);

        // Two tokens are fetched in turn, before the request is built: a forced-refresh ID token,
        // then the messaging token. A failure in either step turns the inputs back on.
        firebaseUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>()
        {
            @Override
            public void onComplete(Task<GetTokenResult> task)
            {
                if(task.isSuccessful())
                {
                    if(task.getResult()==null)
                    {
                        Toast.makeText(PulsaSellActivity.this, R.string.error_get_web_token, Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        sendButton.setEnabled(true);
                        destinationNumber.setEnabled(true);
                        return;
                    }
                    token = task.getResult().getToken();
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
                    {
                        @Override
                        public void onComplete(Task<String> task)
                        {
                            if(task.isSuccessful())
                            {
                                if(task.getResult()==null)
                                {
                                    Toast.makeText(PulsaSellActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                                    progressBar.setVisibility(View.GONE);
                                    sendButton.setEnabled(true);
                                    destinationNumber.setEnabled(true);
                                    return;
                                }
                                fcmToken = task.getResult();
                                // Example message: name "X-5", number "08123456789" and spinner
                                // value "1" give "X-5.08123456789.1".
                                ClientRequest clientRequest = new ClientRequest(token,
                                        fcmToken,
                                        sellData.name + "." + destinationNumber.getText().toString() + "." + trxNumSpinner.getSelectedItem().toString());
                                clientRequest.setProposedBuyPrice(proposedBuyPrice);
                                sendCall = apiService.postPulsaRecord(clientRequest);
                                sendCall.enqueue(new Callback<ReceiveResponse>()
                                {
                                    @Override
                                    public void onResponse(Call<ReceiveResponse> call, Response<ReceiveResponse> response)
                                    {
                                        progressBar.setVisibility(View.GONE);
                                        if (response.body() != null)
                                        {
                                            ReceiveResponse receiveResponse = response.body();
                                            // From here recvId identifies this sale for the
                                            // loader, getStatus and the push receiver.
                                            recvId = receiveResponse.getIdRecv();
                                            Intent intent = new Intent();
                                            intent.putExtra("id_recv", recvId);
                                            if(additionalInfo!=null && !additionalInfo.isEmpty())
                                            {
                                                intent.putExtra("dest_number", destinationNumber.getText().toString() + "\n" + additionalInfo);
                                            }
                                            else
                                            {
                                                intent.putExtra("dest_number", destinationNumber.getText().toString());
                                            }
                                            // The first result the caller sees holds id_recv and
                                            // the number, with additionalInfo on a new line if
                                            // present. Later status or push results replace it.
                                            setResult(RESULT_OK, intent);
                                            // Restarting the loader makes onCreateLoader build a
                                            // query with the new recvId.
                                            getLoaderManager().restartLoader(0, null, PulsaSellActivity.this);

                                            // Status checks only make sense once the server
                                            // accepted the sale with status 1.
                                            if(receiveResponse.getStatus() == 1)checkStatusButton.setEnabled(true);
                                            if(!isFinishing())Toast.makeText(PulsaSellActivity.this, receiveResponse.getMessage(), Toast.LENGTH_LONG).show();
                                        } else
                                        {
                                            if(!isFinishing())Toast.makeText(PulsaSellActivity.this, getString(R.string.failed_is_happen) + sellData.name, Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ReceiveResponse> call, Throwable t)
                                    {
                                        progressBar.setVisibility(View.GONE);
                                        if(!isFinishing())Toast.makeText(PulsaSellActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else
                            {
                                Toast.makeText(PulsaSellActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                                progressBar.setVisibility(View.GONE);
                                sendButton.setEnabled(true);
                                destinationNumber.setEnabled(true);
                            }
                        }
                    });
                }
                else
                {
                    if(!isFinishing()) Toast.makeText(PulsaSellActivity.this, "Error get Token. Please try again",Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                    sendButton.setEnabled(true);
                    destinationNumber.setEnabled(true);
                }
            }
        });
    }

    /**
     * Polls the server for the reply to recvId. With no token it first fetches one and calls
     * itself again. The second pass finds token set and goes straight to the status request.
     */
    public void getStatus(View view)
    {
        checkStatusButton.setEnabled(false);
        if(token.isEmpty())
        {
            firebaseUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>()
            {
                @Override
                public void onComplete(Task<GetTokenResult> task)
                {
                    if(task.isSuccessful())
                    {
                        // task.getResult() is not null-checked here, unlike in send.
                        token = task.getResult().getToken();
                        getStatus(null);
                    }
                    else
                    {
                        if(!isFinishing())Toast.makeText(PulsaSellActivity.this, "Error get Token.", Toast.LENGTH_LONG).show();
                        checkStatusButton.setEnabled(true);
                    }
                }
            });
            return;
        }
        // Both the token and recvId used here come from the latest send.
        statusCall = apiService.getStatus(token, recvId);
        statusCall.enqueue(new Callback<MessageResponse>()
        {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response)
            {
                if (response.body() != null)
                {
                    // Status 1 brings the stored reply. It is written to the local table and set
                    // as the activity result. Any other status shows the server message.
                    if(response.body().getStatus()==1)
                    {
                        MessageRecord messageRecord = response.body().getSent();
                        ContentValues cv = new ContentValues();
                        cv.put(BaseColumns._ID, messageRecord.getId());
                        cv.put("date_insert", messageRecord.getDateInsert());
                        cv.put("id_recv", messageRecord.getIdRecv());
                        cv.put("email", messageRecord.getEmail());
                        cv.put("message", messageRecord.getMessage());
                        cv.put("reply", messageRecord.getReply());
                        additionalInfo = messageRecord.getAdditional();
                        cv.put("additional", additionalInfo);
                        cv.put("product_type", messageRecord.getProductType());
                        // buy_price goes with the row: the insert replaces a pushed row of the
                        // same id, and the pulsa_sent trigger copies it into trn_buy.
                        cv.put("buy_price", messageRecord.getBuyPrice());
                        // Two extras are set when additional info exists: "dest_number" and a
                        // separate "additional". This differs from the send result, which joins
                        // them in one string.
                        Intent intent = new Intent();
                        if(additionalInfo!=null && !additionalInfo.isEmpty())
                        {
                            intent.putExtra("dest_number", destinationNumber.getText().toString());
                            intent.putExtra("additional", additionalInfo);
                        }
                        else
                        {
                            intent.putExtra("dest_number", destinationNumber.getText().toString());
                        }
                        buyPrice = messageRecord.getBuyPrice();
                        intent.putExtra("buy_price", buyPrice);
                        intent.putExtra("id_recv", recvId);
                        intent.putExtra("product_type", messageRecord.getProductType());
                        setResult(RESULT_OK, intent);
                        // The row is inserted only after setResult, so the caller's result holds
                        // the same buy price and product type as the stored row.
                        getContentResolver().insert(ItemProvider.Contract.pulsaSentUri, cv);
                    }
                    else
                    {
                        if(!isFinishing())Toast.makeText(PulsaSellActivity.this, response.body().getMessage(),Toast.LENGTH_LONG).show();
                    }
                    // Runs after either status branch so that the user can poll again.
                    checkStatusButton.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t)
            {
                if(!isFinishing())Toast.makeText(PulsaSellActivity.this,"Error get status.\n"+t.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                checkStatusButton.setEnabled(true);
            }
        });
    }

    // shows the reply pushed for the current transaction
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Handles replies pushed by the messaging service. Only a reply whose idRecv matches
        // recvId updates the result and shows a dialog.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String id_sent = intent.getStringExtra("idSent");
            String dateSent = intent.getStringExtra("dateSent");
            String id_recv = intent.getStringExtra("idRecv");
            // productType and buy_price arrive as strings and are parsed; a missing or non-numeric
            // extra reads as 0 (see parseIntExtra).
            int productType = parseIntExtra(intent.getStringExtra("productType"));
            String reply = intent.getStringExtra("reply");
            String message = intent.getStringExtra("message");

            // The list is sorted newest first, so position 0 shows the most recent row. This runs
            // for every broadcast, matching or not.
            recyclerView.scrollToPosition(0);

            // The comparison uses text: recvId 123 matches an idRecv extra of "123".
            if (String.valueOf(recvId).equalsIgnoreCase(id_recv))
            {
                additionalInfo = intent.getStringExtra("additional");
                buyPrice = parseIntExtra(intent.getStringExtra("buy_price"));
                // The dialog reuses the list row layout to show the date, id, message and reply,
                // with additionalInfo on its own line under the reply.
                AlertDialog.Builder builder = new AlertDialog.Builder(PulsaSellActivity.this);
                builder.setTitle("Balasan");
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.my_shop_row, null, false);

                TextView textViewDate = layout.findViewById(R.id.textViewCreationDate);
                TextView textViewId = layout.findViewById(R.id.textViewId);
                TextView textViewMessage = layout.findViewById(R.id.textViewMessage);
                TextView textViewReplyMessage = layout.findViewById(R.id.textViewResponse);
                
                textViewDate.setText(dateSent);
                textViewId.setText(id_sent);
                textViewMessage.setText(message);
                
                Intent intent1 = new Intent();
                if(additionalInfo!=null && !additionalInfo.isEmpty())
                {
                    textViewReplyMessage.setText(reply + "\n" + additionalInfo);
                    intent1.putExtra("dest_number", destinationNumber.getText().toString());
                    intent1.putExtra("additional", additionalInfo);
                }
                else
                {
                    textViewReplyMessage.setText(reply);
                    intent1.putExtra("dest_number", destinationNumber.getText().toString());
                }
                intent1.putExtra("buy_price", buyPrice);
                intent1.putExtra("id_recv", recvId);
                intent1.putExtra("product_type", productType);
                // Overrides any earlier result with the pushed buy price, product type and number.
                PulsaSellActivity.this.setResult(RESULT_OK, intent1);
                builder.setView(layout);

                if(!PulsaSellActivity.this.isFinishing()) builder.setPositiveButton("OK", null).show();

                // The reply has arrived, so polling is switched off.
                checkStatusButton.setEnabled(false);
            }
        }
    };

    /** A pushed reply may lack productType or buyPrice; those read as 0 instead of throwing. */
    static int parseIntExtra(String value)
    {
        try {
            // Examples: " 42 " gives 42, null gives 0, and "abc" gives 0 through the catch.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Unregistering here means replies pushed while the screen is paused are missed. getStatus can
     * still fetch them later.
     */
    @Override
    public void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The action string must equal the one the messaging service broadcasts with. Otherwise
        // messageReceiver never fires.
        IntentFilter filter = new IntentFilter("com.solnotra.mesinkasir.MyFirebaseMessagingService.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
    }
}
