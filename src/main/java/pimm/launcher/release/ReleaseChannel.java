/*
 * Enumerates the client delivery channels, each with a server name, a label and a description, and
 * decides which channels a profile may pick. availableFor runs values() through allowed, so STABLE
 * is always offered and BETA only when ReleaseAccessPolicy reports the profile's role as head
 * administrator. parse maps stored or server-supplied text back to a constant and falls back to
 * STABLE.
 */
package pimm.launcher.release;

import java.util.Arrays;
import java.util.Locale;

import pimm.launcher.api.Profile;
import pimm.release.ReleaseAccessPolicy;

/**
 * Канал поставки клиента.
 */
public enum ReleaseChannel {
    STABLE(
            "stable",
            "STABLE",
            "Рекомендуемая рабочая версия"),
    BETA(
            "beta",
            "BETA",
            "Тестовая версия — возможны незавершённые изменения");

    private final String serverName;
    private final String displayName;
    private final String description;

    ReleaseChannel(String serverName, String displayName, String description) {
        this.serverName = serverName;
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * Имя канала на сервере.
     */
    public String serverName() {
        return serverName;
    }

    /**
     * Значение, показываемое пользователю в списке.
     */
    public String displayName() {
        return displayName;
    }

    /**
     * Описание канала для пользователя.
     */
    public String description() {
        return description;
    }

    /**
     * Стабильный канал доступен всем, остальные — только главному администратору.
     */
    public boolean allowed(Profile profile) {
        if (this == STABLE) {
            return true;
        }
        // A null profile yields false for every channel except STABLE, so availableFor(null)
        // returns an array holding just STABLE.
        return profile != null && ReleaseAccessPolicy.isHeadAdministrator(profile.role());
    }

    /**
     * The result keeps the declaration order of values(), e.g. {STABLE, BETA} for a head
     * administrator and {STABLE} for everyone else.
     */
    public static ReleaseChannel[] availableFor(Profile profile) {
        return Arrays.stream(values())
                .filter(channel -> channel.allowed(profile))
                .toArray(ReleaseChannel[]::new);
    }

    /**
     * Неизвестное или пустое значение даёт стабильный канал.
     */
    public static ReleaseChannel parse(String value) {
        // Trimming and lower-casing with Locale.ROOT make " Beta " and "BETA" parse alike whatever
        // the default locale; null becomes the empty string and therefore STABLE.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // "test" and "experimental" are accepted as aliases of beta; any other text, "stable"
        // included, falls through to STABLE.
        if ("beta".equals(normalized) || "test".equals(normalized) || "experimental".equals(normalized)) {
            return BETA;
        }
        return STABLE;
    }

    @Override
    public String toString() {
        // Anything that renders the constants through toString shows both parts, e.g. "STABLE —
        // Рекомендуемая рабочая версия".
        return displayName + " — " + description;
    }
}
