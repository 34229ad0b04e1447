/*
 * Declares the server's HTTP endpoints for Retrofit, each returning an RxJava Observable of the
 * full response so callers can inspect status codes.
 */
package com.evvalor.android.sharelib.share;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ServerService {
    @POST("/tsc/v1/handshake")
    Observable<Response<ResponseBody>> handshake();

    @Headers("Accept: */*")
    @GET("/tsc/v1/info")
    Observable<Response<ServerInfo>> getInfo();

    /**
     * Same endpoint as getInfo but unparsed, for reading the raw body.
     */
    @Headers("Accept: */*")
    @GET("/tsc/v1/info")
    Observable<Response<ResponseBody>> getRawInfo();

    /**
     * The Content-Disposition header value travels alongside the file body.
     */
    @POST("/tsc/v1/files")
    Observable<Response<ResponseBody>> upload(@Header("Content-Disposition") String details, @Body RequestBody file);
}
