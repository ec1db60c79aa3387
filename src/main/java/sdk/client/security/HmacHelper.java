package sdk.client.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacHelper {
	private static final String ALGORITMO = "HmacSHA256";

	/**
	 * Calcula el HMAC-SHA256 del mensaje con la llave indicada
	 *
	 * @param mensaje datos en formato binario
	 * @param llave   llave hmac compartida con la contraparte
	 * @return los 32 bytes del hmac
	 */
	public static byte[] HmacSHA256(byte[] mensaje, byte[] llave) {
		// Both checked exceptions become an unchecked IllegalStateException that holds only the
		// message, so callers need no throws clause.
		try {
			// Each call gets a new Mac, so concurrent callers share no state.
			Mac mac = Mac.getInstance(ALGORITMO);
			mac.init(new SecretKeySpec(llave, ALGORITMO));
			return mac.doFinal(mensaje);
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
