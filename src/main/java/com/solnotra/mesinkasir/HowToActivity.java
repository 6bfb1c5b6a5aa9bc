/*
 * Shows a help page inside a WebView in one of two language variants, with a toolbar menu to go
 * back, reload, switch language or open the page in an external browser. The language index is
 * kept in the `language` field and the "language" preference: 0 selects the "lang=id" page and any
 * other value selects the "lang=en" page. On the first open, a device whose locale language is
 * "in" gets index 0 whatever the preference holds. An instruction dialog also appears until its OK
 * button clears the "first_open" flag.
 */
package com.solnotra.mesinkasir;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class HowToActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;
    SharedPreferences preferences;
    /**
     * Index into R.array.language: 0 is the id page and 1 is the en page; it also marks the
     * checked row when the language chooser opens.
     */
    private int language;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_activity);

        Toolbar toolbar=findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected, which
        // finishes the activity.
        if(getSupportActionBar()!=null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences= PreferenceManager.getDefaultSharedPreferences(this);
        preferences.getBoolean("mesin_kasir_premium",false);
        boolean firstUse=preferences.getBoolean("first_open",true);
        String localeLanguage=Locale.getDefault().getLanguage();

        // "in" is the code Java's Locale reports for Indonesian. While first_open is still true,
        // such a device gets 0 even if the preference holds 1. Otherwise the stored value is used,
        // and it defaults to 1 (the en page) when nothing has been saved.
        if(firstUse && localeLanguage.equalsIgnoreCase("in")) {
            language=0;
        } else {
            language=preferences.getInt("language",1);
        }

        webView=findViewById(R.id.webView);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        if(language==0) {
            webView.loadUrl("https://howto.example/?p=907&lang=id");
        } else {
            webView.loadUrl("https://howto.example/?p=907&lang=en");
        }

        progressBar=findViewById(R.id.progressBar);
        // Progress runs from 0 to 100. The bar is hidden only at exactly 100 and shows again as
        // soon as a reload or new load reports a lower value.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                if(progress==100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // The flag is cleared only in the OK handler. If the dialog is dismissed another way, such
        // as with back, first_open stays true, so the dialog and the locale override above apply
        // again on the next open.
        if(firstUse) {
            // first open of the howto activity: show the instruction
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.instruction))
                .setMessage(R.string.instruction_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // instruction seen, don't show it again
                        SharedPreferences.Editor editor=preferences.edit();
                        editor.putBoolean("first_open",false);
                        editor.apply();
                    }
                });
            AlertDialog alertDialog=builder.create();
            alertDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.howto,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home returns true at once; refresh, language and open_in_browser break out and return
        // whatever the superclass reports.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.refresh:
                webView.reload();
                break;
            case R.id.language:
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setTitle(R.string.choose_language);
                // Tapping a row stores the index in the field and the preference, then loads the
                // matching page. Only indexes 0 and 1 change the page; any other index is saved
                // without loading anything.
                builder.setSingleChoiceItems(R.array.language, language, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        language=which;
                        preferences.edit().putInt("language",which).apply();
                        switch (which) {
                            case 0:
                                webView.loadUrl("https://howto.example/?p=907&lang=id");
                                break;
                            case 1:
                                webView.loadUrl("https://howto.example/?p=907&lang=en");
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            case R.id.open_in_browser:
                // Reads the saved preference, with the field as the default here. If the chooser
                // has never been used, the page shown is opened.
                int lang=preferences.getInt("language",language);
                String url;
                if(lang==0) {
                    url="https://howto.example/?p=907&lang=id";
                } else {
                    url="https://howto.example/?p=907&lang=en";
                }
                Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    // Viewing an https URI needs an app that handles it. If none exists, the
                    // exception's message is shown as a toast instead of the activity crashing.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this,e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                }
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
