/*
 * Turns each incoming data payload into a row in the sent-pulsa table through the content
 * provider, then repeats the same fields as a broadcast intent, and posts a notification only in
 * the branch the existing comment describes. A new token string passed to onNewToken goes through
 * updateFcmToken, which waits for getIdToken(true) on the signed-in user and posts a ClientRequest tagged
 * "SETFCM" through Retrofit. raiseNotification creates the channel on Android O and later, and
 * builds a notification that reopens MainActivity with the productType extra. The only state
 * shared between calls is the constant notification id.
 */
package com.solnotra.mesinkasir;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solnotra.mesinkasir.model.ClientRequest;
import com.solnotra.mesinkasir.model.ReceiveResponse;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Every notification uses this one id, so NotificationManager.notify replaces the previous
     * notification instead of stacking a new one.
     */
    private static int notificationId = 9386;

    /**
     * productType must not be null, because equalsIgnoreCase is called on it; message is used both
     * as the text passed to setContentText and as the big text.
     */
    private void raiseNotification(String message, String productType) {
        String title = getString(R.string.app_name);

        // The title falls back to the app name, so "11" gives "Isi Saldo", "12" gives "Saldo
        // Bertambah", and any other value such as "10" keeps the app name.
        if (productType.equalsIgnoreCase("11"))
            title = "Isi Saldo";
        else if (productType.equalsIgnoreCase("12"))
            title = "Saldo Bertambah";

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26, so older devices skip straight to the
        // builder; creating a channel whose id already exists does not reset settings the user has
        // changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "CashTer";
            String channelName = "CashTerName";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription("Cash Register Channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The channel id passed here must match the "CashTer" id created above, or the
        // notification has no channel on API 26 and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "CashTer");
        notificationBuilder
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already at the top of the task
        // instead of starting a second copy, and productType travels to it as an extra.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("productType", productType);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
        // The notification is posted with the same fixed id every time, so only the latest message
        // stays visible.
        notificationManager.notify(notificationId, bigTextStyle.bigText(message).build());
    }

    /**
     * Does nothing when mAuth.getCurrentUser() returns null, and sends nothing unless the task succeeds and its
     * result is not null.
     */
    private void updateFcmToken(String newToken) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        if (currentUser != null) {
            currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult() == null)
                            return;
                        // The value taken from the task result is sent as the jwt of the request,
                        // paired with the new token.
                        String jwt = task.getResult().getToken();
                        ClientRequest req = new ClientRequest(jwt, newToken, "SETFCM");

                        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

                        // A new client and Retrofit instance is built on every call; no instance
                        // is shared between calls.
                        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(logging).build();

                        Retrofit retrofit = new Retrofit.Builder()
                                .baseUrl(PrintUtils.serverUrl)
                                .client(client)
                                .addConverterFactory(GsonConverterFactory.create()).build();

                        retrofit.create(ApiService.class).postPulsaRecord(req).enqueue(new Callback<ReceiveResponse>() {
                            @Override
                            public void onResponse(Call<ReceiveResponse> call, Response<ReceiveResponse> response) {
                                Log.d("CashRegister", "Success send new FCMID");
                            }

                            @Override
                            public void onFailure(Call<ReceiveResponse> call, Throwable t) {

                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The value of getFrom() is only logged; nothing else in this method uses it.
        Log.d(getClass().getSimpleName(), "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(getClass().getSimpleName(), "Message data payload: " + remoteMessage.getData());

            // A key missing from the payload gives null, and that null is stored in the row and
            // the extras as it is. The "message" key is kept in the variable message and written to
            // the message column.
            String email = remoteMessage.getData().get("email");
            String idRecv = remoteMessage.getData().get("idRecv");
            String idSent = remoteMessage.getData().get("idSent");
            String dateSent = remoteMessage.getData().get("dateSent");
            String productType = remoteMessage.getData().get("productType");
            String message = remoteMessage.getData().get("message");
            String reply = remoteMessage.getData().get("reply");
            String additional = remoteMessage.getData().get("additional");
            String buyPrice = remoteMessage.getData().get("buyPrice");

            ContentValues values = new ContentValues();
            // idSent becomes the row's _id, and dateSent is stored as date_insert.
            values.put("_id", idSent);
            values.put("date_insert", dateSent);
            values.put("id_recv", idRecv);
            values.put("email", email);
            values.put("message", message);
            values.put("reply", reply);
            values.put("additional", additional);
            values.put("buy_price", buyPrice);
            values.put("product_type", productType);

            // The row is inserted before the broadcast, so it is saved whether or not a receiver
            // handles the intent.
            getContentResolver().insert(ItemProvider.Contract.pulsaSentUri, values);

            // Receivers must filter on this exact action string. The extras use the payload's key
            // names, except buyPrice, which is sent as "buy_price".
            Intent intent = new Intent();
            intent.setAction("com.solnotra.mesinkasir.MyFirebaseMessagingService.BROADCAST");
            intent.putExtra("email", email);
            intent.putExtra("idRecv", idRecv);
            intent.putExtra("idSent", idSent);
            intent.putExtra("dateSent", dateSent);

            intent.putExtra("productType", productType);
            intent.putExtra("reply", reply);
            intent.putExtra("message", message);
            intent.putExtra("additional", additional);
            intent.putExtra("buy_price", buyPrice);

            // Notify only when no local receiver took the broadcast.
            if (!LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
                Log.d(getClass().getSimpleName(), "raiseNotification");
                // The notification shows the reply field, not message, and productType picks its
                // title.
                raiseNotification(reply, productType);
            }
        }
    }

    /**
     * The new token string is passed on unchanged to updateFcmToken.
     */
    @Override
    public void onNewToken(String token) {
        updateFcmToken(token);
    }
}
