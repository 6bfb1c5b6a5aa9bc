/*
 * Collects a destination phone number, identifies its provider by prefix and hands off to product
 * selection, then passes the chosen product back to this activity's caller. While the user types,
 * suggestions come from a distinct number-history query on ItemProvider. A contact can also be
 * picked after READ_CONTACTS is granted (request code 50), and the picked number is normalised
 * into the input. chooseProduct checks the length, finds every provider whose prefix matches the
 * start of the number, records one history row per provider and starts ChooseProductV2Activity.
 * When that activity returns OK, its extras are copied into this activity's result and it
 * finishes.
 */
package com.solnotra.mesinkasir;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.MenuItem;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.view.plugin.cet.ClearableAutoCompleteTextView;

import java.util.ArrayList;

public class InputPhoneActivity extends AppCompatActivity {

    private ClearableAutoCompleteTextView numberInput;
    /**
     * The two request codes must differ so onActivityResult can tell the product screen from the
     * contact picker. Both are final with constant initialisers, which lets them serve as switch
     * case labels.
     */
    private final int productRequestCode=1000;
    private final int contactRequestCode=1001;
    /**
     * Reassigned on every filter run, so it always holds the most recent history query.
     */
    private Cursor historyCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_phone_activity);

        Toolbar toolbar=findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        numberInput=findViewById(R.id.editTextDestinationNumber);
        // The field starts with a leading "0". Contact numbers are also rewritten to begin with 0
        // at 349.
        numberInput.append("0");

        // The adapter below is created with this cursor; it closes it when the filter provider
        // hands it the rows for what the user types.
        historyCursor=getContentResolver().query(ItemProvider.Contract.numberHistoryDistinctUri,new String[]{"*"},null,null,"number_history");
        // "number_history" fills the first text line and "customer_name" the second; flag 0 turns
        // off automatic requery.
        SimpleCursorAdapter adapter=new SimpleCursorAdapter(
                this,
                R.layout.simple_dropdown_item_2line,historyCursor,
                new String[]{"number_history","customer_name"},
                new int[]{R.id.textViewItemCode,R.id.textViewItemName},
                0
        );

        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // quotes are doubled so the typed text stays a literal
                String selection="number_history like '"+String.valueOf(constraint).replace("'","''")+"%'";
                // Gives a prefix match on stored numbers. For example, typing 0812 selects rows
                // whose number_history begins with 0812, sorted by number.
                historyCursor=getContentResolver().query(ItemProvider.Contract.numberHistoryDistinctUri,new String[]{"*"},selection,null,"number_history");
                return historyCursor;
            }
        });

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Only the number, not the customer name, is written into the field when a
                // suggestion is chosen.
                return cursor.getString(cursor.getColumnIndex("number_history"));
            }
        });

        numberInput.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    // Callback received when a permission is granted or denied
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 50 is the code passed in pickContact. The permission is checked again instead of reading
        // grantResults, so the outcome follows the current grant state.
        if(requestCode==50) {
            // Permission is granted
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_GRANTED) {
                launchContactPicker();
            } else {
                Toast.makeText(this,R.string.read_contacts,Toast.LENGTH_LONG).show();
            }
        }
    }

    private void launchContactPicker() {
        // Create intent to Open Contact Picker
        try {
            Intent cIntent=new Intent(Intent.ACTION_PICK,Contacts.CONTENT_URI);
            cIntent.setType(Phone.CONTENT_TYPE);
            startActivityForResult(cIntent,contactRequestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,R.string.failed_open_contact,Toast.LENGTH_LONG).show();
        }
    }

    public void pickContact(View view) {
        // Check for the READ_CONTACTS permission
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.READ_CONTACTS)!=PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to read contacts
            // request permission from user
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, 50);
        } else {
            // We have permission to read contacts
            launchContactPicker();
        }
    }

    public void chooseProduct(View view) {
        String number=numberInput.getText().toString();
        // Counts characters, not only digits. Lengths 10 through 20 pass: "08123456789" (11
        // characters) continues, while "081234567" (9 characters) gets the minimum error.
        if(number.length()<10) {
            numberInput.setError(getString(R.string.min_10_digits));
            numberInput.requestFocus();
            return;
        } else if(number.length()>20) {
            numberInput.setError(getString(R.string.max_20_digits));
            numberInput.requestFocus();
            return;
        }
        ContentResolver cr=getContentResolver();
        String[] columns={"*"};
        // quotes are doubled so the typed number stays a literal
        String selection="substr('"+number.replace("'","''")+"', 1, length(prefix))=prefix";
        Cursor cursor=cr.query(ItemProvider.Contract.prefixUri,columns,selection,null,null);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.moveToFirst();

                ContentValues cv=new ContentValues();
                ArrayList<String> providers=new ArrayList<>();
                // Every matching row adds its provider to the list, in cursor order, and inserts
                // one history row that pairs that provider with the same number.
                for(int i=0;i<cursor.getCount();i++) {
                    providers.add(cursor.getString(cursor.getColumnIndex("provider")));

                    cv.clear();
                    cv.put("provider",providers.get(i));
                    cv.put("number_history",numberInput.getText().toString());
                    getContentResolver().insert(ItemProvider.Contract.numberHistoryUri,cv);

                    cursor.moveToNext();
                }

                Intent intent=new Intent(this,ChooseProductV2Activity.class);
                intent.putExtra("dest_number",numberInput.getText().toString());
                // The whole provider list is passed, so the next screen receives every provider
                // that matched.
                intent.putExtra("provider",providers);
                startActivityForResult(intent,productRequestCode);
            } else {
                numberInput.setError(getString(R.string.number_unknown));
                numberInput.requestFocus();
            }
            // Closed on both the match and the no-match paths; a null cursor reaches the toast
            // instead.
            cursor.close();
        } else {
            Toast.makeText(this,R.string.error_query_prefix,Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case productRequestCode:
                if(resultCode==Activity.RESULT_OK) {
                    Intent intent=new Intent();

                    // The product screen's extras are relayed unchanged to this activity's caller;
                    // any missing int extra becomes 0.
                    intent.putExtra("dest_number",data.getStringExtra("dest_number"));
                    intent.putExtra("buy_price",data.getIntExtra("buy_price",0));
                    intent.putExtra("id_recv",data.getIntExtra("id_recv",0));
                    intent.putExtra("item_code",data.getStringExtra("item_code"));
                    intent.putExtra("product_type",data.getIntExtra("product_type",0));
                    intent.putExtra("discount",data.getIntExtra("discount",0));

                    setResult(Activity.RESULT_OK,intent);
                    finish();
                }
                break;
            case contactRequestCode:
                if(resultCode==Activity.RESULT_OK) {
                    // Get the URI and query the content provider for the number
                    Uri contactUri=data.getData();
                    Cursor cursor=getContentResolver().query(contactUri,new String[]{Phone.DATA1},null,null,null);
                    if(cursor!=null) {
                        if(cursor.getCount()>0) {
                            cursor.moveToFirst();
                            String phone=cursor.getString(cursor.getColumnIndex(Phone.DATA1));
                            // Turns an international +62 form into a local one and strips
                            // punctuation. For example, "+62 812-3456.789" becomes "0
                            // 812-3456.789", then "08123456789" once dashes, spaces and dots are
                            // removed.
                            phone=phone.replace("+62","0").replace("-","").replace(" ","").replace(".","").replace("(","").replace(")","");
                            // Clears any earlier length or unknown-number error before the picked
                            // number is shown.
                            numberInput.setError(null);
                            numberInput.setText(phone);
                        }
                        cursor.close();
                    }
                }
                break;
        }
    }
}
