/*
 * Lists, adds and deletes the online-shop pictures of one item on the server, for a signed-in
 * user. onCreate checks the extras and the user, then builds the Retrofit service and runs the
 * first load. Each load refills the shared pictures list, and showPictures rebuilds the rows from
 * that list. Adding a picture goes through a picker result, and deleting goes through a
 * confirmation dialog. Both get a freshly refreshed Firebase ID token first and send it with the
 * request, and both end in resultCallback, which reloads the list after any server reply.
 */
package com.solnotra.mesinkasir;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.solnotra.mesinkasir.model.ProductImage;
import com.solnotra.mesinkasir.model.ProductImageInfo;
import com.solnotra.mesinkasir.model.ProductPictureResponse;
import com.solnotra.mesinkasir.model.ReceiveResponse;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The online-shop pictures of one item (extras email, item_code, item_name): lists them
 * (getPicture), adds one picked with ACTION_GET_CONTENT (uploadImage) and deletes one
 * (deleteImage). Each picture is kept as a map under PrintUtils.pictureUrlKey/pictureNumberKey.
 */
public class PicturesSeladaActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult uses to pick out the picker's answer from other results.
     */
    private static final int PICK_PICTURE = 1;

    private String email;
    private String itemCode;
    private FirebaseUser currentUser;
    private ApiService apiService;
    /**
     * Holds one map per picture, with the image URL and the server's picture number as a string.
     * It is rebuilt on every successful load and read only by showPictures.
     */
    private ArrayList<HashMap<String, String>> pictures = new ArrayList<>();

    private LinearLayout pictureList;
    private ProgressBar progressBar;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pictures_selada_activity);
        email = getIntent().getStringExtra("email");
        itemCode = getIntent().getStringExtra("item_code");
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("item_name"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        pictureList = findViewById(R.id.layoutPictures);
        progressBar = findViewById(R.id.progressBar);
        messageView = findViewById(R.id.textViewMessage);

        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Leaving here comes before apiService is built, so no request is ever sent without a
        // user, an email and an item code.
        if (currentUser == null || email == null || itemCode == null) {
            Toast.makeText(this, R.string.login_first, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);
        // Uploads carry a whole picture, so writes and reads get 60 seconds against 30 for
        // connecting.
        httpClient.writeTimeout(60, TimeUnit.SECONDS);
        httpClient.connectTimeout(30, TimeUnit.SECONDS);
        httpClient.readTimeout(60, TimeUnit.SECONDS);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PrintUtils.serverUrl)
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);
        loadPictures();
    }

    /**
     * The progress bar shows until the callback runs, and every branch of the callback hides it
     * again.
     */
    private void loadPictures() {
        progressBar.setVisibility(View.VISIBLE);
        apiService.getPicture(email, itemCode).enqueue(new Callback<ProductPictureResponse>() {
            @Override
            public void onResponse(Call<ProductPictureResponse> call, Response<ProductPictureResponse> response) {
                progressBar.setVisibility(View.GONE);
                // With no body the old list and rows stay on screen, and only the error text
                // changes.
                if (response.body() == null) {
                    messageView.setText(R.string.error_get_data);
                    return;
                }
                messageView.setText(response.body().getMessage());
                // Clearing before refilling makes a reload replace the list rather than append to
                // it. A null picture array leaves the list empty, so no rows are shown.
                pictures.clear();
                if (response.body().getProductPictures() != null) {
                    for (ProductImageInfo info : response.body().getProductPictures()) {
                        HashMap<String, String> picture = new HashMap<>();
                        picture.put(PrintUtils.pictureUrlKey, info.getImageProductFilePath());
                        picture.put(PrintUtils.pictureNumberKey, String.valueOf(info.getNumPicture()));
                        pictures.add(picture);
                    }
                }
                showPictures();
            }

            @Override
            public void onFailure(Call<ProductPictureResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                messageView.setText(t.getLocalizedMessage());
            }
        });
    }

    private void showPictures() {
        // Rows are rebuilt from scratch each time, so a deleted picture's row disappears after the
        // reload.
        pictureList.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (HashMap<String, String> picture : pictures) {
            View row = inflater.inflate(R.layout.picture_selada_row, pictureList, false);
            // The server's picture number, not the row position, names the picture to delete. It
            // is captured as final for the button's listener.
            final int number = Integer.parseInt(picture.get(PrintUtils.pictureNumberKey));
            ((TextView) row.findViewById(R.id.textViewNumber)).setText(getString(R.string.picture_number, number));
            Picasso.get().load(picture.get(PrintUtils.pictureUrlKey)).into((ImageView) row.findViewById(R.id.imageViewPicture));
            Button deleteButton = row.findViewById(R.id.buttonDelete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(number);
                }
            });
            pictureList.addView(row);
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It asks for any image content, and the
     * answer comes back in onActivityResult under PICK_PICTURE.
     */
    public void addPicture(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a result without a URI returns before the
        // progress bar is shown, so nothing is left spinning.
        if (requestCode != PICK_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        progressBar.setVisibility(View.VISIBLE);
        // Passing true forces Firebase to refresh the ID token, so the upload carries a token that
        // has not expired. A failed refresh is reported as a toast and stops the upload.
        currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (!task.isSuccessful() || task.getResult() == null) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(PicturesSeladaActivity.this, R.string.error_get_token, Toast.LENGTH_LONG).show();
                    return;
                }
                // Picture number 0: the server gives the next free number
                try {
                    // The chosen picture's URI is passed as a string, and the context lets
                    // ProductImage read the picture. It throws IOException when it cannot.
                    ProductImage image = new ProductImage(task.getResult().getToken(), itemCode,
                            data.getData().toString(), 0, PicturesSeladaActivity.this);
                    apiService.uploadImage(image).enqueue(resultCallback);
                } catch (IOException e) {
                    // an unreadable picture is not sent
                    resultCallback.onFailure(null, e);
                }
            }
        });
    }

    /**
     * The deletion runs only after "yes", and "no" just closes the dialog. The number is the one
     * shown on the row.
     */
    private void confirmDelete(final int number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirmation);
        builder.setMessage(R.string.confirm_delete_picture);
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressBar.setVisibility(View.VISIBLE);
                currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> task) {
                        if (!task.isSuccessful() || task.getResult() == null) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(PicturesSeladaActivity.this, R.string.error_get_token, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The delete uses the same token refresh and the same callback as an
                        // upload, so both end the same way.
                        apiService.deleteImage(task.getResult().getToken(), itemCode, number).enqueue(resultCallback);
                    }
                });
            }
        });
        builder.show();
    }

    /** Upload and delete answer alike: the server's message, then the list again. */
    private final Callback<ReceiveResponse> resultCallback = new Callback<ReceiveResponse>() {
        @Override
        public void onResponse(Call<ReceiveResponse> call, Response<ReceiveResponse> response) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(PicturesSeladaActivity.this, response.body() == null
                    ? getString(R.string.error_get_data) : response.body().getMessage(), Toast.LENGTH_LONG).show();
            // The list is reloaded after any reply, even a null body, so the rows match the
            // server's current state. A network failure in onFailure does not reload.
            loadPictures();
        }

        @Override
        public void onFailure(Call<ReceiveResponse> call, Throwable t) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(PicturesSeladaActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
