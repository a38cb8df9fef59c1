/*
 * Checks that User keeps its password as a hash: setNewPassword stores something other than the
 * plain text, and equalsPassword accepts only the exact password, with case mattering and null or
 * no password failing. A hash copied onto another User still matches.
 */
package ch.admin.smclient.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UserTest {

    @Test
    void onlyTheRightPasswordMatchesItsStoredHash() {
        User user = new User();
        assertFalse(user.equalsPassword("secret"));
        user.setNewPassword("secret");
        assertNotEquals("secret", user.getPassword());
        assertTrue(user.equalsPassword("secret"));
        assertFalse(user.equalsPassword("Secret"));
        assertFalse(user.equalsPassword(null));

        // a copied hash (the admin page stores the hash it read) still checks the same password
        User copy = new User();
        copy.setPassword(user.getPassword());
        assertTrue(copy.equalsPassword("secret"));
    }
}
