/*
 * Attaches an OAuth 2.0 access token to each outgoing request, getting it by the client
 * credentials grant. The fluent with* setters fill the configuration and return the same instance.
 * process stores the client ID in the HttpContext under "clientID", asks getTokenFromStore for a
 * cached token whose JWT claims still verify, and calls exchangeToken only when none is left.
 * exchangeToken posts to the token endpoint with HTTP Basic client authentication and saves the
 * new token under the client ID. The token store and the context attribute are shared state that
 * HttpKeysInterceptor and HttpSecureResponseInterceptor read later in the same exchange.
 */
package sdk.client.oauth;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.Asserts;

import sdk.client.InMemoryTokenStore;
import sdk.client.SdkClientException;

/**
 * HttpRequestInterceptor para validar las credenciales de un cliente y adjuntar un token JWT en los headers de la peticion
 * 
 */
public final class ClientCredentialsHttpInterceptor implements HttpRequestInterceptor {

    /**
     * Checks the standard claims of a cached JWT; a BadJWTException from it is treated as a stale
     * token that must be fetched again.
     */
    private DefaultJWTClaimsVerifier<SecurityContext> jwtVerifier = new DefaultJWTClaimsVerifier<SecurityContext>();
    /**
     * Cache of tokens keyed by client ID; must be set before the first request, since both lookup
     * and save use it.
     */
    private InMemoryTokenStore tokenStore;
    private URI tokenEndpoint;
    private ClientID clientID;
    private Secret clientSecret;
    private Scope scope;
    /**
     * Timeouts in milliseconds applied to the token request; zero, the value when no setter is
     * called, is passed on unchanged.
     */
    private int connectionTimeout;
    private int socketTimeout;

    public ClientCredentialsHttpInterceptor withTokenStore(InMemoryTokenStore tokenStore) {
        this.tokenStore = tokenStore;
        return this;
    }

    /**
     * The URI is parsed here, so a malformed endpoint fails at configuration time as
     * SdkClientException rather than on the first request.
     */
    public ClientCredentialsHttpInterceptor withTokenEndpoint(String tokenEndpoint) {
        try {
            this.tokenEndpoint = new URI(tokenEndpoint);
            return this;
        } catch (URISyntaxException e) {
            throw new SdkClientException(e.getMessage());
        }
    }

    public ClientCredentialsHttpInterceptor withClientId(String clientId) {
        this.clientID = new ClientID(clientId);
        return this;
    }

    public ClientCredentialsHttpInterceptor withSecret(String secret) {
        this.clientSecret = new Secret(secret);
        return this;
    }

    /**
     * Replaces any earlier scopes; if this is never called the scope stays null and is handed as
     * such to the token request.
     */
    public ClientCredentialsHttpInterceptor withScopes(String... scopes) {
        this.scope = new Scope(scopes);
        return this;
    }

    /**
     * Negative values are the only ones rejected; the same rule holds for the socket timeout
     * below.
     */
    public ClientCredentialsHttpInterceptor withConnectionTimeout(int connectionTimeout) {
        if (connectionTimeout < 0) {
            throw new SdkClientException("Timeout value must be non-negative");
        }
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public ClientCredentialsHttpInterceptor withSocketTimeout(int socketTimeout) {
        if (socketTimeout < 0) {
            throw new SdkClientException("Timeout value must be non-negative");
        }
        this.socketTimeout = socketTimeout;
        return this;
    }

    @Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) throws HttpException, IOException {
        // The client ID is both the cache key and the context value, so it is required on every
        // call; secret and endpoint are checked only when a fetch is needed.
        Asserts.notNull(this.clientID, "clientID");
        //Guardando el clientId en el contexto de la petición para ser usado
        //en futuros interceptors
        context.setAttribute("clientID", this.clientID.getValue());
        // A cached token is reused while it verifies; otherwise exactly one token request is made
        // for this call.
        AccessToken token =  getTokenFromStore();
        if (token == null) {
            token =  exchangeToken();
        }
        // setHeader replaces any earlier Authorization header; for a bearer token the value looks
        // like "Bearer abc123".
        request.setHeader("Authorization", token.toAuthorizationHeader());

    }

    /*
     * Retorna un token almacenado en memoria validado
     */
    private AccessToken getTokenFromStore() {
        // A miss returns null, which makes process fall back to exchangeToken.
        AccessToken token = tokenStore.getTokenFor(this.clientID.getValue());
        if (token == null)
            return null;
        //Validando si el token no esta expirado
        JWT jwt;
        try {
            // The token value must be a JWT; an opaque token throws ParseException, which ends the
            // request as SdkClientException instead of triggering a refetch.
            jwt = JWTParser.parse(token.getValue());
            // Any failed claim check, not only expiry, leads to removal and a new fetch.
            jwtVerifier.verify(jwt.getJWTClaimsSet());
        } catch (ParseException e) {
            throw new SdkClientException("El token no tiene formato jwt");
        } catch (BadJWTException e) {
            //El token expiro, se elimina el token
            tokenStore.remove(this.clientID.getValue());
            token = null;
        }
        return token;

    }

    /*
     * Obtiene un nuevo token JWT y lo almacena en memoria
     */
    private AccessToken exchangeToken() {

        // Asserted only on a cache miss, so a missing secret or endpoint first shows up when a
        // token has to be fetched.
        Asserts.notNull(this.clientSecret, "clientSecret");
        Asserts.notNull(this.tokenEndpoint, "tokenEndpoint");

        AuthorizationGrant clientGrant = new ClientCredentialsGrant();
        // ClientSecretBasic sends the client ID and secret in an HTTP Basic Authorization header
        // of the token request.
        ClientAuthentication clientAuth = new ClientSecretBasic(this.clientID, this.clientSecret);
        TokenRequest tknReq = new TokenRequest(this.tokenEndpoint, clientAuth, clientGrant, this.scope);
        TokenResponse response =  null;
        try {
            // The request is converted to its HTTP form so the timeouts can be set on it before
            // send.
            HTTPRequest httpRequest = tknReq.toHTTPRequest();
            httpRequest.setConnectTimeout(this.connectionTimeout);
            httpRequest.setReadTimeout(this.socketTimeout);

            // Transport and parse failures both become SdkClientException with the cause kept.
            response = TokenResponse.parse(httpRequest.send());
        } catch (com.nimbusds.oauth2.sdk.ParseException | IOException e) {
            throw new SdkClientException(e.getMessage(), e);
        }

        if (!response.indicatesSuccess()) {
            // We got an error response...
            TokenErrorResponse errorResponse = response.toErrorResponse();
            ErrorObject err = errorResponse.getErrorObject();
            // Only the OAuth error code, for example invalid_client, becomes the exception
            // message.
            throw new SdkClientException(err.getCode());
        }

        AccessTokenResponse successResponse = response.toSuccessResponse();
        AccessToken accessToken = successResponse.getTokens().getAccessToken();
        // The token is cached before it is returned, so the next call finds it in
        // getTokenFromStore until verification fails.
        tokenStore.save(this.clientID.getValue(), accessToken);

        return accessToken;
    }
}
