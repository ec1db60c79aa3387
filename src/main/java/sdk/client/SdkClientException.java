/*
 * Unchecked exception for SDK client failures; each constructor hands its arguments unchanged to
 * the matching RuntimeException constructor.
 */
package sdk.client;

/**
 * {@link RuntimeException} thrown by the SDK client.
 *
 */
public class SdkClientException extends RuntimeException {

	private static final long serialVersionUID = 6709447707635481433L;

	public SdkClientException(String message) {
		super(message);
	}

	public SdkClientException(Throwable cause) {
		super(cause);
	}

	public SdkClientException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Passing false for writableStackTrace skips capturing the stack trace, and false for
	 * enableSuppression drops any suppressed exceptions.
	 */
	public SdkClientException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
