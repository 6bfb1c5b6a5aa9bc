/*
 * Lists items in a RecyclerView fed by a CursorLoader over the item provider, and re-runs the
 * query whenever the search text, the sort order or a returning child screen calls for it. Typed
 * or scanned text becomes a LIKE filter on item code and name, passed to the loader in a Bundle.
 * An Item posted on EventBus, which is delivered only between onResume and onPause, opens either
 * the detail editor or the pictures screen, with a FirebaseUI sign-in first if needed. The options
 * menu deletes all items, changes the sort, adds an item, or imports the first sheet of an XLS
 * workbook into mst_item in one database transaction.
 */
package com.solnotra.mesinkasir;

import android.Manifest;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * The activity is its own loader callback and the search box's TextWatcher, so each loader restart
 * it triggers comes back to onLoadFinished here.
 */
public class ManageItemActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher {
    private RecyclerView recyclerView;
    private EditText searchInput;
    private SharedPreferences preferences;
    /**
     * Parsed from the barcode_list string preference: 0 opens the in-app BarcodeActivity, and any
     * other value opens the IntentIntegrator scanner.
     */
    private int barcodeMode;
    /**
     * When true, onCreateLoader lists every product_type in its longer list instead of
     * product_type 1 alone.
     */
    private boolean reloadEnabled;
    private boolean premium = false;
    // 0: order by item_name, 1: order by _id desc, 2: order by item_sell_price desc
    private int sortOrder = 1;
    /**
     * Set by onEventMainThread; openPictures reads its code and name, including after the sign-in
     * round trip under request code 1005.
     */
    private Item selectedItem;
    private FirebaseAuth auth;
    /**
     * Taken from the signed-in user in onCreate and again after sign-in; openPictures stops with a
     * toast while it is null or empty.
     */
    private String userEmail;
    /**
     * Created lazily at the first beep, so it stays null while sound is off; released in
     * onDestroy.
     */
    private ToneGenerator tone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_item_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        searchInput = (EditText) findViewById(R.id.editTextSearch);
        // Each edit calls onTextChanged, which restarts loader 0 with a new filter.
        searchInput.addTextChangedListener(this);
        searchInput.requestFocus();
        // Enter is consumed and only beeps, when enable_barcode_sound is on (default true); the
        // search has already run from onTextChanged as the characters arrived.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    if (preferences.getBoolean("enable_barcode_sound", true)) {
                        if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                    }
                    return true;
                }
                return false;
            }
        });


        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A non-numeric value saved under barcode_list would make parseInt throw here.
        barcodeMode = Integer.parseInt(preferences.getString("barcode_list", "0"));
        reloadEnabled = preferences.getBoolean("enable_reload", true);
        // Replaces the field's initial value of 1, with 0 when nothing is saved; it must be read
        // before initLoader below because onCreateLoader picks its ORDER BY from it.
        sortOrder = preferences.getInt("sort_item_manage_item", 0);
        // No selection key is set, so the first load lists all active rows; onCreateLoader reads
        // only selection, never param.
        Bundle b = new Bundle();
        b.putInt("param", 0);
        getLoaderManager().initLoader(0, b, this);
        // The adapter starts with no cursor and reports zero rows until onLoadFinished swaps one
        // in.
        recyclerView.setAdapter(new ItemAdapter());

        // A caller can ask to go straight to adding an item; the result comes back under request
        // code 1000.
        if (getIntent().getIntExtra("suggest_to_add_item", 0) == 1){
            Intent i = new Intent(this, ItemDetailActivity.class);
            startActivityForResult(i, 1000);
        }

        premium =  preferences.getBoolean("mesin_kasir_premium", false);
        auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null)
            userEmail = auth.getCurrentUser().getEmail();
    }

    @Override
    public void onDestroy() {
        if (tone != null) tone.release();
        super.onDestroy();
    }

    /**
     * Called from a layout click. BarcodeActivity answers under 10002, while the IntentIntegrator
     * scan returns under its own request code, which parseActivityResult recognises first.
     */
    public void detectBarcode(View view){
        if (barcodeMode == 0) {
            Intent intent = new Intent(this, BarcodeActivity.class);
            startActivityForResult(intent, 10002);
        } else {
            new IntentIntegrator(this).initiateScan();
        }
    }

    /**
     * Picks one of twelve queries from three inputs: sortOrder (0, 1, or any other value, which
     * falls to item_sell_price desc), whether a search selection exists, and reloadEnabled. The
     * selection is wrapped in parentheses so its OR binds before the appended conditions: typing
     * ab gives (item_code like '%ab%' or item_name like '%ab%') and status=1 and product_type=1.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sel = null;

        if (args.getString("selection") == null){
            sel = args.getString("selection");
        } else {
            sel = "(" + args.getString("selection") + ")";
        }

        if (sortOrder == 0 && sel == null && reloadEnabled)
            return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"}, "status=1 and product_type in (1,2,3,29,32,33,34,35,36)", null, "item_name");
        else if (sortOrder == 0 && sel == null)
            return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"}, "status=1 and product_type=1", null, "item_name");
        else if (sortOrder == 0 && reloadEnabled)
            return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"}, sel + " and status=1 and product_type in (1,2,3,29,32,33,34,35,36)", null, "item_name");
        else if (sortOrder == 0)
            return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"}, sel + " and status=1 and product_type=1", null, "item_name");

        else if (sortOrder == 1 && sel == null && reloadEnabled)
            return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"}, "status=1 and product_type in (1,2,3,29,32,33,34,35,36)", null, "_id desc");
        else if (sortOrder == 1 && sel == null)
            return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"}, "status=1 and product_type=1", null, "_id desc");
        else if (sortOrder == 1 && reloadEnabled)
            return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"}, sel + " and status=1 and product_type in (1,2,3,29,32,33,34,35,36)", null, "_id desc");
        else if (sortOrder == 1)
            return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"}, sel + " and status=1 and product_type=1", null, "_id desc");

        else if (sel == null && reloadEnabled)
            return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"}, "status=1 and product_type in (1,2,3,29,32,33,34,35,36)", null, "item_sell_price desc");
        else if (sel == null)
            return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"}, "status=1 and product_type=1", null, "item_sell_price desc");
        else if (reloadEnabled)
            return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"}, sel + " and status=1 and product_type in (1,2,3,29,32,33,34,35,36)", null, "item_sell_price desc");
        else
            return new CursorLoader(this, ItemProvider.Contract.mstItemUri, new String[]{"*"}, sel + " and status=1 and product_type=1", null, "item_sell_price desc");
    }

    /**
     * The loader owns the cursor and closes old ones itself; the adapter only keeps a reference to
     * it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((ItemAdapter) recyclerView.getAdapter()).swapCursor(data);
    }

    /**
     * Dropping the reference before the loader closes the cursor keeps the adapter from reading a
     * closed cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((ItemAdapter) recyclerView.getAdapter()).swapCursor(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Also called directly with the current text and zero offsets, to re-run the query after a
     * sort change, an import or a return from a child screen. Blank or whitespace-only text clears
     * the filter. Single quotes are doubled so text such as it's stays inside the SQL literal.
     * With search_mode on, the leading % is dropped, so ab gives like 'ab%' (prefix match) instead
     * of '%ab%'.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Bundle b = new Bundle();
        if (s.toString().trim().length() > 0) {
            b.putInt("param", 1);
            b.putString("selection", "item_code like '" + (preferences.getBoolean("search_mode", false) ? "" : "%") + s.toString().replace("'", "''") + "%' or item_name like '" + (preferences.getBoolean("search_mode", false) ? "" : "%") + s.toString().replace("'", "''") + "%'");
        } else {
            b.putInt("param", 0);
        }
        // restartLoader drops the previous query, so each keystroke's result replaces the last
        // one.
        getLoaderManager().restartLoader(0, b, this);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Reads rows straight from the loader's cursor by position and keeps no copy of the data.
     */
    class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        Cursor cursor = null;

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(getLayoutInflater().inflate(R.layout.item_row, parent, false), ManageItemActivity.this);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // The position is always in range because getItemCount reports this same cursor's
            // count.
            cursor.moveToPosition(position);
            holder.bind(cursor);
        }

        @Override
        public int getItemCount() {
            // The cursor is null before the first load finishes and after a loader reset.
            if (cursor == null) return 0;
            return cursor.getCount();
        }

        void swapCursor(Cursor c){
            cursor = c;
            // The whole data set changes at once, so the whole list is refreshed.
            this.notifyDataSetChanged();
        }
    }

    /**
     * Needs selectedItem to be set; it sends the user's email and the item's code and name to the
     * pictures screen.
     */
    private void openPictures(){
        if (userEmail == null || userEmail.isEmpty()) {
            Toast.makeText(this, R.string.email_empty_please_use_google, Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(this, PicturesSeladaActivity.class);
        i.putExtra("email", userEmail);
        i.putExtra("item_code", selectedItem.itemCode);
        i.putExtra("item_name", selectedItem.itemName);
        startActivity(i);
    }

    /**
     * EventBus delivers Item posts here on the main thread, matched by the method's name and
     * parameter type. In picture mode the user goes to the pictures screen, signing in first if
     * needed; otherwise the item goes to the detail editor as JSON, and the result comes back
     * under 1000.
     */
    public void onEventMainThread(Item item){
        selectedItem = item;
        if (item.isPictureMode){
            if (auth.getCurrentUser() == null){
                // When signed out, a toast is shown and FirebaseUI sign-in starts with phone and
                // Google providers. On return under 1005 the email is read again and openPictures
                // runs; if sign-in was cancelled the email stays null and openPictures shows its
                // email toast instead.
                Toast.makeText(this, R.string.add_pictures_login_first, Toast.LENGTH_LONG).show();
                // Choose authentication providers
                List<AuthUI.IdpConfig> providers = Arrays.asList(
                        new AuthUI.IdpConfig.PhoneBuilder().build(),
                        new AuthUI.IdpConfig.GoogleBuilder().build()
                );

                // Create and launch sign-in intent
                startActivityForResult(
                        AuthUI.getInstance().createSignInIntentBuilder()
                                .setTheme(R.style.AppTheme)
                                .setAvailableProviders(providers).build(),
                        1005);
            } else {
                openPictures();
            }

        }else {
            Intent i = new Intent(this, ItemDetailActivity.class);
            i.putExtra("item_data", item.toJson());
            startActivityForResult(i, 1000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_item, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // One builder is made up front, but only the clear, import and sort cases show it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (item.getItemId()){
            case R.id.clear:
                builder.setTitle(R.string.delete_all)
                        .setMessage(R.string.all_item_will_be_deleted)
                        .setNegativeButton(R.string.abort, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No selection or arguments are passed, so the provider receives
                                // no filter for the delete.
                                getContentResolver().delete(ItemProvider.Contract.mstItemUri, null, null);
                            }
                        });
                builder.create().show();
                break;
            case R.id.import_xls:
                // Without read permission, the request goes out under 1002 and the menu action
                // stops; onRequestPermissionsResult shows the same dialog once permission is
                // granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1002);
                    break;
                }
                builder.setTitle("Import XLS")
                        .setMessage(getString(R.string.import_msg))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("*/*");

                                try {
                                    startActivityForResult(intent,  1001);
                                } catch (ActivityNotFoundException ex){
                                    Toast.makeText(ManageItemActivity.this, R.string.no_app_import, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                builder.create().show();
                break;
            case R.id.additem:
                Intent i = new Intent(this, ItemDetailActivity.class);
                // Under 1004 with a successful result, the list switches to newest first and
                // scrolls to the top.
                startActivityForResult(i, 1004);
                break;
            case R.id.sort:
                final ViewGroup nullView = null;
                // Inflated with no parent, since the dialog's setView attaches the view.
                View sort_dialog = getLayoutInflater().inflate(R.layout.spinner_dialog, nullView);
                final Spinner spinner = (Spinner) sort_dialog.findViewById(R.id.spinner);
                // The spinner's positions are used as sortOrder values, so its entries must stay
                // in the 0, 1, 2 order that onCreateLoader expects.
                spinner.setSelection(sortOrder, true);
                builder.setTitle(getString(R.string.sort_item))
                        .setView(sort_dialog);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sortOrder = spinner.getSelectedItemPosition();
                        // Saved so onCreate restores the choice the next time the screen opens.
                        preferences.edit().putInt("sort_item_manage_item", sortOrder).apply();
                        // Restarts the loader with the current search text and the new order.
                        onTextChanged(searchInput.getText(), 0, 0, 0);
                    }
                });

                builder.create().show();
                break;
            // Returns at once, so super is not called for the home button.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the current permission state instead of reading grantResults.
        if (requestCode == 1002){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Import XLS")
                        .setMessage(getString(R.string.import_msg))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("*/*");

                                try {
                                    startActivityForResult(intent,  1001);
                                } catch (ActivityNotFoundException ex){
                                    Toast.makeText(ManageItemActivity.this, R.string.no_app_import, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                builder.create().show();
            } else {
                // After a denial, false here usually means the system will no longer show the
                // prompt, so a different message is shown.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
                    Toast.makeText(this, R.string.need_rationale_permission, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.need_permission, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult returns null for request codes other than the scanner's, so results
        // from other screens go to the else branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            // setText fires onTextChanged, so the scanned code becomes the search filter.
            searchInput.setText(result.getContents());
            if (preferences.getBoolean("enable_barcode_sound", true)) {
                if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            }

        } else {
            if (requestCode == 10002 && resultCode == RESULT_OK) {
                if (preferences.getBoolean("enable_barcode_sound", true)) {
                    if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                }
                // BarcodeActivity returns its code under barcode_code; setText then runs the
                // search.
                searchInput.setText(data.getStringExtra("barcode_code"));
            } else if (requestCode == 1001){
                if (resultCode == RESULT_OK){
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.VISIBLE);
                    // The database is written directly, without the provider, inside one
                    // transaction.
                    SQLiteDatabase db = CashierDbHelper.getInstance(this).getWritableDatabase();
                    // One ContentValues is reused for every row and cleared at the start of each.
                    ContentValues values = new ContentValues();
                    // Each exit path ends this transaction: success after the loop, or a catch
                    // block that checks inTransaction first.
                    db.beginTransaction();
                    InputStream is=null;
                    OutputStream os=null;

                    // The copy goes to a fixed name under the cache directory, overwritten on each
                    // import.
                    File Temp = getCacheDir();
                    File Folder = new File(Temp, "MesinKasir");
                    Folder.mkdirs();
                    // Copy the picked file into the cache so it can be read as a workbook
                    try {
                        File xlsFile = new File(Folder, "import.xls");

                        // Deleting the old copy first means a failed copy leaves no file, so
                        // opening the workbook fails instead of re-reading an earlier import.
                        xlsFile.delete();

                        is = getContentResolver().openInputStream(data.getData());
                        os = new FileOutputStream(new File(Folder, "import.xls"));

                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        int read=0;
                        byte[] bytes = new byte[1024];
                        while((read=is.read(bytes))!=-1)
                            os.write(bytes, 0, read);
                    }catch (IOException ex) {
                        ex.printStackTrace();
                    }finally {
                        // Each stream is closed in its own try, so a failed close of one still
                        // lets the other close.
                        try {
                            if (is!=null)is.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            if (os!=null)os.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Declared outside the loops so the generic catch can report the failing cell.
                    int row = 0, col = 0;
                    Workbook workbook = null;
                    try {
                        workbook = Workbook.getWorkbook(new File(Folder, "import.xls"));
                        Sheet sheet = workbook.getSheet(0);
                        // Row 0 is treated as a header and skipped; each later row becomes one
                        // update or insert.
                        for (row = 1; row < sheet.getRows(); row++) {
                            values.clear();
                            double discount = 0;
                            double item_sell_price = 0;
                            colLoop:
                            for (col = 0; col < sheet.getColumns(); col++) {
                                Cell cell = sheet.getCell(col, row);
                                // A blank code in column 0 ends the row with values still empty,
                                // so the item_code check below skips it. Columns beyond 7 are read
                                // but match no case.
                                if (col == 0 && cell.getContents().trim().length() == 0) break colLoop;
                                String cellContent = cell.getContents();
                                switch (col) {
                                    case 0:
                                        // Text is cut before trimming: code to 45, name to 200,
                                        // unit to 15 characters. A 50-character code keeps its
                                        // first 45.
                                        cellContent = cellContent.length() > 45 ? cellContent.substring(0, 45) : cellContent;
                                        values.put("item_code", cellContent.trim());
                                        break;
                                    case 1:
                                        cellContent = cellContent.length() > 200 ? cellContent.substring(0, 200) : cellContent;
                                        values.put("item_name", cellContent.trim());
                                        break;
                                    case 2:
                                        cellContent = cell.getContents();
                                        cellContent = cellContent.length() > 15 ? cellContent.substring(0, 15) : cellContent;
                                        values.put("unit", cellContent.trim());
                                        break;
                                    case 3:
                                        // Parsed with the device locale, so where the dot groups
                                        // digits, 1.500 reads as 1500. Text that cannot be parsed
                                        // as a number throws ParseException, which aborts the
                                        // whole import through the generic catch.
                                        double item_buy_price = DecimalFormat.getNumberInstance(Locale.getDefault()).parse(cellContent).doubleValue();
                                        values.put("item_buy_price", item_buy_price);
                                        break;
                                    case 4:
                                        item_sell_price = DecimalFormat.getNumberInstance(Locale.getDefault()).parse(cellContent).doubleValue();
                                        values.put("item_sell_price", item_sell_price);
                                        break;
                                    case 5:
                                        // The raw value is kept in discount for column 7. Here,
                                        // anything outside 0 to 100 is stored as 0 (150 becomes
                                        // 0).
                                        discount = DecimalFormat.getNumberInstance(Locale.getDefault()).parse(cellContent).doubleValue();
                                        if (discount < 0 || discount > 100)
                                            values.put("discount", 0);
                                        else
                                            values.put("discount", DecimalFormat.getNumberInstance(Locale.getDefault()).parse(cellContent).doubleValue());
                                        break;
                                    case 6:
                                        // Ya or Yes in any letter case turns stock on; anything
                                        // else, including blank, turns it off.
                                        if (cellContent.equalsIgnoreCase("Ya") || cell.getContents().equalsIgnoreCase("Yes"))
                                            values.put("stock_enable", 1);
                                        else
                                            values.put("stock_enable", 0);
                                        break;
                                    case 7:
                                        // A non-integer cell makes parseInt throw and aborts the
                                        // import. Types 0 and 1 are kept and others are stored as
                                        // 0. The discount is then checked again and replaces
                                        // column 5's value. Type 0 allows 0 to 100. Type 1 allows
                                        // 0 up to the sell price: with a sell price of 20000, a
                                        // discount of 5000 is kept and 25000 becomes 0, while 150,
                                        // zeroed in column 5, is stored as 150 here.
                                        if (Integer.parseInt(cellContent) == 1 || Integer.parseInt(cellContent) == 0)
                                            values.put("discount_type", Integer.parseInt(cellContent));
                                        else
                                            values.put("discount_type", 0);
                                        if (Integer.parseInt(cellContent) == 0 && (discount < 0 || discount > 100))
                                            values.put("discount", 0);
                                        else if (Integer.parseInt(cellContent) == 1 && (discount < 0 || discount > item_sell_price))
                                            values.put("discount", 0);
                                        else
                                            values.put("discount", discount);
                                        break;
                                }
                            }
                            // Imported rows always get status 1 and product_type 1. The update
                            // matches an existing type-1 item by code, and an insert happens only
                            // when nothing matched, so a code repeated later in the file updates
                            // the earlier row.
                            if (values.get("item_code") != null) {
                                values.put("status", 1);
                                values.put("product_type", 1);
                                int update_result = db.update("mst_item", values, "item_code=? and product_type=1", new String[]{values.getAsString("item_code")});
                                if (update_result <= 0) {
                                    db.insertOrThrow("mst_item", null, values);
                                }
                            }
                        }
                        // Committed only after every row succeeds; insertOrThrow or a parse
                        // failure skips this line.
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        // Re-runs the current search so imported items appear.
                        onTextChanged(searchInput.getText(), 0, 0, 0);
                        Toast.makeText(this, R.string.import_finished, Toast.LENGTH_LONG).show();
                    } catch (FileNotFoundException ex){
                        // Ending without setTransactionSuccessful rolls back every row written so
                        // far.
                        if (db.inTransaction()) db.endTransaction();
                        showMessageDialog("Error File Import XLS. :\n" + ex.getMessage());
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        if (db.inTransaction()) db.endTransaction();
                        showMessageDialog(getString(R.string.error_io_import)+ ex.getMessage());
                    } catch (Exception ex){
                        if (db.inTransaction()) db.endTransaction();
                        // Row and column are shown 1-based: a failure at sheet row index 4, column
                        // index 3 reports Row 5, Column 4.
                        showMessageDialog("Error Exception Import XLS: " + ex.getMessage() + "\nRow: " + (row+1) + "\nColumn: " + (col+1));
                    } finally {
                        if (workbook != null) workbook.close();
                    }
                    // The import runs synchronously on the main thread between showing and hiding
                    // this bar.
                    progressBar.setVisibility(View.GONE);
                }
            } else if (resultCode == RESULT_OK && (requestCode == 1004 || requestCode == 1000)){
                if (requestCode == 1004) {
                    // Newest first puts the just-added item at the top. This sort is not saved to
                    // preferences.
                    sortOrder = 1;
                    onTextChanged(searchInput.getText(), 0, 0, 0);
                    recyclerView.scrollToPosition(0);
                }
                // The buying screen gets the item's sell data and a quantity of 1.0; its return
                // comes under 1003.
                if (data.getIntExtra("go_to_buy", 0) == 1){
                    String sellData = data.getStringExtra("sell_data");
                    Intent i = new Intent(this, BuyActivity.class);
                    i.putExtra("sell_data", sellData);
                    i.putExtra("quantity", 1.0);
                    startActivityForResult(i, 1003);
                }
            } else if (requestCode == 1003){
                // Runs on any result code from the buying screen, showing newest first from the
                // top.
                sortOrder = 1;
                onTextChanged(searchInput.getText(), 0, 0, 0);
                recyclerView.scrollToPosition(0);
            } else if (requestCode == 1005){
                if (auth.getCurrentUser() != null)
                    userEmail = auth.getCurrentUser().getEmail();
                openPictures();
            }
        }
    }

    void showMessageDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while in the foreground and unregistered in onPause, so Item events
        // arrive only while this screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }
}
