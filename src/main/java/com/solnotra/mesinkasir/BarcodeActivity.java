package com.solnotra.mesinkasir;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the in-app camera scanner (barcode_list "0"), which can't run here: takes a code as
 * a keyboard-wedge scanner types it (the code, then Enter) or as the user types it; Enter or OK
 * returns it as RESULT_OK with the String extra "barcode_code".
 */
public class BarcodeActivity extends AppCompatActivity {
    private EditText editTextBarcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_activity);
        editTextBarcode = findViewById(R.id.editTextBarcode);
        editTextBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    returnCode(v);
                    return true;
                }
                return false;
            }
        });
    }

    public void returnCode(View view) {
        String code = editTextBarcode.getText().toString().trim();
        if (code.isEmpty()) return;
        Intent data = new Intent();
        data.putExtra("barcode_code", code);
        setResult(RESULT_OK, data);
        finish();
    }

    public void cancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
