package util

import core.AppContext
import api.httpClient
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

object FileDownloader {
    /**
     * Fetches [url] in [scope] off the main thread into the app's Download folder as [fileName],
     * then calls [onSuccess] with the saved file's Uri, or [onError] with the reason, on the
     * scope's thread.
     */
    fun download(
        scope: CoroutineScope,
        url: String,
        fileName: String,
        onSuccess: (Uri) -> Unit,
        onError: (String) -> Unit
    ) {
        scope.launch {
            val result = try {
                Result.success(withContext(Dispatchers.IO) { fetch(url, fileName) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result.onSuccess { onSuccess(Uri.fromFile(it)) }
                .onFailure { onError(it.message ?: it.toString()) }
        }
    }

    private fun fetch(url: String, fileName: String): File {
        val context = AppContext.get()
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(context.filesDir, Environment.DIRECTORY_DOWNLOADS)
        val file = File(dir.apply { mkdirs() }, fileName)
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        return file
    }

    /**
     * The MIME type of a file name's extension, or "" when it is not known.
     */
    fun guessMimeType(name: String): String {
        val extension = name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty()
    }
}
