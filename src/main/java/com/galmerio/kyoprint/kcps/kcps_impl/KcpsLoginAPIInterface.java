/*
 * Declares the HTTP calls of the service for Retrofit, which turns each method into a Single that
 * emits the full Response. Because the Response is wrapped, any HTTP status arrives as a success
 * value, and only transport or conversion failures become errors, so the controllers branch on the
 * status code. The String-typed calls get raw body text through the scalars converter.
 */
package com.galmerio.kyoprint.kcps.kcps_impl;

import com.galmerio.kyoprint.kcps.model.GetAuthToken;
import com.galmerio.kyoprint.kcps.model.GetDomainInfoList;
import com.galmerio.kyoprint.kcps.model.GetUserInfoList;
import com.galmerio.kyoprint.kcps.model.SendJob;
import com.galmerio.kyoprint.kcps.request.AuthTokenRequest;
import com.galmerio.kyoprint.kcps.request.OrgCodeRequest;
import com.galmerio.kyoprint.kcps.request.OrgNameRequest;
import com.galmerio.kyoprint.kcps.request.UserInfoRequest;

import io.reactivex.rxjava3.core.Single;

import okhttp3.MultipartBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface KcpsLoginAPIInterface {

    @GET("/whami")
    Single<Response<GetDomainInfoList>> getDomainInfoList();

    @POST("/auth/signin")
    Single<Response<GetUserInfoList>> getUserInfoList(@Body UserInfoRequest userInfoRequest);

    /**
     * Without a leading slash this path is resolved against the base URL's path, while the other
     * paths start at the host root.
     */
    @POST("oauth2/token")
    Single<Response<GetAuthToken>> getAuthToken(@Body AuthTokenRequest authTokenRequest);

    /**
     * Authorization and Csrf-Token are sent as headers; the org-scoped calls below take
     * X-Auth-Token instead.
     */
    @POST("/o/orgname")
    Single<Response<String>> checkOrgName(@Header("Authorization") String authorization,
                                          @Header("Csrf-Token") String CsrfToken,
                                          @Body OrgNameRequest orgNameRequest);

    @POST("/o/orgcode")
    Single<Response<String>> getOrgCode(@Header("Authorization") String authorization,
                                        @Header("Csrf-Token") String CsrfToken,
                                        @Body OrgCodeRequest orgCodeRequest);

    /**
     * encoded = true inserts orgCode as given, so it must already be a valid path segment.
     */
    @GET("/o/{orgcode}/baseurl")
    Single<Response<String>> getBaseUrl(@Header("Authorization") String authorization,
                                        @Header("Csrf-Token") String CsrfToken,
                                        @Path(value = "orgcode", encoded = true) String orgCode);

    @POST("/o/{org}/jobs")
    Single<Response<String>> sendJobRequest(@Body SendJob sendJob,
                                           @Header("X-Auth-Token") String authToken,
                                           @Path(value = "org", encoded = true) String org);

    /**
     * The caller builds the multipart part, including its field name and content type.
     */
    @Multipart
    @POST("/o/{org}/files")
    Single<Response<String>> getFileUrl(@Path(value = "org", encoded = true) String org,
                                        @Header("X-Auth-Token") String authToken,
                                        @Part MultipartBody.Part file);

}
