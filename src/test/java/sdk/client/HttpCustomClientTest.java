/*
 * Runs the client from HttpCustomClient.getInstance against a SecureApiStub on a free loopback
 * port and checks what real requests bring back. Each test builds its config through startStub, so
 * the OAuth and key URLs point at that server, and opens the client in try-with-resources;
 * stopStub shuts the server after every test. The cases cover a ciphered body round trip in GCM
 * and CBC, a body with no content type, requests with no body, answers left ciphered, wrong
 * credentials, and how many tokens get issued.
 */
package sdk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stub.SecureApiStub;

class HttpCustomClientTest {

	private static final String BODY = "{\"saludo\":\"¡Hola, señor! 5 €\"}";

	/**
	 * One server per test, created in startStub; stopStub calls stop on it, so each test must have
	 * started one.
	 */
	private SecureApiStub stub;

	@AfterEach
	void stopStub() {
		stub.stop();
	}

	/** Starts the stand-in with the given token lifetime and points the configuration at it. */
	private ClientConfig startStub(long lifetimeSeconds, ClientConfig conf) throws IOException {
		// Port 0 makes the system pick a free port, read back through getPort; "client" and
		// "secret" are the only credentials this server accepts for a token.
		stub = new SecureApiStub(0, "client", "secret", lifetimeSeconds);
		conf.setOAuthUrl(url("/oauth/token"));
		conf.setApiKeyUrl(url("/apikey"));
		return conf;
	}

	private String url(String path) {
		return "http://localhost:" + stub.getPort() + path;
	}

	private static HttpPost post(String url) {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(BODY, ContentType.APPLICATION_JSON));
		return post;
	}

	private static String call(CloseableHttpClient client, HttpUriRequestBase request) throws IOException {
		// The handler joins status and body into one string, such as "200 {...}", so each
		// assertion checks both at once.
		return client.execute(request, r -> r.getCode() + " " + EntityUtils.toString(r.getEntity()));
	}

	@Test
	void postComesBackDecipheredAsSent() throws IOException {
		ClientConfig conf = startStub(3600, new ClientConfig(ClientEnvironment.DEV));
		try (CloseableHttpClient client = HttpCustomClient.getInstance(conf, "client", "secret", "read")) {
			assertEquals("200 " + BODY, call(client, post(url("/api/echo"))));
		}
	}

	@Test
	void version192CEAD6EPostsInCbc() throws IOException {
		ClientConfig conf = startStub(3600, new ClientConfig(ClientEnvironment.DEV, ClientConfig.VERSION_192CEAD6E));
		try (CloseableHttpClient client = HttpCustomClient.getInstance(conf, "client", "secret")) {
			assertEquals("200 " + BODY, call(client, post(url("/api/echo"))));
		}
	}

	@Test
	void bodyWithoutContentTypeIsSentAsItsBytes() throws IOException {
		ClientConfig conf = startStub(3600, new ClientConfig(ClientEnvironment.DEV));
		try (CloseableHttpClient client = HttpCustomClient.getInstance(conf, "client", "secret")) {
			HttpPost post = new HttpPost(url("/api/echo"));
			post.setEntity(new ByteArrayEntity(BODY.getBytes(StandardCharsets.UTF_8), null));
			assertEquals("200 " + BODY, call(client, post));
		}
	}

	@Test
	void requestWithoutBodyCarriesTheTokenBeforeAndAfterKeys() throws IOException {
		ClientConfig conf = startStub(3600, new ClientConfig(ClientEnvironment.DEV));
		try (CloseableHttpClient client = HttpCustomClient.getInstance(conf, "client", "secret")) {
			// The server echoes the URI of a request with no body; the POST between the two GETs
			// means the second one comes after keys are held for the token, and both must still
			// read back as plain text.
			assertEquals("200 /api/echo?id=1", call(client, new HttpGet(url("/api/echo?id=1"))));
			call(client, post(url("/api/echo")));
			assertEquals("200 /api/echo?id=2", call(client, new HttpGet(url("/api/echo?id=2"))));
		}
	}

	@Test
	void answerStaysEncipheredWhenNotDeciphered() throws IOException {
		ClientConfig conf = startStub(3600, new ClientConfig(ClientEnvironment.DEV));
		try (CloseableHttpClient client = HttpCustomClient.getInstance(conf, "client", "secret", false)) {
			client.execute(post(url("/api/echo")), r -> {
				assertNotNull(r.getFirstHeader("MIT-HS"));
				byte[] cifrado = Base64.getDecoder().decode(EntityUtils.toString(r.getEntity()));
				// GCM adds no padding, so the ciphertext keeps the plaintext's length; the 12 and
				// 16 extra bytes match the 12-byte nonce and 16-byte tag that AESFileHelperTest
				// also expects.
				assertEquals(12 + BODY.getBytes(StandardCharsets.UTF_8).length + 16, cifrado.length);
				return null;
			});
		}
	}

	@Test
	void wrongSecretEndsInInvalidClient() throws IOException {
		ClientConfig conf = startStub(3600, new ClientConfig(ClientEnvironment.DEV));
		try (CloseableHttpClient client = HttpCustomClient.getInstance(conf, "client", "wrong")) {
			SdkClientException e = assertThrows(SdkClientException.class, () -> call(client, post(url("/api/echo"))));
			// The token endpoint's error code, invalid_client, is expected to reach the caller as
			// the exception's message.
			assertEquals("invalid_client", e.getMessage());
		}
	}

	@Test
	void validTokenIsReused() throws IOException {
		ClientConfig conf = startStub(3600, new ClientConfig(ClientEnvironment.DEV));
		try (CloseableHttpClient client = HttpCustomClient.getInstance(conf, "client", "secret")) {
			for (int i = 0; i < 3; i++) {
				assertEquals("200 " + BODY, call(client, post(url("/api/echo"))));
			}
		}
		// Three calls with a token valid for an hour must have made the server issue only one
		// token.
		assertEquals(1, stub.getTokensIssued());
	}

	@Test
	void expiredTokenIsReplacedWithNewKeys() throws IOException {
		// Past the verifier's 60 s of clock skew, so every token issued is already expired.
		ClientConfig conf = startStub(-120, new ClientConfig(ClientEnvironment.DEV));
		try (CloseableHttpClient client = HttpCustomClient.getInstance(conf, "client", "secret")) {
			assertEquals("200 " + BODY, call(client, post(url("/api/echo"))));
			assertEquals("200 " + BODY, call(client, post(url("/api/echo"))));
		}
		// Each call finds the earlier token expired and fetches another, so two calls give two
		// tokens; the server reports the negative lifetime as expires_in 0.
		assertEquals(2, stub.getTokensIssued());
	}
}
