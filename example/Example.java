/*
 * The README's example: a caller of the SDK. It POSTs a JSON body through the client that
 * HttpCustomClient gives and prints the status and the deciphered answer.
 * Arguments: <service-url> <client-id> <client-secret> [--version=V192CEAD6E] [scope ...]
 */
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

import sdk.client.ClientConfig;
import sdk.client.ClientEnvironment;
import sdk.client.HttpCustomClient;

public class Example {

	public static void main(String[] args) throws Exception {
		String version = null;
		List<String> scopes = new ArrayList<>();
		// The first three arguments are the service URL, the client id and the secret. Every later
		// argument is either the --version= option or a scope.
		for (int i = 3; i < args.length; i++) {
			if (args[i].startsWith("--version=")) version = args[i].substring("--version=".length());
			else scopes.add(args[i]);
		}
		ClientConfig conf = version == null ? new ClientConfig(ClientEnvironment.DEV)
				: new ClientConfig(ClientEnvironment.DEV, version);
		// Try-with-resources closes the client and its connections when main ends.
		try (CloseableHttpClient client = HttpCustomClient.getInstance(conf, args[1], args[2],
				scopes.toArray(new String[0]))) {
			HttpPost post = new HttpPost(args[0]);
			post.setEntity(new StringEntity("{\"saludo\":\"¡Hola, señor! 5 €\"}", ContentType.APPLICATION_JSON));
			// The body is read inside the handler, while the response is still open.
			String answer = client.execute(post, response -> response.getCode() + " "
					+ EntityUtils.toString(response.getEntity()));
			System.out.println(answer);
		}
	}
}
