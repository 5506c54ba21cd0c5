/*
 * Holds the launcher's fixed host names, game port and base URIs, plus three predicates that
 * decide whether a URI may be fetched. Each predicate rejects null, any scheme other than HTTPS,
 * and user info in the authority. It then compares the lower-cased host against its allowed set.
 * The predicates differ in which ports they accept and whether they match the site domain with its
 * subdomains or two fixed mirror hosts.
 */
package pimm.launcher.network;

import java.net.URI;
import java.util.List;
import java.util.Locale;

/**
 * Единый список endpoint'ов и проверки доверенных HTTPS-адресов.
 */
public final class NetworkEndpoints {
    public static final String API_HOST = "api.launcher.example";
    public static final String SITE_HOST = "launcher.example";
    public static final String MAP_HOST = "map.launcher.example";
    public static final String MINECRAFT_HOST = "play.launcher.example";
    public static final int MINECRAFT_PORT = 25565;

    public static final URI PUBLIC_API_BASE = URI.create("https://" + API_HOST);
    public static final URI SITE_BASE = URI.create("https://" + SITE_HOST);
    /**
     * Because the argument starts with a slash, resolve replaces the path and gives the API host
     * with /yggdrasil/. The trailing slash lets relative names resolve beneath that path.
     */
    public static final URI YGGDRASIL_BASE = PUBLIC_API_BASE.resolve("/yggdrasil/");
    public static final List<URI> API_BASES = List.of(PUBLIC_API_BASE);

    public static final List<URI> MAP_BASES = List.of(URI.create("https://" + MAP_HOST + "/"));

    /**
     * Допускает HTTPS-адреса сайта и его поддоменов без явного порта и без
     * данных пользователя в адресе.
     */
    public static boolean isTrustedSiteAsset(URI uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getUserInfo() != null) {
            return false;
        }
        String host = uri.getHost();
        // Any explicit port is rejected, even 443, so only URIs without a port pass.
        if (host == null || uri.getPort() != -1) {
            return false;
        }
        String normalized = host.toLowerCase(Locale.ROOT);
        // The suffix check includes the leading dot. This accepts real subdomains but rejects a
        // host that merely ends with the same letters without a dot before them.
        return normalized.equals(SITE_HOST) || normalized.endsWith("." + SITE_HOST);
    }

    /** Release-артефакты допускают стандартный HTTPS-порт 443, но не другой origin. */
    public static boolean isTrustedReleaseArtifact(URI uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getUserInfo() != null) {
            return false;
        }
        String host = uri.getHost();
        // Unlike site assets, an explicit 443 is accepted here, but any other explicit port fails.
        if (host == null || (uri.getPort() != -1 && uri.getPort() != 443)) {
            return false;
        }
        String normalized = host.toLowerCase(Locale.ROOT);
        return normalized.equals(SITE_HOST) || normalized.endsWith("." + SITE_HOST);
    }

    /**
     * Зеркала релизов: только хосты Google Drive по HTTPS.
     */
    public static boolean isTrustedReleaseMirror(URI uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getUserInfo() != null) {
            return false;
        }
        String host = uri.getHost();
        if (host == null || (uri.getPort() != -1 && uri.getPort() != 443)) {
            return false;
        }
        String normalized = host.toLowerCase(Locale.ROOT);
        // Only an exact match passes. Subdomains of these two hosts are rejected, and so is any
        // port other than the default or 443.
        return normalized.equals("drive.usercontent.google.com")
                || normalized.equals("drive.google.com");
    }

    /**
     * The class cannot be instantiated. It exposes only constants and static checks.
     */
    private NetworkEndpoints() {
    }
}
