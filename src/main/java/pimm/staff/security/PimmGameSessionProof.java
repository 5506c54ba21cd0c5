/*
 * Builds the pipe-joined text that a game-session proof signs: an unprefixed layout, plus v2 and
 * v3 layouts that append the access and account revisions. It signs or verifies that text with
 * SHA256withRSA over its UTF-8 bytes, with the signature carried as standard Base64. Signer and
 * verifier must build the same layout from the same values, since any difference makes
 * verification fail.
 */
package pimm.staff.security;

import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Canonical signed-proof payloads and SHA256withRSA signing helpers.
 */
public final class PimmGameSessionProof
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private PimmGameSessionProof()
    {
    }

    public static boolean validToken(String token)
    {
        // Accepts 32 to 128 URL-safe Base64 characters (letters, digits, underscore and hyphen)
        // and nothing else.
        return token != null && token.matches("[A-Za-z0-9_-]{32,128}");
    }

    public static String canonical(
            String token,
            String accountId,
            String minecraftUuid,
            String sessionId,
            long issuedAtEpochMs,
            long expiresAtEpochMs,
            String nonce)
    {
        // Null strings become empty, so null and "" produce the same text. Example: token t,
        // account a, uuid u, session s, times 1 and 2, and nonce n give "t|a|u|s|1|2|n".
        return safe(token) + "|" + safe(accountId) + "|"
                + safe(minecraftUuid) + "|" + safe(sessionId) + "|"
                + issuedAtEpochMs + "|" + expiresAtEpochMs + "|"
                + safe(nonce);
    }

    /**
     * Versioned proof that additionally binds the account's game access
     * revision.
     */
    public static String canonical(
            String token,
            String accountId,
            String minecraftUuid,
            String sessionId,
            long issuedAtEpochMs,
            long expiresAtEpochMs,
            String nonce,
            long gameAccessRevision)
    {
        // The same example with revision 7 gives "v2|t|a|u|s|1|2|n|7"; the prefix keeps it
        // distinct from the unversioned form.
        return "v2|" + canonical(token, accountId, minecraftUuid, sessionId,
                issuedAtEpochMs, expiresAtEpochMs, nonce)
                + "|" + gameAccessRevision;
    }

    public static String canonical(
            String token,
            String accountId,
            String minecraftUuid,
            String sessionId,
            long issuedAtEpochMs,
            long expiresAtEpochMs,
            String nonce,
            long gameAccessRevision,
            long accountRevision,
            long accountSessionEpoch)
    {
        return "v3|" + canonical(token, accountId, minecraftUuid, sessionId,
                issuedAtEpochMs, expiresAtEpochMs, nonce)
                + "|" + gameAccessRevision + "|" + accountRevision
                + "|" + accountSessionEpoch;
    }

    /**
     * Exceptions from the algorithm lookup, the key or the signing step propagate to the caller.
     */
    public static String sign(PrivateKey key, String canonical)
            throws Exception
    {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(canonical.getBytes(UTF8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    public static boolean verify(PublicKey key, String canonical, String signature)
    {
        // Returns false instead of throwing for a missing key or signature, malformed Base64, or
        // any error during verification.
        if ( key == null || signature == null || signature.trim().isEmpty() ) return false;
        try
        {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(canonical.getBytes(UTF8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        }
        catch ( Exception ignored )
        {
            return false;
        }
    }

    private static String safe(String value)
    {
        return value == null ? "" : value;
    }
}
