/*
 * Feeds HttpSecureResponseInterceptor hand-built answers whose body is Base64 of AES-GCM
 * ciphertext and whose MIT-HS header is Base64 of the HMAC-SHA256 of the plaintext, then reads the
 * entity left on the response. keys stores a fresh AES key and HMAC key under the ID "client" in
 * an InMemoryTokenStore and sets the context attribute "clientID" to that same ID, so the test's
 * keys are the ones the interceptor finds.
 */
package sdk.client.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpResponse;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.http.protocol.HttpCoreContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sdk.client.InMemoryTokenStore;
import sdk.client.MitAccessToken;
import sdk.client.SdkClientException;
import sdk.client.security.AESFileHelper;
import sdk.client.security.HmacHelper;

class HttpSecureResponseInterceptorTest {

	private byte[] aes;
	private byte[] hmac;
	private HttpSecureResponseInterceptor interceptor;
	private HttpContext context;

	@BeforeEach
	void keys() throws Exception {
		aes = AESFileHelper.genKey(128);
		// genKey takes a size in bits, so this gives a 32-byte HMAC key beside the 16-byte AES
		// key.
		hmac = AESFileHelper.genKey(256);
		InMemoryTokenStore store = new InMemoryTokenStore();
		store.save("client", new MitAccessToken(new BearerAccessToken("jwt")).withAes(aes).withHmac(hmac));
		interceptor = new HttpSecureResponseInterceptor().withTokenStore(store)
				.withAesMode(AESFileHelper.GCM_MODE).withAesPadding(AESFileHelper.NO_PADDING);
		context = HttpCoreContext.create();
		context.setAttribute("clientID", "client");
	}

	@Test
	void answerHmacMustMatchExactly() throws Exception {
		byte[] plain = "respuesta".getBytes(StandardCharsets.UTF_8);
		String body = cifrar(plain);
		String mitHs = Base64.getEncoder().encodeToString(HmacHelper.HmacSHA256(plain, hmac));

		ClassicHttpResponse right = answer(body, mitHs, ContentType.TEXT_PLAIN);
		// The plaintext is read from the response itself afterwards, so the interceptor is
		// expected to leave a new entity on it.
		interceptor.process(right, right.getEntity(), context);
		assertEquals("respuesta", EntityUtils.toString(right.getEntity()));

		StringBuilder swapped = new StringBuilder();
		// Swapping the case of every letter keeps the same letters, e.g. "aB3" becomes "Ab3", so
		// the test proves the header is compared exactly and not ignoring case.
		for (char c : mitHs.toCharArray()) {
			swapped.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
		}
		ClassicHttpResponse wrong = answer(body, swapped.toString(), ContentType.TEXT_PLAIN);
		SdkClientException e = assertThrows(SdkClientException.class,
				() -> interceptor.process(wrong, wrong.getEntity(), context));
		assertEquals("Response Hmac not match", e.getMessage());
	}

	@Test
	void answerWithoutContentTypeIsReadAsUtf8() throws Exception {
		byte[] plain = "señal de 5 €".getBytes(StandardCharsets.UTF_8);
		// With a null content type the entity names no charset; the expected text shows the
		// plaintext is then decoded as UTF-8, keeping ñ and €.
		ClassicHttpResponse response = answer(cifrar(plain),
				Base64.getEncoder().encodeToString(HmacHelper.HmacSHA256(plain, hmac)), null);
		interceptor.process(response, response.getEntity(), context);
		assertEquals("señal de 5 €", EntityUtils.toString(response.getEntity()));
	}

	private String cifrar(byte[] plain) throws Exception {
		return Base64.getEncoder().encodeToString(
				AESFileHelper.cifrar(plain, aes, AESFileHelper.GCM_MODE, AESFileHelper.NO_PADDING));
	}

	private static ClassicHttpResponse answer(String body, String mitHs, ContentType contentType) {
		ClassicHttpResponse response = new BasicClassicHttpResponse(200);
		response.setHeader("MIT-HS", mitHs);
		response.setEntity(new StringEntity(body, contentType));
		return response;
	}
}
