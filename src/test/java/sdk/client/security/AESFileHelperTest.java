/*
 * Round-trips a message longer than one AES block through AESFileHelper: byte arrays in GCM
 * without padding and in CBC with PKCS5 padding, cipher streams, and Base64 strings. It also
 * checks that GCM refuses a ciphertext with one bit changed. Every test makes its own fresh key.
 */
package sdk.client.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class AESFileHelperTest {

	private static final byte[] MENSAJE = "Mensaje de prueba, con ñ y más de un bloque".getBytes(StandardCharsets.UTF_8);

	@Test
	void roundTripsInGcmAndCbc() throws Exception {
		byte[] llave = AESFileHelper.genKey(128);
		byte[] gcm = AESFileHelper.cifrar(MENSAJE, llave, AESFileHelper.GCM_MODE, AESFileHelper.NO_PADDING);
		// The message is 45 bytes of UTF-8, since ñ and á take two each, so GCM output must be 12
		// + 45 + 16 = 73 bytes.
		assertEquals(12 + MENSAJE.length + 16, gcm.length);
		assertArrayEquals(MENSAJE, AESFileHelper.descifrar(gcm, llave, AESFileHelper.GCM_MODE, AESFileHelper.NO_PADDING));
		byte[] cbc = AESFileHelper.cifrar(MENSAJE, llave, AESFileHelper.CBC_MODE, AESFileHelper.PKCS5_PADDING);
		assertArrayEquals(MENSAJE, AESFileHelper.descifrar(cbc, llave, AESFileHelper.CBC_MODE, AESFileHelper.PKCS5_PADDING));
	}

	@Test
	void roundTripsThroughStreams() throws Exception {
		byte[] llave = AESFileHelper.genKey(128);
		ByteArrayOutputStream cifrado = new ByteArrayOutputStream();
		try (OutputStream os = AESFileHelper.getOutputStream(cifrado, llave, AESFileHelper.GCM_MODE,
				AESFileHelper.NO_PADDING, Cipher.ENCRYPT_MODE)) {
			os.write(MENSAJE);
		}
		try (InputStream is = AESFileHelper.getInputStream(new ByteArrayInputStream(cifrado.toByteArray()), llave,
				AESFileHelper.GCM_MODE, AESFileHelper.NO_PADDING, Cipher.DECRYPT_MODE)) {
			assertArrayEquals(MENSAJE, is.readAllBytes());
		}
	}

	@Test
	void roundTripsBase64Strings() throws Exception {
		String llave = AESFileHelper.genBase64Key();
		String cifrado = AESFileHelper.cifrar("hola, señor", llave);
		// The string form of descifrar gives Base64, not the text, so it is decoded once more
		// before comparing.
		assertEquals("hola, señor",
				new String(Base64.getDecoder().decode(AESFileHelper.descifrar(cifrado, llave)), StandardCharsets.UTF_8));
	}

	@Test
	void refusesAChangedGcmCiphertext() throws Exception {
		byte[] llave = AESFileHelper.genKey(128);
		byte[] gcm = AESFileHelper.cifrar(MENSAJE, llave, AESFileHelper.GCM_MODE, AESFileHelper.NO_PADDING);
		// Flipping one bit of byte 20, past the 12-byte prefix, must fail GCM's tag check, which
		// the JCE reports as AEADBadTagException, a BadPaddingException.
		gcm[20] ^= 1;
		assertThrows(BadPaddingException.class,
				() -> AESFileHelper.descifrar(gcm, llave, AESFileHelper.GCM_MODE, AESFileHelper.NO_PADDING));
	}
}
