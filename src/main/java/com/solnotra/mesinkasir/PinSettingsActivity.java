/*
 * Lets the user set or clear the PIN and choose which actions are guarded by it. The PIN and its
 * confirmation go into default shared preferences under "pin" only when savePin passes its checks.
 * Each checkbox writes its own boolean key the moment it is toggled, independent of the save
 * button. The "pin" value written here is the one PinLockActivity compares against on every
 * attempt.
 */
package com.solnotra.mesinkasir;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PinSettingsActivity extends AppCompatActivity {
    EditText pinEditText;
    EditText pinConfirmEditText;
    Button saveButton;
    CheckBox changeSellPriceCheckBox;
    CheckBox manageItemCheckBox;
    CheckBox digitalProductCheckBox;
    CheckBox deleteHistoryCheckBox;
    CheckBox restoreCheckBox;
    CheckBox deleteAllCheckBox;
    CheckBox buyCheckBox;
    CheckBox myShopCheckBox;
    CheckBox transactionHistoryCheckBox;
    CheckBox reportCheckBox;
    /**
     * The last saved PIN. An empty string means no PIN is set.
     */
    String pin;
    /**
     * Default shared preferences, the same store PinLockActivity reads the PIN from.
     */
    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_settings_activity);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        pinEditText = findViewById(R.id.editTextPin);
        pinConfirmEditText = findViewById(R.id.editTextPinConfirm);
        saveButton = findViewById(R.id.buttonSavePIN);
        changeSellPriceCheckBox = findViewById(R.id.checkBoxChangeSellPrice);
        manageItemCheckBox = findViewById(R.id.checkBoxManageItem);
        digitalProductCheckBox = findViewById(R.id.checkBoxDigitalProduct);
        deleteHistoryCheckBox = findViewById(R.id.checkBoxDeleteHistory);
        restoreCheckBox = findViewById(R.id.checkBoxRestore);
        deleteAllCheckBox = findViewById(R.id.checkBoxDeleteAll);
        buyCheckBox = findViewById(R.id.checkBoxBuy);
        myShopCheckBox = findViewById(R.id.checkBoxMyShop);
        transactionHistoryCheckBox = findViewById(R.id.checkBoxTransactionHistory);
        reportCheckBox = findViewById(R.id.checkBoxReport);

        // Both fields are pre-filled with the saved PIN, so pressing save without editing keeps
        // it. An empty stored PIN shows two empty fields.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        pin = preferences.getString("pin","");
        pinEditText.setText(pin);
        pinConfirmEditText.setText(pin);
        // The sell-price option defaults to checked when its key was never stored; all other
        // options default to unchecked. The checked states are set before any listener is
        // attached, so loading the screen writes nothing back.
        changeSellPriceCheckBox.setChecked(preferences.getBoolean("pin_allow_change_sell_price", true));
        manageItemCheckBox.setChecked(preferences.getBoolean("pin_manage_item", false));
        digitalProductCheckBox.setChecked(preferences.getBoolean("pin_digital_product", false));
        deleteHistoryCheckBox.setChecked(preferences.getBoolean("pin_delete_trx", false));
        restoreCheckBox.setChecked(preferences.getBoolean("pin_restore", false));
        deleteAllCheckBox.setChecked(preferences.getBoolean("pin_delete_all", false));
        buyCheckBox.setChecked(preferences.getBoolean("pin_buy", false));
        myShopCheckBox.setChecked(preferences.getBoolean("pin_my_shop", false));
        transactionHistoryCheckBox.setChecked(preferences.getBoolean("pin_transaction_history", false));
        reportCheckBox.setChecked(preferences.getBoolean("pin_report", false));

        // Each listener saves its key with apply, which updates the in-memory preferences at once
        // and writes to disk in the background. A toggle therefore takes effect without pressing
        // save and is kept even if the user leaves without saving. The listener reads isChecked
        // from the box rather than the parameter; both carry the same state here.
        changeSellPriceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("pin_allow_change_sell_price", changeSellPriceCheckBox.isChecked()).apply();
            }
        });

        manageItemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("pin_manage_item", manageItemCheckBox.isChecked()).apply();
            }
        });

        digitalProductCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("pin_digital_product", digitalProductCheckBox.isChecked()).apply();
            }
        });

        deleteHistoryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("pin_delete_trx", deleteHistoryCheckBox.isChecked()).apply();
            }
        });

        restoreCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("pin_restore", restoreCheckBox.isChecked()).apply();
            }
        });

        deleteAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("pin_delete_all", deleteAllCheckBox.isChecked()).apply();
            }
        });

        buyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("pin_buy", buyCheckBox.isChecked()).apply();
            }
        });

        myShopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("pin_my_shop", myShopCheckBox.isChecked()).apply();
            }
        });

        transactionHistoryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("pin_transaction_history", transactionHistoryCheckBox.isChecked()).apply();
            }
        });

        reportCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("pin_report", reportCheckBox.isChecked()).apply();
            }
        });

    }

    /**
     * Validates and stores the PIN in two steps. First, a non-empty PIN must be exactly four
     * characters long; only the length is checked here. Second, the two fields must match,
     * ignoring case. An empty PIN skips the length check, so clearing both fields stores "" and
     * turns the lock off. Examples: "12" fails the first step, "1234" against "1243" fails the
     * second, and "" with "" saves.
     */
    public void savePin(View view) {
        if (pinEditText.getText().toString().length() > 0 && pinEditText.getText().toString().length() != 4){
            pinEditText.requestFocus();
            pinEditText.setError(getString(R.string.pin_4_digits));
            return;
        }

        // On a mismatch the stored PIN stays as it was, and only the confirmation field shows an
        // error.
        if (!pinEditText.getText().toString().equalsIgnoreCase(pinConfirmEditText.getText().toString())){
            pinConfirmEditText.requestFocus();
            pinConfirmEditText.setError(getString(R.string.pin_is_not_equal));

        } else {
            pin = pinEditText.getText().toString();
            // Saved only after both checks pass. PinLockActivity picks up the new value on its
            // next attempt.
            preferences.edit().putString("pin", pin).apply();
            if (pin.isEmpty()){
                Toast.makeText(this, R.string.pin_is_disable, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.pin_has_been_saved, Toast.LENGTH_LONG).show();
            }

        }
    }
}
