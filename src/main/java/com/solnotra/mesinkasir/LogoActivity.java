package com.solnotra.mesinkasir;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The receipt logo that ReceiptSharer prints when pref print_logo is on: filesDir/logo.png, or
 * the bundled receipt_logo drawable while no image has been picked.
 */
public class LogoActivity extends AppCompatActivity {
    private static final int PICK_LOGO = 1;
    /** The width of a 58 mm thermal printer line, in dots. */
    private static final int MAX_WIDTH = 384;

    private ImageView logoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo_activity);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.menu_receipt_logo);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        logoView = findViewById(R.id.imageViewLogo);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CheckBox printLogo = findViewById(R.id.checkBoxPrintLogo);
        printLogo.setChecked(prefs.getBoolean("print_logo", false));
        printLogo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("print_logo", isChecked).apply();
            }
        });
        showLogo();
    }

    private void showLogo() {
        File logoFile = new File(getFilesDir(), "logo.png");
        if (logoFile.exists()) {
            logoView.setImageBitmap(BitmapFactory.decodeFile(logoFile.getAbsolutePath()));
        } else {
            logoView.setImageResource(R.drawable.receipt_logo);
        }
    }

    public void pickLogo(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_LOGO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_LOGO || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap logo = BitmapFactory.decodeStream(in);
            if (logo == null) throw new IOException("not an image");
            // Wider images are scaled down to the printer line
            if (logo.getWidth() > MAX_WIDTH) {
                logo = Bitmap.createScaledBitmap(logo, MAX_WIDTH, logo.getHeight() * MAX_WIDTH / logo.getWidth(), true);
            }
            try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "logo.png"))) {
                logo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("print_logo", true).apply();
            ((CheckBox) findViewById(R.id.checkBoxPrintLogo)).setChecked(true);
            showLogo();
            Toast.makeText(this, R.string.logo_saved, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, R.string.logo_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
