package com.evronia.aimo1

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface SpO2Service {

    /**
     * Only the POST body is declared JSON; GetLastData sends idno as a URL query parameter.
     */
    @Headers("Content-Type:application/json")
    @POST("Spo2/CreateSpow1")
    fun CreateSpow1(@Body info: RequestBody): Call<ResponseBody>

    @GET("Spo2/GetLastData")
    fun GetLastData(@Query("idno") idno: String): Call<ResponseBody>
}
