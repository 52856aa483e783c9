/*
 * Builds and caches one Retrofit client for typed service interfaces, kept in static fields shared
 * by every APIClient instance. getAPIInterfaceInstance rebuilds the client when the requested base
 * URL differs from the cached one, creates the OkHttp client on first use, and returns a proxy for
 * the given interface. Each request passes through a header interceptor that may resend it, then
 * through a header-level logger.
 */
package com.galmerio.kyoprint.kcps;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class APIClient<T> {

    /**
     * Null means the next getAPIInterfaceInstance call rebuilds it.
     */
    private static Retrofit retrofit = null;
    private static OkHttpClient okHttpClient;
    /**
     * Static, so each constructor overwrites it for all instances, but it is read only when the
     * OkHttp client is first built.
     */
    private static int mTimeoutDuration;

    public static String LOGIN_URL = "https://gateway.service.example";
    /**
     * URL of the cached client, compared with each requested URL.
     */
    public static String BASE_URL = "https://tenant-one.service.example"; //default

    //Tenant URLs
    public static final String DEALER_TENANT = "https://tenant-one.service.example"; // dealer
    public static final String CUSTOMER_TENANT_1 = "https://tenant-one.service.example"; // customer (same host as dealer)
    public static final String CUSTOMER_TENANT_2 = "https://tenant-two.service.example"; // customer (separate host)

    //Initial URL of KCPS
    public static final String INITIAL_URL = "https://gateway.service.example";

    public APIClient(int timeoutDuration) {
        this.mTimeoutDuration = timeoutDuration;
    }

    public APIClient() {
        this.mTimeoutDuration = 10;
    }

    public T getAPIInterfaceInstance(String baseUrl, Class<T> cls) {

        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        // Example: a call with LOGIN_URL while BASE_URL holds the default rebuilds the client, and
        // a second call with LOGIN_URL reuses it.
        if (retrofit == null || !baseUrl.equals(BASE_URL)) {
            setBaseUrl(baseUrl);
            setOkHttpClient();
            // Scalars comes before Gson so String bodies arrive as raw text and other types go to
            // lenient Gson; createSynchronous runs each call on the subscribing thread.
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.createSynchronous())
                    .client(okHttpClient)
                    .build();
        }
        return retrofit.create(cls);
    }

    public static void setBaseUrl(String baseUrl) {
        BASE_URL = baseUrl;
        resetRetrofitClient();
    }

    public static void resetRetrofitClient() {
        retrofit = null;
    }

    private static void setOkHttpClient() {

        // Built once and kept across Retrofit rebuilds, so timeouts set later have no effect.
        if (okHttpClient == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            // The second setLevel replaces the first, so headers are logged.
            interceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            // keep credentials out of the log
            interceptor.redactHeader("Authorization");
            interceptor.redactHeader("Csrf-Token");
            interceptor.redactHeader("X-Auth-Token");
            okHttpClient = new OkHttpClient().newBuilder().readTimeout(mTimeoutDuration, TimeUnit.SECONDS)
                    .connectTimeout(mTimeoutDuration, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            Response response = chain.proceed(request.newBuilder().header("TestHeader", "fail").build());
                            // on 403 the request is sent once more with the other test header value
                            if (response.code() == 403) {
                                // The first response is closed before the second proceed so its
                                // connection is released.
                                response.close();
                                return chain.proceed(request.newBuilder().header("TestHeader", "succeed").build());
                            }
                            return response;
                        }
                    })
                    .addInterceptor(interceptor)
                    .build();
        }

    }
}
