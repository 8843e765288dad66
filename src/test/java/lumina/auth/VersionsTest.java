/*
 * Checks that Versions.compare orders versions part by part as numbers, and that fromJarName
 * accepts only names shaped like Lumina-<version>.jar.
 */
package lumina.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionsTest {

    @Test
    void comparesPartByPartAsNumbers() {
        assertTrue(Versions.compare("1.0.10", "1.0.9") > 0);
        // The second part already decides the result: 0 is less than 1, so the third part is never
        // compared.
        assertTrue(Versions.compare("1.0.9", "1.1") < 0);
        assertEquals(0, Versions.compare("1.2", "1.2.0"));
        assertEquals(0, Versions.compare("1.2.3-beta", "1.2.3"));
    }

    @Test
    void readsVersionFromClientJarName() {
        assertEquals("1.2.3", Versions.fromJarName("Lumina-1.2.3.jar"));
        assertNull(Versions.fromJarName("fabric-api-0.141.3+1.21.11.jar"));
        assertNull(Versions.fromJarName("Lumina-1.2.3.zip"));
    }
}
