/*
 * Checks RuleEvaluator.allowed on entries with a name and rules. No rules means allowed, OS rules
 * apply in order with the last match deciding, and a rule with features never matches.
 */
package lumina.auth.launcher.game;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RuleEvaluatorTest {

    static final String HERE = RuleEvaluator.currentOsName();
    /**
     * A name that always differs from the current one: osx on Windows, windows elsewhere.
     */
    static final String OTHER = HERE.equals("windows") ? "osx" : "windows";

    static JsonObject entry(String rules) {
        return JsonParser.parseString("{\"name\":\"x\",\"rules\":" + rules + "}").getAsJsonObject();
    }

    @Test
    void osRulesLastMatchDecides() {
        assertTrue(RuleEvaluator.allowed(JsonParser.parseString("{\"name\":\"x\"}").getAsJsonObject()));
        assertTrue(RuleEvaluator.allowed(entry("[{\"action\":\"allow\",\"os\":{\"name\":\"" + HERE + "\"}}]")));
        assertFalse(RuleEvaluator.allowed(entry("[{\"action\":\"allow\",\"os\":{\"name\":\"" + OTHER + "\"}}]")));
        // Allow for every OS, then disallow for this one: the later match wins, so the entry is
        // refused.
        assertFalse(RuleEvaluator.allowed(entry("[{\"action\":\"allow\"},"
                + "{\"action\":\"disallow\",\"os\":{\"name\":\"" + HERE + "\"}}]")));
        assertTrue(RuleEvaluator.allowed(entry("[{\"action\":\"allow\"},"
                + "{\"action\":\"disallow\",\"os\":{\"name\":\"" + OTHER + "\"}}]")));
    }

    @Test
    void featuresRuleNeverMatches() {
        // A features-only allow never matches, so nothing allows the entry.
        assertFalse(RuleEvaluator.allowed(entry("[{\"action\":\"allow\",\"features\":{\"is_demo_user\":true}}]")));
        assertTrue(RuleEvaluator.allowed(entry("[{\"action\":\"allow\"},"
                + "{\"action\":\"disallow\",\"features\":{\"has_custom_resolution\":true}}]")));
    }
}
