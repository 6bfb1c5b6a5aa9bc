/*
 * Turns each incoming data payload into a row in the sent-pulsa table through the content
 * provider, then repeats the same fields as a broadcast intent, and posts a notification only in
 * the branch the existing comment describes. A new token string passed to r goes through
 * updateFcmToken, which waits for W0(true) on the signed-in user and posts a ClientRequest tagged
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

import androidx.core.app.j;

import com.google.android.gms.tasks.c_2;
import com.google.android.gms.tasks.g_2;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.n;
import com.google.firebase.auth.p;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.solnotra.mesinkasir.model.ClientRequest;
import com.solnotra.mesinkasir.model.ReceiveResponse;

import h.h0.a;

import retrofit2.b_2;
import retrofit2.d_2;
import retrofit2.q;
import retrofit2.r;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Every notification uses this one id, so NotificationManager.notify replaces the previous
     * notification instead of stacking a new one.
     */
    private static int notificationId = 9386;

    /**
     * productType must not be null, because equalsIgnoreCase is called on it; message is used both
     * as the text passed to j and as the big text.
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
        j.e_2 notificationBuilder = new j.e_2(this, "CashTer");
        notificationBuilder
                .f(true)
                .l(-1)
                .k(title)
                .j(message)
                .u(R.mipmap.ic_launcher)
                .s(1);

        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already at the top of the task
        // instead of starting a second copy, and productType travels to it as an extra.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("productType", productType);
        notificationBuilder.i(PendingIntent.getActivity(this, 0, intent, 0));

        j.c_2 bigTextStyle = new j.c_2(notificationBuilder);
        // The notification is posted with the same fixed id every time, so only the latest message
        // stays visible.
        notificationManager.notify(notificationId, bigTextStyle.i(message).c());
    }

    /**
     * Does nothing when mAuth.f() returns null, and sends nothing unless the task succeeds and its
     * result is not null.
     */
    private void updateFcmToken(String newToken) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        n currentUser = mAuth.f();

        if (currentUser != null) {
            currentUser.W0(true).b(new c_2<p>() {
                @Override
                public void a(g_2<p> task) {
                    if (task.s()) {
                        if (task.o() == null)
                            return;
                        // The value taken from the task result is sent as the uid of the request,
                        // paired with the new token.
                        String uid = task.o().c();
                        ClientRequest req = new ClientRequest(uid, newToken, "SETFCM");

                        a logging = new a();
                        logging.e(a.a_2.BASIC);

                        // A new client and Retrofit instance is built on every call; no instance
                        // is shared between calls.
                        h.x client = new h.x.b_2().a(logging).b();

                        r retrofit = new r.b_2()
                                .b("https://api.cashier.example")
                                .f(client)
                                .a(retrofit2.u.a.a.f()).d();

                        retrofit.b(ApiService.class).sendRequest(req).E0(new d_2<ReceiveResponse>() {
                            @Override
                            public void a(b_2<ReceiveResponse> call, q<ReceiveResponse> response) {
                                Log.d("CashRegister", "Success send new FCMID");
                            }

                            @Override
                            public void b(b_2<ReceiveResponse> call, Throwable t) {

                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void p(com.google.firebase.messaging.v remoteMessage) {
        // The value of V0() is only logged; nothing else in this method uses it.
        Log.d(getClass().getSimpleName(), "From: " + remoteMessage.V0());

        // Check if message contains a data payload.
        if (remoteMessage.U0().size() > 0) {
            Log.d(getClass().getSimpleName(), "Message data payload: " + remoteMessage.U0());

            // A key missing from the payload gives null, and that null is stored in the row and
            // the extras as it is. The "message" key is kept in the variable phone and written to
            // the message column.
            String email = remoteMessage.U0().get("email");
            String idRecv = remoteMessage.U0().get("idRecv");
            String idSent = remoteMessage.U0().get("idSent");
            String dateSent = remoteMessage.U0().get("dateSent");
            String productType = remoteMessage.U0().get("productType");
            String phone = remoteMessage.U0().get("message");
            String reply = remoteMessage.U0().get("reply");
            String additional = remoteMessage.U0().get("additional");
            String buyPrice = remoteMessage.U0().get("buyPrice");

            ContentValues values = new ContentValues();
            // idSent becomes the row's _id, and dateSent is stored as date_insert.
            values.put("_id", idSent);
            values.put("date_insert", dateSent);
            values.put("id_recv", idRecv);
            values.put("email", email);
            values.put("message", phone);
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
            intent.putExtra("message", phone);
            intent.putExtra("additional", additional);
            intent.putExtra("buy_price", buyPrice);

            // Notify only when no local receiver took the broadcast.
            if (!c.p.a.a.b(this).d(intent)) {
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
    public void r(String s) {
        updateFcmToken(s);
    }
}
