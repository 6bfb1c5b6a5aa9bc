/*
 * Uploads the app's SQLite database file to the server as a multipart form on a background thread
 * and records the outcome in the default shared preferences. The constructor captures the shop
 * details, date range, mode, token and the device language. doInBackground builds the form parts,
 * sends them through a Retrofit ApiService with a blocking call, and writes backup_message and
 * is_backup. onPostExecute then hands the result text to the callback, which is reached only if
 * setCallback ran before the task finished.
 */
package com.solnotra.mesinkasir;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.solnotra.mesinkasir.model.ApiResponse;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BackupTask extends AsyncTask<Void, Void, String> {
    private SQLiteDatabase database;
    private int backupMode;
    private String startDate;
    private String languageCode;
    private String shopName;
    private File backupFile;
    private String jwt;
    private String endDate;
    private String shopAddress;
    private BackupCallback callback;
    private boolean enableReload;
    private Context context;

    public BackupTask(SQLiteDatabase database, File backupFile, int backupMode, String startDate,
                      String endDate, String shopName,
                      String shopAddress, String jwt, boolean enableReload, Context context){
        this.database = database;
        this.backupMode = backupMode;
        this.startDate = startDate;
        this.endDate = endDate;
        // Read once here, so the language sent is the one in effect when the task is built, not
        // when it runs.
        this.languageCode = Locale.getDefault().getLanguage();
        this.shopName = shopName;
        this.shopAddress = shopAddress;
        this.backupFile = backupFile;
        this.jwt = jwt;
        this.enableReload = enableReload;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String result = "";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BackupTask.this.context);
        try {
            // The file sent is the one at the context's database path for this name, and its name
            // becomes the file name of the fileToUpload part.
            File myFile = context.getDatabasePath("mesinkasir.db");
            RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), myFile);
            MultipartBody.Part body = MultipartBody.Part.createFormData("fileToUpload", myFile.getName(), requestFile);
            MediaType formType = MultipartBody.FORM;
            // Each text field becomes its own form part; the mode is sent as its decimal string.
            RequestBody lang = RequestBody.create(formType, languageCode);
            RequestBody shopName = RequestBody.create(formType, this.shopName);
            RequestBody shopAddress = RequestBody.create(formType, this.shopAddress);
            RequestBody jwt = RequestBody.create(formType, this.jwt);
            RequestBody backupMode = RequestBody.create(formType, String.valueOf(this.backupMode));
            RequestBody startDate = RequestBody.create(formType, this.startDate);
            RequestBody endDate = RequestBody.create(formType, this.endDate);

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            httpClient.addInterceptor(logging);

            // Read and write each allow 1500 seconds, which is 25 minutes, while a connection
            // attempt gives up after 30 seconds.
            httpClient.writeTimeout(1500, TimeUnit.SECONDS);
            httpClient.connectTimeout(30, TimeUnit.SECONDS);
            httpClient.readTimeout(1500, TimeUnit.SECONDS);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(PrintUtils.serverUrl)
                    .client(httpClient.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            ApiService apiService = retrofit.create(ApiService.class);
            Call<ApiResponse> call = apiService.uploadBackup(lang, shopName, shopAddress, jwt, backupMode, startDate, endDate, body);
            // execute() blocks this background thread until the reply arrives or a timeout throws,
            // and the catch blocks turn that into a stored failure.
            Response<ApiResponse> response = call.execute();
            ApiResponse data = response.body();
            // A null body, which Retrofit gives for a non-2xx reply, is treated as a failure with
            // a fixed message.
            if (data == null) {
                result = "Response is null";
                pref.edit().putString("backup_message", result).apply();
                pref.edit().putInt("is_backup", 1).apply();
            } else {
                // Status 1 is the only success: it clears backup_message and sets is_backup to 0.
                // Any other status stores the server's message and sets is_backup to 1.
                if (data.getStatus() == 1) {
                    result = data.getMessage();
                    pref.edit().putString("backup_message", "").apply();
                    pref.edit().putInt("is_backup", 0).apply();
                } else {
                    result = data.getMessage();
                    pref.edit().putString("backup_message", result).apply();
                    pref.edit().putInt("is_backup", 1).apply();
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            result = e.getLocalizedMessage();
            pref.edit().putString("backup_message", result).apply();
            pref.edit().putInt("is_backup", 1).apply();
        } catch (Exception e) {
            e.printStackTrace();
            // getLocalizedMessage can be null, and then onPostExecute skips the callback.
            result = e.getLocalizedMessage();
            pref.edit().putString("backup_message", result).apply();
            pref.edit().putInt("is_backup", 1).apply();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The callback is skipped when none was set or when the result is null.
        if(result != null && callback != null){
            callback.onResult(result);
        }

    }

    /**
     * Takes effect only if called before the task finishes, since onPostExecute reads this field
     * on the main thread.
     */
    public void setCallback(BackupCallback callback){
        this.callback = callback;
    }
}
