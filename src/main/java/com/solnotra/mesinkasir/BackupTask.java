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

/**
 * Uploads the database file "mesinkasir.db" as a multipart backup and records the outcome in
 * preferences.
 */
public class BackupTask extends AsyncTask<Void, Void, String> {
    private SQLiteDatabase database;
    private int shopId;
    private String userCode;
    private String languageCode;
    private String deviceId;
    private File backupFile;
    private String appVersion;
    private String email;
    private String deviceModel;
    private BackupCallback callback;
    private boolean forceUpload;
    private Context context;

    public BackupTask(SQLiteDatabase database, File backupFile, int shopId, String userCode,
                      String email, String deviceId,
                      String deviceModel, String appVersion, boolean forceUpload, Context context){
        this.database = database;
        this.shopId = shopId;
        this.userCode = userCode;
        this.email = email;
        this.languageCode = Locale.getDefault().getLanguage();
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
        this.backupFile = backupFile;
        this.appVersion = appVersion;
        this.forceUpload = forceUpload;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String result = "";
        // is_backup is set to 1 after a failed or empty response and to 0 after success;
        // backup_message holds the last error.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BackupTask.this.context);
        try {
            // Reads the file by name, so the database and backupFile fields are not used for the
            // upload.
            File myFile = context.getDatabasePath("mesinkasir.db");
            RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), myFile);
            MultipartBody.Part body = MultipartBody.Part.createFormData("fileToUpload", myFile.getName(), requestFile);
            MediaType formType = MultipartBody.FORM;
            RequestBody lang = RequestBody.create(formType, languageCode);
            RequestBody deviceId = RequestBody.create(formType, this.deviceId);
            RequestBody deviceModel = RequestBody.create(formType, this.deviceModel);
            RequestBody appVersion = RequestBody.create(formType, this.appVersion);
            RequestBody shopId = RequestBody.create(formType, String.valueOf(this.shopId));
            RequestBody userCode = RequestBody.create(formType, this.userCode);
            RequestBody email = RequestBody.create(formType, this.email);

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            httpClient.addInterceptor(logging);

            // Long timeouts give a large file time to transfer; only the connect timeout is short.
            httpClient.writeTimeout(1500, TimeUnit.SECONDS);
            httpClient.connectTimeout(30, TimeUnit.SECONDS);
            httpClient.readTimeout(1500, TimeUnit.SECONDS);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(PrintUtils.serverUrl)
                    .client(httpClient.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            ApiService apiService = retrofit.create(ApiService.class);
            Call<ApiResponse> call = apiService.uploadBackup(lang, deviceId, deviceModel, appVersion, shopId, userCode, email, body);
            // A synchronous call is acceptable here because this runs on the background thread.
            Response<ApiResponse> response = call.execute();
            ApiResponse data = response.body();
            if (data == null) {
                result = "Response is null";
                pref.edit().putString("backup_message", result).apply();
                pref.edit().putInt("is_backup", 1).apply();
            } else {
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
            result = e.getLocalizedMessage();
            pref.edit().putString("backup_message", result).apply();
            pref.edit().putInt("is_backup", 1).apply();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The callback is optional and is called on the main thread.
        if(result != null && callback != null){
            callback.onResult(result);
        }

    }

    public void setCallback(BackupCallback callback){
        this.callback = callback;
    }
}
