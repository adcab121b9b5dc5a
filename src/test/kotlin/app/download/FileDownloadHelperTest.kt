package app.download

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.norvovia.TestBackend
import com.norvovia.TestBackend.Companion.waitUntil
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FileDownloadHelperTest {
    private val backend = TestBackend("{}", files = mapOf("report.pdf" to "%PDF-1.4 report"))
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    init {
        // FileProvider keeps its roots in a static cache; each test here has other folders
        (ReflectionHelpers.getStaticField<Any>(FileProvider::class.java, "sCache") as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() = backend.server.stop()

    /**
     * The text of the newest toast shown, or null when none has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Waits until the helper starts an activity, then takes that intent off the queue; the
     * helper's chooser is that started intent.
     */
    private fun chooser(): Intent {
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun aDownloadIsSavedToastedAndOpenedInTheChooser() {
        FileDownloadHelper.download(activity, "${backend.url}/files/report.pdf")
        val chooser = chooser()
        assertTrue(toast().startsWith("保存成功：file://"))
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The viewer gets a FileProvider content Uri. The saved name has a numeric prefix, such as
        // 123_report.pdf.
        assertTrue(view.data.toString().startsWith("content://com.norvovia.fileprovider/"))
        assertTrue(view.data!!.lastPathSegment!!.matches(Regex("\\d+_report\\.pdf")))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableArrayExtra(Intent.EXTRA_ALTERNATE_INTENTS)!!.single() as Intent
        assertEquals(Intent.ACTION_SEND, send.action)
        // Reading through the content Uri gives back the served bytes, so the file was written and
        // the provider root maps to it.
        assertEquals("%PDF-1.4 report", activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test
    fun emptyOrFailingLinksAreReported() {
        FileDownloadHelper.download(activity, "")
        waitUntil { toast() == "文件链接不能为空" }
        FileDownloadHelper.download(activity, "${backend.url}/files/missing.pdf")
        waitUntil { toast() == "下载失败：HTTP 404" }
    }

    @Test
    fun belowAndroid10TheStoragePermissionIsAskedFirst() {
        // Forces the reported SDK level to 28 so the pre-Android 10 branch runs.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        FileDownloadHelper.download(activity, "${backend.url}/files/report.pdf")
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ask.requestedPermissions.toList())
        waitUntil { toast()?.contains("存储权限") == true }
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // After the denial, no request may reach the backend. The 200 ms sleep gives a stray
        // download time to show up.
        Thread.sleep(200)
        assertTrue(backend.server.requests.isEmpty())
        // Clears the queue so the next chooser call waits for a start from the second attempt.
        shadowOf(activity).clearNextStartedActivities()
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        FileDownloadHelper.download(activity, "${backend.url}/files/report.pdf")
        chooser()
        // With the permission granted, the same call fetches the file exactly once.
        assertEquals(1, backend.server.requests.size)
    }

    @Test
    fun openFileTakesLocalFilesOnlyAndCleansTheirNames() {
        // A network Uri is refused, and a path with no file behind it is reported as unreadable.
        FileDownloadHelper.openFile(activity, Uri.parse("https://x.example/a.pdf"), "a.pdf")
        waitUntil { toast() == "不支持的文件地址" }
        FileDownloadHelper.openFile(activity, Uri.parse("/nowhere/a.pdf"), "a.pdf")
        waitUntil { toast() == "文件不存在或无法读取" }
        val file = File(activity.getExternalFilesDir("Download"), "notes").apply { parentFile!!.mkdirs(); writeText("hi") }
        // Folder parts of the given name are dropped, whichever slash they use. The MIME type
        // comes from the cleaned name's extension, here text/plain.
        FileDownloadHelper.openFile(activity, Uri.parse(file.path), "dir/sub\\notes.txt")
        val view = chooser().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", view.type)
        assertEquals("notes.txt", view.clipData!!.description.label)
        // The file name comes from the URL path without the query. A name with no extension gets a
        // generated file_ name instead.
        assertEquals("report.pdf", FileDownloadHelper.parseFileName("https://x.example/a/report.pdf?v=1"))
        assertTrue(FileDownloadHelper.parseFileName("https://x.example/a/report").startsWith("file_"))
    }
}
