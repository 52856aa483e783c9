/*
 * Sends an organization's upload and job requests with an X-Auth-Token and repeats the sign-in
 * request, reporting through OnFileUrlResponse and OnSendJobResponse. uploadFile wraps a local
 * file as a multipart part and passes the server's body text to the listener. sendJobFile posts a
 * SendJob and reports success only with a string resource id. doReLogin returns fresh user info
 * through onReLoginResponseSuccess.
 */
package com.galmerio.kyoprint.kcps.kcps_impl;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.kcps.APIClient;
import com.galmerio.kyoprint.kcps.model.GetUserInfoList;
import com.galmerio.kyoprint.kcps.model.SendJob;
import com.galmerio.kyoprint.kcps.request.UserInfoRequest;
import com.galmerio.kyoprint.utils.ConnectionUtility;
import com.galmerio.kyoprint.utils.FileUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

/**
 * Handles file upload, job submission and re-login. It uses the same threading and offline rule as
 * KcpsLoginController.
 */
public class KcpsSendController {

    private final CompositeDisposable mCompositeDisposables = new CompositeDisposable();
    /**
     * Bound to the Retrofit instance current at construction, so later APIClient base URL changes
     * do not move it.
     */
    private KcpsLoginAPIInterface mKcpsLoginApiInterface;
    private Context mContext;
    /**
     * Reset before each request and set by the retry predicate when that request errors.
     */
    private boolean retryTrigger;

    public KcpsSendController(Context context) {
        // Asking for LOGIN_URL rebuilds the shared Retrofit if BASE_URL holds another URL; the
        // timeout of 20 seconds applies only if OkHttp has not been built yet.
        this.mKcpsLoginApiInterface = new APIClient<KcpsLoginAPIInterface>(20).getAPIInterfaceInstance(APIClient.LOGIN_URL, KcpsLoginAPIInterface.class);
        this.mContext = context;
    }

    public KcpsSendController(Context context, String baseUrl) {
        // Same as above, with a caller-chosen base URL.
        this.mKcpsLoginApiInterface = new APIClient<KcpsLoginAPIInterface>(20).getAPIInterfaceInstance(baseUrl, KcpsLoginAPIInterface.class);
        this.mContext = context;
    }

    /**
     * token goes out as X-Auth-Token and orgName as an unencoded path segment; checkREL picks how
     * a 401 is reported.
     */
    public void uploadFile(OnFileUrlResponse onFileUrlResponse, String token, String orgName, String filePath, boolean checkREL) {

        // When offline, the failure callback runs synchronously on the caller's thread and no file
        // is read.
        if (!ConnectionUtility.isNetworkAvailable2(getmContext())) {
            onFileUrlResponse.onFileResponseFailed(R.string.error_file_upload);
            return;
        }

        retryTrigger = false;

        // The upload body reads the File returned by FileUtils, while the content type is guessed
        // from the name in filePath. For example, ".../scan.jpg" gives "image/jpeg"; a name without
        // a known extension gives none, and the file is sent without a content type.
        File file = new File(filePath);
        // Uri.fromFile gives a file Uri, the form FileUtils.getFile receives here.
        Uri returnUri = Uri.fromFile(file);
        File fileForUpload = FileUtils.getFile(getmContext(), returnUri);

        //mime type
        String absoluteFilePath = file.getAbsolutePath();
        String contentType = URLConnection.getFileNameMap().getContentTypeFor("file://" + absoluteFilePath);

        RequestBody requestBody = RequestBody.create(fileForUpload, contentType == null ? null : MediaType.parse(contentType));
        // The form field is named "file", and its filename comes from fileForUpload, not from
        // filePath.
        MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", fileForUpload.getName(), requestBody);

        // Nothing is sent until subscribeWith; the file is read when OkHttp writes the request
        // body on the IO thread.
        mCompositeDisposables.add(
                mKcpsLoginApiInterface.getFileUrl(orgName, token, fileBody)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(1, throwable -> {
                            // Called only on error; returning false declines the retry, so the
                            // error reaches onError.
                            retryTrigger = true;
                            return false;
                        })
                        .subscribeWith(new DisposableSingleObserver<Response<String>>() {
                            @Override
                            public void onSuccess(Response<String> getFileUrlResponse) {

                                // Any 200 passes its body text, possibly null, to
                                // onFileResponseSuccess; non-2xx statuses arrive here because the
                                // whole Response is returned.
                                if (getFileUrlResponse.code() == 200) {
                                    onFileUrlResponse.onFileResponseSuccess(getFileUrlResponse.body());
                                } else if (getFileUrlResponse.code() == 401) {
                                    // Example: a 401 with checkREL true calls onTokenFailed, and
                                    // with checkREL false it is an ordinary upload failure.
                                    if (checkREL) {
                                        onFileUrlResponse.onTokenFailed();
                                    } else {
                                        onFileUrlResponse.onFileResponseFailed(R.string.error_file_upload);
                                    }
                                } else {
                                    onFileUrlResponse.onFileResponseFailed(R.string.error_file_upload);
                                }
                            }

                            @Override
                            public void onError(Throwable t) {
                                // Transport and conversion errors end here, including a file that
                                // cannot be read while the body is written.
                                onFileUrlResponse.onFileResponseFailed(R.string.error_file_upload);
                            }
                        }));
    }

    /**
     * Posts sendJob as JSON through Gson, with token as X-Auth-Token, under the org path segment
     * inserted unencoded.
     */
    public void sendJobFile(SendJob sendJob, String token, String org, OnSendJobResponse onSendJobResponse) {

        if (!ConnectionUtility.isNetworkAvailable2(getmContext())) {
            onSendJobResponse.onSendJobResponseFailed(R.string.error_file_upload);
            return;
        }

        retryTrigger = false;

        mCompositeDisposables.add(
                mKcpsLoginApiInterface.sendJobRequest(sendJob, token, org)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(1, throwable -> {
                            retryTrigger = true;
                            return false;
                        })
                        .subscribeWith(new DisposableSingleObserver<Response<String>>() {
                            @Override
                            public void onSuccess(Response<String> getSendResponse) {

                                // Only a 200 with a body is reported as success; a 200
                                // without a body and any other status as failure.
                                if (getSendResponse.raw().code() == 200) {
                                    // Example: status 200 with body "" is a success, since only
                                    // null counts as missing.
                                    if (getSendResponse.body() == null) {
                                        Log.d("PreviewFragment", "SendController: Send job failed!");
                                        onSendJobResponse.onSendJobResponseFailed(R.string.error_file_upload);
                                    } else {
                                        Log.d("PreviewFragment", "SendController: Send job success!");
                                        // Success reports only the done string id; the body text
                                        // is not passed on.
                                        onSendJobResponse.onSendJobResponseSuccess(R.string.done);
                                    }
                                } else {
                                    onSendJobResponse.onSendJobResponseFailed(R.string.error_file_upload);
                                }

                            }

                            @Override
                            public void onError(Throwable t) {
                                Log.d("PreviewFragment", "SendController: Send job failed!");
                                // Logged with the same tag and text as the empty-body case above.
                                onSendJobResponse.onSendJobResponseFailed(R.string.error_file_upload);
                            }
                        }));
    }

    /**
     * Context for the connectivity checks and for FileUtils in uploadFile.
     */
    public Context getmContext() {
        return mContext;
    }

    /**
     * Sends the same sign-in request as KcpsLoginController.doLogin but reports through
     * OnSendJobResponse: a 200 with a body gives the user info with the sending string id.
     */
    public void doReLogin(UserInfoRequest userInfoRequest, OnSendJobResponse onSendJobResponse) {

        if (!ConnectionUtility.isNetworkAvailable2(getmContext())) {
            onSendJobResponse.onSendJobResponseFailed(R.string.error_file_upload);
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
                                // Every status other than 200, and a 200 without a body, gives
                                // error_file_upload; only 400 also logs the reason phrase.
                                if (getUserInfoResponse.code() == 200) {
                                    GetUserInfoList userInfoResponse = getUserInfoResponse.body();
                                    if (userInfoResponse != null) {
                                        onSendJobResponse.onReLoginResponseSuccess(userInfoResponse, R.string.sending);
                                    } else {
                                        onSendJobResponse.onSendJobResponseFailed(R.string.error_file_upload);
                                    }
                                } else if (getUserInfoResponse.code() == 401) {
                                    onSendJobResponse.onSendJobResponseFailed(R.string.error_file_upload);
                                } else if (getUserInfoResponse.code() == 400) {
                                    Log.v("onUserInfoRequestSuccess - Error code 400", getUserInfoResponse.message());
                                    onSendJobResponse.onSendJobResponseFailed(R.string.error_file_upload);
                                } else if (getUserInfoResponse.code() == 403) {
                                    onSendJobResponse.onSendJobResponseFailed(R.string.error_file_upload);
                                } else {
                                    onSendJobResponse.onSendJobResponseFailed(R.string.error_file_upload);
                                }
                            }

                            @Override
                            public void onError(Throwable t) {

                                // Transport errors give the same message as a rejected sign-in.
                                onSendJobResponse.onSendJobResponseFailed(R.string.error_file_upload);
                            }
                        }));
    }
}
