/*
 * Checks ClientConfig against fixed expectations: the DEV environment's URLs and timeouts, the AES
 * mode and padding chosen by the version string, and setters that throw IllegalArgumentException
 * on bad input while keeping the value they had.
 */
package sdk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ClientConfigTest {

	@Test
	void devLoadsItsUrlsAndTimeouts() {
		ClientConfig conf = new ClientConfig(ClientEnvironment.DEV);
		assertEquals("http://localhost:8089/oauth/token", conf.getOAuthUrl());
		assertEquals("http://localhost:8089/apikey", conf.getApiKeyUrl());
		assertEquals(5000, conf.getOauthConnectionTimeout());
		assertEquals(30000, conf.getServiceSocketTimeout());
	}

	@Test
	void onlyVersion192CEAD6ESwitchesToCbc() {
		ClientConfig cbc = new ClientConfig(ClientEnvironment.QA, ClientConfig.VERSION_192CEAD6E);
		assertEquals("CBC", cbc.getAesMode());
		assertEquals("PKCS5PADDING", cbc.getAesPadding());
		// Any version other than VERSION_192CEAD6E, here "V1", is expected to keep GCM with
		// NoPadding, whatever the environment.
		ClientConfig other = new ClientConfig(ClientEnvironment.PROD, "V1");
		assertEquals("GCM", other.getAesMode());
		assertEquals("NoPadding", other.getAesPadding());
	}

	@Test
	void settersRefuseBadValuesAndKeepTheEarlierOne() {
		ClientConfig conf = new ClientConfig(ClientEnvironment.DEV);
		assertThrows(IllegalArgumentException.class, () -> conf.setApiKeySocketTimeout(-1));
		// The refused -1 must not have been stored, so the DEV default of 10000 is still read
		// back.
		assertEquals(10000, conf.getApiKeySocketTimeout());
		assertThrows(IllegalArgumentException.class, () -> conf.setOAuthUrl("http://local host/token"));
		assertThrows(IllegalArgumentException.class, () -> conf.setApiKeyUrl("no-scheme/apikey"));
		assertEquals("http://localhost:8089/oauth/token", conf.getOAuthUrl());
		assertEquals("http://localhost:8089/apikey", conf.getApiKeyUrl());
	}
}
