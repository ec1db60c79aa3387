package sdk.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Runtime environments.
 *
 */
public enum ClientEnvironment {
	DEV,
	QA,
	PROD;
	/**
	 * Get the properties attached to this environment
	 *
	 * @return the loaded properties
	 */
	public Properties getProperties() {
		try (InputStream is = getClass().getClassLoader()
				.getResourceAsStream("sdk/client/" + this.name().toLowerCase() + ".properties")) {
			Properties props = new Properties();
			// A missing file gives empty properties, so the failure shows up in ClientConfig
			// rather than here.
			if (is != null) props.load(is);
			return props;
		} catch (IOException e) {
			throw new IllegalStateException("Properties not found");
		}
	}
}
