package sdk.client;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import sdk.client.security.AESFileHelper;
import sdk.client.security.RSAHelper;

/**
 * Holds the endpoint URLs, timeouts and cipher settings for one environment. Construction fails
 * unless every timeout key holds a non-negative integer and both URL keys hold valid URLs.
 */
public class ClientConfig {

	// Attributes
	ClientEnvironment env;
	private int oAuthConnectionTimeout;
	private int oAuthSocketTimeout;
	private int apiKeyConnectionTimeout;
	private int apiKeySocketTimeout;
	private int serviceConnectionTimeout;
	private int serviceSocketTimeout;
	private String apiKeyUrl;
	private String oAuthUrl;
	private String version;

	// Properties keys
	private static final String OAUTH_CONNECTION_TIMEOUT = "oauth-connection-timeout";
	private static final String OAUTH_SOCKET_TIMEOUT = "oauth-socket-timeout";
	private static final String APIKEY_CONNECTION_TIMEOUT = "apikey-connection-timeout";
	private static final String APIKEY_SOCKET_TIMEOUT = "apikey-socket-timeout";
	private static final String SERVICE_CONNECTION_TIMEOUT = "service-connection-timeout";
	private static final String SERVICE_SOCKET_TIMEOUT = "service-socket-timeout";
	private static final String APIKEY_URL = "apikey-url";
	private static final String TOKEN_URL = "token-url";
	public static final String VERSION_192CEAD6E = "V192CEAD6E";
	
	// Secret keys modes/paddings
	private String aesMode = AESFileHelper.GCM_MODE;
	private String aesPadding = AESFileHelper.NO_PADDING;
	private String rsaPadding = RSAHelper.PKCS1_PADDING;

	/**
	 * The class constructor that specifies the environment and read the properties file.
	 * 
	 * @param env the environment the client is running in
	 */
	public ClientConfig(ClientEnvironment env) {
		this.env = env;

		Properties props = env.getProperties();
		// Integer.parseInt throws NumberFormatException when a key is missing (null) or not a
		// number, so all six timeout keys are required. Zero is accepted.
		oAuthConnectionTimeout = getPosInt(props.getProperty(OAUTH_CONNECTION_TIMEOUT));
		oAuthSocketTimeout = getPosInt(props.getProperty(OAUTH_SOCKET_TIMEOUT));
		apiKeyConnectionTimeout = getPosInt(props.getProperty(APIKEY_CONNECTION_TIMEOUT));
		apiKeySocketTimeout = getPosInt(props.getProperty(APIKEY_SOCKET_TIMEOUT));
		serviceConnectionTimeout = getPosInt(props.getProperty(SERVICE_CONNECTION_TIMEOUT));
		serviceSocketTimeout = getPosInt(props.getProperty(SERVICE_SOCKET_TIMEOUT));
		// Values are stored only after they parse both as a URL and as a URI.
		apiKeyUrl = getValidURL(props.getProperty(APIKEY_URL));
		oAuthUrl = getValidURL(props.getProperty(TOKEN_URL));
	}

	/**
	 * Constructor which specifies the environment and the version to use.</br>
	 * Version V192CEAD6E switches the AES mode and padding to CBC / PKCS5PADDING.
	 * 
	 * @param env the environment to use
	 * @param versionId the version to use
	 */
	public ClientConfig(ClientEnvironment env, String versionId) {
		// This repeats the one-argument constructor's property loading, so the two must be changed
		// together.
		this.env = env;

		Properties props = env.getProperties();
		oAuthConnectionTimeout = getPosInt(props.getProperty(OAUTH_CONNECTION_TIMEOUT));
		oAuthSocketTimeout = getPosInt(props.getProperty(OAUTH_SOCKET_TIMEOUT));
		apiKeyConnectionTimeout = getPosInt(props.getProperty(APIKEY_CONNECTION_TIMEOUT));
		apiKeySocketTimeout = getPosInt(props.getProperty(APIKEY_SOCKET_TIMEOUT));
		serviceConnectionTimeout = getPosInt(props.getProperty(SERVICE_CONNECTION_TIMEOUT));
		serviceSocketTimeout = getPosInt(props.getProperty(SERVICE_SOCKET_TIMEOUT));
		apiKeyUrl = getValidURL(props.getProperty(APIKEY_URL));
		oAuthUrl = getValidURL(props.getProperty(TOKEN_URL));
		version = versionId;
		
		// Only an exact match switches the cipher settings. Any other version, including null,
		// keeps GCM and NoPadding.
		if (VERSION_192CEAD6E.equals(version)) {
			aesMode = AESFileHelper.CBC_MODE;
			aesPadding = AESFileHelper.PKCS5_PADDING;
			rsaPadding = RSAHelper.PKCS1_PADDING;
		}
	}

	/**
	 * Get the current AES mode to use
	 * @return the mode name
	 */
	String getAesMode() {
		return aesMode;
	}

	/**
	 * Set the AES mode to use
	 * @param mode the mode that will be used
	 */
	void setAesMode(String mode) {
		this.aesMode = mode;
	}

	/**
	 * Get the current AES padding to use
	 * @return the padding name
	 */
	String getAesPadding() {
		return aesPadding;
	}

	/**
	 * Set the AES padding to use
	 * @param padding the padding that will be used
	 */
	void setAesPadding(String padding) {
		this.aesPadding = padding;
	}

	/**
	 * Get the current RSA padding to use
	 * @return the padding name
	 */
	String getRsaPadding() {
		return rsaPadding;
	}

	/**
	 * Set the RSA padding to use
	 * @param padding the padding that will be used
	 */
	void setRsaPadding(String padding) {
		this.rsaPadding = padding;
	}

	/**
	 * Get the OAuth connection timeout that is configured
	 * 
	 * @return the OAuth connection timeout
	 */
	int getOauthConnectionTimeout() {
		return oAuthConnectionTimeout;
	}

	/**
	 * Set the OAuth connection timeout
	 * 
	 * @param oAuthConnectionTimeout OAuth connection timeout
	 */
	public void setOAuthConnectionTimeout(int oAuthConnectionTimeout) {
		// The check runs before the assignment, so a rejected value leaves the previous timeout in
		// place.
		checkPosInt(oAuthConnectionTimeout);
		this.oAuthConnectionTimeout = oAuthConnectionTimeout;
	}

	public int getOAuthSocketTimeout() {
		return oAuthSocketTimeout;
	}

	public void setOAuthSocketTimeout(int oAuthSocketTimeout) {
		checkPosInt(oAuthSocketTimeout);
		this.oAuthSocketTimeout = oAuthSocketTimeout;
	}

	public int getApiKeyConnectionTimeout() {
		return apiKeyConnectionTimeout;
	}

	public void setApiKeyConnectionTimeout(int apiKeyConnectionTimeout) {
		checkPosInt(apiKeyConnectionTimeout);
		this.apiKeyConnectionTimeout = apiKeyConnectionTimeout;
	}

	public int getApiKeySocketTimeout() {
		return apiKeySocketTimeout;
	}

	public void setApiKeySocketTimeout(int apiKeySocketTimeout) {
		checkPosInt(apiKeySocketTimeout);
		this.apiKeySocketTimeout = apiKeySocketTimeout;
	}

	public int getServiceConnectionTimeout() {
		return serviceConnectionTimeout;
	}

	public void setServiceConnectionTimeout(int serviceConnectionTimeout) {
		checkPosInt(serviceConnectionTimeout);
		this.serviceConnectionTimeout = serviceConnectionTimeout;
	}

	public int getServiceSocketTimeout() {
		return serviceSocketTimeout;
	}

	public void setServiceSocketTimeout(int serviceSocketTimeout) {
		checkPosInt(serviceSocketTimeout);
		this.serviceSocketTimeout = serviceSocketTimeout;
	}

	public String getApiKeyUrl() {
		return apiKeyUrl;
	}

	public void setApiKeyUrl(String apiKeyUrl) {
		checkURL(apiKeyUrl);
		this.apiKeyUrl = apiKeyUrl;
	}

	public String getOAuthUrl() {
		return oAuthUrl;
	}

	public void setOAuthUrl(String oAuthUrl) {
		checkURL(oAuthUrl);
		this.oAuthUrl = oAuthUrl;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Changing the version here does not change the AES mode or padding. Those are set only in the
	 * constructor.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	
	// Privates

	private static void checkPosInt(int number) {
		// Zero passes despite the name. Only values below zero are rejected.
		if (number < 0) throw new IllegalArgumentException("Value must be non-negative");
	}

	private static int getPosInt(String number) {
		int paramValue = Integer.parseInt(number);
		checkPosInt(paramValue);
		return paramValue;
	}
	
	private static void checkURL(String url) {
		try {
			// toURI also rejects strings that URL accepts but that are not valid URIs, such as
			// ones containing a space.
			new URL(url).toURI();
		}
		catch (URISyntaxException exception) {
			throw new IllegalArgumentException("Value must be a valid URL");
		}
		catch (MalformedURLException exception) {
			throw new IllegalArgumentException("Value must be a valid URL");
		}
	}

	private static String getValidURL(String url) {
		checkURL(url);
		return url;
	}
}
