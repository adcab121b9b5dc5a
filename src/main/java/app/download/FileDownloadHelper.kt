/*
 * Downloads a file from a URL and then offers it in a system chooser that can view or share it.
 * download is the entry point: it stops if the activity is finishing or the link is empty, asks
 * for legacy write-storage permission below Android 10, and otherwise calls downloadAndOpen
 * directly. downloadAndOpen builds a timestamped file name and hands the transfer to
 * FileDownloader, whose success callback leads to openFile. openFile turns file or bare-path URIs
 * into FileProvider content URIs, resolves a display name and MIME type on the IO dispatcher, then
 * starts the chooser with read grants.
 */
package app.download

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.norvovia.R
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import permission.PermissionRequester
import prompt.PermissionExplainer
import core.AppLog
import util.FileDownloader
import util.ToastUtils

/**
 * 文件下载工具类
 * 1. Android 9 及以下下载前申请旧版存储权限
 * 2. 使用 context.packageName 动态拼接 FileProvider authority
 */
object FileDownloadHelper {
	
	private const val TAG = "FileDownloadHelper ==>"
	
	// FileProvider 规范后缀
	private const val FILE_PROVIDER_SUFFIX = ".fileprovider"
	
	// 存储权限申请结果回调
	private fun onPermissionResult(activity: FragmentActivity,fileUrl: String, grantedList: MutableList<String?>, allGranted: Boolean) {
		// The result can arrive after the activity has gone, so downloading continues only when
		// every requested permission was granted and the activity is still alive.
		if (allGranted && !activity.isFinishing && !activity.isDestroyed) {
			downloadAndOpen(activity,fileUrl)
		}
	}
	
	// 下载成功：提示保存位置并打开文件
	private fun onDownloadSuccess(activity: FragmentActivity,safeFileName: String, uri: Uri) {
		ToastUtils.show("保存成功：$uri")
		openFile(activity, uri, safeFileName)
	}
	
	private fun onDownloadError(activity: FragmentActivity,msg: String) {
		// Launching on lifecycleScope shows the toast on the main thread, and nothing is shown
		// once the activity is destroyed.
		activity.lifecycleScope.launch {
			ToastUtils.show("下载失败：$msg")
		}
	}
	
	/**
	 * 下载文件并用系统分享面板打开
	 */
	private fun downloadAndOpen(activity: FragmentActivity,rawUrl: String) {
		// 核心文件名处理：时间戳+下划线 + 原始文件名
		val safeFileName = "${System.currentTimeMillis()}_" + parseFileName(rawUrl)
		
		// Example: with currentTimeMillis 1000 and URL .../report.pdf the name is 1000_report.pdf;
		// a URL without a dotted last segment gives something like 1000_file_1001.
		AppLog.log(TAG, "downloadAndOpen fileName = $safeFileName")
		
		activity.lifecycleScope.launch(Dispatchers.Main) {
			ToastUtils.show("开始下载...")
		}
		
		FileDownloader.download(
			scope = activity.lifecycleScope,
			url = rawUrl,
			fileName = safeFileName,
			onSuccess = { uri -> onDownloadSuccess(activity,safeFileName, uri) },
			onError = { msg -> onDownloadError(activity,msg) }
		)
	}
	
	/**
	 * 对外入口：下载文件并打开系统分享面板
	 * @param uri 文件链接
	 */
	fun download(activity: FragmentActivity,uri: String?) {
		// Guards the later lifecycleScope and permission calls against a dead activity.
		if (activity.isFinishing || activity.isDestroyed) return
		
		AppLog.log(TAG, "downloadAndOpen fileUrl = $uri")
		
		// Only null or "" is rejected; a blank string of spaces passes on to the download.
		if (uri.isNullOrEmpty()) {
			activity.lifecycleScope.launch {
				ToastUtils.show("文件链接不能为空")
			}
			return
		}
		
		// 根据系统版本决定是否需要申请存储权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Android 10+ 不需要传统存储权限
			downloadAndOpen(activity,uri)
		} else {
			// Android 9及以下需要申请旧版存储权限
			PermissionRequester.with(activity)
				.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.explainer(PermissionExplainer(R.string.writePermission_permission_request))
				.request { grantedList, allGranted -> onPermissionResult(activity,uri, grantedList, allGranted) }
		}
	}
	
	/**
	 * 通过系统选择器打开或分享文件
	 * @param uri 文件 Uri（content、file 或无协议路径）
	 * @param fileName 读取不到显示名时使用的文件名
	 */
	fun openFile(activity: FragmentActivity,uri: Uri, fileName: String) {
		// The activity check is repeated at the end because the IO work below suspends, and the
		// activity may finish meanwhile.
		activity.lifecycleScope.launch {
			try {
				if (activity.isFinishing || activity.isDestroyed) return@launch
				
				// A bare path such as /sdcard/a.pdf parses with a null scheme and is accepted;
				// http or https URIs are refused here.
				when (uri.scheme) {
					ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_FILE, null -> {
						// 支持 content Uri、file Uri 及无协议的路径
					}
					else -> {
						ToastUtils.show("不支持的文件地址")
						return@launch
					}
				}
				
				// Content URIs are shared as-is. Other URIs become content URIs under the
				// authority packageName + ".fileprovider". If that authority is not declared, or
				// the file lies outside its paths, getUriForFile throws, and the generic catch
				// reports it.
				val shareUri: Uri = when (uri.scheme) {
					ContentResolver.SCHEME_CONTENT -> uri
					else -> {
						val path = uri.path
						if (path.isNullOrBlank()) {
							ToastUtils.show("文件路径为空")
							return@launch
						}
						
						val file = File(path)
						if (!file.isFile || !file.canRead()) {
							ToastUtils.show("文件不存在或无法读取")
							return@launch
						}
						
						FileProvider.getUriForFile(
							activity,
							activity.packageName + FILE_PROVIDER_SUFFIX,
							file
						)
					}
				}
				
				val (cleanFileName, mimeType) = withContext(Dispatchers.IO) {
					val contentResolver = activity.contentResolver
					val displayName = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
						try {
							contentResolver.query(
								uri,
								arrayOf(OpenableColumns.DISPLAY_NAME),
								null,
								null,
								null
							)?.use { cursor ->
								val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
								if (columnIndex >= 0 && cursor.moveToFirst()) {
									cursor.getString(columnIndex)
								} else {
									null
								}
							}
						} catch (error: Exception) {
							AppLog.log(TAG, "读取文件名失败：${error.message}")
							null
						}
					} else {
						null
					}
					
					// The provider's display name, when readable and not blank, wins over the
					// fileName argument.
					val candidateName = displayName
						?.takeIf { it.isNotBlank() }
						?: fileName
					// Keeps only the text after the last / or \, so "dir\sub/a.txt" becomes a.txt.
					// An empty result, ".", or ".." falls back to download_file.
					val pureName = candidateName
						.substringAfterLast('/')
						.substringAfterLast('\\')
						.takeIf { it.isNotBlank() && it != "." && it != ".." }
						?: "download_file"
					
					val contentResolverMimeType = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
						try {
							contentResolver.getType(uri)
						} catch (error: Exception) {
							AppLog.log(TAG, "读取文件类型失败：${error.message}")
							null
						}
					} else {
						null
					}
					
					val guessedMimeType = FileDownloader.guessMimeType(pureName.lowercase())
						.ifBlank {
							contentResolverMimeType.orEmpty()
						}
						.ifBlank {
							FileDownloader.guessMimeType(fileName.lowercase())
						}
						.ifBlank {
							"*/*"
						}
						.trim()
						.lowercase()
					
					pureName to guessedMimeType
				}
				
				if (activity.isFinishing || activity.isDestroyed) return@launch
				
				// The ClipData carries the URI so the read-grant flag applies to whichever app is
				// picked.
				val clipData = ClipData.newRawUri(cleanFileName, shareUri)
				
				val viewIntent = Intent(Intent.ACTION_VIEW).apply {
					setDataAndType(shareUri, mimeType)
					this.clipData = clipData
					addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				}
				
				val sendIntent = Intent(Intent.ACTION_SEND).apply {
					type = mimeType
					putExtra(Intent.EXTRA_STREAM, shareUri)
					this.clipData = clipData
					addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				}
				
				val chooser = Intent.createChooser(viewIntent, "打开或分享文件").apply {
					// Adds ACTION_SEND targets beside the ACTION_VIEW ones in the same chooser.
					putExtra(Intent.EXTRA_ALTERNATE_INTENTS, arrayOf<Parcelable>(sendIntent))
					this.clipData = clipData
					addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				}
				
				activity.startActivity(chooser)
				
			} catch (e: CancellationException) {
				// This must precede the generic catch so a cancelled coroutine ends quietly, with
				// no error toast.
				return@launch
			} catch (e: ActivityNotFoundException) {
				ToastUtils.show("没有可用于打开或分享文件的应用")
			} catch (e: SecurityException) {
				ToastUtils.show("无法读取或分享文件，请重新下载后重试")
			} catch (e: Exception) {
				e.printStackTrace()
				ToastUtils.show("无法打开文件：${e.message}")
			}
		}
	}
	
	/**
	 * 解析文件名：取 URL 最后一段作为文件名，不含点号时使用 file_+时间戳
	 */
	fun parseFileName(url: String): String {
		try {
			// lastPathSegment excludes the query, so .../report.pdf?v=1 gives report.pdf.
			// .../download has no dot and becomes file_<millis>.
			val fileName = Uri.parse(url).lastPathSegment ?: ""
			return if (fileName.isNotEmpty() && fileName.contains(".")) {
				fileName
			} else {
				"file_" + System.currentTimeMillis()
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
		
		return "file_" + System.currentTimeMillis()
	}
	
}
