/*
 * Builds a Retrofit client for the backend at ENDPOINT and declares its endpoints as GET calls.
 * getClient wires an OkHttp client with a logging interceptor, a Gson converter with a custom
 * GetCounters deserializer, and a callback executor that posts results to the main thread; it
 * builds a new client on each call. RestApiClient methods mix fixed query parameters written into
 * the path with caller-supplied @Query values, and return Calls that do nothing until executed or
 * enqueued.
 */
package com.garnolia.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garnolia.api.models.AddDevice;
import com.garnolia.api.models.AvailableServersWrapper;
import com.garnolia.api.models.CheckConnection;
import com.garnolia.api.models.CheckDevice;
import com.garnolia.api.models.CheckExistingUser;
import com.garnolia.api.models.CheckSubscription;
import com.garnolia.api.models.GetCounters;
import com.garnolia.api.models.GetSmsStatus;
import com.garnolia.api.models.GetUser;
import com.garnolia.api.models.RedeemCoupon;
import com.garnolia.api.models.RestorePurchaseWrapper;
import com.garnolia.api.models.SendCode;
import com.garnolia.api.models.SimpleStatus;
import com.garnolia.api.models.SubscribePurchaseWrapper;
import com.garnolia.api.models.SubscriptionHistoryListWrapper;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class ApiClient {

    private static final LoggingInterceptor.Level LOG_LEVEL = LoggingInterceptor.Level.NONE;
    /**
     * Public and not final, so it can change at run time; getClient reads it while building, so a
     * change affects only clients built afterwards.
     */
    public static String ENDPOINT = "https://api.example";

    public static RestApiClient getClient() {
        LoggingInterceptor loggingInterceptor = new LoggingInterceptor();
        loggingInterceptor.setLevel(LOG_LEVEL);
        // Without this registration Gson would bind GetCounters by plain reflection instead of
        // through GetCountersDeserializer.
        Gson gson = new GsonBuilder()
            .registerTypeAdapter(GetCounters.class, new GetCounters.GetCountersDeserializer())
            .create();
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(ENDPOINT)
                .client(httpClient)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();

        // The returned proxy turns each interface method into a request built from its
        // annotations.
        return retrofit.create(RestApiClient.class);
    }

    public interface RestApiClient {

        @GET("/adduser.json?check=YOUR_ADD_USER_CHECK_KEY&company=1")
        Call<GetUser> addUser(@Query("user") String name, @Query("password") String password);

        @GET("/checkUserAccount.json?check=YOUR_CHECK_KEY")
        Call<CheckExistingUser> checkUserAccount(@Query("user") String name);

        @GET("/getuser.json?check=YOUR_CHECK_KEY")
        Call<GetUser> getUser(@Query("user") String id);

        @GET("/getportabledevice.json?check=YOUR_CHECK_KEY")
        Call<CheckDevice> getPortableDevice(@Query("udid") String id);

        @GET("/setportabledevice.json?check=YOUR_CHECK_KEY")
        Call<AddDevice> setPortableDevice(@Query("Userid") String userId,
                                          @Query("Deviceudid") String deviceUDId);

        /**
         * Besides the seven caller values, each new device is sent with fixed apn, status, OS and
         * package fields taken from the path.
         */
        @GET("/addportabledevice.json?apn=mobile&check=YOUR_CHECK_KEY&status=Active&DeviceOS=Android&PackageReference=FREE&PackageType=Limited")
        Call<AddDevice> addPortableDevice(@Query("Userid") String userId,
                                          @Query("Deviceudid") String deviceUDId,
                                          @Query("DeviceName") String deviceName,
                                          @Query("DeviceVersion") String deviceVER,
                                          @Query("Carrier") String deviceNetwork,
                                          @Query("Country") String deviceCountry,
                                          @Query("proxyServer") String serverIP);

        /**
         * Takes ApiID as an argument, as do redeemCoupon, syncUser, getDeviceCountersNew and
         * getSmsStatus; the other calls that send ApiID fix it in the path.
         */
        @GET("/portableapi?api=checksubscription")
        Call<CheckSubscription> checkSubscription(@Query("ApiID") String apiID,
                                                  @Query("Userid") String userId,
                                                  @Query("Deviceudid") String deviceUDID);

        @GET("/portableapi?api=checkconnectionstatus.portable&ApiID=YOUR_API_ID")
        Call<CheckConnection> checkConnectionStatus(@Query("Deviceudid") String deviceUDId);

        /**
         * setProxyServer and syncUser return the raw ResponseBody with no conversion, so the
         * caller reads the body itself and must close it to release the connection.
         */
        @GET("/portableapi?api=setudidserver&client=portable&os=android&ApiID=YOUR_API_ID")
        Call<ResponseBody> setProxyServer(@Query("udid") String deviceUDId,
                                                   @Query("server") String ipServer);

        @GET("/portableapi?api=redeem_portable_coupon")
        Call<RedeemCoupon> redeemCoupon(@Query("ApiID") String apiID,
                                        @Query("Userid") String userId,
                                        @Query("Deviceudid") String deviceUDId,
                                        @Query("Cid") String couponNumber);


        @GET("/portableapi?api=Syncuser")
        Call<ResponseBody> syncUser(@Query("ApiID") String apiID,
                                                         @Query("Userid") String userId,
                                                         @Query("Deviceudid") String deviceUDID,
                                                         @Query("Devicecn") String deviceName,
                                                         @Query("Deviceci") String deviceCountry,
                                                         @Query("Deviceop") String deviceNetworkCarrier,
                                                         @Query("Syncdate") String syncDate,
                                                         @Query("DeviceOS") String deviceOS,
                                                         @Query("DeviceVER") String deviceVER);

        /**
         * The purchase hash travels as receipt_data, beside the package size, type and duration
         * strings.
         */
        @GET("/portableapi?api=Subscribe&plateform=android&ApiID=YOUR_API_ID")
        Call<SubscribePurchaseWrapper> subscribe(@Query("receipt_data") String purchaseHash,
                                          @Query("Deviceudid") String deviceUDId,
                                          @Query("Userid") String userId,
                                          @Query("PackageSize") String packageSize,
                                          @Query("PackageType") String packageType,
                                          @Query("PackageDuration") String packageDuration);

        @GET("/portableapi?api=restorepurchase&ApiID=YOUR_API_ID")
        Call<RestorePurchaseWrapper> restorePurchase(@Query("Userid") String userId,
                                                     @Query("TransactionID") String transactionIdentifier,
                                                     @Query("old_udid") String oldDeviceUDId,
                                                     @Query("new_udid") String newDeviceUDId);

        /**
         * Date parts and tz are separate strings, so the caller formats year, month and day
         * itself; the body is parsed by the GetCountersDeserializer registered in getClient.
         */
        @GET("/portableapi?api=getportabledevicehistoricalusage")
        Call<GetCounters> getDeviceCountersNew(@Query("ApiID") String apiID,
                                               @Query("deviceudid") String udid,
                                               @Query("tz") String tz,
                                               @Query("y") String year,
                                               @Query("m") String month,
                                               @Query("d") String day);

        @GET("/portableapi?api=subscriptionhistory&ApiID=YOUR_API_ID")
        Call<SubscriptionHistoryListWrapper> getPurchasesHistory(@Query("Userid") String userId);

        /**
         * Takes no arguments; every query value is fixed in the path.
         */
        @GET("/portableapi?api=populateservers&os=android&ApiID=YOUR_API_ID")
        Call<AvailableServersWrapper> getAvailableServers();

        @GET("/iOS/sms_izone.php")
        Call<SendCode> sendCode(@Query("ToNumbe") String phoneNumber,
                                                 @Query("toMsg") String msg,
                                                 @Query("verify") String vCode);

        /**
         * Declared as Call<String>, so the converter chain set up in getClient decides how the
         * body becomes a String.
         */
        @GET("/iOS/getverification.php?ApiID=YOUR_API_ID")
        Call<String> getAuthCode();

        @GET("/iOS/lookup.php?ApiID=YOUR_API_ID")
        Call<SimpleStatus> checkNumValidity(@Query("Number") String phoneNumber);

        @GET("/portableapi?api=sms_status")
        Call<GetSmsStatus> getSmsStatus(@Query("ApiID") String apiID,
                                        @Query("msgid") String msgID);

    }
}
