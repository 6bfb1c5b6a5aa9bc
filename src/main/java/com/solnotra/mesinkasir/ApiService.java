/*
 * Declares the Retrofit HTTP endpoints the app calls on its server: pulsa products, prices,
 * purchase records and status, shop profile and subscription details, report backup and restore,
 * email viewers, FAQ questions and product pictures. Retrofit builds the implementation at
 * runtime, and each method returns a Call, so no request is sent until the caller executes or
 * enqueues it. Many endpoints identify the user by a jwt query parameter. Most others pass plain
 * query values, while updateShopDetail, postPulsaRecord and uploadImage send an object body
 * through the Retrofit instance's converter.
 */
package com.solnotra.mesinkasir;

import com.solnotra.mesinkasir.model.AccountStatus;
import com.solnotra.mesinkasir.model.ApiResponse;
import com.solnotra.mesinkasir.model.BankListResponse;
import com.solnotra.mesinkasir.model.ClientRequest;
import com.solnotra.mesinkasir.model.CountryInfo;
import com.solnotra.mesinkasir.model.MessageResponse;
import com.solnotra.mesinkasir.model.ProductImage;
import com.solnotra.mesinkasir.model.ProductItem;
import com.solnotra.mesinkasir.model.ProductPictureResponse;
import com.solnotra.mesinkasir.model.ProductPriceListResponse;
import com.solnotra.mesinkasir.model.ReceiveResponse;
import com.solnotra.mesinkasir.model.ReportSummary;
import com.solnotra.mesinkasir.model.SecurityQuestionList;
import com.solnotra.mesinkasir.model.ShopProfile;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiService {
    /* buy pulsa api */
    @GET("apps/mesinkasir/pulsa/get_products.php")
    Call<ArrayList<ProductItem>> getProducts();

    @GET("apps/mesinkasir/pulsa/get_my_shop.php")
    Call<AccountStatus> getMyShop(@Query("jwt") String jwt, @Query("fcmId") String fcmId, @Query("limit") int limit);

    /**
     * The leading slash, shared with deleteImage and uploadImage, makes this path resolve from the
     * host root and ignore any path segment in the base URL, unlike the other endpoints.
     */
    @GET("/apps/selada/get_picture.php")
    Call<ProductPictureResponse>getPicture(@Query("email") String email, @Query("itemCode") String code);

    /**
     * Every value goes in the query string, so sku_details must already be a String before the
     * call, and payment_method is sent as the decimal text of the int.
     */
    @GET("apps/mesinkasir/pulsa/update_subs_info.php")
    Call<ApiResponse> updateSubsInfo(@Query("jwt") String jwt, @Query("fcmId") String fcmId, @Query("lang") String lang, @Query("sku") String sku, @Query("subs_period") String period, @Query("payment_method") int payMethod, @Query("sku_details") String skuDetail);

    @GET("apps/mesinkasir/get_pulsa_bank.php")
    Call<BankListResponse> getPulsaBank();

    @Multipart
    @POST("apps/cashter_report/upload_backup.php")
    Call<ApiResponse> uploadBackup(@Part("lang") RequestBody lang,
                                     @Part("shopName") RequestBody shopName,
                                     @Part("shopAddress") RequestBody shopAddress,
                                     @Part("jwt") RequestBody jwt,
                                     @Part("backupMode") RequestBody backupMode,
                                     @Part("startDate") RequestBody startDate,
                                     @Part("endDate") RequestBody endDate,
                                     @Part MultipartBody.Part backup);

    @POST("apps/mesinkasir/pulsa/update_shop_detail.php")
    Call<ReceiveResponse> updateShopDetail(@Body ShopProfile shopProfile);

    @GET("apps/mesinkasir/pulsa/get_ip2nation.php")
    Call<CountryInfo> getIp2Nation(@Query("email") String email);

    @GET("apps/mesinkasir/pulsa/get_buy_price.php")
    Call<ReceiveResponse> getBuyPrice(@Query("item_code") String itemCode, @Query("msisdn") String msisdn);

    @GET("/apps/selada/delete_image.php")
    Call<ReceiveResponse> deleteImage(@Query("jwt") String jwt, @Query("itemCode") String itemCode, @Query("numPicture") int numPic);

    @GET("apps/cashter_report/prepare_restore.php")
    Call<ApiResponse> prepareRestore(@Query("lang") String lang, @Query("jwt") String jwt);

    @GET("apps/mesinkasir/get_faq_questions.php")
    Call<SecurityQuestionList> getFaqQuestions(@Query("lang") String langId, @Query("q") String question);

    /**
     * Although this is declared as POST, jwt and idRecv travel in the query string and no body
     * parameter is declared.
     */
    @POST("apps/mesinkasir/pulsa/get_status.php")
    Call<MessageResponse> getStatus(@Query("jwt") String jwt, @Query("idRecv") int idRecv);

    @GET("apps/mesinkasir/pulsa/get_shop_detail.php")
    Call<ShopProfile> getShopDetail(@Query("jwt") String jwt, @Query("fcmId") String fcmId, @Query("lang") String lang);

    @GET("apps/mesinkasir/get_active_period.php")
    Call<ProductPriceListResponse> getActivePeriod(@Query("jwt") String jwt, @Query("fcmId") String fcmId, @Query("lang") String lang);

    /**
     * All six values, including the int command, are sent as query parameters on a GET.
     */
    @GET("apps/cashter_report/update_email_viewer.php")
    Call<ApiResponse> updateEmailViewer(@Query("lang") String lang,
                                          @Query("shopName") String shopName,
                                          @Query("shopAddress") String shopAddress,
                                          @Query("jwt") String jwt,
                                          @Query("emailViewer") String email,
                                          @Query("command") int command);

    /**
     * The purchase record is sent as the request body, not as query values. The reply uses the
     * same ReceiveResponse type as getBuyPrice and the image endpoints.
     */
    @POST("apps/mesinkasir/pulsa/r.php")
    Call<ReceiveResponse> postPulsaRecord(@Body ClientRequest request);

    @POST("/apps/selada/upload_image.php")
    Call<ReceiveResponse> uploadImage(@Body ProductImage productImage);

    @GET("apps/cashter_report/get_backup_info.php")
    Call<ReportSummary> getBackupInfo(@Query("lang") String lang,
                                        @Query("shopName") String shopName,
                                        @Query("shopAddress") String shopAddress,
                                        @Query("jwt") String jwt);
}
