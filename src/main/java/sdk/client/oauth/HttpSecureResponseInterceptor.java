/*
 * Undoes the request protection on replies: the body is read as Base64, AES-decrypted with the
 * client's cached key and checked against the HMAC-SHA256 in the MIT-HS header before it replaces
 * the entity as text. process finds the key through the "clientID" context attribute and the token
 * store filled by the request interceptors. A token without keys leaves the response untouched.
 */
package sdk.client.oauth;

import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpEntityContainer;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpResponseInterceptor;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.Asserts;

import sdk.client.InMemoryTokenStore;
import sdk.client.MitAccessToken;
import sdk.client.SdkClientException;
import sdk.client.security.AESFileHelper;
import sdk.client.security.HmacHelper;

/**
 * HttpResponseInterceptor para procesar el cuerpo de la respuesta.
 * El cuerpo de la respuesta esta cifrado con una llave simetrica aes
 * 
 */
public final class HttpSecureResponseInterceptor implements HttpResponseInterceptor {
	
    /**
     * Must be the same store the request interceptors write to, or no keys are found.
     */
    private InMemoryTokenStore tokenStore;
    /**
     * Mode and padding names passed as they stand to AESFileHelper.descifrar.
     */
    private String aesMode;
	private String aesPadding;

    public HttpSecureResponseInterceptor withTokenStore(InMemoryTokenStore tokenStore) {
        this.tokenStore = tokenStore;
        return this;
    }
    
    public HttpSecureResponseInterceptor withAesMode(String aesMode) {
		this.aesMode = aesMode;
		return this;
	}
    
    public HttpSecureResponseInterceptor withAesPadding(String aesPadding) {
		this.aesPadding = aesPadding;
		return this;
	}


	@Override
	public void process(HttpResponse response, EntityDetails entity, HttpContext context)
			throws HttpException, IOException {
		Asserts.notNull(this.tokenStore, "TokenStore");
        
        // Responses without a body are passed through with no lookup.
        if (entity == null) {
            return;
        }
        String clientID = (String) context.getAttribute("clientID");
        AccessToken token = tokenStore.getTokenFor(clientID);
        // An absent token throws, while a token without keys returns just below.
        if (token == null) {
            throw new SdkClientException("No jwt found");
        }
        if (!(token instanceof MitAccessToken))  {
            return;
        }
        openBody((MitAccessToken) token, response);
		
	}
	 /*
     * decifra el body de la respuesta
     */
    private void openBody(MitAccessToken accessToken, HttpResponse response){
    	if (!(response instanceof HttpEntityContainer))  {
            return;
        }
    	HttpEntityContainer container = (HttpEntityContainer)response;
        HttpEntity entity =  container.getEntity();
        String body = null;
		try {
			// Reading the Base64 text uses up the stream, so the entity has to be replaced
			// afterwards.
			body = EntityUtils.toString(entity);
            EntityUtils.consumeQuietly(entity);
            // An empty body is left as is, with no HMAC check.
            if (body == null || body.isEmpty())
            	return;
            
            ContentType ctype = ContentType.parse(entity.getContentType());            
            // decodeBase64 accepts both the standard and the URL-safe alphabet, which covers the
            // URL-safe form used for request bodies.
            byte[] bodyBytes = Base64.decodeBase64(body);
           
            //Descifrando el body con aes
            bodyBytes = AESFileHelper.descifrar(bodyBytes, accessToken.getAes(), this.aesMode, this.aesPadding);
            // Verificando el Hmac
            this.verifyHmac(accessToken.getHmac(), bodyBytes, response.getFirstHeader("MIT-HS").getValue());
            
            // The charset comes from the response's own Content-Type, UTF-8 when it names none.
            body = new String(bodyBytes, ContentType.getCharset(ctype, StandardCharsets.UTF_8));
            
		} catch (ProtocolException | IOException  e) {
			// Read errors and a malformed Content-Type become SdkClientException; algorithm, key
			// and parameter errors become IllegalStateException.
			throw new SdkClientException(e.getMessage());
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
				| InvalidAlgorithmParameterException | IllegalBlockSizeException e) { 
			throw new IllegalStateException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SdkClientException(e.getMessage());
		}
        // The plaintext replaces the body as text/plain, whatever the original content type was.
        StringEntity se = new StringEntity(body,ContentType.TEXT_PLAIN);
        container.setEntity(se);
    }

	/**
	 * Recomputes the Base64 HMAC-SHA256 of the decrypted bytes and compares it with the header
	 * text using MessageDigest.isEqual, which checks every byte rather than stopping at the first
	 * mismatch; any difference throws SdkClientException.
	 */
	private void verifyHmac(byte[] hmacKey, byte[] message, String expectedHmac) {
		byte[] hmacBytes = HmacHelper.HmacSHA256(message, hmacKey);
		String msgHmac = Base64.encodeBase64String(hmacBytes);
		if (!MessageDigest.isEqual(msgHmac.getBytes(StandardCharsets.UTF_8),
				expectedHmac.getBytes(StandardCharsets.UTF_8))) {
			throw new SdkClientException("Response Hmac not match");
		}
	}
		

}
