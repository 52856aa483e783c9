package com.galmerio.kyoprint.knm;

import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Hands out Retrofit service proxies for the netManager server. Each proxy has its own client
 * with the given timeout. The server's certificate is self-signed, so every certificate and host
 * name is trusted, as on the legacy path.
 */
public class KNMAPIClient<T> {

    private final int mTimeoutSec;

    public KNMAPIClient(int timeoutSec) {
        this.mTimeoutSec = timeoutSec;
    }

    public T getAPIInterfaceInstance(String baseUrl, Class<T> cls) {
        OkHttpClient client;
        try {
            client = new OkHttpClient.Builder()
                    .sslSocketFactory(EasySSLSocketFactory.createTrustAllContext().getSocketFactory(),
                            EasySSLSocketFactory.TRUST_ALL)
                    .hostnameVerifier((hostname, session) -> true)
                    .connectTimeout(mTimeoutSec, TimeUnit.SECONDS)
                    .readTimeout(mTimeoutSec, TimeUnit.SECONDS)
                    .writeTimeout(mTimeoutSec, TimeUnit.SECONDS)
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // The answers are read as raw text; the callers choose the threads with subscribeOn.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createSynchronous())
                .client(client)
                .build();
        return retrofit.create(cls);
    }
}
