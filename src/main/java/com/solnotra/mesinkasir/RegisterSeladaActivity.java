/*
 * Lets a signed-in, non-anonymous user view and edit a shop's public listing, including its GPS
 * position, against a Retrofit backend. Once the layout is built, a Firebase ID token and then a
 * messaging token are fetched one after the other before the profile is loaded, and saving repeats
 * the same token chain before posting. Update GPS checks the device location settings once,
 * tracked by inResolution, and may hand off to a system dialog answered in onActivityResult before
 * asking for a single fix. The progress bar and the enabled state of Save and Update GPS act as a
 * shared busy indicator for every location path.
 */
package com.solnotra.mesinkasir;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solnotra.mesinkasir.model.ReceiveResponse;
import com.solnotra.mesinkasir.model.ShopProfile;
import com.view.plugin.cet.ClearableEditText;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The layout and all view fields are assigned only in onPermissionsGranted, so any handler here
 * that touches a view relies on that method having run first.
 */
public class RegisterSeladaActivity extends BasePermissionActivity {
    /**
     * Only fine location is requested; it is handed to the base class through
     * getRequiredPermissions.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Assigned anew on every Update GPS press and read by requestLocationUpdates and onStop.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Holds the single-fix request while updates are pending; onStop clears it.
     */
    private LocationRequest locationRequest;

    /**
     * True after a settings check has started and has not been cleared by the resolution result.
     * While true, Update GPS skips the settings check and asks for a fix directly. It is saved in
     * onSaveInstanceState and restored in onPermissionsGranted, so it survives recreation while
     * the system dialog is on screen.
     */
    private boolean inResolution = false;
    /**
     * Starts empty and is replaced by each successful messaging-token fetch, both when loading and
     * when saving.
     */
    private String fcmToken = "";
    /**
     * Overwritten by each forced ID-token refresh and sent with both the profile load and the
     * save.
     */
    private String idToken;

    // Networking
    private ApiService apiService;
    /**
     * Kept as a field but, unlike shopCall, never cancelled in onDestroy.
     */
    private Call<ReceiveResponse> saveCall;
    /**
     * Cancelled in onDestroy so a late profile response does not touch views of a closed screen.
     */
    private Call<ShopProfile> shopCall;

    private SharedPreferences prefs;
    private ScrollView contentScroll;
    private TextView messageView;
    private ProgressBar progressBar;

    // Switch
    private Switch showSwitch;
    // Inputs
    private ClearableEditText shopNameInput;
    private ClearableEditText shopAddressInput;
    private ClearableEditText shopDescInput;
    private ClearableEditText currencyInput;
    private ClearableEditText whatsAppInput;
    private ClearableEditText smsInput;
    private ClearableEditText phoneInput;
    // Buttons
    private Button abortButton;
    private Button saveButton;
    private Button updateGpsButton;
    // User
    private FirebaseUser currentUser;
    // Texts
    private TextView latitudeView;
    private TextView longitudeView;

    /**
     * Builds the request used for live updates: a single update, an interval of 60 s (fastest
     * 5 s) and priority 100, high accuracy.
     */
    private LocationRequest createLocationRequest() {
        // With one update, the 60 s interval and 5 s fastest interval only bound how long the
        // provider may wait before delivering that one fix.
        LocationRequest request = LocationRequest.create();
        request.setNumUpdates(1);
        request.setInterval(60000);
        request.setFastestInterval(5000);
        request.setPriority(100);

        return request;
    }

    /**
     * Both callbacks end the busy state started by requestLocationUpdates by hiding the spinner
     * and re-enabling Save and Update GPS. Only onLocationResult writes coordinates. An
     * availability report alone, even without a fix, also unlocks the buttons.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
            progressBar.setVisibility(View.GONE);
            saveButton.setEnabled(true);
            updateGpsButton.setEnabled(true);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            progressBar.setVisibility(View.GONE);
            saveButton.setEnabled(true);

            updateGpsButton.setEnabled(true);
            // A result may carry no last location; in that case the previous coordinates stay on
            // screen and save still sees them.
            if (locationResult.getLastLocation() != null) {
                double myLatitude = locationResult.getLastLocation().getLatitude();
                double myLongitude = locationResult.getLastLocation().getLongitude();
                // The views hold text from String.valueOf, for example 0.0 or -6.2, which save
                // later parses back with Double.valueOf.
                latitudeView.setText(String.valueOf(myLatitude));
                longitudeView.setText(String.valueOf(myLongitude));
            }
        }
    };

    /**
     * Handles a failed settings check. A resolvable failure opens the system dialog and returns,
     * leaving inResolution true until onActivityResult. If the dialog cannot be launched, the send
     * exception replaces e, so the toast and log show that cause instead. Every path that does not
     * open the dialog closes the screen.
     */
    private void handleLocationError(Exception e) {
        if (e instanceof ResolvableApiException) {
            try {
                ResolvableApiException resolvable = (ResolvableApiException) e;
                // 61124 is the request code checked in onActivityResult
                resolvable.startResolutionForResult(RegisterSeladaActivity.this, 61124);
                return;
            } catch (IntentSender.SendIntentException sendEx) {
                e = sendEx;
            }
        }

        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        Log.e(getClass().getSimpleName(), "Exception getting location", e);
        finish();
    }

    /**
     * Sets the busy state and asks for one fix delivered on the main looper, so the callbacks can
     * update views directly. A failed request goes to showLocationError, which keeps the screen
     * open, unlike the settings path.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);
        updateGpsButton.setEnabled(false);
        locationRequest = createLocationRequest();
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                .addOnFailureListener(this, this::showLocationError);
    }

    /**
     * Turns a local number into digits with a country prefix. A leading 0 is replaced by 62 before
     * the +, space and dash characters are removed. For example, 0812-345 678 becomes 62812-345
     * 678 and then 62812345678, while +62 812 keeps its 62 and becomes 62812. Because the zero
     * test runs first, a number starting with + is never re-prefixed.
     */
    private String normalizePhoneNumber(String phone) {
        String phoneNumber = phone;
        // The first character is read without a length check, so callers pass only non-empty text;
        // save calls this only after isEmpty checks.
        String sub = phoneNumber.substring(0, 1);
        if (sub.equalsIgnoreCase("0")) {
            phoneNumber = "62" + phoneNumber.substring(1);
        }
        phoneNumber = phoneNumber.replace("+", "");
        phoneNumber = phoneNumber.replace(" ", "");
        phoneNumber = phoneNumber.replace("-", "");

        return phoneNumber;
    }

    /**
     * Runs as the completion listener of the settings check started in updateGPS. getResult with
     * ApiException.class rethrows the task's failure as that type, which routes it to
     * handleLocationError.
     */
    private void checkLocationSettings(Task<LocationSettingsResponse> task) {
        try {
            LocationSettingsResponse locSettingsResponse = task.getResult(ApiException.class);
            LocationSettingsStates locSettingStates = locSettingsResponse.getLocationSettingsStates();
            // Both present and usable are required; a device with location hardware but location
            // switched off lands in showGpsUnavailable and the screen closes.
            if (locSettingStates.isLocationPresent() && locSettingStates.isLocationUsable()) {
                requestLocationUpdates();
            } else {
                showGpsUnavailable();
            }
        } catch (ApiException ex) {
            handleLocationError(ex);
        }
    }

    /**
     * Used for failures of the location request itself. It ends the busy state and leaves the
     * screen open, so the user can press Update GPS again.
     */
    private void showLocationError(Exception e) {
        progressBar.setVisibility(View.GONE);
        saveButton.setEnabled(true);
        updateGpsButton.setEnabled(true);
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        Log.e(getClass().getSimpleName(), "Exception getting location", e);
    }

    /**
     * Reached when location is unusable or the user declines the settings dialog; the screen is
     * closed either way.
     */
    private void showGpsUnavailable() {
        Toast.makeText(this, R.string.msg_not_avail, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Bound from the layout as the abort handler. Choosing no only dismisses the dialog, and yes
     * closes the screen without saving.
     */
    public void abort(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirmation);
        builder.setMessage(R.string.abort_save);
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected String[] getRequiredPermissions() {
        return LOCATION_PERMISSIONS;
    }

    /**
     * Without the location permission the screen is closed before any layout or network setup
     * happens.
     */
    @Override
    protected void onPermissionDenied() {
        Toast.makeText(this, R.string.msg_no_perm, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onPermissionsGranted(Bundle savedInstanceState) {

        setContentView(R.layout.selada_activity);

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.register_selada);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        latitudeView = findViewById(R.id.textViewLat);
        longitudeView = findViewById(R.id.textViewLon);

        // Inputs
        showSwitch = findViewById(R.id.switchRegisterSelada);
        shopNameInput = findViewById(R.id.editTextShopName);
        shopAddressInput = findViewById(R.id.editTextShopAddress);
        shopDescInput = findViewById(R.id.editTextShopDesc);
        currencyInput = findViewById(R.id.editTextCurrency);
        whatsAppInput = findViewById(R.id.editTextWhatsApp);
        smsInput = findViewById(R.id.editTextSmsNumber);
        phoneInput = findViewById(R.id.editTextPhoneNumber);
        //Buttons
        abortButton = findViewById(R.id.buttonAbort);
        saveButton = findViewById(R.id.buttonSave);
        updateGpsButton = findViewById(R.id.buttonUpdateGPS);
        //Progress Bar and others
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        messageView = findViewById(R.id.textViewMessage);
        messageView.setVisibility(View.GONE);
        contentScroll = findViewById(R.id.scrollView);
        contentScroll.setVisibility(View.GONE);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // A missing or anonymous user gets only a toast. The screen stays with the spinner showing
        // and the form hidden, and apiService remains unset.
        if (currentUser != null && !currentUser.isAnonymous()) {
            if (savedInstanceState != null) {
                // Restores the flag so a recreated screen does not start a second settings check
                // while a resolution is in progress.
                inResolution = savedInstanceState.getBoolean("inResolution", false);
            }

            // setup client retrofit service
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // Level NONE makes the interceptor pass requests through without logging anything.
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(logging);
            // Setup basic timeout 30 seconds
            httpClient.writeTimeout(30, TimeUnit.SECONDS);
            httpClient.connectTimeout(30, TimeUnit.SECONDS);
            httpClient.readTimeout(30, TimeUnit.SECONDS);

            // baseUrl comes from PrintUtils.serverUrl; Retrofit requires it to end with a slash.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(PrintUtils.serverUrl)
                    .client(httpClient.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            apiService = retrofit.create(ApiService.class);

            // Get Firebase Token
            currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        // The device language is sent so the server can localise the messages it
                        // returns, which are shown as-is below.
                        String lang = Locale.getDefault().getLanguage();
                        // A successful task with a null result shows a toast but leaves the
                        // spinner visible and the form hidden.
                        if (task.getResult() == null) {
                            Toast.makeText(RegisterSeladaActivity.this, R.string.error_get_web_token, Toast.LENGTH_LONG).show();
                        } else {
                            idToken = task.getResult().getToken();
                            FirebaseMessaging.getInstance().getToken()
                                    .addOnCompleteListener(new OnCompleteListener<String>() {
                                              @Override
                                              public void onComplete(Task<String> task) {
                                                  if (!task.isSuccessful()) {
                                                      Toast.makeText(RegisterSeladaActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                                                  } else {
                                                      // A null messaging token is treated like a failed
                                                      // fetch.
                                                      if (task.getResult() != null) {
                                                          fcmToken = task.getResult();
                                                          shopCall = apiService.getShopDetail(idToken, fcmToken, lang);
                                                          shopCall.enqueue(new Callback<ShopProfile>() {
                                                              @Override
                                                              public void onResponse(Call<ShopProfile> call, Response<ShopProfile> response) {
                                                                  progressBar.setVisibility(View.GONE);
                                                                  // A null body covers HTTP error codes as well as
                                                                  // empty replies, since Retrofit leaves body null for
                                                                  // non-2xx responses.
                                                                  if (response.body() == null) {
                                                                      contentScroll.setVisibility(View.GONE);
                                                                      messageView.setVisibility(View.VISIBLE);
                                                                      messageView.setText(R.string.error_get_shop_detail);
                                                                      return;
                                                                  }

                                                                  ShopProfile shopProfile = response.body();
                                                                  // Any status other than 1 counts as a server-side
                                                                  // refusal. The server's own message replaces the
                                                                  // form, so the user cannot edit.
                                                                  if (shopProfile.getStatus() != 1) {
                                                                      contentScroll.setVisibility(View.GONE);
                                                                      messageView.setVisibility(View.VISIBLE);
                                                                      messageView.setText(shopProfile.getMessage());
                                                                      return;
                                                                  }

                                                                  contentScroll.setVisibility(View.VISIBLE);
                                                                  messageView.setVisibility(View.GONE);

                                                                  // Only 0 means hidden; any other value checks the
                                                                  // switch.
                                                                  if (shopProfile.getIsShown() == 0) {
                                                                      showSwitch.setChecked(false);
                                                                  } else {
                                                                      showSwitch.setChecked(true);
                                                                  }

                                                                  // Empty or null server values for name, address,
                                                                  // currency and WhatsApp fall back to locally stored
                                                                  // settings, so a first registration is prefilled.
                                                                  // For example, a shop with no name on the server
                                                                  // shows the shop_name preference. WhatsApp falls
                                                                  // back to the shop_phone key.
                                                                  String shopName = "";
                                                                  if (shopProfile.getShopName() == null || shopProfile.getShopName().length() == 0) {
                                                                      shopName = prefs.getString("shop_name", "");
                                                                  } else {
                                                                      shopName = shopProfile.getShopName();
                                                                  }

                                                                  String shopAddress = "";
                                                                  if (shopProfile.getShopAddress() == null || shopProfile.getShopAddress().length() == 0) {
                                                                      shopAddress = prefs.getString("shop_address", "");
                                                                  } else {
                                                                      shopAddress = shopProfile.getShopAddress();
                                                                  }

                                                                  String currencyCode = "";
                                                                  if (shopProfile.getCurrency() == null || shopProfile.getCurrency().length() == 0) {
                                                                      currencyCode = prefs.getString("currency", "");
                                                                  } else {
                                                                      currencyCode = shopProfile.getCurrency();
                                                                  }

                                                                  String whatsApp = "";
                                                                  if (shopProfile.getWhatsApp() == null || shopProfile.getWhatsApp().length() == 0) {
                                                                      whatsApp = prefs.getString("shop_phone", "");
                                                                  } else {
                                                                      whatsApp = shopProfile.getWhatsApp();
                                                                  }

                                                                  shopNameInput.setText(shopName);
                                                                  shopAddressInput.setText(shopAddress);
                                                                  // Description, SMS and phone have no local fallback
                                                                  // and are shown exactly as the server sends them.
                                                                  shopDescInput.setText(shopProfile.getShopDesc());
                                                                  currencyInput.setText(currencyCode);
                                                                  whatsAppInput.setText(whatsApp);
                                                                  smsInput.setText(shopProfile.getSmsNumber());
                                                                  phoneInput.setText(shopProfile.getPhoneNumber());

                                                                  // The coordinates are written as text; a shop
                                                                  // without a stored position shows zeros, which save
                                                                  // rejects until Update GPS is used.
                                                                  latitudeView.setText(String.valueOf(shopProfile.getLatitude()));
                                                                  longitudeView.setText(String.valueOf(shopProfile.getLongitude()));
                                                              }

                                                              @Override
                                                              public void onFailure(Call<ShopProfile> call, Throwable t) {
                                                                  // A transport failure, such as a timeout or a
                                                                  // cancel, replaces the form with the exception's
                                                                  // message.
                                                                  progressBar.setVisibility(View.GONE);
                                                                  contentScroll.setVisibility(View.GONE);
                                                                  messageView.setVisibility(View.VISIBLE);
                                                                  messageView.setText(t.getLocalizedMessage());
                                                              }
                                                          });
                                                      } else {
                                                          Toast.makeText(RegisterSeladaActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                                                      }
                                                  }
                                              }
                                          }
                                    );
                        }
                    } else {
                        // A failed ID-token refresh hides the spinner and shows the error message
                        // in place of the form.
                        progressBar.setVisibility(View.GONE);
                        contentScroll.setVisibility(View.GONE);
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(R.string.error_get_token);
                    }
                }
            });

            showSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                }
            });
        } else {
            Toast.makeText(this, R.string.something_wrong_relogin, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clears inResolution in both cases, so the next Update GPS press checks the settings
        // again. Accepting only tells the user to press Update GPS; no fix is requested
        // automatically. Declining closes the screen.
        if (requestCode == 61124) {
            inResolution = false;
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, R.string.touch_update_gps, Toast.LENGTH_LONG).show();
            } else {
                showGpsUnavailable();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar up arrow simply closes this screen.
            case android.R.id.home:

                finish();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onPermissionsGranted under the same key.
        outState.putBoolean("inResolution", inResolution);
    }

    @Override
    protected void onStop() {
        // locationClient is created only on the first Update GPS press, so it is null if that
        // button was never used. A request still waiting ends here with its busy state, so on
        // return Update GPS can be pressed again; a save keeps its spinner.
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
            if (!updateGpsButton.isEnabled()) {
                progressBar.setVisibility(View.GONE);
                saveButton.setEnabled(true);
                updateGpsButton.setEnabled(true);
            }
        }
        // The field is set again on the next requestLocationUpdates, so clearing it only drops the
        // stale request.
        locationRequest = null;

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // the profile load is dropped with the screen; a save runs on so its answer is still shown
        if (shopCall != null) {
            shopCall.cancel();
        }
        super.onDestroy();
    }

    /**
     * Bound from the layout as the save handler. Checks run in order: location, name, address,
     * currency, at least one contact number, then the length of each number. The first failing
     * check reports and stops, and nothing reaches the server until the confirmation dialog is
     * accepted.
     */
    public void save(View v) {
        // String.valueOf(0.0) gives 0.0; the 0 and 0,0 forms catch other zero spellings. Either
        // coordinate being zero counts as not yet located.
        if (latitudeView.getText().toString().equalsIgnoreCase("0") ||
                longitudeView.getText().toString().equalsIgnoreCase("0") ||
                latitudeView.getText().toString().equalsIgnoreCase("0.0") ||
                longitudeView.getText().toString().equalsIgnoreCase("0.0") ||
                latitudeView.getText().toString().equalsIgnoreCase("0,0") ||
                longitudeView.getText().toString().equalsIgnoreCase("0,0")) {
            Toast.makeText(this, R.string.location_is_not_updated, Toast.LENGTH_LONG).show();
            return;
        }

        if (shopNameInput.getText().toString().isEmpty()) {
            shopNameInput.setError(getString(R.string.cant_empty));
            return;
        }

        if (shopNameInput.getText().toString().isEmpty()) {
            shopNameInput.setError(getString(R.string.cant_empty));
            return;
        }

        if (shopAddressInput.getText().toString().isEmpty()) {
            shopAddressInput.setError(getString(R.string.cant_empty));
            return;
        }

        if (currencyInput.getText().toString().isEmpty()) {
            currencyInput.setError(getString(R.string.cant_empty));
            return;
        }

        // At least one of WhatsApp, phone or SMS must be filled; the other two may stay empty.
        if (whatsAppInput.getText().toString().isEmpty()
                && phoneInput.getText().toString().isEmpty()
                && smsInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.fill_minimum_one, Toast.LENGTH_LONG).show();
            return;
        }

        // Length is measured on the raw text before normalizePhoneNumber. For example, 12345 is
        // rejected while 123456 passes, and spaces and dashes count towards the length.
        if (!whatsAppInput.getText().toString().isEmpty() && whatsAppInput.getText().toString().length() <= 5) {
            Toast.makeText(this, R.string.number_too_short, Toast.LENGTH_LONG).show();
            return;
        }

        if (!phoneInput.getText().toString().isEmpty() && phoneInput.getText().toString().length() <= 5) {
            Toast.makeText(this, R.string.number_too_short, Toast.LENGTH_LONG).show();
            return;
        }

        if (!smsInput.getText().toString().isEmpty() && smsInput.getText().toString().length() <= 5) {
            Toast.makeText(this, R.string.number_too_short, Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirmation);
        // The dialog text follows the switch, so the user confirms whether the shop will be listed
        // or hidden.
        if (showSwitch.isChecked()) {
            builder.setMessage(R.string.confirm_show_selada);
        } else {
            builder.setMessage(R.string.confirm_not_show_selada);
        }

        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only the spinner marks a running save; Save stays enabled, so a second press can
                // start another upload.
                progressBar.setVisibility(View.VISIBLE);
                // The token chain mirrors the one used for loading, so each save carries freshly
                // refreshed ID and messaging tokens. Every failure branch hides the spinner
                // itself, because no later callback would do it.
                currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String lang = Locale.getDefault().getLanguage();
                            if (task.getResult() == null) {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(RegisterSeladaActivity.this, R.string.error_get_token, Toast.LENGTH_LONG).show();
                            } else {
                                idToken = task.getResult().getToken();
                                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                                          @Override
                                          public void onComplete(Task<String> task) {
                                              if (!task.isSuccessful()) {
                                                  progressBar.setVisibility(View.GONE);
                                                  Toast.makeText(RegisterSeladaActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                                              } else {
                                                  if (task.getResult() == null) {
                                                      progressBar.setVisibility(View.GONE);
                                                      Toast.makeText(RegisterSeladaActivity.this, R.string.error_get_message_token, Toast.LENGTH_LONG).show();
                                                  } else {
                                                      fcmToken = task.getResult();
                                                      // The request object carries the tokens and language
                                                      // in its own fields rather than as separate call
                                                      // arguments, unlike getShopDetail.
                                                      ShopProfile shopProfile = new ShopProfile();
                                                      shopProfile.setFcmid(fcmToken);
                                                      shopProfile.setJwt(idToken);
                                                      shopProfile.setLang(lang);

                                                      if (showSwitch.isChecked()) {
                                                          shopProfile.setIsShown(1);
                                                      } else {
                                                          shopProfile.setIsShown(0);
                                                      }

                                                      // Parses the text the location callback or the
                                                      // profile load wrote. The earlier zero check has
                                                      // already rejected an unlocated shop.
                                                      shopProfile.setLatitude(Double.valueOf(latitudeView.getText().toString()));
                                                      shopProfile.setLongitude(Double.valueOf(longitudeView.getText().toString()));
                                                      shopProfile.setShopName(shopNameInput.getText().toString());
                                                      shopProfile.setShopAddress(shopAddressInput.getText().toString());
                                                      shopProfile.setShopDesc(shopDescInput.getText().toString());
                                                      shopProfile.setCurrency(currencyInput.getText().toString());

                                                      // Empty contact fields are left unset on the request
                                                      // instead of being sent as empty strings.
                                                      if (!whatsAppInput.getText().toString().isEmpty()) {
                                                          shopProfile.setWhatsApp(normalizePhoneNumber(whatsAppInput.getText().toString()));
                                                      }

                                                      if (!smsInput.getText().toString().isEmpty()) {
                                                          shopProfile.setSmsNumber(normalizePhoneNumber(smsInput.getText().toString()));
                                                      }

                                                      if (!phoneInput.getText().toString().isEmpty()) {
                                                          shopProfile.setPhoneNumber(normalizePhoneNumber(phoneInput.getText().toString()));
                                                      }

                                                      // Stored in saveCall, which onDestroy does not
                                                      // cancel, so the response toast can still appear
                                                      // after the screen closes.
                                                      saveCall = apiService.updateShopDetail(shopProfile);
                                                      saveCall.enqueue(new Callback<ReceiveResponse>() {
                                                          @Override
                                                          public void onResponse(Call<ReceiveResponse> call, Response<ReceiveResponse> response) {
                                                              progressBar.setVisibility(View.GONE);
                                                              // A null body, for example from an HTTP error
                                                              // status, shows a fixed failure text; otherwise the
                                                              // server's message is shown whether or not the
                                                              // update took effect.
                                                              if (response.body() == null) {
                                                                  Toast.makeText(RegisterSeladaActivity.this, "Gagal update", Toast.LENGTH_LONG).show();
                                                              } else {
                                                                  ReceiveResponse receiveResponse = response.body();
                                                                  Toast.makeText(RegisterSeladaActivity.this, receiveResponse.getMessage(), Toast.LENGTH_LONG).show();
                                                              }
                                                          }

                                                          @Override
                                                          public void onFailure(Call<ReceiveResponse> call, Throwable t) {
                                                              progressBar.setVisibility(View.GONE);
                                                              Toast.makeText(RegisterSeladaActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                          }
                                                      });
                                                  }
                                              }

                                          }
                                      }
                                );
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(RegisterSeladaActivity.this, R.string.error_get_token, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        builder.show();
    }

    /**
     * Bound from the layout as the Update GPS handler. The first press, or any press after the
     * resolution result has cleared inResolution, checks the settings through the SettingsClient.
     * Later presses request a fix immediately.
     */
    public void updateGPS(View view) {
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        if (!inResolution) {
            inResolution = true;
            // This local request uses default settings and only describes what the settings check
            // should verify. It shadows the field that requestLocationUpdates later fills.
            LocationRequest locationRequest = LocationRequest.create();
            LocationSettingsRequest locationSettingsRequest =
                    new LocationSettingsRequest.Builder()
                            .addLocationRequest(locationRequest)
                            .build();

            SettingsClient client = LocationServices.getSettingsClient(this);
            client.checkLocationSettings(locationSettingsRequest)
                    .addOnCompleteListener(this::checkLocationSettings);
        } else {
            requestLocationUpdates();
        }
    }
}
