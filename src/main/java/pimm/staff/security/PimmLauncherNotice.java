/*
 * Builds the texts shown to players who are refused entry or kept waiting, using Minecraft §
 * colour and format codes. Four failure causes share one launcher invitation, while access
 * decisions choose between a pending notice and a rejected or revoked notice. Admin-supplied
 * reasons pass through safeReason before they are embedded, and a plain variant strips the codes
 * for places that cannot show them.
 */
package pimm.staff.security;

public final class PimmLauncherNotice {
    public static final String DOWNLOAD_URL = "https://launcher.example/download";
    public static final String DISCORD_URL = "https://discord.com/invite/exampleInvite";
    private PimmLauncherNotice() {
    }

    /**
     * missingSession, missingAccount, identityMismatch and invalidSession all return invitation(),
     * so callers get identical text whichever check failed.
     */
    public static String missingSession() {
        return invitation();
    }

    public static String missingAccount() {
        return invitation();
    }

    public static String identityMismatch() {
        return invitation();
    }

    public static String invalidSession() {
        return invitation();
    }

    public static String pendingApproval() {
        return "§6§lPerfect Industrial Magic Modpack§r\n"
                + "§e§lОжидается одобрение администрации§r\n\n"
                + "§fСервер работает в режиме одобрения игроков.§r\n"
                + "§fПожалуйста, дождитесь, пока администрация§r\n"
                + "§fодобрит ваш доступ к игре.§r\n\n"
                + "§7Вы также можете связаться с администрацией§r\n"
                + "§7в нашем общем канале Discord:§r\n"
                + "§bhttps://discord.com/invite/exampleInvite§r";
    }

    /**
     * Only the exact uppercase strings REJECTED and REVOKED produce a decision message; null,
     * "revoked" or any other state falls back to the pending-approval text.
     */
    public static String accessDecision(String state, String reason) {
        if (!"REJECTED".equals(state) && !"REVOKED".equals(state)) return pendingApproval();
        String title = "REVOKED".equals(state) ? "Доступ к игре отозван" : "Заявка на игру отклонена";
        // The reason line is left out entirely when the cleaned reason is empty, for example for a
        // null or whitespace-only reason.
        String safeReason = safeReason(reason);
        return "§6§lPerfect Industrial Magic Modpack§r\n"
                + "§c§l" + title + "§r\n\n"
                + "§fРешение администрации сохранено в вашем аккаунте.§r\n"
                + (safeReason.isEmpty() ? "" : "§7Причина: " + safeReason + "§r\n")
                + "§7Для уточнения или апелляции напишите в Discord:§r\n"
                + "§bhttps://discord.com/invite/exampleInvite§r";
    }

    public static String pendingApprovalPlain() {
        // The pattern removes a § together with one following colour (0-9, a-f), format (k-o) or
        // reset (r) character; other § sequences are left as they are.
        return pendingApproval().replaceAll("§[0-9a-fk-or]", "");
    }

    public static String earlyLoginReason(String reason) {
        // Only an exact match of that message is swapped for the invitation; every other reason,
        // null included, is returned unchanged.
        return "Failed to verify username!".equals(reason) ? invitation() : reason;
    }

    public static String invitation() {
        return "§c§lДобро пожаловать на проект\n"
                + "§6§lPerfect Industrial Magic Modpack\n"
                + "§fДля входа на сервер необходимо использовать\n"
                + "§b§lофициальный PIMM Launcher§r§f.\n"
                + "§7PIMM Launcher сам подготовит всё необходимое\n"
                + "§7для комфортной игры на сервере.\n"
                + "§e§lСкачать PIMM Launcher:\n"
                + "§bhttps://launcher.example/download\n"
                + "§8С уважением,\n"
                + "§6§lКоманда PIMM§r";
    }

    /**
     * Null becomes empty and the value is trimmed. Line breaks and § become spaces so the reason
     * cannot add lines or formatting to the message. The result is cut to 160 characters, so a
     * 200-character reason keeps its first 160.
     */
    private static String safeReason(String value) {
        String result = value == null ? "" : value.trim();
        result = result.replace('\n', ' ').replace('\r', ' ').replace('§', ' ');
        return result.length() <= 160 ? result : result.substring(0, 160);
    }
}
