/*
 * Encrypts and signs the body of each outgoing request with symmetric keys held per client.
 * process reads the "clientID" context attribute and the token that
 * ClientCredentialsHttpInterceptor stored. If that token is a plain AccessToken, getAccessKey
 * sends an RSA public key to the key endpoint under it, RSA-decrypts the AES and HMAC keys that
 * come back and saves them with the token as a MitAccessToken, so later requests skip the
 * exchange. protectBody then adds an HMAC-SHA256 header over the plaintext and replaces the body
 * with its AES ciphertext in URL-safe Base64. HttpSecureResponseInterceptor reads the same store
 * to open the reply.
 */
package sdk.client.oauth;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jose.util.StandardCharset;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;
import net.minidev.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.hc.client5.http.HttpResponseException;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpEntityContainer;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.Asserts;
import org.apache.hc.core5.util.Timeout;

import sdk.client.ClientConfig;
import sdk.client.InMemoryTokenStore;
import sdk.client.MitAccessToken;
import sdk.client.SdkClientException;
import sdk.client.security.AESFileHelper;
import sdk.client.security.HmacHelper;
import sdk.client.security.RSAHelper;

/**
 * HttpRequestInterceptor para solicitar las llaves de cifrado simetrico hmac/aes.
 * 
 */
public final class HttpKeysInterceptor implements HttpRequestInterceptor {

	private InMemoryTokenStore tokenStore;
	private URI keyEndpoint;
	private int connectionTimeout;
	private int socketTimeout;
	/**
	 * Cipher mode and padding names handed as they stand to AESFileHelper; the response
	 * interceptor has its own pair of these settings.
	 */
	private String aesMode;
	private String aesPadding;
	/**
	 * Padding name passed to the RSA helper when it opens the keys returned by the key endpoint.
	 */
	private String rsaPadding;
	/**
	 * Compared with ClientConfig.VERSION_192CEAD6E to decide whether a VERSION header is added;
	 * null or any other value adds none.
	 */
	private String version;

	public HttpKeysInterceptor withTokenStore(InMemoryTokenStore tokenStore) {
		this.tokenStore = tokenStore;
		return this;
	}

	public HttpKeysInterceptor withKeyEndpoint(String keyEndpoint) {
		try {
			this.keyEndpoint = new URI(keyEndpoint);
			return this;
		} catch (URISyntaxException e) {
			throw new SdkClientException(e.getMessage());
		}
	}
	
	public HttpKeysInterceptor withConnectionTimeout(int connectionTimeout) {
        if (connectionTimeout < 0) {
            throw new SdkClientException("Timeout value must be non-negative");
        }
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public HttpKeysInterceptor withSocketTimeout(int socketTimeout) {
        if (socketTimeout < 0) {
            throw new SdkClientException("Timeout value must be non-negative");
        }
        this.socketTimeout = socketTimeout;
        return this;
    }
    
    public HttpKeysInterceptor withAesMode(String aesMode) {
		this.aesMode = aesMode;
		return this;
	}
    
    public HttpKeysInterceptor withAesPadding(String aesPadding) {
		this.aesPadding = aesPadding;
		return this;
	}
    
    public HttpKeysInterceptor withRsaPadding(String rsaPadding) {
		this.rsaPadding = rsaPadding;
		return this;
	}
    
    public HttpKeysInterceptor withVersion(String version) {
		this.version = version;
		return this;
	}

	@Override
	public void process(HttpRequest request, EntityDetails entity, HttpContext context)
			throws HttpException, IOException {
		// Both are required even for requests without a body, so a missing setting fails every
		// request.
		Asserts.notNull(this.keyEndpoint, "keyEndpoint");
		Asserts.notNull(this.tokenStore, "TokenStore");
        
        // Requests without a body pass through unsigned and unencrypted, and no key exchange
        // happens for them.
        if (entity == null) {
            return;
        }
        // Set by ClientCredentialsHttpInterceptor, which therefore has to run earlier for the same
        // request; without it the lookup uses a null key.
        String clientID = (String) context.getAttribute("clientID");
        // Se espera por un token JWT para armar la peticion de llaves
        AccessToken token = tokenStore.getTokenFor(clientID);
        // A missing token is an error here; this interceptor never fetches tokens itself.
        if (token == null) {
            throw new SdkClientException("No jwt found");
        }
        // A MitAccessToken already carries keys; a plain token triggers one key exchange, whose
        // result is saved so later requests find a MitAccessToken.
        MitAccessToken accessToken = null;
        //Obteniendo y almacenando las llaves
        if (token instanceof MitAccessToken) 
        	accessToken = (MitAccessToken) token;
        else 
        	accessToken = getAccessKey(clientID, token);
        
        //Protegiendo el body
        protectBody(accessToken, request);
        
	}
	
	/*
     * cifra el body de la peticion
     */
    private void protectBody(MitAccessToken accessToken, HttpRequest request){
    	// Only requests that carry an entity can have their body replaced.
    	if (!(request instanceof HttpEntityContainer))  {
            return;
        }
    	HttpEntityContainer container = (HttpEntityContainer)request;
        HttpEntity entity = container.getEntity();
        String body = null;
		try {
			// Reading the entity as a string uses up a streamed body, so the body must be replaced
			// later. It is decoded and encoded again with the same charset, ISO-8859-1 when the
			// Content-Type is missing or names none, so the bytes signed are the bytes given.
            ContentType ctype = ContentType.parse(entity.getContentType());
            Charset charset = ContentType.getCharset(ctype, StandardCharsets.ISO_8859_1);
			body = EntityUtils.toString(entity, charset);
            EntityUtils.consumeQuietly(entity);
            byte[] bodyBytes = body.getBytes(charset);
            //calculando el hmac
            byte[] hmacBytes = HmacHelper.HmacSHA256(bodyBytes, accessToken.getHmac());
            // The MAC covers the plaintext bytes, before encryption, and is sent as standard
            // Base64 in MIT-HS.
            request.addHeader("MIT-HS", Base64.encodeBase64String(hmacBytes));
            //Add the version header only for the matching version value
            if(ClientConfig.VERSION_192CEAD6E.equals(this.version)) {
	            // The header value is the version string itself, Base64-encoded in the body's
	            // charset.
	            request.addHeader("VERSION", Base64.encodeBase64String(this.version.getBytes(charset)));
            }
            
            //cifrando el body
            bodyBytes = AESFileHelper.cifrar(bodyBytes, accessToken.getAes(),
					this.aesMode, this.aesPadding);
            // Sent as URL-safe Base64 without padding, unlike the standard Base64 of the MIT-HS
            // header.
            body = Base64.encodeBase64URLSafeString(bodyBytes);
            
		} catch (ParseException | IOException e) {
			// Read and parse errors become SdkClientException; algorithm and key errors below
			// become IllegalStateException, while BadPaddingException stays an SdkClientException.
			throw new SdkClientException(e.getMessage());
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException| IllegalBlockSizeException e) {
			throw new IllegalStateException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SdkClientException(e.getMessage());
		}
        // The ciphertext replaces the original body as text/plain; with CustomRequestContent later
        // in the chain, the outgoing length and type headers follow this new entity.
        StringEntity se = new StringEntity(body,ContentType.TEXT_PLAIN);
        container.setEntity(se);

    }

	/*
	 * Obtiene una llave simetrica aes y hmac y las guarda en memoria
	 */
	@SneakyThrows
	private MitAccessToken getAccessKey(String clientID, AccessToken token) throws IOException {
		MitAccessToken accessToken = null;

		// The same helper supplies the public key sent out and decrypts the keys that come back,
		// so one instance must serve both steps.
		RSAHelper helper = new RSAHelper();

		JSONObject body = new JSONObject();
		// The public key goes out as standard Base64 of its encoded form, in a JSON field named
		// rsa.
		String pKey = Base64.encodeBase64String(helper.getPublic().getEncoded());
		body.put("rsa", pKey);
		StringEntity bodyEntity = new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON.withCharset(StandardCharset.UTF_8));
		HttpPost keyReq = new HttpPost(this.keyEndpoint);
		keyReq.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		// The key request is authorized with the stored token, so the key endpoint sees the same
		// client as the token endpoint did.
		keyReq.setHeader("Authorization", token.toAuthorizationHeader());
		keyReq.setEntity(bodyEntity);
		 RequestConfig config = RequestConfig.custom()
				 .setConnectTimeout(Timeout.ofMilliseconds(this.connectionTimeout))
		 		.setResponseTimeout(Timeout.ofMilliseconds(this.socketTimeout))
				 .build();

		// A client built for each exchange, with only the configured timeouts, sends the key
		// request outside this interceptor chain; try-with-resources closes both client and
		// response.
		try (CloseableHttpClient httpclient = HttpClientBuilder.create().setDefaultRequestConfig(config).build()) {
			try (CloseableHttpResponse response = httpclient.execute(keyReq)) {
				// Any status of 400 or more fails the exchange; @SneakyThrows lets checked
				// exceptions such as this one and those from RSA decryption pass out undeclared.
				if (response.getCode() >= 400) {
					//Error al obtener las llaves
					throw new HttpResponseException(response.getCode(), response.getReasonPhrase());
				}
				// The reply is read as JSON whose aes and hmac fields each hold a key encrypted
				// under the public key just sent.
				body = JSONObjectUtils.parse(EntityUtils.toString(response.getEntity()));
				EntityUtils.consumeQuietly(response.getEntity());

		    	byte[] aes = helper.descifrar(body.getAsString("aes"), this.rsaPadding);
		    	byte[] hmac = helper.descifrar(body.getAsString("hmac"), this.rsaPadding);
		    	// The two keys are attached to a MitAccessToken built from the original token,
		    	// which is then saved under this client ID.
		    	accessToken = new MitAccessToken(token);
		    	accessToken.withAes(aes).withHmac(hmac);
		    	//Almacenando el token con las llaves simetricas
		    	tokenStore.save(clientID, accessToken);
			}
		} catch (ParseException | java.text.ParseException e) {
			throw new SdkClientException(e.getMessage());
		}
    	
		return accessToken;
	}
}
