/*
 * Stand-in server, not part of the SDK. It plays, on localhost only, the three servers that the SDK
 * talks to and that can't be had here: the OAuth2 token endpoint (token-url), the key endpoint
 * (apikey-url) and a protected service that echoes what it is sent. It is compiled with the test
 * sources, started in-process by the tests and by hand for the README's example.
 */
package stub;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import sdk.client.ClientConfig;
import sdk.client.security.AESFileHelper;
import sdk.client.security.HmacHelper;

public final class SecureApiStub {

	/** The keys handed out for one token, and the mode of that token's last request with a body. */
	private static final class Llaves {
		byte[] aes;
		byte[] hmac;
		volatile boolean cbc;
	}

	private final HttpServer server;
	private final String clientId;
	private final String clientSecret;
	private final long lifetimeSeconds;
	private final byte[] signingKey = new byte[32];
	private final SecureRandom random = new SecureRandom();
	private final Set<String> issued = ConcurrentHashMap.newKeySet();
	private final Map<String, Llaves> keysByToken = new ConcurrentHashMap<>();

	public SecureApiStub(int port, String clientId, String clientSecret, long lifetimeSeconds) throws IOException {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.lifetimeSeconds = lifetimeSeconds;
		random.nextBytes(signingKey);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/oauth/token", this::token);
		server.createContext("/apikey", this::apiKey);
		server.createContext("/", this::service);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** @return how many tokens this server has issued */
	public int getTokensIssued() {
		return issued.size();
	}

	public void stop() {
		server.stop(0);
	}

	/** Arguments: [port [client-id [client-secret [token lifetime in seconds]]]]. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		String id = args.length > 1 ? args[1] : "client";
		String secret = args.length > 2 ? args[2] : "secret";
		long lifetime = args.length > 3 ? Long.parseLong(args[3]) : 3600;
		SecureApiStub stub = new SecureApiStub(port, id, secret, lifetime);
		System.out.println("Stand-in server listening on http://localhost:" + stub.getPort());
	}

	private void token(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String[] credentials = {"", ""};
		if (auth != null && auth.startsWith("Basic ")) {
			String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			if (colon >= 0) {
				credentials[0] = URLDecoder.decode(decoded.substring(0, colon), StandardCharsets.UTF_8);
				credentials[1] = URLDecoder.decode(decoded.substring(colon + 1), StandardCharsets.UTF_8);
			}
		}
		if (!clientId.equals(credentials[0]) || !clientSecret.equals(credentials[1])) {
			send(exchange, 401, "application/json", json("error", "invalid_client"), null);
			return;
		}
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!("&" + form + "&").contains("&grant_type=client_credentials&")) {
			send(exchange, 400, "application/json", json("error", "unsupported_grant_type"), null);
			return;
		}
		Date now = new Date();
		JWTClaimsSet claims = new JWTClaimsSet.Builder().subject(clientId).jwtID(UUID.randomUUID().toString())
				.issueTime(now).expirationTime(new Date(now.getTime() + lifetimeSeconds * 1000)).build();
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
		try {
			jwt.sign(new MACSigner(signingKey));
		} catch (JOSEException e) {
			throw new IllegalStateException(e);
		}
		String value = jwt.serialize();
		issued.add(value);
		send(exchange, 200, "application/json", "{\"access_token\":\"" + value
				+ "\",\"token_type\":\"Bearer\",\"expires_in\":" + Math.max(lifetimeSeconds, 0) + "}", null);
	}

	private void apiKey(HttpExchange exchange) throws IOException {
		String token = bearer(exchange);
		if (token == null) {
			send(exchange, 401, "application/json", json("error", "invalid_token"), null);
			return;
		}
		try {
			String rsa = JSONObjectUtils.getString(
					JSONObjectUtils.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), "rsa");
			if (rsa == null) throw new ParseException("No rsa key", 0);
			PublicKey publicKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(rsa)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			Llaves llaves = new Llaves();
			llaves.aes = AESFileHelper.genKey(128);
			llaves.hmac = new byte[32];
			random.nextBytes(llaves.hmac);
			String aes = Base64.getEncoder().encodeToString(cipher.doFinal(llaves.aes));
			String hmac = Base64.getEncoder().encodeToString(cipher.doFinal(llaves.hmac));
			keysByToken.put(token, llaves);
			send(exchange, 200, "application/json", "{\"aes\":\"" + aes + "\",\"hmac\":\"" + hmac + "\"}", null);
		} catch (ParseException | GeneralSecurityException | IllegalArgumentException e) {
			send(exchange, 400, "application/json", json("error", "invalid_request"), null);
		}
	}

	private void service(HttpExchange exchange) throws IOException {
		String token = bearer(exchange);
		if (token == null) {
			send(exchange, 401, "application/json", json("error", "invalid_token"), null);
			return;
		}
		Llaves llaves = keysByToken.get(token);
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] plain;
		if (body.length > 0) {
			if (llaves == null) {
				send(exchange, 400, "application/json", json("error", "no_keys_for_token"), null);
				return;
			}
			String version = exchange.getRequestHeaders().getFirst("VERSION");
			boolean cbc = version != null && ClientConfig.VERSION_192CEAD6E
					.equals(new String(Base64.getDecoder().decode(version), StandardCharsets.UTF_8));
			String mitHs = exchange.getRequestHeaders().getFirst("MIT-HS");
			try {
				plain = AESFileHelper.descifrar(Base64.getUrlDecoder().decode(new String(body, StandardCharsets.US_ASCII)),
						llaves.aes, cbc ? AESFileHelper.CBC_MODE : AESFileHelper.GCM_MODE,
						cbc ? AESFileHelper.PKCS5_PADDING : AESFileHelper.NO_PADDING);
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				send(exchange, 400, "application/json", json("error", "undecipherable_body"), null);
				return;
			}
			if (!Base64.getEncoder().encodeToString(HmacHelper.HmacSHA256(plain, llaves.hmac)).equals(mitHs)) {
				send(exchange, 400, "application/json", json("error", "hmac_mismatch"), null);
				return;
			}
			llaves.cbc = cbc;
		} else {
			plain = exchange.getRequestURI().toString().getBytes(StandardCharsets.UTF_8);
		}
		if (llaves == null) {
			send(exchange, 200, "text/plain; charset=UTF-8", new String(plain, StandardCharsets.UTF_8), null);
			return;
		}
		try {
			byte[] cifrado = AESFileHelper.cifrar(plain, llaves.aes,
					llaves.cbc ? AESFileHelper.CBC_MODE : AESFileHelper.GCM_MODE,
					llaves.cbc ? AESFileHelper.PKCS5_PADDING : AESFileHelper.NO_PADDING);
			send(exchange, 200, "text/plain; charset=UTF-8", Base64.getEncoder().encodeToString(cifrado),
					Base64.getEncoder().encodeToString(HmacHelper.HmacSHA256(plain, llaves.hmac)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the request's Bearer token when this server issued it, else null */
	private String bearer(HttpExchange exchange) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ")) return null;
		String token = auth.substring(7).trim();
		return issued.contains(token) ? token : null;
	}

	private static String json(String name, String value) {
		return "{\"" + name + "\":\"" + value + "\"}";
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body, String mitHs)
			throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if (mitHs != null) exchange.getResponseHeaders().set("MIT-HS", mitHs);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
