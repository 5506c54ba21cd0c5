/*
 * Turns the remote launcher configuration JSON into an immutable policy record. Any missing key,
 * wrong JSON type, bad length or bad format throws IOException instead of being defaulted.
 * defaults() builds a policy with every feature on, no maintenance and minimum version 0.0.0.
 * After parsing, launchBlocked and launcherVersionBlocked check the running version through
 * LauncherUpdateService.compareVersions, and newsEnabledFor gates news by channel.
 */
package pimm.launcher.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;

import pimm.launcher.release.ReleaseChannel;
import pimm.launcher.update.LauncherUpdateService;

public record LauncherRuntimePolicy(
        String revision,
        ReleaseChannel channel,
        boolean maintenance,
        String maintenanceMessage,
        String minimumLauncherVersion,
        boolean newsEnabled,
        boolean mapEnabled,
        boolean serverStatusEnabled,
        boolean newHomeEnabled,
        boolean assistantEnabled,
        boolean manualsEnabled,
        boolean crashCenterEnabled,
        boolean fileManifestEnabled,
        boolean experimentalUpdaterEnabled,
        boolean capesEnabled
) {
    public static LauncherRuntimePolicy defaults(ReleaseChannel channel) {
        // A null channel falls back to STABLE.
        ReleaseChannel safeChannel = channel == null ? ReleaseChannel.STABLE : channel;
        return new LauncherRuntimePolicy(
                "builtin", safeChannel, false, "", "0.0.0",
                true, true, true, true, true, true, true, true, true, true
        );
    }

    public static LauncherRuntimePolicy parse(JsonObject root, ReleaseChannel expectedChannel) throws IOException {
        if (root == null) throw new IOException("Пустая удалённая конфигурация PIMM");
        // Because of this fallback, a null expected channel requires the audience to say STABLE.
        ReleaseChannel safeExpected = expectedChannel == null ? ReleaseChannel.STABLE : expectedChannel;
        // The revision must be 1 to 80 characters from a restricted set, checked after trimming.
        String revision = requiredString(root, "revision", 1, 80);
        if (!revision.matches("[0-9A-Za-z._:-]+")) throw new IOException("Некорректная ревизия удалённой конфигурации PIMM");
        JsonObject controlPolicy = requiredObject(root, "controlPolicy");
        // Length 6 to 8 admits "active", "absent" and "invalid". Example: status "absent" passes
        // only with revision "absent", "active" needs exactly 20 lowercase hex characters, and any
        // other status throws.
        String controlStatus = requiredString(controlPolicy, "status", 6, 8);
        String controlRevision = requiredString(controlPolicy, "revision", 6, 20);
        if ("invalid".equals(controlStatus)) throw new IOException("Control Plane не подтвердил удалённую конфигурацию PIMM");
        if ("active".equals(controlStatus)) {
            if (!controlRevision.matches("[a-f0-9]{20}")) throw new IOException("Некорректная активная ревизия Control Plane");
        } else if (!"absent".equals(controlStatus) || !"absent".equals(controlRevision)) {
            throw new IOException("Некорректный статус Control Plane");
        }
        JsonObject audience = requiredObject(root, "audience");
        // The match is case-insensitive through ROOT uppercasing, so "stable" becomes "STABLE" and
        // is compared with the enum name. Because a mismatch throws, the stored channel always
        // equals the expected one.
        String receivedChannel = requiredString(audience, "channel", 4, 6).toUpperCase(Locale.ROOT);
        if (!safeExpected.name().equals(receivedChannel)) {
            throw new IOException("Удалённая конфигурация предназначена для другого канала PIMM");
        }
        boolean maintenance = requiredBoolean(root, "maintenance");
        // A missing or JSON-null message becomes an empty string.
        String maintenanceMessage = optionalString(root, "maintenanceMessage", 500);
        // Maintenance mode therefore needs a message of at least 3 characters after trimming.
        if (maintenance && maintenanceMessage.length() < 3) {
            throw new IOException("Для режима обслуживания требуется понятное сообщение");
        }
        JsonObject releases = requiredObject(root, "releases");
        String minimum = requiredString(releases, "minimumLauncherVersion", 5, 40);
        try {
            // The result is discarded. The call only makes compareVersions reject an unparseable
            // minimum, and its IllegalArgumentException is rethrown as IOException.
            LauncherUpdateService.compareVersions(minimum, "0.0.0");
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Некорректная минимальная версия Launcher", invalid);
        }
        JsonObject flags = requiredObject(root, "featureFlags");
        // News, map and server-status flags are read from the root object. The rest come from
        // featureFlags under shorter keys, such as newHome for newHomeEnabled.
        return new LauncherRuntimePolicy(
                revision, safeExpected, maintenance, maintenanceMessage, minimum,
                requiredBoolean(root, "newsEnabled"),
                requiredBoolean(root, "mapEnabled"),
                requiredBoolean(root, "serverStatusEnabled"),
                requiredBoolean(flags, "newHome"),
                requiredBoolean(flags, "assistant"),
                requiredBoolean(flags, "manuals"),
                requiredBoolean(flags, "crashCenter"),
                requiredBoolean(flags, "fileManifest"),
                requiredBoolean(flags, "experimentalUpdater"),
                requiredBoolean(flags, "capes")
        );
    }

    public boolean launcherVersionBlocked(String currentVersion) {
        try {
            // A negative comparison means the current version sorts below the minimum.
            return LauncherUpdateService.compareVersions(currentVersion, minimumLauncherVersion) < 0;
        } catch (IllegalArgumentException invalid) {
            // An unparseable current version counts as blocked.
            return true;
        }
    }

    public boolean launchBlocked(String currentVersion) {
        // Maintenance blocks launching regardless of version, and short-circuiting skips the
        // version check.
        return maintenance || launcherVersionBlocked(currentVersion);
    }

    public boolean newsEnabledFor(ReleaseChannel requestedChannel) {
        // A null channel gives false. Enum identity comparison suffices.
        return requestedChannel != null && channel == requestedChannel && newsEnabled;
    }

    private static JsonObject requiredObject(JsonObject object, String name) throws IOException {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonObject()) {
            throw new IOException("Нет объекта " + name + " в конфигурации PIMM");
        }
        return value.getAsJsonObject();
    }

    private static boolean requiredBoolean(JsonObject object, String name) throws IOException {
        JsonElement value = object.get(name);
        // Only a JSON boolean is accepted. The string "true" or a number throws.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IOException("Нет boolean-параметра " + name + " в конфигурации PIMM");
        }
        return value.getAsBoolean();
    }

    private static String requiredString(JsonObject object, String name, int minimum, int maximum) throws IOException {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IOException("Нет строкового параметра " + name + " в конфигурации PIMM");
        }
        // Length is checked after trimming, so surrounding whitespace does not count. Bounds are
        // inclusive, and a line break anywhere is rejected.
        String text = value.getAsString().trim();
        if (text.length() < minimum || text.length() > maximum || text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0) {
            throw new IOException("Некорректная длина параметра " + name + " в конфигурации PIMM");
        }
        return text;
    }

    private static String optionalString(JsonObject object, String name, int maximum) throws IOException {
        JsonElement value = object.get(name);
        // There is no minimum length, and absence is not an error, unlike requiredString.
        if (value == null || value.isJsonNull()) return "";
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IOException("Некорректный параметр " + name + " в конфигурации PIMM");
        }
        String text = value.getAsString().trim();
        if (text.length() > maximum || text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0) {
            throw new IOException("Некорректная длина параметра " + name + " в конфигурации PIMM");
        }
        return text;
    }
}
