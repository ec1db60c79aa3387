package sdk.client;

import com.nimbusds.oauth2.sdk.token.AccessToken;

/**
 * Implementation of {@link AccessToken} that will store the symmetric keys associated with it.
 *
 */
public class MitAccessToken extends AccessToken {

	private static final long serialVersionUID = -926950443216756909L;

	private AccessToken originalToken;

	private byte[] aes;
	private byte[] hmac;

	/**
	 * Only the type goes to the superclass. The value and header come from the wrapped token, so
	 * this behaves like the original wherever it is used.
	 */
	public MitAccessToken(AccessToken originalToken) {
		super(originalToken.getType());
		this.originalToken = originalToken;
	}

	/**
	 * Set the AES for this token
	 * 
	 * @param aesKey the AES key
	 * @return the instance of the token
	 */
	public MitAccessToken withAes(byte[] aesKey) {
		// The array is kept as given, without copying, so later changes by the caller are visible
		// here. It stays null until set.
		this.aes = aesKey;
		return this;
	}

	/**
	 * Set the HMAC for this token
	 * 
	 * @param hmacKey the HMAC
	 * @return the instance of the token
	 */
	public MitAccessToken withHmac(byte[] hmacKey) {
		// The array is kept as given, without copying. It stays null until set.
		this.hmac = hmacKey;
		return this;
	}

	@Override
	public String toAuthorizationHeader() {
		return originalToken.toAuthorizationHeader();
	}

	@Override
	public String getValue() {
		return originalToken.getValue();
	}

	/**
	 * Get the underlying token
	 * 
	 * @return the wrapped token
	 */
	public AccessToken getOriginalToken() {
		return originalToken;
	}

	/**
	 * Get the AES key
	 * 
	 * @return the AES key
	 */
	public byte[] getAes() {
		return aes;
	}

	/**
	 * Get the HMAC
	 * 
	 * @return the HMAC
	 */
	public byte[] getHmac() {
		return hmac;
	}
}
