/*
 * Interprets the game-access approval stored in an account's Properties, and changes it under a
 * revision check. inspect derives a Snapshot from the raw keys: an account without gameAccessState
 * is mapped from the legacy gameApproved flag, an explicit state must agree with that flag and
 * carry a revision, and malformed activity metadata forces INVALID. transition inspects first,
 * requires the caller's expected revision, writes the new state through record at that revision
 * plus one, and inspects again to confirm the result. record also keeps a per-revision history
 * under "gameAccessHistory.<n>." keys, trimmed to the last MAX_HISTORY revisions, and history
 * reads it back.
 */
package pimm.staff.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Defensive interpretation and revision-checked mutation of game approval state.
 */
public final class PimmGameAccess
{
    /**
     * Both record and history keep revisions from the current one minus 31 up to the current one,
     * so at most 32 entries.
     */
    private static final int MAX_HISTORY = 32;

    public static final String PENDING = "PENDING";
    public static final String APPROVED = "APPROVED";
    public static final String REJECTED = "REJECTED";
    public static final String REVOKED = "REVOKED";
    public static final String LEGACY_REVIEW_REQUIRED = "LEGACY_REVIEW_REQUIRED";
    public static final String INVALID = "INVALID";
    /**
     * inspect returns this only for a null account.
     */
    public static final String MISSING = "MISSING";

    /**
     * Migration tags report how inspect reached its state: NONE for an explicit, consistent state;
     * LEGACY_BOOLEAN when mapped from gameApproved alone; LEGACY_MISSING_APPROVAL when neither key
     * exists; INVALID_ACCOUNT_STATE when the data is contradictory or malformed.
     */
    public static final String MIGRATION_NONE = "NONE";
    public static final String MIGRATION_LEGACY_BOOLEAN = "LEGACY_BOOLEAN";
    public static final String MIGRATION_LEGACY_MISSING_APPROVAL =
            "LEGACY_MISSING_APPROVAL";
    public static final String MIGRATION_INVALID = "INVALID_ACCOUNT_STATE";

    private PimmGameAccess()
    {
    }

    public static Snapshot inspect(Properties account)
    {
        if ( account == null )
        {
            return new Snapshot(MISSING, false, false, 0L, MIGRATION_NONE,
                    "", "", "");
        }

        String state = upper(account.getProperty("gameAccessState", ""));
        String approvedRaw = account.getProperty("gameApproved");
        boolean approvedPresent = approvedRaw != null;
        Boolean approvedValue = booleanValue(approvedRaw);
        String revisionRaw = account.getProperty("gameAccessRevision");
        // An absent or blank revision parses as a valid 0, so legacy accounts report revision 0
        // and transition expects 0 for them.
        Revision revision = revision(revisionRaw);
        boolean revisionPresent = revisionRaw != null
                && !revisionRaw.trim().isEmpty();
        String effectiveState;
        String migration;
        // Legacy path: gameApproved must be exactly "true" or "false". For false, a non-blank
        // accessRevokedAt wins over accessRejectedAt, and with neither set the account is PENDING.
        // Example: gameApproved=false with accessRejectedAt set gives REJECTED with
        // LEGACY_BOOLEAN.
        if ( state.isEmpty() )
        {
            if ( !approvedPresent )
            {
                effectiveState = LEGACY_REVIEW_REQUIRED;
                migration = MIGRATION_LEGACY_MISSING_APPROVAL;
            }
            else if ( approvedValue == null )
            {
                effectiveState = INVALID;
                migration = MIGRATION_INVALID;
            }
            else if ( approvedValue.booleanValue() )
            {
                effectiveState = APPROVED;
                migration = MIGRATION_LEGACY_BOOLEAN;
            }
            else if ( !account.getProperty("accessRevokedAt", "")
                    .trim().isEmpty() )
            {
                effectiveState = REVOKED;
                migration = MIGRATION_LEGACY_BOOLEAN;
            }
            else if ( !account.getProperty("accessRejectedAt", "")
                    .trim().isEmpty() )
            {
                effectiveState = REJECTED;
                migration = MIGRATION_LEGACY_BOOLEAN;
            }
            else
            {
                effectiveState = PENDING;
                migration = MIGRATION_LEGACY_BOOLEAN;
            }
        }
        else if ( !revisionPresent || !knownState(state)
                || approvedValue == null
                || APPROVED.equals(state) != approvedValue.booleanValue()
                || !revision.valid )
        {
            effectiveState = INVALID;
            migration = MIGRATION_INVALID;
        }
        else
        {
            effectiveState = state;
            migration = MIGRATION_NONE;
        }
        // Applied after either path, so a legacy account with a malformed revision, or with a
        // malformed flag such as active=yes, is also INVALID.
        if ( !revision.valid || !validActiveMetadata(account) )
        {
            effectiveState = INVALID;
            migration = MIGRATION_INVALID;
        }

        // active can be true only for APPROVED; the reason and audit fields are trimmed and cut to
        // length rather than rejected.
        boolean approved = APPROVED.equals(effectiveState);
        return new Snapshot(
                effectiveState,
                approved,
                approved && activeFlags(account),
                revision.value,
                migration,
                bounded(account.getProperty("gameAccessReason", ""), 512),
                bounded(account.getProperty("gameAccessChangedAt", ""), 64),
                bounded(account.getProperty("gameAccessChangedBy", ""), 64));
    }

    /**
     * Case and surrounding whitespace are ignored, so " approve " counts as a decision.
     */
    public static boolean knownDecision(String value)
    {
        String decision = upper(value);
        return "APPROVE".equals(decision)
                || "REJECT".equals(decision)
                || "REVOKE".equals(decision);
    }

    /**
     * Unknown input maps to INVALID instead of throwing; transition checks knownDecision first, so
     * it never reaches that mapping.
     */
    public static String stateForDecision(String value)
    {
        String decision = upper(value);
        if ( "APPROVE".equals(decision) ) return APPROVED;
        if ( "REJECT".equals(decision) ) return REJECTED;
        if ( "REVOKE".equals(decision) ) return REVOKED;
        return INVALID;
    }

    /**
     * Marks a new account PENDING at revision 0 with the SYSTEM actor; record throws when
     * occurredAt is blank, longer than 64 characters or contains control characters.
     */
    public static void initializePending(Properties account, String occurredAt)
    {
        if ( account == null )
        {
            throw new IllegalArgumentException("account_required");
        }
        account.setProperty("gameApproved", "false");
        record(account, PENDING, "SYSTEM", "registration_created",
                occurredAt, 0L);
    }

    /**
     * Every rejected request throws IllegalArgumentException with a short code;
     * IllegalStateException means the rewritten account did not read back as intended.
     */
    public static Transition transition(
            Properties account,
            String decision,
            long expectedRevision,
            String actor,
            String reason,
            String occurredAt)
    {
        if ( account == null )
        {
            throw new IllegalArgumentException("account_required");
        }
        String normalizedDecision = upper(decision);
        if ( !knownDecision(normalizedDecision) )
        {
            throw new IllegalArgumentException("invalid_access_decision");
        }

        Snapshot before = inspect(account);
        if ( INVALID.equals(before.state) || MISSING.equals(before.state) )
        {
            throw new IllegalArgumentException("invalid_account_state");
        }
        // The caller must pass the revision it read. After one change the stored revision has
        // moved on, so a second request built on the older snapshot fails with
        // game_access_revision_conflict.
        if ( expectedRevision < 0L || expectedRevision != before.revision )
        {
            throw new IllegalArgumentException("game_access_revision_conflict");
        }

        String after = stateForDecision(normalizedDecision);
        // checked returns empty for oversize or control-character input, which the tests below
        // then reject; a reason also needs at least three characters after trimming.
        String safeActor = checked(actor, 64);
        String safeReason = checked(reason, 512);
        String safeTimestamp = checked(occurredAt, 64);
        if ( safeActor.isEmpty() )
        {
            throw new IllegalArgumentException("access_decision_actor_invalid");
        }
        if ( safeReason.length() < 3 )
        {
            throw new IllegalArgumentException("access_decision_reason_invalid");
        }
        if ( safeTimestamp.isEmpty() )
        {
            throw new IllegalArgumentException("access_decision_timestamp_invalid");
        }
        // A no-op only when the state already matches and was stored explicitly: approving a
        // legacy APPROVED account again still rewrites it, storing the explicit state and moving
        // the revision from 0 to 1. Because this check comes before the REJECT and REVOKE rules,
        // revoking an account explicitly stored as REVOKED returns unchanged instead of throwing.
        if ( after.equals(before.state)
                && MIGRATION_NONE.equals(before.migration) )
        {
            return new Transition(false, before, before);
        }

        // REJECT is refused on an approved account, which must be revoked instead, and REVOKE
        // applies only to an approved one; APPROVE is allowed from any valid state.
        if ( "REJECT".equals(normalizedDecision) && before.approved )
        {
            throw new IllegalArgumentException("approved_access_requires_revoke");
        }
        if ( "REVOKE".equals(normalizedDecision) && !before.approved )
        {
            throw new IllegalArgumentException("only_approved_access_can_be_revoked");
        }
        // Keeps the increment below from wrapping to a negative revision.
        if ( before.revision == Long.MAX_VALUE )
        {
            throw new IllegalArgumentException("game_access_revision_exhausted");
        }

        long nextRevision = before.revision + 1L;
        // gameApproved is kept in step with the state, because inspect treats any mismatch between
        // the two as INVALID.
        account.setProperty("gameApproved",
                Boolean.toString(APPROVED.equals(after)));
        record(account, after, safeActor, safeReason, safeTimestamp,
                nextRevision);
        // Each decision stamps its own timestamp and actor keys; keys left by earlier decisions
        // stay in place.
        if ( APPROVED.equals(after) )
        {
            account.setProperty("approvedAt", safeTimestamp);
            account.setProperty("approvedBy", safeActor);
        }
        else if ( REJECTED.equals(after) )
        {
            account.setProperty("accessRejectedAt", safeTimestamp);
            account.setProperty("accessRejectedBy", safeActor);
        }
        else
        {
            account.setProperty("accessRevokedAt", safeTimestamp);
            account.setProperty("accessRevokedBy", safeActor);
        }

        // Re-derives the state from the written keys. If it is not the intended state at
        // nextRevision, IllegalStateException is thrown, and the Properties have already been
        // modified by then.
        Snapshot afterSnapshot = inspect(account);
        if ( !after.equals(afterSnapshot.state)
                || afterSnapshot.revision != nextRevision )
        {
            throw new IllegalStateException("game_access_transition_postcondition_failed");
        }
        return new Transition(true, before, afterSnapshot);
    }

    /**
     * Returns an unmodifiable list in ascending revision order, skipping revisions whose state key
     * is blank.
     */
    public static List<HistoryEntry> history(Properties account)
    {
        if ( account == null )
        {
            return Collections.emptyList();
        }
        Snapshot current = inspect(account);
        // Example: at revision 40 the window starts at 9. A valid gameAccessHistoryStartRevision
        // can only move the start later, never earlier.
        long firstRevision = Math.max(0L, current.revision - MAX_HISTORY + 1L);
        String configuredFirst = account.getProperty(
                "gameAccessHistoryStartRevision", "").trim();
        Revision configured = revision(configuredFirst);
        if ( !configuredFirst.isEmpty() && configured.valid )
        {
            firstRevision = Math.max(firstRevision, configured.value);
        }
        List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
        for ( long revision = firstRevision;
                revision <= current.revision; ++revision )
        {
            String prefix = "gameAccessHistory." + revision + ".";
            String state = account.getProperty(prefix + "state", "").trim();
            if ( !state.isEmpty() )
            {
                entries.add(new HistoryEntry(
                        revision,
                        state,
                        bounded(account.getProperty(prefix + "at", ""), 64),
                        bounded(account.getProperty(prefix + "actor", ""), 64),
                        bounded(account.getProperty(prefix + "reason", ""), 512)));
            }
            // Without this stop, ++ would wrap past Long.MAX_VALUE to a negative value that still
            // satisfies the loop condition, so the loop would never end.
            if ( revision == Long.MAX_VALUE )
            {
                break;
            }
        }
        return Collections.unmodifiableList(entries);
    }

    /**
     * Callers pass actor and reason already checked; only the timestamp is checked here, and the
     * method throws before writing anything when the timestamp is empty.
     */
    private static void record(
            Properties account,
            String state,
            String actor,
            String reason,
            String occurredAt,
            long revision)
    {
        String timestamp = checked(occurredAt, 64);
        if ( timestamp.isEmpty() )
        {
            throw new IllegalArgumentException("access_decision_timestamp_invalid");
        }
        account.setProperty("gameAccessState", state);
        account.setProperty("gameAccessRevision", Long.toString(revision));
        account.setProperty("gameAccessReason", reason);
        account.setProperty("gameAccessChangedAt", timestamp);
        account.setProperty("gameAccessChangedBy", actor);

        String prefix = "gameAccessHistory." + revision + ".";
        account.setProperty(prefix + "state", state);
        account.setProperty(prefix + "at", timestamp);
        account.setProperty(prefix + "actor", actor);
        account.setProperty(prefix + "reason", reason);

        // Example: writing revision 40 gives 9, so the history keys for revisions 0 to 8 are
        // removed and 32 revisions remain.
        long firstRetained = Math.max(0L, revision - MAX_HISTORY + 1L);
        account.setProperty("gameAccessHistoryStartRevision",
                Long.toString(firstRetained));
        List<String> obsolete = new ArrayList<String>();
        for ( String key : account.stringPropertyNames() )
        {
            // The trailing dot in the prefix keeps gameAccessHistoryStartRevision out of this
            // scan.
            if ( !key.startsWith("gameAccessHistory.") )
            {
                continue;
            }
            int start = "gameAccessHistory.".length();
            int end = key.indexOf('.', start);
            // A key with an empty revision segment, such as "gameAccessHistory..state", or with no
            // further dot is left alone, while a non-numeric segment such as
            // "gameAccessHistory.x.state" is removed below.
            if ( end <= start ) continue;
            try
            {
                long entryRevision = Long.parseLong(key.substring(start, end));
                if ( entryRevision < firstRetained )
                {
                    obsolete.add(key);
                }
            }
            catch ( NumberFormatException ignored )
            {
                obsolete.add(key);
            }
        }
        for ( String key : obsolete )
        {
            account.remove(key);
        }
    }

    private static boolean knownState(String state)
    {
        return PENDING.equals(state)
                || APPROVED.equals(state)
                || REJECTED.equals(state)
                || REVOKED.equals(state)
                || LEGACY_REVIEW_REQUIRED.equals(state);
    }

    /**
     * Consulted only for approved accounts. A missing active or enabled key counts as true, and
     * any securityCleanupPending value other than exactly "false" blocks. Each status key present
     * must be ACTIVE, ENABLED or APPROVED, so a known but inactive status such as PENDING passes
     * validation yet still yields active false.
     */
    private static boolean activeFlags(Properties account)
    {
        if ( Boolean.FALSE.equals(
                booleanValue(account.getProperty("active", "true")))
                || Boolean.FALSE.equals(
                        booleanValue(account.getProperty("enabled", "true"))) )
        {
            return false;
        }
        if ( account.containsKey("securityCleanupPending")
                && !"false".equals(
                        account.getProperty("securityCleanupPending")) )
        {
            return false;
        }
        String[] disabledFlags = new String[] {
            "disabled",
            "suspended",
            "locked",
            "revoked"
        };
        for ( String key : disabledFlags )
        {
            if ( Boolean.TRUE.equals(booleanValue(
                    account.getProperty(key, "false"))) )
            {
                return false;
            }
        }
        String[] statusKeys = new String[] { "accountStatus", "status" };
        for ( String key : statusKeys )
        {
            if ( account.containsKey(key) )
            {
                String status = upper(account.getProperty(key));
                if ( !"ACTIVE".equals(status)
                        && !"ENABLED".equals(status)
                        && !"APPROVED".equals(status) )
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Format checks whose failure makes inspect return INVALID. Each listed flag, when present,
     * must be exactly "true" or "false", so "TRUE" fails, and each status key must hold a known
     * status. When both accountStatus and status exist they must agree after case folding:
     * "active" and "ACTIVE" pass, while ACTIVE and ENABLED fail.
     */
    private static boolean validActiveMetadata(Properties account)
    {
        String[] booleanFlags = new String[] {
            "active",
            "enabled",
            "disabled",
            "suspended",
            "locked",
            "revoked"
        };
        for ( String key : booleanFlags )
        {
            if ( account.containsKey(key)
                    && booleanValue(account.getProperty(key)) == null )
            {
                return false;
            }
        }
        if ( account.containsKey("securityCleanupPending") )
        {
            String pending = account.getProperty("securityCleanupPending", "");
            if ( !"true".equals(pending) && !"false".equals(pending) )
            {
                return false;
            }
        }
        Set<String> knownStatuses = setOf(
                "ACTIVE",
                "ENABLED",
                "APPROVED",
                "PENDING",
                "DISABLED",
                "SUSPENDED",
                "LOCKED",
                "REVOKED",
                "DEACTIVATED",
                "BANNED");
        String[] statusKeys = new String[] { "accountStatus", "status" };
        String canonicalStatus = null;
        for ( String key : statusKeys )
        {
            if ( !account.containsKey(key) ) continue;
            String raw = account.getProperty(key);
            String status = upper(raw);
            if ( raw == null || status.isEmpty() || !knownStatuses.contains(status) )
            {
                return false;
            }
            if ( canonicalStatus != null && !canonicalStatus.equals(status) )
            {
                return false;
            }
            canonicalStatus = status;
        }
        return true;
    }

    private static Set<String> setOf(String... values)
    {
        HashSet<String> result =
                new HashSet<String>();
        Collections.addAll(result, values);
        return result;
    }

    /**
     * Case-sensitive: "TRUE", " true" and "yes" all give null, which callers treat as malformed.
     */
    private static Boolean booleanValue(String value)
    {
        if ( value == null ) return null;
        if ( "true".equals(value) ) return Boolean.TRUE;
        if ( "false".equals(value) ) return Boolean.FALSE;
        return null;
    }

    /**
     * A blank value means revision 0 and is valid. Whitespace is trimmed, and at most 18 digits
     * are accepted, which always fits in a long, so a 19-digit value is invalid instead of
     * overflowing.
     */
    private static Revision revision(String value)
    {
        if ( value == null || value.trim().isEmpty() )
        {
            return new Revision(true, 0L);
        }
        String normalized = value.trim();
        if ( !normalized.matches("[0-9]{1,18}") )
        {
            return new Revision(false, 0L);
        }
        try
        {
            long parsed = Long.parseLong(normalized);
            return new Revision(parsed >= 0L, Math.max(0L, parsed));
        }
        catch ( NumberFormatException ignored )
        {
            return new Revision(false, 0L);
        }
    }

    /**
     * Null becomes empty, so callers can compare the result without a null check.
     */
    private static String upper(String value)
    {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * For values read back from storage: trims them and silently truncates to the limit.
     */
    private static String bounded(String value, int limit)
    {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= limit ? clean : clean.substring(0, limit);
    }

    /**
     * For values about to be written: trims them, then returns empty instead of truncating when
     * the value is too long or contains a control character, so callers can reject it.
     */
    private static String checked(String value, int limit)
    {
        String clean = value == null ? "" : value.trim();
        if ( clean.length() > limit )
        {
            return "";
        }
        for ( int index = 0; index < clean.length(); ++index )
        {
            char character = clean.charAt(index);
            if ( character < 0x20 || character == 0x7f )
            {
                return "";
            }
        }
        return clean;
    }

    /**
     * valid false with value 0 marks a malformed revision; callers check valid before trusting
     * value.
     */
    private static final class Revision
    {
        final boolean valid;
        final long value;

        Revision(boolean valid, long value)
        {
            this.valid = valid;
            this.value = value;
        }
    }

    public static final class Snapshot
    {
        public final String state;
        public final boolean approved;
        /**
         * True only when approved and the activity flags allow access.
         */
        public final boolean active;
        /**
         * Zero when the revision key is absent, blank or malformed.
         */
        public final long revision;
        public final String migration;
        public final String reason;
        public final String changedAt;
        public final String changedBy;

        private Snapshot(
                String state,
                boolean approved,
                boolean active,
                long revision,
                String migration,
                String reason,
                String changedAt,
                String changedBy)
        {
            this.state = state;
            this.approved = approved;
            this.active = active;
            this.revision = revision;
            this.migration = migration;
            this.reason = reason;
            this.changedAt = changedAt;
            this.changedBy = changedBy;
        }
    }

    public static final class Transition
    {
        /**
         * False when transition wrote nothing; before and after are then the same snapshot.
         */
        public final boolean changed;
        public final Snapshot before;
        public final Snapshot after;

        private Transition(boolean changed, Snapshot before, Snapshot after)
        {
            this.changed = changed;
            this.before = before;
            this.after = after;
        }
    }

    public static final class HistoryEntry
    {
        public final long revision;
        /**
         * Raw trimmed text from storage; it is not checked against the known states.
         */
        public final String state;
        public final String changedAt;
        public final String actor;
        public final String reason;

        private HistoryEntry(
                long revision,
                String state,
                String changedAt,
                String actor,
                String reason)
        {
            this.revision = revision;
            this.state = state;
            this.changedAt = changedAt;
            this.actor = actor;
            this.reason = reason;
        }
    }
}
