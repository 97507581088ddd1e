/*
 * Fetches the Android release record from the server on the IO dispatcher and returns it only when
 * its version_code is above the app's own BuildConfig.VERSION_CODE.
 */
package app.valtalin.data

import app.valtalin.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checa atualização do app:
 *   GET {base}/api/app/android → AppRelease.
 * Se o version_code do servidor for maior que o do app, devolve o release; senão (ou em erro) null.
 */
class Updater(private val api: Api) {
    /**
     * Ignoring unknown keys lets the server add fields to the AppRelease JSON without breaking
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val http =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

    suspend fun check(): AppRelease? =
        withContext(Dispatchers.IO) {
            val remote =
                runCatching {
                        http.newCall(Request.Builder().url("${api.base}/api/app/android").build())
                            .execute()
                            .use { r ->
                                if (!r.isSuccessful) return@withContext null
                                // A missing body becomes an empty string, which fails to decode;
                                // runCatching turns that and any network exception into null.
                                json.decodeFromString<AppRelease>(r.body?.string().orEmpty())
                            }
                    }
                    .getOrNull()
                    ?: return@withContext null
            if (remote.version_code > BuildConfig.VERSION_CODE) remote else null
        }

    /**
     * Built on each read, so it follows the current api.base.
     */
    val pageUrl: String get() = "${api.base}/baixar"
}
