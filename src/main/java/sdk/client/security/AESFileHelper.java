package sdk.client.security;

import com.nimbusds.jose.util.StandardCharset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Output of this class is the IV followed by the ciphertext: 16 bytes for CBC and 12 bytes for
 * GCM, with GCM appending a 128-bit tag. Readers and descifrar expect exactly this layout.
 */
public final class AESFileHelper {
	private static final String ALGORITMO = "AES";
	/**
	 * Used both as the GCM tag length in bits and as the default key size for genBase64Key, so
	 * changing it changes both.
	 */
	private static final int LONGITUD = 128;

	public static final String CBC_MODE = "CBC";
	public static final String PKCS5_PADDING = "PKCS5PADDING";
	public static final String GCM_MODE = "GCM";
	public static final String NO_PADDING = "NoPadding";

	public static final String DEFAULT_MODE = GCM_MODE;
	public static final String DEFAULT_PADDING = NO_PADDING;

	public static OutputStream getOutputStream(
			OutputStream outputStream, byte[] llave, final String mode, final String padding, int cipherMode)
			throws GeneralSecurityException, IOException {

		final SecretKeySpec skeySpec = new SecretKeySpec(llave, ALGORITMO);
		final String transformation = loadTransformation(mode, padding);

		final Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(cipherMode, skeySpec);

		// The IV goes out ahead of any ciphertext so the reader can take it from the front of the
		// stream. The flush keeps that prefix ordered before the CipherOutputStream's output.
		if (cipher.getIV() != null) { //CBC tiene un random IV, GCM NONCE
			outputStream.write(cipher.getIV());
			outputStream.flush();
		}

		// The caller must close the returned stream to run the cipher's final step. In GCM the tag
		// is written only then.
		return new CipherOutputStream(outputStream, cipher);
	}

	public static InputStream getInputStream(InputStream inputStream, byte[] llave, final String mode,
			final String padding, int cipherMode) throws IOException, GeneralSecurityException {
		final SecretKeySpec skeySpec = new SecretKeySpec(llave, ALGORITMO);
		final String transformation = loadTransformation(mode, padding);
		final Cipher cipher = Cipher.getInstance(transformation);

		if (CBC_MODE.equalsIgnoreCase(mode)) {
			final byte[] iv = new byte[16];
			// readNBytes blocks until the array is full or the stream ends. On a shorter stream
			// the remaining IV bytes stay zero.
			inputStream.readNBytes(iv, 0, iv.length);
			cipher.init(cipherMode, skeySpec, new IvParameterSpec(iv));
		} else if (GCM_MODE.equalsIgnoreCase(mode)) {
			final byte[] iv = new byte[12];
			inputStream.readNBytes(iv, 0, iv.length);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new GCMParameterSpec(LONGITUD, iv));
		}

		return new CipherInputStream(inputStream, cipher);
	}

	/**
	 * Cifra el mensaje utilizando el modo GCM sin padding
	 *
	 * @param mensaje
	 * @param llaveB64 en formato Base64 para facilitar el transporte
	 * @return
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws IOException
	 */
	public static String cifrar(String mensaje, String llaveB64) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {

		// The decoded key must be 16, 24 or 32 bytes for AES, otherwise init throws
		// InvalidKeyException.
		byte[] raw = Base64.getDecoder().decode(llaveB64);
		byte[] encrypted = cifrar(mensaje.getBytes(StandardCharset.UTF_8), raw, GCM_MODE, NO_PADDING);
		return Base64.getEncoder().encodeToString(encrypted);

	}

	/**
	 * Cifra los datos en formato binario utilizando el modo y padding indicados
	 *
	 * @param mensaje datos en formato binario
	 * @param llave en formato binario
	 * @return una arreglo de bytes que contiene el mensaje precedido del vector de
	 *         inicializacion (12 bytes en GCM, 16 bytes en CBC)
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws IOException
	 */
	public static byte[] cifrar(byte[] mensaje, byte[] llave, String mode, final String padding)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, IOException {

		final SecretKeySpec skeySpec = new SecretKeySpec(llave, ALGORITMO);
		final String transformation = loadTransformation(mode, padding);
		final Cipher cipher = Cipher.getInstance(transformation);
		// Without parameters the provider picks a fresh random IV on every call, so the same
		// message and key give a different output each time.
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

		byte[] encrypted = cipher.doFinal(mensaje);

		// The IV is prepended here. For example, with PKCS5 padding a 5-byte message gives 16
		// bytes of ciphertext, 32 bytes in total.
		if (CBC_MODE.equalsIgnoreCase(mode)) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			if (cipher.getIV() != null) {
				outputStream.write(cipher.getIV());
			}

			outputStream.write(encrypted);
			encrypted = outputStream.toByteArray();
			outputStream.close();
		} else if (GCM_MODE.equalsIgnoreCase(mode)) {
			byte[] iv = cipher.getIV();
			// GCM adds a 16-byte tag and no padding.
			assert encrypted.length == mensaje.length + 16;

			// Layout is IV(12) + ciphertext + tag(16). For example, a 5-byte message becomes 33
			// bytes.
			byte[] message = new byte[12 + mensaje.length + 16];
			System.arraycopy(iv, 0, message, 0, 12);
			System.arraycopy(encrypted, 0, message, 12, encrypted.length);
			encrypted = message;
		}

		// For modes other than CBC and GCM the result carries no IV prefix.
		return encrypted;
	}

	/**
	 * Descifra los datos binarios codificados en Base64 con modo GCM sin padding
	 *
	 * @param cifradoB64
	 * @param llaveB64 llave en formato Base64 compartida contraparte
	 * @return datos descifrados codificados en Base64
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] descifrar(String cifradoB64, String llaveB64)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException {

		Base64.Decoder decoder = Base64.getDecoder();
		byte[] rawMsg = decoder.decode(cifradoB64);
		byte[] rawKey = decoder.decode(llaveB64);
		byte[] original = descifrar(rawMsg, rawKey, GCM_MODE, NO_PADDING);
		// The plaintext comes back Base64-encoded, not raw, so the caller has to decode it again.
		return Base64.getEncoder().encode(original);

	}

	/**
	 * Descifra los datos binarios con el modo y padding indicados
	 *
	 * @param cifrado precedido del vector de inicializacion en bytes
	 * @param llave    compartida contraparte
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] descifrar(byte[] cifrado, byte[] llave, String mode, final String padding)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException {

		// IV de 12 bytes mas etiqueta de autenticacion de 16 bytes
		if (GCM_MODE.equalsIgnoreCase(mode) && cifrado.length < 12 + 16) {
			// Rejected before any key or cipher setup. An empty encrypted message is still 28
			// bytes, so every output of cifrar passes this check.
			throw new IllegalArgumentException();
		}

		final SecretKeySpec skeySpec = new SecretKeySpec(llave, ALGORITMO);
		final String transformation = loadTransformation(mode, padding);
		final Cipher cipher = Cipher.getInstance(transformation);

		byte[] original = null;
		if (GCM_MODE.equalsIgnoreCase(mode)) {
			// The nonce is read in place from the first 12 bytes of cifrado.
			GCMParameterSpec params = new GCMParameterSpec(LONGITUD, cifrado, 0, 12);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, params);
			// doFinal checks the tag before returning any data. A wrong key or altered bytes raise
			// AEADBadTagException, which is a BadPaddingException.
			original = cipher.doFinal(cifrado, 12, cifrado.length - 12);
		} else if (CBC_MODE.equalsIgnoreCase(mode)) {
			// With fewer than 16 bytes the copy below has from > to and throws
			// IllegalArgumentException.
			byte[] iv = Arrays.copyOfRange(cifrado, 0, 16);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
			original = cipher.doFinal(Arrays.copyOfRange(cifrado, 16, cifrado.length));
		}
		// Stays null for modes other than GCM and CBC.
		return original;
	}

	private static String loadTransformation(String mode, String padding) {
		assert mode != null;
		assert padding != null;

		// Builds for example "AES/GCM/NoPadding" or "AES/CBC/PKCS5PADDING".
		String transformation = ALGORITMO;
		transformation += "/" + mode;
		transformation += "/" + padding;
		return transformation;
	}

	/**
	 * @return llave segura aleatoria en formato Base64 de 128 bits
	 * @throws NoSuchAlgorithmException
	 */
	public static String genBase64Key() throws NoSuchAlgorithmException {
		return genBase64Key(LONGITUD);
	}

	/**
	 * Genera una llave segura aleatoria de {@code longitud} en formato Base64
	 *
	 * @param longitud
	 * @return llave segura aleatoria en formato Base64 de {@code longitud} bits
	 * @throws NoSuchAlgorithmException
	 */
	public static String genBase64Key(int longitud) throws NoSuchAlgorithmException {
		return Base64.getEncoder().encodeToString(genKey(longitud));
	}

	/**
	 * Genera una llave segura aleatoria de {@code longitud} en formato binario
	 *
	 * @param longitud
	 * @return arreglo de bytes que representa una llave segura aleatoria de
	 *         {@code longitud} bits
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] genKey(int longitud) throws NoSuchAlgorithmException {
		KeyGenerator kgen = KeyGenerator.getInstance(ALGORITMO);
		// The key size must be one AES accepts (128, 192 or 256), otherwise init throws
		// InvalidParameterException.
		kgen.init(longitud);
		SecretKey skey = kgen.generateKey();
		return skey.getEncoded();
	}
}
