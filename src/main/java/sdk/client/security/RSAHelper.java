package sdk.client.security;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.BinaryDecoder;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;

import sdk.client.SdkClientException;

/**
 * Each instance holds its own key pair. cifrar uses its public key and descifrar its private key,
 * so only the instance that holds the pair can decrypt what was encrypted with its public key.
 */
public class RSAHelper {
	private static final String ALGORITMO = "RSA";
	private static final short LONGITUD = 2048;
	private static final String ENCODING = "UTF-8";

	public static final String MODE = "ECB";
	public static final String PKCS1_PADDING = "PKCS1Padding";
	public static final String OAEP_PADDING = "OAEPWITHSHA-256ANDMGF1PADDING";
	public static final String DEFAULT_PADDING = PKCS1_PADDING;

	private KeyPair keyPair;

	public RSAHelper() {
		// Generating a 2048-bit pair is costly, and every new instance gets a different pair.
		keyPair = genKeys(LONGITUD);
	}

	/**
	 * @return objeto RSAPublicKey que representa al modulo y exponente para
	 *         utilizarse durante el cifrado
	 */
	public RSAPublicKey getPublic() {
		return (RSAPublicKey) keyPair.getPublic();
	}

	public static KeyPair genKeys(int length) {
		KeyPairGenerator kpg = null;

		try {
			kpg = KeyPairGenerator.getInstance(ALGORITMO);
			kpg.initialize(length);
		} catch (NoSuchAlgorithmException e) {
			// The checked exception becomes unchecked, keeping only its message.
			throw new IllegalStateException(e.getMessage());
		}

		return kpg.generateKeyPair();
	}

	public String cifrar(String clearText) {
		return cifrar(clearText, DEFAULT_PADDING);
	}

	public String cifrar(String clearText, String padding) {

		if (clearText == null) {
			throw new IllegalArgumentException("clearText es nulo");
		}

		byte[] cifrado = null;
		String transformation = loadTransformation(MODE, padding);

		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
			// Plaintext size is limited by the 256-byte modulus: at most 245 UTF-8 bytes with
			// PKCS1 and 190 with OAEP SHA-256. Longer input raises IllegalBlockSizeException,
			// rethrown as IllegalStateException.
			cifrado = cipher.doFinal(clearText.getBytes(ENCODING));
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
				| UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		} catch (BadPaddingException e) {
			// Padding errors surface as SdkClientException, while setup errors surface as
			// IllegalStateException.
			throw new SdkClientException(e.getMessage());

		}
		return Base64.encodeBase64String(cifrado);
	}

	public byte[] descifrar(String cipherText) {
		return descifrar(cipherText, DEFAULT_PADDING);
	}

	/**
	 * Descifra el {@code cipherText} utilizando la privateKey
	 *
	 * @param cipherText texto codificado en base64 utf
	 * @param padding opcion por defecto PKCS1Padding
	 * @return bytes del texto claro
	 */
	public byte[] descifrar(String cipherText, String padding) {
		if (cipherText == null) {
			throw new IllegalArgumentException("cipherText es nulo");
		}

		// commons-codec skips characters outside the Base64 alphabet instead of throwing.
		byte[] textRaw = Base64.decodeBase64(cipherText);

		String transformation = loadTransformation(MODE, padding);
		byte[] descifrado = null;

		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			descifrado = cipher.doFinal(textRaw);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException e) {
			throw new IllegalStateException(e.getMessage());
		} catch (BadPaddingException e) {
			// Ciphertext from another key or encrypted with a different padding ends here, so the
			// padding argument must match the one used in cifrar.
			throw new SdkClientException(e.getMessage());
		}
		return descifrado;
	}

	private static String loadTransformation(String mode, String padding) {
		// With both arguments set this yields for example "RSA/ECB/PKCS1Padding".
		String transformation = ALGORITMO;
		transformation += mode == null ? MODE : "/" + mode;
		transformation += padding == null ? "/" + DEFAULT_PADDING : "/" + padding;
		return transformation;
	}

	/**
	 * Firma el mensaje en crudo utilizando el {@code pvKey} utilizando el
	 * {@code signAlgorithm}.
	 *
	 * @param message        mensaje en crudo
	 * @param pvKey key RSAPrivateKey
	 * @param signAlgorithm  algoritmo de firma
	 * @param decoder        procesamiento previo al mensaje cifrado, e.g. Base64
	 *                       nulo cuando el mensaje es plano
	 * @return
	 */
	public static String sign(String message, RSAPrivateKey pvKey, String signAlgorithm,
			BinaryDecoder decoder)  {

		if (message == null) {
			throw new IllegalArgumentException("message es nulo");
		}

		String signature = null;

		try {
			Signature signer = Signature.getInstance(signAlgorithm);
			signer.initSign(pvKey);
			byte[] msgBytes = message.getBytes(ENCODING);

			// The signature covers the decoded bytes, not the text, so verify must be given the
			// same decoder to succeed.
			if (decoder != null) {
				msgBytes = decoder.decode(msgBytes);
			}

			signer.update(msgBytes);
			byte[] signatureRaw = signer.sign();
			signature = Base64.encodeBase64String(signatureRaw);

		} catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException | DecoderException | SignatureException e) {
			throw new IllegalStateException(e.getMessage());
		}
		return signature;
	}

	/**
	 * Verifica la integridad del mensaje en comparacion a la firma.
	 *
	 * @param message        mensaje en crudo
	 * @param signature      firmaBase64 del mensaje
	 * @param signAlgorithm  algoritmo de firma
	 * @param decoder        procesamiento previo al mensaje cifrado, e.g. Base64
	 *                       nulo cuando el mensaje es plano
	 * @return
	 */
	public static boolean verify(String message, String signature, RSAPublicKey  publicKey,
			String  signAlgorithm, BinaryDecoder  decoder) {

		if (message == null) {
			throw new IllegalArgumentException("message es nulo");
		}

		boolean verified = false;

		try {
			Signature signer = Signature.getInstance(signAlgorithm);
			signer.initVerify(publicKey);
			byte[] msgByte = message.getBytes(ENCODING);

			if (decoder != null) {
				msgByte = decoder.decode(msgByte);
			}

			signer.update(msgByte);
			// A mismatch returns false. A signature the provider cannot parse raises
			// SignatureException, rethrown as IllegalStateException.
			verified = signer.verify(Base64.decodeBase64(signature));

		} catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException | DecoderException | SignatureException e) {
			throw new IllegalStateException(e.getMessage());
		}
		return verified;
	}
}
