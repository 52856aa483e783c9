/*
 * Declares the single Retrofit endpoint for the KNM login POST, returning an RxJava Single of the
 * whole Response so callers see the HTTP code as well as the body text.
 */
package com.galmerio.kyoprint.knm;

import io.reactivex.rxjava3.core.Single;

import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * API Interface
 * Used 4 managing APIs in Retrofit Client
 * during the request of policies by KNM
 */
public interface KNMAPIInterface {

    /**
     * The path's leading slash makes Retrofit resolve it from the base URL's host root;
     * KNManagerController supplies header values matching those getPolicies2 sets.
     */
    @POST("/ws/user_manager/MobileAccess/MobileAccessRestService/loginPost")
    Single<Response<String>> loginPost(
            @Body RequestBody body,
            @Header("Content-Type") String ContentType,
            @Header("User-Agent") String UserAgent,
            @Header("Host") String Host,
            @Header("Connection") String Connection,
            @Header("Cache-Control") String CacheControl,
            @Header("Accept") String Accept,
            @Header("Accept-Encoding") String Encoding
    );
}
