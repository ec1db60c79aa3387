/*
 * Checks RSAHelper: text ciphered with an instance's own keys comes back whole under both PKCS1
 * and OAEP padding, and a SHA256withRSA signature verifies for its message but not once a
 * character is added.
 */
package sdk.client.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;

class RSAHelperTest {

	@Test
	void roundTripsWithPkcs1AndOaep() {
		RSAHelper helper = new RSAHelper();
		for (String padding : new String[] {RSAHelper.PKCS1_PADDING, RSAHelper.OAEP_PADDING}) {
			// The padding name is the assertion's message, so a failure says which padding broke.
			byte[] claro = helper.descifrar(helper.cifrar("llave secreta ñ", padding), padding);
			assertEquals("llave secreta ñ", new String(claro, StandardCharsets.UTF_8), padding);
		}
	}

	@Test
	void aChangedMessageDoesNotVerify() {
		KeyPair llaves = RSAHelper.genKeys(2048);
		String firma = RSAHelper.sign("mensaje", (RSAPrivateKey) llaves.getPrivate(), "SHA256withRSA", null);
		RSAPublicKey publica = (RSAPublicKey) llaves.getPublic();
		assertTrue(RSAHelper.verify("mensaje", firma, publica, "SHA256withRSA", null));
		assertFalse(RSAHelper.verify("mensaje.", firma, publica, "SHA256withRSA", null));
	}
}
