/*
 * Retrofit interface for two GET downloads whose full URL is given per call; both return the raw
 * response body.
 */
package com.solronix.finecaddie;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface FineDriveApi {

    @GET
    retrofit2.Call<ResponseBody> fetchGolfDb(@Url String fetchUrl);

    @GET
    retrofit2.Call<ResponseBody> fetchFirmware(@Url String fetchUrl);

}
