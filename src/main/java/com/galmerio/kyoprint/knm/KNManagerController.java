/*
 * Runs the KNM login asynchronously through Retrofit and RxJava and reports the outcome by writing
 * a status code into KNManager, plus the parsed data through setAllData when the reply carries
 * policies. The expected order is: construct with the base URL, call loginKNM once, then
 * awaitLogin, which returns after either callback has counted down a one-shot latch. A 200 reply
 * is classified like in getPolicies2, a 401 yields 4, any other HTTP code yields 3, and a
 * transport failure yields 1.
 */
package com.galmerio.kyoprint.knm;

import android.content.Context;
import android.util.Log;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.CountDownLatch;

import okhttp3.RequestBody;

import retrofit2.Response;

// this is the callClass of the API call
public class KNManagerController {
    /**
     * Values 0 to 3 mirror KNManager's constants because they are written into KNManager's shared
     * status; 4 exists only here.
     */
    public static int KNM_STATUS_OK = 0;
    public static int KNM_STATUS_CONNECTION_ERROR = 1;
    public static int KNM_STATUS_AUTH_ERROR = 2;
    public static int KNM_STATUS_LICENSE_ERROR = 3;
    public static int KNM_STATUS_RETRY_CONNECT = 4;

    /**
     * Static and replaced by each constructor, so disposeCompositeDisposable clears only the
     * subscriptions of the most recently built controller.
     */
    private static CompositeDisposable mCompositeDisposables;

    private KNMAPIInterface knmapiInterface;
    private Context mContext;
    private boolean retryTrigger;
    /**
     * Counts down once per instance; after that, awaitLogin on the same instance returns at once
     * even for a second loginKNM.
     */
    private final CountDownLatch mLoginDone = new CountDownLatch(1);

    public KNManagerController(String baseUrl) {
        mCompositeDisposables = new CompositeDisposable();
        KNMAPIClient<KNMAPIInterface> apiClient = new KNMAPIClient<>(20);
        this.knmapiInterface = apiClient.getAPIInterfaceInstance(baseUrl, KNMAPIInterface.class);
    }

    public void loginKNM(String ServerIP, String port, RequestBody body) {

        retryTrigger = false;

        String hostPort = ServerIP + ":" + port;
        mCompositeDisposables.add(knmapiInterface.loginPost(body,  "text/*; charset=utf-8", "KMP", hostPort,  "keep-alive", "no-cache","text/*", "gzip")
                // The answer is handled on the io thread, so that a caller on any thread can wait for it.
                .subscribeOn(Schedulers.io())
                .retry(1, throwable -> {
                    retryTrigger = true;
                    return false;
                })
                .subscribeWith(
                        new DisposableSingleObserver<Response<String>>() {
                            @Override
                            public void onSuccess(Response<String> response) {
                                // A 200 with a null body sets no status, leaving whatever was
                                // there, which is 1 when called from KNManager.getPolicies.
                                if (response.raw().code() == 200) {
                                    if (response.body() != null) {
                                        if (response.body().contains("INVALID_USER_NAME_OR_PASSWORD")) {
                                            Log.d("PreviewFragment", "[DEBUG] RETROCALL_SUCCESS - INVALID USERNAME AND PASS");
                                            KNManager.setStatus(KNM_STATUS_AUTH_ERROR);
                                        } else if (response.body().contains("INVALID_DEVICE_ERROR")) {
                                            Log.d("PreviewFragment", "[DEBUG] RETROCALL_SUCCESS - INVALID DEVICE ERROR");
                                            KNManager.setStatus(KNM_STATUS_LICENSE_ERROR);
                                        } else if (!KNManager.hasPolicies(response.body())) {
                                            KNManager.setStatus(KNM_STATUS_CONNECTION_ERROR);
                                        } else {
                                            Log.d("PreviewFragment", "[DEBUG] RETROCALL_SUCCESS - OK");
                                            // Status is written before setAllData, but awaitLogin
                                            // only returns after the countDown below, so the
                                            // caller sees both.
                                            KNManager.setStatus(KNM_STATUS_OK);
                                            KNManager.setAllData(response.body());
                                        }
                                    }
                                } else if (response.raw().code() == 401) {
                                    KNManager.setStatus(KNM_STATUS_RETRY_CONNECT);
                                } else {
                                    Log.d("PreviewFragment", "[DEBUG] RETROCALL_SUCCESS - ERROR CODE ->" + response.raw().code());
                                    // Example: a 500 or 404 reply sets 3, the same code as an
                                    // invalid-device answer.
                                    KNManager.setStatus(KNM_STATUS_LICENSE_ERROR);
                                }
                                mLoginDone.countDown();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Network or TLS failures and body conversion errors arrive here;
                                // non-2xx replies do not, since the Single emits the whole
                                // Response.
                                Log.d("PreviewFragment", "[DEBUG] RETROCALL_ERROR - ON ERROR ->" + e.toString());
                                KNManager.setStatus(KNM_STATUS_CONNECTION_ERROR);
                                mLoginDone.countDown();
                            }
                        })
        );
    }

    /** Waits until loginKNM's answer or error has set the status. */
    public void awaitLogin() throws InterruptedException {
        // No timeout: if neither callback runs, this waits until the thread is interrupted.
        mLoginDone.await();
    }

    public Context getmContext() {
        return mContext;
    }

    public static void disposeCompositeDisposable() {
        if (mCompositeDisposables != null) {
            mCompositeDisposables.clear();
        }
    }
}
