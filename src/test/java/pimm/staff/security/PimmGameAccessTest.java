package pimm.staff.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class PimmGameAccessTest {
    private static final String AT = "2026-01-01T00:00:00Z";

    @Test
    void approveThenRevokeUnderRevisionChecks() {
        Properties account = new Properties();
        PimmGameAccess.initializePending(account, AT);
        assertEquals(PimmGameAccess.PENDING, PimmGameAccess.inspect(account).state);

        PimmGameAccess.Transition approved =
                PimmGameAccess.transition(account, "approve", 0L, "ADMIN:alice", "looks fine", AT);
        assertTrue(approved.changed && approved.after.active);
        assertEquals(1L, approved.after.revision);

        IllegalArgumentException stale = assertThrows(IllegalArgumentException.class,
                () -> PimmGameAccess.transition(account, "REVOKE", 0L, "ADMIN:bob", "griefing", AT));
        assertEquals("game_access_revision_conflict", stale.getMessage());
        assertEquals(1L, PimmGameAccess.inspect(account).revision);

        PimmGameAccess.Transition revoked =
                PimmGameAccess.transition(account, "REVOKE", 1L, "ADMIN:bob", "griefing", AT);
        assertEquals(PimmGameAccess.REVOKED, revoked.after.state);
        assertFalse(PimmGameAccess.transition(account, "REVOKE", 2L, "ADMIN:bob", "again", AT).changed);
    }
}
