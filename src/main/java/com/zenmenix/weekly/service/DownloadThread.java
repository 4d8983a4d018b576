/*
 * Runs one magazine download on a background thread. It resumes or creates the magazine's zip
 * file, fetches it with HttpURLConnection, appends the body to disk and extracts the archive into
 * the magazine's directory. run drives performRequest, and each helper turns a failure into a
 * StopRequestException that carries an HttpStatus code. The finally block in run then closes the
 * file and, on error, deletes it, and records status, file name, retry count and time on the
 * shared DownloadInfo element. Pause and cancel arrive through that element's mControl field,
 * which the read and unzip loops poll after every buffer.
 */
package com.zenmenix.weekly.service;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.text.TextUtils;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.entity.DownloadInfo;
import com.zenmenix.weekly.prefs.AppConstants;
import com.zenmenix.weekly.utils.MagazinePaths;
import com.zenmenix.weekly.utils.ServiceCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One instance serves one attempt on one DownloadInfo. The callback supplies the clock, the code
 * read by getFinalStatusForHttpError and the target of the success broadcast.
 */
public class DownloadThread extends Thread {

	private DownloadInfo downloadInfo;
	private ServiceCallback deviceState;

	public DownloadThread(ServiceCallback callback, DownloadInfo info) {
		deviceState = callback;
		downloadInfo = info;
	}

	/**
	 * Every outcome ends in the finally block. Any failure other than StopRequestException becomes
	 * 491, which lies in 400..599, so the download is removed and its file deleted. A success is
	 * also broadcast.
	 */
	public void run() {
		// Background priority keeps the long network and disk loops from competing with the UI
		// thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		DownloadRequest request = new DownloadRequest(downloadInfo);
		HttpURLConnection connection = null;
		int finalStatus = HttpStatus.STATUS_DOWNLOAD_GONE;
		try {
			URL url = new URL(request.uri);
			connection = (HttpURLConnection) url.openConnection();
			// configureRequest later lowers the connect timeout to 5 seconds; the 30-second read
			// timeout stays.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			performRequest(request, connection, url);
			finalStatus = HttpStatus.STATUS_SUCCESS;
		} catch (StopRequestException e) {
			finalStatus = e.statusCode;
		} catch (Throwable ex) {
			finalStatus = HttpStatus.STATUS_DOWNLOAD_GONE;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// finishDownload runs first so that, on error, request.fileName is already null before
			// applyStatus copies it into the element. It also closes the stream before the file is
			// deleted.
			finishDownload(request, finalStatus);
			applyStatus(finalStatus, request);
			// Cleared only after the outcome is recorded, so a new thread cannot start while this
			// one's status is still being written.
			downloadInfo.mHasActiveThread = false;
			if (finalStatus == HttpStatus.STATUS_SUCCESS) {
				deviceState.handleIntent(new Intent(ZenmenixWeekly.ACTION_MAGAZINE_DOWNLOADED));
			}
		}
	}

	/**
	 * The retry count works with getFinalStatusForHttpError. Trace with no data written: failures
	 * 1 to 3 return 194 and raise mNumFailed to 1, 2 and 3. The fourth sees 3, pauses with 193 and
	 * raises it to 4. The next sees 4, returns 495 with retryable false, resets the count to 0 and
	 * removes the download.
	 */
	private void applyStatus(int status, DownloadRequest request) {
		downloadInfo.element.mStatus = status;
		downloadInfo.element.mFileName = request.fileName;
		downloadInfo.element.mMimeType = request.mimeType;
		downloadInfo.element.mLastMod = deviceState.getTimeMillis();

		if (!request.retryable) {
			downloadInfo.element.mNumFailed = 0;
		} else if (request.wroteData) {
			downloadInfo.element.mNumFailed = 1;
		} else {
			downloadInfo.element.mNumFailed++;
		}
		if (HttpStatus.isClientOrServerError(status)) {
			// Statuses in 400..599 remove the download, including 490 on cancel and 492 on file or
			// unzip errors. Lower statuses such as 193 or 195 keep the download and its partial
			// file for a later resume.
			DownloadManager.getInstance().removeDownload(downloadInfo.element.mId, true);
		} else {
			DownloadManager.getInstance().updateDownload(downloadInfo.element, false);
		}
	}

	private void performRequest(DownloadRequest request, HttpURLConnection connection, URL url)
			throws StopRequestException {
		DownloadProgress progress = new DownloadProgress();
		byte data[] = new byte[AppConstants.BUFFER_SIZE];

		// Sets fileName and outputStream and, when resuming, currentBytes and totalBytes. It must
		// precede configureRequest, which builds the Range header from currentBytes.
		prepareDestination(request, progress);

		// When a resumed file already holds every byte, the request is
		// skipped and only the unzip runs.
		if (progress.resuming && progress.currentBytes == progress.totalBytes) {
			unzip(request.fileName, MagazinePaths.getInstance()
					.getMagazineDirPath(String.valueOf(downloadInfo.element.mId)));
			return;
		}

		configureRequest(progress, connection);
		// Checked before connect, so a disallowed network stops with 195 without opening a socket.
		checkNetwork(request);
		connect(request, connection);
		checkResponseCode(request, progress, connection);
		// When resuming, totalBytes keeps the stored full size, because a 206 response's
		// Content-Length covers only the remaining range.
		readHeadersIfNeeded(request, progress, connection);

		InputStream stream = openInputStream(request, connection);
		readBody(request, progress, data, stream);
		// Any extraction failure becomes 492, which deletes the downloaded zip as well.
		unzip(request.fileName, MagazinePaths.getInstance().getMagazineDirPath(
				String.valueOf(downloadInfo.element.mId)));
		return;
	}

	/**
	 * Any result other than NETWORK_OK gives 195, which is below 400, so the download and its
	 * partial file are kept.
	 */
	private void checkNetwork(DownloadRequest request) throws StopRequestException {
		int canUseNetwork = downloadInfo.checkCanUseNetwork();
		if (canUseNetwork != DownloadInfo.NETWORK_OK) {
			throw new StopRequestException(HttpStatus.STATUS_DEFERRED_NETWORK, downloadInfo
					.getLogMessageForNetworkError(canUseNetwork));
		}
	}

	/**
	 * Streams the body to disk chunk by chunk until read returns -1, then checks the total against
	 * the expected length.
	 */
	private void readBody(DownloadRequest request, DownloadProgress progress, byte[] data,
			InputStream stream) throws StopRequestException {
		while (true) {
			int len = readChunk(request, progress, data, stream);
			if (len == -1) {
				break;
			}
			// Set before the write, so even a chunk that fails to write makes applyStatus reset
			// the failure count to 1 instead of incrementing it.
			request.wroteData = true;
			writeChunk(request, data, len);
			progress.currentBytes += len;
			reportProgress(request, progress);
			// Polled after every chunk, so pause or cancel takes effect within one BUFFER_SIZE
			// read.
			checkControl();
		}
		verifyLength(request, progress);
	}

	/**
	 * A partial file survives only for statuses below 400, which is what lets prepareDestination
	 * resume it next time.
	 */
	private void finishDownload(DownloadRequest request, int status) {
		closeOutput(request);
		if (request.fileName != null && HttpStatus.isClientOrServerError(status)) {
			new File(request.fileName).delete();
			request.fileName = null;
		}

	}

	/**
	 * Close failures are ignored. Nulling the field makes a second call a no-op.
	 */
	private void closeOutput(DownloadRequest request) {
		try {
			if (request.outputStream != null) {
				request.outputStream.close();
				request.outputStream = null;
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * Pause yields 193, which keeps the file for resuming. Cancel yields 490, which deletes it and
	 * removes the download.
	 */
	private void checkControl() throws StopRequestException {
		synchronized (this.downloadInfo) {
			if (this.downloadInfo.element.mControl == HttpStatus.CONTROL_PAUSED) {
				throw new StopRequestException(HttpStatus.STATUS_PAUSED_BY_OWNER,
						"download paused by owner");
			}
		}
		if (this.downloadInfo.element.mControl == HttpStatus.CONTROL_CANCELED) {
			throw new StopRequestException(HttpStatus.STATUS_CANCELED, "download canceled");
		}
	}

	/**
	 * Throttles updates: both more than 4096 new bytes and more than PROGRESS_INTERVAL_MS since
	 * the last report are required. On a resume, currentBytes starts at the file length while
	 * lastReportedBytes starts at 0, so the first report waits only on time.
	 */
	private void reportProgress(DownloadRequest request, DownloadProgress progress) {
		long now = deviceState.getTimeMillis();
		if (progress.currentBytes - progress.lastReportedBytes > 4096
				&& now - progress.lastReportTime > AppConstants.PROGRESS_INTERVAL_MS) {
			this.downloadInfo.element.mStatus = HttpStatus.STATUS_RUNNING;
			this.downloadInfo.element.mCurrentBytes = progress.currentBytes;
			progress.lastReportedBytes = progress.currentBytes;
			progress.lastReportTime = now;
			DownloadManager.getInstance().updateDownload(downloadInfo.element, false);
		}
	}

	/**
	 * Opens the file in append mode if no stream is open. The IOException is classified into a
	 * more specific status below.
	 */
	private void writeChunk(DownloadRequest request, byte[] data, int len)
			throws StopRequestException {
		try {
			if (request.outputStream == null) {
				request.outputStream = new FileOutputStream(request.fileName, true);
			}
			request.outputStream.write(data, 0, len);
		} catch (IOException ex) {
			// Checks run in order: unmounted media gives 499, free space below this chunk's length
			// gives 498, anything else gives 492. All three are in 400..599, so the file is
			// deleted.
			if (!StorageUtils2.isExternalStorageMounted()) {
				throw new StopRequestException(HttpStatus.STATUS_EXTERNAL_MEDIA_UNAVAILABLE,
						"external media not mounted while writing destination file");
			}
			long availableBytes = StorageUtils2
					.availableBytes(StorageUtils2.getStorageRoot(request.fileName));
			if (availableBytes < len) {
				throw new StopRequestException(HttpStatus.STATUS_INSUFFICIENT_SPACE,
						"insufficient space while writing destination file", ex);
			}
			throw new StopRequestException(HttpStatus.STATUS_FILE_ERROR,
					"while writing destination file: " + ex.toString(), ex);
		}

	}

	private void verifyLength(DownloadRequest request, DownloadProgress progress)
			throws StopRequestException {
		// currentBytes includes bytes from a resumed file. A partial body gives 489, and an empty
		// body is treated like a network failure. An unknown length (-1) is not checked.
		boolean lengthMismatched = progress.totalBytes != -1 && progress.currentBytes != progress.totalBytes;
		// Recorded before any throw so the element keeps the final byte count.
		downloadInfo.element.mCurrentBytes = progress.currentBytes;
		if (lengthMismatched) {
			if (progress.currentBytes > 0) {
				throw new StopRequestException(HttpStatus.STATUS_LENGTH_MISMATCH,
						"mismatched content length");
			} else {
				throw new StopRequestException(getFinalStatusForHttpError(request),
						"closed socket before end of file");
			}
		}
	}

	/**
	 * Returns the count actually read, which may be less than the buffer, or -1 at end of stream.
	 */
	private int readChunk(DownloadRequest request, DownloadProgress progress, byte[] data,
			InputStream stream) throws StopRequestException {
		try {
			return stream.read(data);
		} catch (IOException ex) {
			throw new StopRequestException(getFinalStatusForHttpError(request),
					"while reading response: " + ex.toString(), ex);
		}
	}

	/**
	 * An IOException here takes its status from the current network state, like connect and read
	 * failures.
	 */
	private InputStream openInputStream(DownloadRequest request, HttpURLConnection connection)
			throws StopRequestException {
		try {
			return connection.getInputStream();
		} catch (IOException ex) {
			throw new StopRequestException(getFinalStatusForHttpError(request),
					"while getting entity: " + ex.toString(), ex);
		}
	}

	private void readHeadersIfNeeded(DownloadRequest request, DownloadProgress progress,
			HttpURLConnection connection) throws StopRequestException {
		// A resumed request keeps the type and size recorded on its first run.
		if (!progress.resuming) {
			readHeaders(request, progress, connection);
		}
	}

	private void readHeaders(DownloadRequest request, DownloadProgress progress, HttpURLConnection connection)
			throws StopRequestException {
		// A MIME type already stored on the element wins over the response header.
		if (request.mimeType == null) {
			request.mimeType = normalizeMimeType(connection.getHeaderField("Content-Type"));
		}
		this.downloadInfo.element.mFileName = request.fileName;
		// getContentLength returns -1 when the length is unknown, which disables the check in
		// verifyLength.
		this.downloadInfo.element.mTotalBytes = connection.getContentLength();
		progress.totalBytes = this.downloadInfo.element.mTotalBytes;

		// A declared length of zero fails with 495, which removes the download.
		if (this.downloadInfo.element.mTotalBytes == 0) {
			throw new StopRequestException(HttpStatus.STATUS_HTTP_FAILED,
					"can't know size of download, giving up");
		}
	}

	private void checkResponseCode(DownloadRequest request, DownloadProgress progress,
			HttpURLConnection connection) throws StopRequestException {
		int statusCode;
		try {
			statusCode = connection.getResponseCode();
		} catch (IllegalArgumentException ex) {
			throw new StopRequestException(HttpStatus.STATUS_HTTP_FAILED,
					"while trying to execute request: " + ex.toString(), ex);
		} catch (IOException ex) {
			throw new StopRequestException(getFinalStatusForHttpError(request),
					"while trying to execute request: " + ex.toString(), ex);
		}
		// A resumed request sent a Range header and expects 206; a fresh one expects 200.
		if (statusCode != (progress.resuming ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK)) {
			handleOtherStatus(progress, statusCode);
		}
	}

	/**
	 * Examples: 404 stays 404 and 503 stays 503, both errors. 302 becomes 493. 200 on a resume
	 * means the range was ignored and becomes 489. A code such as 204 becomes 494.
	 */
	private void handleOtherStatus(DownloadProgress progress, int statusCode)
			throws StopRequestException {
		int finalStatus;
		if (HttpStatus.isClientOrServerError(statusCode)) {
			finalStatus = statusCode;
		} else if (statusCode >= 300 && statusCode < 400) {
			finalStatus = HttpStatus.STATUS_UNHANDLED_REDIRECT;
		} else if (progress.resuming && statusCode == HttpURLConnection.HTTP_OK) {
			finalStatus = HttpStatus.STATUS_LENGTH_MISMATCH;
		} else {
			finalStatus = HttpStatus.STATUS_UNKNOWN_HTTP;
		}
		throw new StopRequestException(finalStatus, "http error " + statusCode);
	}

	/**
	 * Argument errors fail outright with 495; I/O errors get a network-dependent status.
	 */
	private void connect(DownloadRequest request, HttpURLConnection connection) throws StopRequestException {
		try {
			connection.connect();
		} catch (IllegalArgumentException ex) {
			throw new StopRequestException(HttpStatus.STATUS_HTTP_FAILED,
					"while trying to execute request: " + ex.toString(), ex);
		} catch (IOException ex) {
			throw new StopRequestException(getFinalStatusForHttpError(request),
					"while trying to execute request: " + ex.toString(), ex);
		}
	}

	/**
	 * A null code gives 195 unless the element's network type is Wi-Fi, which gives 196. With a
	 * code and fewer than 4 failures, the request becomes retryable. It then gives 194, or pauses
	 * with 193 on the fourth try, when the code is Wi-Fi or the element's type is not. Otherwise
	 * it stays 196. With 4 or more failures it gives 495.
	 */
	private int getFinalStatusForHttpError(DownloadRequest request) {
		int finalStatus = HttpStatus.STATUS_WAITING_FOR_NETWORK;
		Integer code = deviceState.getCode();
		if (code == null) {
			if (downloadInfo.element.mNetworkType != ConnectivityManager.TYPE_WIFI) {
				finalStatus = HttpStatus.STATUS_DEFERRED_NETWORK;
			}
		} else if (downloadInfo.element.mNumFailed < 4) {
			request.retryable = true;
			if (code.intValue() == ConnectivityManager.TYPE_WIFI || downloadInfo.element.mNetworkType != ConnectivityManager.TYPE_WIFI) {
				if (downloadInfo.element.mNumFailed == 3) {
					downloadInfo.element.mControl = HttpStatus.CONTROL_PAUSED;
					finalStatus = HttpStatus.STATUS_PAUSED_BY_OWNER;
				} else {
					finalStatus = HttpStatus.STATUS_WAITING_FOR_RETRY;
				}
			}
		} else {
			finalStatus = HttpStatus.STATUS_HTTP_FAILED;
		}
		return finalStatus;
	}

	/**
	 * Example: " Text/HTML; charset=UTF-8" becomes "text/html". A null input raises
	 * NullPointerException inside the try and returns null.
	 */
	private static String normalizeMimeType(String type) {
		try {
			type = type.trim().toLowerCase(Locale.ENGLISH);
			final int semicolonIndex = type.indexOf(';');
			if (semicolonIndex != -1) {
				type = type.substring(0, semicolonIndex);
			}
		} catch (NullPointerException npe) {
			return null;
		}
		return type;
	}

	/**
	 * A non-empty file at the stored name is resumed in append mode and the method returns early.
	 * An empty or missing file falls through to a fresh start at the magazine's zip path.
	 */
	private void prepareDestination(DownloadRequest request, DownloadProgress progress)
			throws StopRequestException {
		if (!TextUtils.isEmpty(request.fileName)) {
			File destFile = new File(request.fileName);
			if (destFile.exists()) {
				long fileLength = destFile.length();
				// An empty file has nothing to resume, so it is removed and the fresh path below
				// recreates it.
				if (fileLength == 0) {
					destFile.delete();
					request.fileName = null;
				} else {
					try {
						request.outputStream = new FileOutputStream(request.fileName, true);
					} catch (FileNotFoundException ex) {
						throw new StopRequestException(HttpStatus.STATUS_FILE_ERROR,
								"while opening destination for resuming: " + ex.toString(), ex);
					}
					// The resume offset is the file length, e.g. 1048576 bytes on disk sends Range
					// "bytes=1048576-".
					progress.currentBytes = (int) fileLength;
					if (this.downloadInfo.element.mTotalBytes > 0) {
						progress.totalBytes = this.downloadInfo.element.mTotalBytes;
					}
					// A file already larger than the known total cannot be resumed and stops with
					// 492.
					if (progress.currentBytes > progress.totalBytes) {
						throw new StopRequestException(HttpStatus.STATUS_FILE_ERROR,
								"mismatched content length");
					}
					progress.resuming = true;
					return;
				}
			}
		}

		// Creates the magazine list directory and this magazine's directory before choosing the
		// zip path.
		com.zenmenix.weekly.utils.StorageUtils2 utils = com.zenmenix.weekly.utils.StorageUtils2.getInstance();

		File magazineFile = new File(MagazinePaths.getInstance().getMagazineListDir());
		if (!magazineFile.exists()) {
			magazineFile.mkdirs();
		}

		String magazineDir = MagazinePaths.getInstance().getMagazineDir(
				this.downloadInfo.element.mId);
		if (!utils.exists(magazineDir)) {
			utils.createDirs(magazineDir);
		}

		request.fileName = MagazinePaths.getInstance().getZipPath(
				String.valueOf(this.downloadInfo.element.mId));

		if (utils.exists(request.fileName)) {
			utils.createFile(request.fileName);
		}
		try {
			// Opened without append, so any content already at the zip path is truncated.
			request.outputStream = new FileOutputStream(request.fileName);
		} catch (FileNotFoundException ex) {
			throw new StopRequestException(HttpStatus.STATUS_FILE_ERROR,
					"while opening destination file: " + ex.toString(), ex);
		}

	}

	private void configureRequest(DownloadProgress progress, HttpURLConnection connection)
			throws StopRequestException {

		try {
			connection.setRequestMethod("GET");
		} catch (ProtocolException ex) {
			throw new StopRequestException(HttpStatus.STATUS_HTTP_FAILED,
					"while trying to execute request: " + ex.toString(), ex);
		}
		// Replaces the 15-second connect timeout set in run.
		connection.setConnectTimeout(5000);
		if (progress.resuming) {
			// An open-ended range asks for everything from the first missing byte to the end.
			connection.setRequestProperty("Range", "bytes=" + progress.currentBytes + "-");
		}
		connection.setRequestProperty("Connection", "Keep-Alive");
	}

	/**
	 * Per-attempt state, seeded from the element. retryable is set by getFinalStatusForHttpError
	 * and wroteData by readBody; applyStatus reads both.
	 */
	private static class DownloadRequest {
		public FileOutputStream outputStream;
		public String uri;
		public String mimeType;
		public String fileName;
		public boolean retryable = false;
		public boolean wroteData = false;

		public DownloadRequest(DownloadInfo info) {
			mimeType = normalizeMimeType(info.element.mMimeType);
			uri = info.element.mUri;
			fileName = info.element.mFileName;
		}
	}

	/**
	 * currentBytes counts resumed bytes plus new ones. totalBytes is -1 when the server gives no
	 * length.
	 */
	private static class DownloadProgress {
		public int currentBytes = 0;
		public long totalBytes;
		public boolean resuming = false;
		public int lastReportedBytes = 0;
		public long lastReportTime = 0;
	}

	/**
	 * Extends Throwable rather than Exception, so run's dedicated catch is what extracts
	 * statusCode.
	 */
	private class StopRequestException extends Throwable {
		private static final long serialVersionUID = 1L;
		public int statusCode;

		public StopRequestException(int statusCode, String message) {
			super(message);
			this.statusCode = statusCode;
		}

		public StopRequestException(int statusCode, String message, Throwable th) {
			super(message, th);
			this.statusCode = statusCode;
		}
	}

	/**
	 * Publishes 192 before extracting. Every failure, including a rejected entry path, surfaces as
	 * 492, and the finally block closes both streams.
	 */
	private void unzip(String zipFileName, String outPutPath) throws StopRequestException {
		downloadInfo.element.mStatus = HttpStatus.STATUS_EXTRACTING;
		DownloadManager.getInstance().updateDownload(downloadInfo.element, false);
		ZipInputStream inZip = null;
		java.io.OutputStream out = null;
		try {
			ZipEntry zipEntry;
			inZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileName)));
			String entryName = "";
			try {
				while ((zipEntry = inZip.getNextEntry()) != null) {
					byte[] inbuffer = new byte[AppConstants.LARGE_BUFFER_SIZE];
					int len;
					entryName = zipEntry.getName();
					// Entry names are appended to outPutPath as plain strings. outPutPath
					// therefore needs a trailing separator, or every entry lands beside the
					// directory and fails the check below.
					File file = new File(outPutPath + entryName);
					// Entries whose canonical path leaves the target directory, such as "../x",
					// throw here and become 492.
					if (!isWithinDir(new File(outPutPath), file)) {
						throw new IOException("zip entry outside target dir: " + entryName);
					}

					File fileParent = new File(file.getParent());
					if (!fileParent.exists()) {
						fileParent.mkdirs();
					}

					if (entryName.endsWith("/")) {
						// Directory names are re-decoded from ISO-8859-1 as GB2312
						String dirPath = outPutPath + entryName;
						file = new File(new String(dirPath.getBytes("8859_1"), "GB2312"));
						if (!file.exists()) {
							file.mkdirs();
						}
					} else {
						out = new BufferedOutputStream(new FileOutputStream(file), AppConstants.LARGE_BUFFER_SIZE);
						while ((len = inZip.read(inbuffer, 0, AppConstants.LARGE_BUFFER_SIZE)) != -1) {
							out.write(inbuffer, 0, len);
							// Cancel is polled after every buffer. checkCancelled deletes
							// everything extracted so far before throwing 490.
							checkCancelled(outPutPath);
						}
						out.flush();
						out.close();
						checkCancelled(outPutPath);
					}
				}
			} catch (Exception ex) {
				throw new StopRequestException(HttpStatus.STATUS_FILE_ERROR, "unzipfailed");
			}
		} catch (Exception ex) {
			throw new StopRequestException(HttpStatus.STATUS_FILE_ERROR, "unzipfailed");
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (inZip != null) {
					inZip.close();
				}
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator suffix stops "/data/mag1"
	 * from matching "/data/mag10/a".
	 */
	private static boolean isWithinDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.equals(dirPath) || filePath.startsWith(prefix);
	}

	private void checkCancelled(String outPutPath) throws StopRequestException {
		if (downloadInfo.element.mControl == HttpStatus.CONTROL_CANCELED) {
			deleteRecursively(new File(outPutPath));
			throw new StopRequestException(HttpStatus.STATUS_CANCELED, "download canceled");
		}
	}

	/**
	 * Renames the target to its path plus the current millisecond count before deleting, so the
	 * original path is vacated at once. Subdirectories recurse and files are deleted directly.
	 */
	public void deleteRecursively(File file) {
		if (file.exists()) {
			File fileRename = new File(file.getAbsolutePath() + System.currentTimeMillis());
			file.renameTo(fileRename);
			if (fileRename.isDirectory()) {
				String[] children = fileRename.list();
				if (null != children) {
					for (int i = 0; i < children.length; i++) {
						File fileDelete = new File(fileRename, children[i]);
						if (fileDelete.isDirectory()) {
							deleteRecursively(fileDelete);
						} else {
							fileDelete.delete();
						}
					}
				}
				fileRename.delete();
			}
		}
	}
}
