/*
 * Saves a sign-in through Session and reads it back: loadToken returns the token, and loadInfo
 * returns a JSON object with username, role and expiresAt; after Session.clear both loaders return
 * null.
 */
package lumina.auth.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class SessionTest {

    @Test
    void savedSignInIsReadBackAndClearedOnSignOut() throws Exception {
        Session.save("tok-1", "steve", "admin", 1_900_000_000L);

        assertEquals("tok-1", Session.loadToken());
        JsonObject info = Session.loadInfo();
        assertEquals("steve", info.get("username").getAsString());
        assertEquals("admin", info.get("role").getAsString());
        assertEquals(1_900_000_000L, info.get("expiresAt").getAsLong());

        // clear must drop the token and the info alike, not just one of them.
        Session.clear();
        assertNull(Session.loadToken());
        assertNull(Session.loadInfo());
    }
}
