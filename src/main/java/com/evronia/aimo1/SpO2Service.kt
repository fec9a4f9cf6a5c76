/*
 * Retrofit interface for a records API: it posts a JSON SpO2 record and fetches the latest data
 * for an idno, and create builds the client from a base URL read through SpUtils.
 */
package com.evronia.aimo1

import android.content.Context
import com.evronia.aimo1.utils.SpUtils
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface SpO2Service {

    @Headers("Content-Type:application/json")
    @POST("Spo2/CreateSpow1")
    fun CreateSpow1(@Body info: RequestBody): Call<ResponseBody>

    @GET("Spo2/GetLastData")
    fun GetLastData(@Query("idno") idno: String): Call<ResponseBody>

    companion object {
        /** The SPO2_CONFIG key of the records API's base URL, so that a run or a test can point it elsewhere. */
        const val BASE_URL = "RECORDS_API_URL"
        const val DEFAULT_BASE_URL = "https://records-api.example"

        // The stored value is cast with as String, so a non-String value throws. The URL is read
        // on each call, so a changed value applies only to clients built afterwards.
        fun create(context: Context): SpO2Service = Retrofit.Builder()
            .baseUrl(SpUtils.get(context, BASE_URL, DEFAULT_BASE_URL) as String)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SpO2Service::class.java)
    }
}
