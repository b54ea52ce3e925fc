package com.briralor.cashier.logic;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Verifies a user's password against a PHP bcrypt hash. PHP writes the $2y$
 * variant — same algorithm as the $2a$ that jBCrypt expects, so one prefix
 * rewrite is all that's needed.
 */
public class PasswordVerifier {

    public static boolean verify(String plainPassword, String phpBcryptHash) {
        if (phpBcryptHash == null || plainPassword == null) return false;
        // Only the prefix changes; salt and hash follow unchanged, and other prefixes pass
        // through.
        String hash = phpBcryptHash.startsWith("$2y$")
                ? "$2a$" + phpBcryptHash.substring(4)
                : phpBcryptHash;
        try {
            // A malformed hash throws instead of returning false, so it is caught below.
            return BCrypt.checkpw(plainPassword, hash);
        } catch (IllegalArgumentException e) {
            // Malformed hash — simply no match.
            return false;
        }
    }
}
