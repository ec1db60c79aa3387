package sdk.client;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.util.Timeout;

import sdk.client.oauth.ClientCredentialsHttpInterceptor;
import sdk.client.oauth.CustomRequestContent;
import sdk.client.oauth.HttpKeysInterceptor;
import sdk.client.oauth.HttpSecureResponseInterceptor;

/**
 * The HTTP client that will handle the messages.
 *
 */
public final class HttpCustomClient {

	/** 
	 * Get an instance of the client with the specified scopes
	 * 
	 * @param conf the client configuration
	 * @param clientID the clientID
	 * @param clientSecret the client secret
	 * @param scopes the scopes to configure
	 * @return the client
	 */
	public static final CloseableHttpClient getInstance(ClientConfig conf, String clientID, String clientSecret,
			String... scopes) {
		
		// Responses are deciphered by default.
		return getInstance(conf, clientID, clientSecret, true, scopes);
	}

	/** 
	 * Get an instance of the client with the specified scopes
	 * 
	 * @param conf the client configuration
	 * @param clientID the clientID
	 * @param clientSecret the client secret
	 * @param decipherResponse choose if the client will decipher the responses
	 * @param scopes the scopes to configure
	 * @return the client
	 */
	public static final CloseableHttpClient getInstance(ClientConfig conf, String clientID, String clientSecret,
			boolean decipherResponse, String... scopes) {

		// One store is shared by all interceptors of this client, so tokens and keys saved by one
		// are visible to the others. Each call gets its own store.
		InMemoryTokenStore tokenStore = new InMemoryTokenStore();

		// Each addRequestInterceptorFirst puts its interceptor ahead of those added before it. The
		// credentials interceptor therefore runs before the keys interceptor, and swapping the
		// calls swaps that order.
		HttpClientBuilder builder = HttpClients.custom()
				.addRequestInterceptorFirst(new HttpKeysInterceptor()
						.withTokenStore(tokenStore)
						.withKeyEndpoint(conf.getApiKeyUrl())
						.withConnectionTimeout(conf.getApiKeyConnectionTimeout())
						.withSocketTimeout(conf.getApiKeySocketTimeout())
						.withAesMode(conf.getAesMode())
						.withAesPadding(conf.getAesPadding())
						.withRsaPadding(conf.getRsaPadding())
						.withVersion(conf.getVersion()))
				.addRequestInterceptorFirst(new ClientCredentialsHttpInterceptor().withTokenStore(tokenStore)
						.withTokenEndpoint(conf.getOAuthUrl())
						.withClientId(clientID)
						.withSecret(clientSecret)
						.withScopes(scopes)
									.withConnectionTimeout(conf.getOauthConnectionTimeout())
									.withSocketTimeout(conf.getOAuthSocketTimeout()))
				.addRequestInterceptorLast(new CustomRequestContent());
		// When false, responses reach the caller without the deciphering interceptor.
		if (decipherResponse) {
			builder.addResponseInterceptorFirst(new HttpSecureResponseInterceptor().withTokenStore(tokenStore).withAesMode(conf.getAesMode())
					.withAesPadding(conf.getAesPadding()));
		}
		// Service timeouts are in milliseconds, and the socket timeout becomes the response
		// timeout. A value of 0 disables the limit.
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(Timeout.ofMilliseconds(conf.getServiceConnectionTimeout()))
				.setResponseTimeout(Timeout.ofMilliseconds(conf.getServiceSocketTimeout()))
				.build();
		return builder.setDefaultRequestConfig(config).build();
	}
}
