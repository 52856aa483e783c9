/*
 * Sends the sign-in and organization lookup requests of KcpsLoginAPIInterface and reports each
 * outcome to an OnKcpsLoginApiListener. Each public method first checks connectivity and, when
 * offline, calls the failure callback on the caller's thread before returning; otherwise it
 * subscribes on the IO scheduler, so the synchronous Retrofit call runs there, and delivers the
 * result on the Android main thread. Every subscription goes into one CompositeDisposable, which
 * disposeCompositeDisposable clears to cancel pending calls. Results are judged by status code and
 * body, and every outcome that is not a success, transport errors included, ends in a failure
 * callback.
 */
package com.galmerio.kyoprint.kcps.kcps_impl;

import android.content.Context;
import android.util.Log;

import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.kcps.APIClient;
import com.galmerio.kyoprint.kcps.model.GetAuthToken;
import com.galmerio.kyoprint.kcps.model.GetDomainInfoList;
import com.galmerio.kyoprint.kcps.model.GetUserInfoList;
import com.galmerio.kyoprint.kcps.request.AuthTokenRequest;
import com.galmerio.kyoprint.kcps.request.OrgCodeRequest;
import com.galmerio.kyoprint.kcps.request.OrgNameRequest;
import com.galmerio.kyoprint.kcps.request.UserInfoRequest;
import com.galmerio.kyoprint.utils.ConnectionUtility;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import retrofit2.Response;

public class KcpsLoginController {

    /**
     * After clear it still accepts new subscriptions, so the controller can be reused once pending
     * calls are cancelled.
     */
    private final CompositeDisposable mCompositeDisposables = new CompositeDisposable();
    /**
     * Bound to the Retrofit instance current at construction; later base URL changes in APIClient
     * rebuild the shared client but leave this proxy on its original URL.
     */
    private KcpsLoginAPIInterface mKcpsLoginApiInterface;
    private Context mContext;
    /**
     * Cleared before each request and set by the retry predicate when that request errors; one
     * field serves every method of this controller.
     */
    private boolean retryTrigger;

    /**
     * Keeps the context for connectivity checks and builds the request proxy through APIClient,
     * which may rebuild the shared Retrofit client.
     */
    public KcpsLoginController(Context context) {
        this.mContext = context;
        // The timeout of 20 seconds reaches OkHttp only if APIClient has not built its client yet;
        // asking for LOGIN_URL while BASE_URL holds another URL rebuilds the shared Retrofit.
        this.mKcpsLoginApiInterface = new APIClient<KcpsLoginAPIInterface>(20).getAPIInterfaceInstance(APIClient.LOGIN_URL, KcpsLoginAPIInterface.class);
    }

    public KcpsLoginController(Context context, String baseUrl) {
        this.mContext = context;
        // Same as above, with a caller-chosen base URL.
        this.mKcpsLoginApiInterface = new APIClient<KcpsLoginAPIInterface>(20).getAPIInterfaceInstance(baseUrl, KcpsLoginAPIInterface.class);
    }

    /**
     * Requests an OAuth2 token; success needs status 200, a body and a non-null token type.
     */
    public void getAuthToken(AuthTokenRequest authTokenRequest, OnKcpsLoginApiListener onKcpsLoginApiListener) {

        // The connectivity check runs synchronously, so the listener may be called before this
        // method returns and on the caller's thread.
        if (!ConnectionUtility.isNetworkAvailable2(getmContext())) {
            onKcpsLoginApiListener.onFailureKcpsLoginResponse();
            return;
        }

        retryTrigger = false;
        // Nothing is sent until subscribeWith; the returned observer is kept in the composite so
        // disposeCompositeDisposable can cancel it.
        mCompositeDisposables.add(
                mKcpsLoginApiInterface.getAuthToken(authTokenRequest)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(1, throwable -> {
                            // Runs only when the request errors; returning false declines the one
                            // retry, so the error goes on to onError unchanged.
                            retryTrigger = true;
                            return false;
                        })
                        .subscribeWith(new DisposableSingleObserver<Response<GetAuthToken>>() {
                            @Override
                            public void onSuccess(Response<GetAuthToken> getAuthTokenResponse) {

                                // A 4xx or 5xx status arrives here, not in onError, because the
                                // call returns the whole Response; onError sees only transport and
                                // conversion failures.
                                if (getAuthTokenResponse.code() == 200 && getAuthTokenResponse.body() != null) {

                                    GetAuthToken authTokenResponse = getAuthTokenResponse.body();

                                    if (authTokenResponse.getTokenType() != null) {
                                        onKcpsLoginApiListener.onSuccessAuthTokenResponse(authTokenResponse);
                                    } else {
                                        onKcpsLoginApiListener.onFailureKcpsLoginResponse();
                                    }
                                } else {
                                    onKcpsLoginApiListener.onFailureKcpsLoginResponse();
                                }
                            }

                            @Override
                            public void onError(Throwable t) {

                                // Also reached when the body cannot be converted into
                                // GetAuthToken, since conversion errors become errors of the
                                // Single.
                                onKcpsLoginApiListener.onFailureKcpsLoginResponse();
                            }
                        }));
    }

    /**
     * Sends the org name check with caller-supplied Authorization and Csrf-Token values; a 200
     * with a body passes its raw text to onSuccessOrgNameResponse.
     */
    public void getOrgName(OrgNameRequest orgNameRequest, OnKcpsLoginApiListener onKcpsLoginApiListener, String basicAuth, String csrfToken) {

        if (!ConnectionUtility.isNetworkAvailable2(getmContext())) {
            onKcpsLoginApiListener.onFailureKcpsLoginResponse();
            return;
        }

        retryTrigger = false;
        mCompositeDisposables.add(
                mKcpsLoginApiInterface.checkOrgName(basicAuth, csrfToken, orgNameRequest)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(1, throwable -> {
                            retryTrigger = true;
                            return false;
                        })
                        .subscribeWith(new DisposableSingleObserver<Response<String>>() {
                            @Override
                            public void onSuccess(Response<String> getOrgNameResponse) {

                                // raw().code() is the same status as code(); the String body comes
                                // from the scalars converter.
                                if (getOrgNameResponse.raw().code() == 200 && getOrgNameResponse.body() != null) {
                                    onKcpsLoginApiListener.onSuccessOrgNameResponse(getOrgNameResponse.body());
                                    Log.d("[DEBUG]", "onSuccess: " + getOrgNameResponse.body());
                                } else
                                    onKcpsLoginApiListener.onFailureKcpsLoginResponse();

                            }

                            @Override
                            public void onError(Throwable t) {
                                Log.d("[DEBUG]", "onError: " + t.getLocalizedMessage());
                                onKcpsLoginApiListener.onFailureKcpsLoginResponse();
                            }
                        }));
    }

    /**
     * Follows the same pattern as getOrgName for the org code lookup; the raw body text goes to
     * onSuccessOrgCodeResponse.
     */
    public void getOrgCode(OrgCodeRequest orgCodeRequest, OnKcpsLoginApiListener onKcpsLoginApiListener, String basicAuth, String csrfToken) {

        if (!ConnectionUtility.isNetworkAvailable2(getmContext())) {
            onKcpsLoginApiListener.onFailureKcpsLoginResponse();
            return;
        }

        retryTrigger = false;
        mCompositeDisposables.add(
                mKcpsLoginApiInterface.getOrgCode(basicAuth, csrfToken, orgCodeRequest)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(1, throwable -> {
                            retryTrigger = true;
                            return false;
                        })
                        .subscribeWith(new DisposableSingleObserver<Response<String>>() {
                            @Override
                            public void onSuccess(Response<String> getOrgCodeResponse) {

                                // Same test as getOrgName: status 200 and a non-null body, here
                                // the org code text.
                                if (getOrgCodeResponse.raw().code() == 200 && getOrgCodeResponse.body() != null) {

                                    onKcpsLoginApiListener.onSuccessOrgCodeResponse(getOrgCodeResponse.body());


                                } else
                                    onKcpsLoginApiListener.onFailureKcpsLoginResponse();

                            }

                            @Override
                            public void onError(Throwable t) {
                                Log.d("[DEBUG]", "onError: " + t.getLocalizedMessage());
                                onKcpsLoginApiListener.onFailureKcpsLoginResponse();
                            }
                        }));
    }


    /**
     * orgCode comes before csrfToken in this signature but after it in the interface method, and
     * the call below passes them in the interface's order; orgCode is inserted into the path
     * unencoded.
     */
    public void getBaseUrl(OnKcpsLoginApiListener onKcpsLoginApiListener, String basicAuth, String orgCode, String csrfToken) {

        if (!ConnectionUtility.isNetworkAvailable2(getmContext())) {
            onKcpsLoginApiListener.onFailureKcpsLoginResponse();
            return;
        }

        retryTrigger = false;
        mCompositeDisposables.add(
                mKcpsLoginApiInterface.getBaseUrl(basicAuth, csrfToken, orgCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(1, throwable -> {
                            retryTrigger = true;
                            return false;
                        })
                        .subscribeWith(new DisposableSingleObserver<Response<String>>() {
                            @Override
                            public void onSuccess(Response<String> getBaseUrlResponse) {

                                // Only the status is checked, so a 200 without a body calls
                                // onSuccessBaseUrlResponse with null.
                                if (getBaseUrlResponse.raw().code() == 200) {
                                    onKcpsLoginApiListener.onSuccessBaseUrlResponse(getBaseUrlResponse.body());
                                } else
                                    onKcpsLoginApiListener.onFailureKcpsLoginResponse();
                            }

                            @Override
                            public void onError(Throwable t) {

                                // Transport errors and conversion failures both end here with the
                                // bare failure callback.
                                onKcpsLoginApiListener.onFailureKcpsLoginResponse();
                            }
                        }));
    }

    /**
     * Sends the whami request, which takes no arguments; success needs status 200, a body and a
     * non-empty org code.
     */
    public void getDomainInfo(OnKcpsLoginApiListener onKcpsLoginApiListener) {

        if (!ConnectionUtility.isNetworkAvailable2(getmContext())) {
            onKcpsLoginApiListener.onFailureKcpsLoginResponse();
            return;
        }

        retryTrigger = false;
        mCompositeDisposables.add(
                mKcpsLoginApiInterface.getDomainInfoList()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(1, throwable -> {
                            retryTrigger = true;
                            return false;
                        })
                        .subscribeWith(new DisposableSingleObserver<Response<GetDomainInfoList>>() {
                            @Override
                            public void onSuccess(Response<GetDomainInfoList> getDomainInfoResponse) {

                                if (getDomainInfoResponse.code() == 200 && getDomainInfoResponse.body() != null) {

                                    GetDomainInfoList domainInfoResponse = getDomainInfoResponse.body();

                                    // Example: a 200 whose org code is null or "" reports
                                    // onFailureKcpsLoginResponse.
                                    if (domainInfoResponse.getOrgCode() != null && !domainInfoResponse.getOrgCode().isEmpty()) {
                                        onKcpsLoginApiListener.onSuccessDomainInfoResponse(domainInfoResponse);
                                    } else {
                                        onKcpsLoginApiListener.onFailureKcpsLoginResponse();
                                    }
                                } else if (getDomainInfoResponse.code() == 401) {
                                    // A 401 gets the same callback as every other failure.
                                    onKcpsLoginApiListener.onFailureKcpsLoginResponse();

                                } else
                                    onKcpsLoginApiListener.onFailureKcpsLoginResponse();
                            }

                            @Override
                            public void onError(Throwable t) {

                                onKcpsLoginApiListener.onFailureKcpsLoginResponse();
                            }
                        }));
    }

    /**
     * Sends the sign-in request and reports through the user-info callbacks, whose failures carry
     * a string resource id instead of the bare failure call.
     */
    public void doLogin(UserInfoRequest userInfoRequest, OnKcpsLoginApiListener onKcpsLoginApiListener) {

        if (!ConnectionUtility.isNetworkAvailable2(getmContext())) {
            onKcpsLoginApiListener.onFailureKcpsLoginResponse();
            return;
        }
        retryTrigger = false;
        mCompositeDisposables.add(
                mKcpsLoginApiInterface.getUserInfoList(userInfoRequest)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(1, throwable -> {
                            retryTrigger = true;
                            return false;
                        })
                        .subscribeWith(new DisposableSingleObserver<Response<GetUserInfoList>>() {
                            @Override
                            public void onSuccess(Response<GetUserInfoList> getUserInfoResponse) {
                                // The status decides the branch first, and the body is examined
                                // only for a 200.
                                if (getUserInfoResponse.code() == 200) {
                                    GetUserInfoList userInfoResponse = getUserInfoResponse.body();
                                    if (userInfoResponse != null) {
                                        onKcpsLoginApiListener.onSuccessUserInfoRequestResponse(userInfoResponse);
                                    } else {
                                        onKcpsLoginApiListener.onFailureUserInfoRequestResponse(R.string.auth_error);
                                    }
                                } else if (getUserInfoResponse.code() == 401) {
                                    onKcpsLoginApiListener.onFailureUserInfoRequestResponse(R.string.auth_error);
                                } else if (getUserInfoResponse.code() == 400) {
                                    // Only the 400 case logs the HTTP reason phrase, at verbose
                                    // level.
                                    Log.v("onUserInfoRequestSuccess - Error code 400", getUserInfoResponse.message());
                                    onKcpsLoginApiListener.onFailureUserInfoRequestResponse(R.string.auth_error);
                                } else if (getUserInfoResponse.code() == 403) {
                                    // A 403 maps to scan_err_http. A 400, a 401, a 200 without a
                                    // body, any other code and transport errors map to auth_error.
                                    onKcpsLoginApiListener.onFailureUserInfoRequestResponse(R.string.scan_err_http);
                                } else {
                                    onKcpsLoginApiListener.onFailureUserInfoRequestResponse(R.string.auth_error);
                                }
                            }

                            @Override
                            public void onError(Throwable t) {

                                onKcpsLoginApiListener.onFailureUserInfoRequestResponse(R.string.auth_error);
                            }
                        }));
    }

    /**
     * Context passed to the connectivity checks.
     */
    public Context getmContext() {
        return mContext;
    }

    /**
     * Disposes all pending requests so that none of their listener callbacks fire afterward.
     */
    public void disposeCompositeDisposable() {
        if (mCompositeDisposables != null) {
            mCompositeDisposables.clear();
        }
    }
}
