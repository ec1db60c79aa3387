package sdk.client;

import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple tokens store for handling the tokens of the different clients.
 *
 */
public class InMemoryTokenStore {
    /**
     * Holds one token per id.
     */
    private HashMap<String, AccessToken> storage = new HashMap<String, AccessToken>();

    /**
     * Saves the token for the specified id
     * 
     * @param id the id of the token
     * @param token the token to store
     */
    public void save(String id, AccessToken token) {
        // Saving under an existing id replaces the earlier token.
        storage.put(id, token);
    }

    /**
     * Get the token saved against the id
     * 
     * @param id the id
     * @return the token
     */
    public AccessToken getTokenFor(String id) {
        return storage.get(id);
    }

    /**
     * Find the id that owns the token
     * 
     * @param jwt the token value to look up
     * @return the id that owns the token, or null if none does
     */
    public String findTokenId(String jwt) {
        // A null value never matches.
        if (jwt == null) return null;
        // This is a linear scan over all entries. If several ids hold the same value, whichever
        // the map yields first is returned.
        for (Map.Entry<String, AccessToken> entry : storage.entrySet()) {
            if (entry.getValue().getValue().equals(jwt)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Remove the token for the specified id
     * 
     * @param id the id that owns the token
     */
    public void remove(String id) {
        storage.remove(id);
    }
}
