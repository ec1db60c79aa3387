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
import org.junit.jupiter.api.Test;

import sdk.client.InMemoryTokenStore;
import sdk.client.MitAccessToken;
import sdk.client.SdkClientException;
import sdk.client.security.AESFileHelper;
import sdk.client.security.HmacHelper;

class HttpSecureResponseInterceptorTest {

	@Test
	void answerHmacMustMatchExactly() throws Exception {
		byte[] aes = AESFileHelper.genKey(128);
		byte[] hmac = AESFileHelper.genKey(256);
		InMemoryTokenStore store = new InMemoryTokenStore();
		store.save("client", new MitAccessToken(new BearerAccessToken("jwt")).withAes(aes).withHmac(hmac));
		HttpSecureResponseInterceptor interceptor = new HttpSecureResponseInterceptor().withTokenStore(store)
				.withAesMode(AESFileHelper.GCM_MODE).withAesPadding(AESFileHelper.NO_PADDING);
		HttpContext context = HttpCoreContext.create();
		context.setAttribute("clientID", "client");

		byte[] plain = "respuesta".getBytes(StandardCharsets.UTF_8);
		String body = Base64.getEncoder().encodeToString(
				AESFileHelper.cifrar(plain, aes, AESFileHelper.GCM_MODE, AESFileHelper.NO_PADDING));
		String mitHs = Base64.getEncoder().encodeToString(HmacHelper.HmacSHA256(plain, hmac));

		ClassicHttpResponse right = answer(body, mitHs);
		interceptor.process(right, right.getEntity(), context);
		assertEquals("respuesta", EntityUtils.toString(right.getEntity()));

		StringBuilder swapped = new StringBuilder();
		for (char c : mitHs.toCharArray()) {
			swapped.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
		}
		ClassicHttpResponse wrong = answer(body, swapped.toString());
		SdkClientException e = assertThrows(SdkClientException.class,
				() -> interceptor.process(wrong, wrong.getEntity(), context));
		assertEquals("Response Hmac not match", e.getMessage());
	}

	private static ClassicHttpResponse answer(String body, String mitHs) {
		ClassicHttpResponse response = new BasicClassicHttpResponse(200);
		response.setHeader("MIT-HS", mitHs);
		response.setEntity(new StringEntity(body, ContentType.TEXT_PLAIN));
		return response;
	}
}
