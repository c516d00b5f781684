/*
 * Checks that LocalCredentialsProvider.parseUser turns passwd lines into User objects carrying the
 * Password stored under their name, or into InvalidUserEntry for a short line or a non-numeric
 * uid, and that parsePasswords maps shadow lines to Password by name.
 */
package unix.utils.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LocalCredentialsProviderTest {

    @Test
    public void passwdLines() {
        Map passwords = new HashMap();
        Password password = new Password(5, 6);
        passwords.put("ann", password);

        User ann = LocalCredentialsProvider.parseUser("ann:x:1234:10::/home/ann:/bin/sh", passwords);
        assertEquals(new User("ann", new Long(1234), null), ann);
        assertEquals(password, ann.getPassword());

        User plus = LocalCredentialsProvider.parseUser("+::::::", passwords);
        // The all-empty "+" line still parses: its uid comes back null and, with no "+" key in the
        // map, it gets no password.
        assertEquals(new User("+", null, null), plus);
        assertNull(plus.getPassword());

        assertTrue(LocalCredentialsProvider.parseUser("bob:x:12", passwords) instanceof InvalidUserEntry);
        assertTrue(LocalCredentialsProvider.parseUser("bob:x:1x:10::/:/bin/sh", passwords) instanceof InvalidUserEntry);
    }

    @Test
    public void shadowLines() {
        Map passwords = LocalCredentialsProvider.parsePasswords(Arrays.asList(new String[] {
            "ann:*:19000:0:90:7::19500:", "bob:*:19000::::::", "eve:*:19000:0:90"}));
        assertEquals(90, ((Password) passwords.get("ann")).getShadowMax());
        assertEquals(19500, ((Password) passwords.get("ann")).getShadowExpire());
        // Empty max and expire fields read as -1.
        assertEquals(-1, ((Password) passwords.get("bob")).getShadowMax());
        assertEquals(-1, ((Password) passwords.get("bob")).getShadowExpire());
        // A five-field shadow line gets no entry in the map.
        assertNull(passwords.get("eve"));
    }
}
