/*
 * Test access to the package-private ReleaseTrustStore(String): a trust store that expects the
 * stand-in's signing key instead of the pinned release key, for tests that start behind that check.
 */
package pimm.launcher.security;

public final class StandInTrust {
    private StandInTrust() {
    }

    public static ReleaseTrustStore expecting(String keySha256) {
        return new ReleaseTrustStore(keySha256);
    }
}
