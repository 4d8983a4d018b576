/*
 * Holds the download control flags and status codes shared by the download service, plus range
 * predicates over them. Codes below 200 mean running or waiting, and isInformational reports them.
 * 200 is success; 4xx codes are failures, and isClientOrServerError tells the download thread to
 * remove a download. isCompleted is true for success or any error, so 193 (paused) is not
 * completed while 490 (canceled) is.
 */
package com.zenmenix.weekly.service;

public final class HttpStatus {
	/**
	 * Values stored in a download's mControl field; the download thread polls them to pause or
	 * cancel.
	 */
	public static final int CONTROL_RUN = 0;
	public static final int CONTROL_PAUSED = 1;
	public static final int CONTROL_CANCELED = 2;

	public static final int NETWORK_ALLOWED_MASK = 0x0000004;

	public static final int STATUS_NONE = 0;

	public static final int STATUS_PENDING_RETRY = 190;
	public static final int STATUS_RUNNING = 191;
	public static final int STATUS_EXTRACTING = 192;
	public static final int STATUS_PAUSED_BY_OWNER = 193;
	public static final int STATUS_WAITING_FOR_RETRY = 194;
	public static final int STATUS_DEFERRED_NETWORK = 195;
	public static final int STATUS_WAITING_FOR_NETWORK = 196;

	// This download has completed.
	public static final int STATUS_SUCCESS = 200;

	// Client errors.
	public static final int STATUS_BAD_REQUEST = 400;
	public static final int STATUS_NOT_ACCEPTABLE = 406;
	public static final int STATUS_LENGTH_REQUIRED = 411;
	public static final int STATUS_PRECONDITION_FAILED = 412;

	/**
	 * STATUS_HTTP_DATA_ERROR and STATUS_UNHANDLED_HTTP_CODE share 488, so a stored 488 cannot tell
	 * them apart.
	 */
	public static final int STATUS_HTTP_DATA_ERROR = 488;
	public static final int STATUS_UNHANDLED_HTTP_CODE = 488;
	public static final int STATUS_LENGTH_MISMATCH = 489;
	public static final int STATUS_CANCELED = 490;
	public static final int STATUS_DOWNLOAD_GONE = 491;
	public static final int STATUS_FILE_ERROR = 492;
	public static final int STATUS_UNHANDLED_REDIRECT = 493;
	public static final int STATUS_UNKNOWN_HTTP = 494;
	public static final int STATUS_HTTP_FAILED= 495;
	public static final int STATUS_TOO_MANY_REDIRECTS = 496;
	public static final int STATUS_UNHANDLED_ERROR = 497;
	public static final int STATUS_INSUFFICIENT_SPACE = 498;
	public static final int STATUS_EXTERNAL_MEDIA_UNAVAILABLE = 499;

	private HttpStatus() {
	}

	/**
	 * Half-open ranges: 200..299 for success, 400..599 for errors.
	 */
	public static boolean isSuccess(int status) {
		return status >= 200 && status < 300;
	}

	public static boolean isClientOrServerError(int status)  {
		return status >= 400 && status < 600;
	}

	public static boolean isClientError(int status)  {
		return status >= 400 && status < 500;
	}

	public static boolean isServerError(int status)  {
		return status >= 500 && status < 600;
	}


	public static boolean isCompleted(int status) {
		return (status >= 200 && status < 300) || (status >= 400 && status < 600);
	}

	public static boolean isInformational(int status) {
		return (status < 200);
	}
}
