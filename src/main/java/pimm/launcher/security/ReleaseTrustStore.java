/*
 * Verifies detached signatures on update manifests. verify reads the Base64 signature and key from
 * response headers and hands them to verifyDetached. verifyDetached checks the key's SHA-256
 * against an expected fingerprint and compares the key with one pinned under launcherHome. It then
 * verifies SHA256withRSA over the body and pins the key on the first success. verifyPinned also
 * demands an existing pin for offline updates; every failure surfaces as IOException, and success
 * returns the single Verification value.
 */
package pimm.launcher.security;

import java.io.IOException;
import java.net.http.HttpHeaders;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import pimm.launcher.network.DownloadManager;

/**
 * Проверка подписи манифестов обновлений. Ключ из заголовков принимается только
 * при совпадении его SHA-256 со встроенным fingerprint и закрепляется после
 * первой успешной проверки.
 */
public final class ReleaseTrustStore {
    /**
     * SHA-256 открытого ключа релизов PIMM.
     */
    private static final String PRODUCTION_KEY_SHA256 =
            "10cc9b83b1f49863e4b977272c4c35b58979edf8ce8ec179053eef61e47a9a57";

    /**
     * Hex SHA-256 of the DER-encoded public key, compared ignoring case, so upper- or lower-case
     * hex both match.
     */
    private final String expectedKeySha256;

    public ReleaseTrustStore() {
        this(PRODUCTION_KEY_SHA256);
    }

    /**
     * Package-private, so code in the same package can supply a different expected fingerprint.
     */
    ReleaseTrustStore(String expectedKeySha256) {
        this.expectedKeySha256 = expectedKeySha256;
    }

    public Verification verify(Path launcherHome, byte[] body, HttpHeaders headers) throws IOException {
        // Absent headers become empty strings, which lets verifyDetached tell an unsigned manifest
        // from a half-signed one.
        String signatureText = headers.firstValue("X-PIMM-Signature").orElse("");
        String keyText = headers.firstValue("X-PIMM-Signing-Key").orElse("");
        return verifyDetached(launcherHome, body, signatureText, keyText);
    }

    /**
     * Первый валидный ключ закрепляется; попытка сменить его блокируется.
     */
    public Verification verifyDetached(Path launcherHome, byte[] body, String signatureText, String keyText)
            throws IOException {
        // Both parts blank means unsigned, one blank means incomplete; the two cases get distinct
        // messages.
        if (signatureText.isBlank() && keyText.isBlank()) {
            throw new IOException("Manifest PIMM не подписан; обновление заблокировано");
        }
        if (signatureText.isBlank() || keyText.isBlank()) {
            throw new IOException("Manifest PIMM имеет неполную подпись");
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, which the generic catch below
            // wraps into an IOException.
            byte[] suppliedKey = Base64.getDecoder().decode(keyText);
            byte[] signature = Base64.getDecoder().decode(signatureText);
            String suppliedFingerprint = HexFormat.of()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(suppliedKey));
            // The fingerprint check runs before any disk access, so a key with the wrong hash
            // never reaches the pin file.
            if (!suppliedFingerprint.equalsIgnoreCase(expectedKeySha256)) {
                throw new IOException("Ключ подписи manifest PIMM не совпадает с ключом релиза, встроенным в лаунчер");
            }
            Path pinned = launcherHome.resolve("security/release-public.der");
            Files.createDirectories(pinned.getParent());
            // Once a pin exists, the supplied key bytes must equal the stored file exactly, on top
            // of matching the fingerprint.
            if (Files.isRegularFile(pinned)) {
                byte[] expected = Files.readAllBytes(pinned);
                if (!Arrays.equals(expected, suppliedKey)) {
                    throw new IOException("Ключ подписи сервера PIMM изменился — обновление заблокировано");
                }
            }
            // The key is decoded as an X.509 RSA public key; bytes of another key type make
            // generatePublic fail and end up in the wrapping catch.
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(suppliedKey)));
            verifier.update(body);
            if (!verifier.verify(signature)) {
                throw new IOException("Подпись manifest PIMM недействительна");
            }
            // Pinning comes only after the signature verified, so a failed check never leaves a
            // key on disk. The key is written to a .new sibling and then handed to
            // DownloadManager.atomicReplace rather than being written in place.
            if (!Files.isRegularFile(pinned)) {
                Path temporary = pinned.resolveSibling(pinned.getFileName() + ".new");
                Files.write(temporary, suppliedKey);
                DownloadManager.atomicReplace(temporary, pinned);
            }
            return Verification.VERIFIED;
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("Не удалось проверить подпись manifest PIMM", error);
        }
    }

    /**
     * Проверяет подпись и требует уже закреплённый ключ релиза.
     */
    public Verification verifyPinned(
            Path launcherHome,
            byte[] body,
            String signatureText,
            String keyText) throws IOException {
        Path pinned = launcherHome.resolve("security/release-public.der");
        // Checking for the pin before delegating means the first-use pinning in verifyDetached can
        // never happen through this path.
        if (!Files.isRegularFile(pinned)) {
            throw new IOException("Закреплённый ключ релиза PIMM отсутствует; офлайн-обновление заблокировано");
        }
        return verifyDetached(launcherHome, body, signatureText, keyText);
    }

    public enum Verification {
        VERIFIED
    }
}
