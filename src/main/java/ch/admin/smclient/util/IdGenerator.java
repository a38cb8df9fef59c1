package ch.admin.smclient.util;

import java.util.UUID;

/**
 * Creates the ids of new messages (a random UUID, 36 characters).
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
