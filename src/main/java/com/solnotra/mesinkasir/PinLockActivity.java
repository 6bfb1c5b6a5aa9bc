/*
 * Locks a group of protected screens behind a four-digit PIN, which is compared with the "pin"
 * string in default shared preferences. The caller picks the target with the "pin_dest" extra,
 * read in onCreate along with optional sale data. On a match, the listener does one of three
 * things: it opens the target screen and finishes, it returns RESULT_OK to the caller, or, for two
 * targets, it opens a screen for a result and passes that result back through onActivityResult. A
 * wrong entry only shows a toast and leaves the keypad up for another try.
 */
package com.solnotra.mesinkasir;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.Picasso;

public class PinLockActivity extends AppCompatActivity {
    /**
     * Destination code from the "pin_dest" extra. It is 0 when the extra is absent, and 0 matches
     * no case in onComplete, so a correct PIN then does nothing and the screen stays open.
     */
    private int pinDest;
    /**
     * Sale payload that is passed unchanged to BuyActivity for destination 9. It is null when the
     * caller sent none.
     */
    private String sellData;
    private double quantity;

    /**
     * Receives keypad events. Only onComplete acts; the other two callbacks just log.
     */
    private PinLockListener pinListener = new PinLockListener() {
        // Called once the four digits set in onCreate are entered. The stored PIN is read fresh on
        // every attempt, so a PIN changed in PinSettingsActivity applies at once. When no PIN is
        // stored, the empty default never equals four entered characters, so every attempt gets
        // the wrong-PIN toast.
        @Override
        public void onComplete(String pin){
            Log.d("PinLockActivity", "Pin complete");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PinLockActivity.this);
            String pinPref = preferences.getString("pin","");
            if (pinPref.equalsIgnoreCase(pin)){
                // Destinations 1, 2, 9 and 10 replace this screen with another one. Destinations 3
                // to 8 only report success, so the caller goes on with its own protected action.
                // Destinations 11 and 12 keep this activity alive under a child started for a
                // result.
                switch (pinDest){
                    case 1:
                        Intent intent = new Intent(PinLockActivity.this, PinSettingsActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case 2:
                        Intent intent2 = new Intent(PinLockActivity.this, ManageItemActivity.class);
                        startActivity(intent2);
                        finish();
                        break;
                    case 3:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 4:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 5:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 6:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 7:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 8:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 9:
                        Intent intent9 = new Intent(PinLockActivity.this, BuyActivity.class);
                        // The sale extras are added only when a non-empty payload came in.
                        // Otherwise BuyActivity gets neither "sell_data" nor "quantity".
                        if (sellData != null && sellData.length() > 0){
                            intent9.putExtra("sell_data", sellData);
                            intent9.putExtra("quantity", quantity);
                        }
                        startActivity(intent9);
                        finish();
                        break;
                    case 10:
                        Intent intent10 = new Intent(PinLockActivity.this, ReportActivity.class);
                        startActivity(intent10);
                        finish();
                        break;
                    case 11:
                        Intent myShopIntent = new Intent(PinLockActivity.this, MyShopActivity.class);
                        // There is no finish here because this activity must stay on the stack to
                        // receive the REQUEST_MY_SHOP result. It finishes in onActivityResult instead.
                        startActivityForResult(myShopIntent, MainActivity.REQUEST_MY_SHOP);

                        break;
                    case 12:
                        Intent historyIntent = new Intent(PinLockActivity.this, HistorySummaryActivity.class);
                        startActivityForResult(historyIntent, MainActivity.REQUEST_HISTORY);
                        break;
                }
            } else {
                Toast.makeText(PinLockActivity.this, R.string.wrong_pin, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            Log.d("PinLockActivity", "Pin changed, new length " + pinLength);
        }

        @Override
        public void onEmpty() {
            Log.d("PinLockActivity", "Pin empty");
        }
    };

    /**
     * Passes the results of the two children started in onComplete back to this activity's own
     * caller. It finishes in every branch, so a cancelled child also closes the PIN screen, and
     * the caller then gets RESULT_CANCELED because no result was set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MainActivity.REQUEST_MY_SHOP){
            if (resultCode == RESULT_OK){
                Intent intent = new Intent();
                // Only the "pulsa_sent" string is copied from MyShopActivity's result.
                intent.putExtra("pulsa_sent", data.getStringExtra("pulsa_sent"));
                setResult(RESULT_OK, intent);
                finish();
            } else {
                finish();
            }

        } else if (requestCode == MainActivity.REQUEST_HISTORY){
            if (resultCode == RESULT_OK){
                Intent intent2 = new Intent();
                // The history result carries either buy or sell data. A non-empty "buy_data"
                // selects the buy shape, where "sell_data" is set to "" and no pay or change are
                // sent. Otherwise the sell shape is used: "buy_data" is set to "" and pay and
                // change are added. Missing numeric extras come through as 0.
                if (data.getStringExtra("buy_data") != null && data.getStringExtra("buy_data").length() > 0){
                    intent2.putExtra("trn_pay_id",data.getIntExtra("trn_pay_id", 0));
                    intent2.putExtra("buy_data", data.getStringExtra("buy_data"));
                    intent2.putExtra("sell_data", "");
                    intent2.putExtra("total_price", data.getDoubleExtra("total_price", 0));
                } else {
                    intent2.putExtra("trn_pay_id",data.getIntExtra("trn_pay_id", 0));
                    intent2.putExtra("sell_data", data.getStringExtra("sell_data"));
                    intent2.putExtra("buy_data", "");
                    intent2.putExtra("total_price", data.getDoubleExtra("total_price", 0));
                    intent2.putExtra("pay", data.getDoubleExtra("pay", 0));
                    intent2.putExtra("change", data.getDoubleExtra("change", 0));
                }

                setResult(RESULT_OK, intent2);
                finish();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are read before any UI setup so the listener has them by the time the first
        // PIN can be completed.
        pinDest = getIntent().getIntExtra("pin_dest", 0);
        sellData = getIntent().getStringExtra("sell_data");
        quantity = getIntent().getDoubleExtra("quantity", 0);
        // requestWindowFeature must run before setContentView, which the framework requires. The
        // fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pin_lock);

        PinLockView pinLockView = findViewById(R.id.pin_lock_view);
        IndicatorDots indicatorDots = findViewById(R.id.indicator_dots);
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setPinLockListener(pinListener);
        // Four digits, the same length PinSettingsActivity requires when saving a non-empty PIN.
        pinLockView.setPinLength(4);
        pinLockView.setTextColor(ContextCompat.getColor(this,R.color.white));
        indicatorDots.setIndicatorType(2);

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        final ImageView profileImageView = findViewById(R.id.profile_image);

        FirebaseUser user;
        // Loads the profile photo of the signed-in Firebase user, if there is one. With no user,
        // or a user without a photo, the image from the layout stays.
        if (firebaseAuth.getCurrentUser() != null) {
            user = firebaseAuth.getCurrentUser();
            Uri url;
            if (user.getPhotoUrl() != null) {
                url = user.getPhotoUrl();


                Picasso.get().load(url).placeholder(R.drawable.ic_account_circle_white_48dp).error(R.drawable.ic_account_circle_white_48dp).into(profileImageView);
            }
        }
    }
}
