/*
 * Stands in for the PIMM API's content store, kept in memory: support tickets and their messages,
 * bug reports, pop-up notifications with each account's acknowledgements, the quote list with its
 * revision, the character skin pool, the update source of each channel, the server status, the
 * runtime launcher config of each channel, and the site's news and launcher copy. Acknowledgements
 * go through the project's PimmNotificationReceiptStore under the data directory; permissions come
 * from ReleaseAccessPolicy. News, launcher copy, the first quotes and the player limit are the
 * site's editorial content, read from a JSON file (news and copy on every call, so edits show at
 * once); everything else starts empty and follows from the calls made. Every method runs under
 * the instance lock.
 */
package pimm.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import pimm.launcher.network.NetworkEndpoints;
import pimm.release.ReleaseAccessPolicy;
import pimm.roles.PimmRoles;
import pimm.staff.notifications.PimmNotificationReceiptStore;
import pimm.stubs.StubAccounts.Account;
import pimm.stubs.StubAccounts.Image;
import pimm.stubs.StubServer.Failure;

public final class StubContent {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> TICKET_CATEGORIES = Set.of("QUESTION", "PROBLEM", "BUG", "APPEAL");
    private static final Set<String> TICKET_STATES = Set.of("NEW", "IN_PROGRESS", "WAITING_PLAYER", "RESOLVED", "CLOSED");
    private static final Set<String> REPORT_STATES = Set.of("NEW", "REVIEWING", "RESOLVED");
    private static final Set<String> POSITIONS = Set.of("TOP_RIGHT", "TOP_LEFT", "BOTTOM_RIGHT", "BOTTOM_LEFT");
    private static final Set<String> ANIMATIONS = Set.of("SLIDE", "FADE", "BOUNCE");
    private static final List<String> CHANNELS = List.of("stable", "beta");

    private record Message(String id, Account author, String sender, String text, String created) {}

    private static final class Ticket {
        final String id;
        final Account owner;
        final String category;
        final String title;
        final String created = StubAccounts.now();
        final List<Message> messages = new ArrayList<>();
        String status = "NEW";
        String staffNote = "";
        String updated = created;

        Ticket(String id, Account owner, String category, String title) {
            this.id = id;
            this.owner = owner;
            this.category = category;
            this.title = title;
        }
    }

    private record Notice(String id, String title, String message, String color, String position,
                          String animation, String audience, String created, String author) {}

    private record CharacterSkin(String id, String model, Image image) {}

    private final StubAccounts accounts;
    private final Path siteFile;
    private final PimmNotificationReceiptStore receipts;
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, JsonObject> reports = new LinkedHashMap<>();
    private final Map<String, Notice> notices = new LinkedHashMap<>();
    /** First delivery time of each notice to each account, keyed "accountId/noticeId". */
    private final Map<String, Long> delivered = new HashMap<>();
    private final Map<String, CharacterSkin> characterSkins = new LinkedHashMap<>();
    private final Map<String, JsonObject> sources = new HashMap<>();
    private final Map<String, Long> sourceRevisions = new HashMap<>();
    private List<String> quotes = new ArrayList<>();
    private long quotesRevision;
    private long ticketCount;
    private long reportCount;
    private long noticeCount;
    private long skinCount;

    public StubContent(Path dataDirectory, Path siteFile, StubAccounts accounts) throws IOException {
        this.accounts = accounts;
        this.siteFile = siteFile;
        Files.createDirectories(dataDirectory);
        receipts = new PimmNotificationReceiptStore(dataDirectory.toFile());
        JsonArray seeded = array(site(), "quotes");
        for (JsonElement quote : seeded) quotes.add(quote.getAsString());
        quotesRevision = quotes.isEmpty() ? 0 : 1;
        for (String channel : CHANNELS) {
            sources.put(channel, source("PRIMARY", "", ""));
            sourceRevisions.put(channel, 0L);
        }
    }

    // ----- support tickets -----

    /** Staff with tickets.manage see every ticket, others their own; the latest change first. */
    public synchronized JsonObject tickets(Account viewer) {
        JsonArray list = new JsonArray();
        tickets.values().stream()
                .filter(ticket -> ticket.owner == viewer || StubAccounts.can(viewer, "tickets.manage"))
                .sorted((a, b) -> b.updated.compareTo(a.updated))
                .forEach(ticket -> list.add(ticketJson(ticket)));
        JsonObject answer = new JsonObject();
        answer.add("tickets", list);
        return answer;
    }

    public synchronized JsonObject createTicket(Account owner, String category, String title, String message) {
        if (!TICKET_CATEGORIES.contains(category)) throw invalid("category", "Тема: QUESTION, PROBLEM, BUG или APPEAL");
        Ticket ticket = new Ticket("T-" + ++ticketCount, owner, category, text(title, "title", 1, 120));
        ticket.messages.add(message(owner, ticket, text(message, "message", 1, 8000)));
        tickets.put(ticket.id, ticket);
        return ticketJson(ticket);
    }

    public synchronized void updateTicket(Account actor, String id, String status, String note) {
        StubAccounts.require(actor, "tickets.manage");
        Ticket ticket = ticket(actor, id);
        if (!TICKET_STATES.contains(status)) throw invalid("status", "Неизвестный статус обращения " + status);
        ticket.status = status;
        ticket.staffNote = text(note == null ? "" : note, "staffNote", 0, 2000);
        ticket.updated = StubAccounts.now();
    }

    public synchronized void replyTicket(Account author, String id, String message) {
        Ticket ticket = ticket(author, id);
        ticket.messages.add(message(author, ticket, text(message, "message", 1, 8000)));
        ticket.updated = StubAccounts.now();
    }

    public synchronized void deleteTicket(Account actor, String id) {
        tickets.remove(ticket(actor, id).id);
    }

    /** The author of a message or staff with tickets.manage may delete it. */
    public synchronized void deleteMessage(Account actor, String ticketId, String messageId) {
        Ticket ticket = ticket(actor, ticketId);
        Message message = ticket.messages.stream().filter(entry -> entry.id.equals(messageId)).findFirst()
                .orElseThrow(() -> new Failure(404, "message_not_found", "Сообщение не найдено"));
        if (message.author != actor && !StubAccounts.can(actor, "tickets.manage")) {
            throw new Failure(403, "permission_denied", "Удалить можно только своё сообщение");
        }
        ticket.messages.remove(message);
        ticket.updated = StubAccounts.now();
    }

    private Ticket ticket(Account viewer, String id) {
        Ticket ticket = tickets.get(id);
        if (ticket == null || (ticket.owner != viewer && !StubAccounts.can(viewer, "tickets.manage"))) {
            throw new Failure(404, "ticket_not_found", "Обращение " + id + " не найдено");
        }
        return ticket;
    }

    /** Staff answering someone else's ticket write as SUPPORT, everyone else as PLAYER. */
    private static Message message(Account author, Ticket ticket, String text) {
        String sender = author != ticket.owner && StubAccounts.can(author, "tickets.manage") ? "SUPPORT" : "PLAYER";
        return new Message(UUID.randomUUID().toString(), author, sender, text, StubAccounts.now());
    }

    private static JsonObject ticketJson(Ticket ticket) {
        JsonObject json = new JsonObject();
        json.addProperty("id", ticket.id);
        json.addProperty("title", ticket.title);
        json.addProperty("status", ticket.status);
        json.addProperty("category", ticket.category);
        json.addProperty("username", ticket.owner.username);
        json.addProperty("created", ticket.created);
        json.addProperty("updated", ticket.updated);
        json.addProperty("message", ticket.messages.isEmpty() ? "" : ticket.messages.getFirst().text);
        json.addProperty("staffNote", ticket.staffNote);
        JsonArray messages = new JsonArray();
        for (Message message : ticket.messages) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", message.id);
            entry.addProperty("author", message.author.username);
            entry.addProperty("sender", message.sender);
            entry.addProperty("message", message.text);
            entry.addProperty("created", message.created);
            messages.add(entry);
        }
        json.add("messages", messages);
        return json;
    }

    // ----- bug reports -----

    public synchronized JsonObject sendBugReport(Account author, JsonObject form) {
        JsonObject report = new JsonObject();
        report.addProperty("title", text(string(form, "title"), "title", 1, 160));
        report.addProperty("category", text(string(form, "category"), "category", 1, 80));
        report.addProperty("description", text(string(form, "description"), "description", 1, 8000));
        report.addProperty("steps", text(string(form, "steps"), "steps", 0, 8000));
        report.addProperty("expected", text(string(form, "expected"), "expected", 0, 8000));
        report.addProperty("logs", text(string(form, "logs"), "logs", 0, 64_000));
        JsonObject envelope = new JsonObject();
        String id = "BR-" + ++reportCount;
        envelope.addProperty("id", id);
        envelope.addProperty("status", "NEW");
        envelope.addProperty("username", author.username);
        envelope.addProperty("received", StubAccounts.now());
        envelope.addProperty("adminNote", "");
        envelope.add("report", report);
        reports.put(id, envelope);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        return answer;
    }

    public synchronized JsonObject bugReports(Account actor) {
        StubAccounts.require(actor, "bugs.manage");
        JsonArray list = new JsonArray();
        new ArrayList<>(reports.values()).reversed().forEach(report -> list.add(report.deepCopy()));
        JsonObject answer = new JsonObject();
        answer.add("reports", list);
        return answer;
    }

    public synchronized void updateBugReport(Account actor, String id, String status, String note) {
        StubAccounts.require(actor, "bugs.manage");
        JsonObject report = report(id);
        if (!REPORT_STATES.contains(status)) throw invalid("status", "Статус отчёта: NEW, REVIEWING или RESOLVED");
        report.addProperty("status", status);
        report.addProperty("adminNote", text(note == null ? "" : note, "adminNote", 0, 2000));
        report.addProperty("reviewedBy", actor.username);
    }

    public synchronized void deleteBugReport(Account actor, String id) {
        StubAccounts.require(actor, "bugs.manage");
        reports.remove(report(id).get("id").getAsString());
    }

    private JsonObject report(String id) {
        JsonObject report = reports.get(id);
        if (report == null) throw new Failure(404, "report_not_found", "Отчёт " + id + " не найден");
        return report;
    }

    // ----- notifications -----

    /** Audience STAFF, ALL or one configured role id; ids are "<number>-<8 hex digits>". */
    public synchronized void createNotification(Account actor, JsonObject form) {
        StubAccounts.require(actor, "content.edit");
        String audience = string(form, "audience");
        if (!"STAFF".equals(audience) && !"ALL".equals(audience) && !PimmRoles.isConfiguredRole(audience)) {
            throw invalid("audience", "Получатели: STAFF, ALL или роль");
        }
        String color = string(form, "color").trim();
        if (!color.matches("#[0-9A-Fa-f]{6}")) throw invalid("color", "Цвет в виде #RRGGBB");
        String position = string(form, "position");
        String animation = string(form, "animation");
        if (!POSITIONS.contains(position) || !ANIMATIONS.contains(animation)) {
            throw invalid("position", "Неизвестное расположение или анимация");
        }
        byte[] suffix = new byte[4];
        RANDOM.nextBytes(suffix);
        String id = ++noticeCount + "-" + HexFormat.of().formatHex(suffix);
        notices.put(id, new Notice(id, text(string(form, "title"), "title", 1, 120),
                text(string(form, "message"), "message", 1, 2000), color.toUpperCase(), position, animation,
                "STAFF".equals(audience) || "ALL".equals(audience) ? audience : PimmRoles.canonicalRole(audience),
                StubAccounts.now(), actor.username));
    }

    public synchronized JsonObject adminNotifications(Account actor) {
        StubAccounts.require(actor, "content.edit");
        JsonArray list = new JsonArray();
        new ArrayList<>(notices.values()).reversed().forEach(notice -> {
            JsonObject entry = noticeJson(notice);
            entry.addProperty("audience", notice.audience);
            entry.addProperty("created", notice.created);
            entry.addProperty("author", notice.author);
            list.add(entry);
        });
        JsonObject answer = new JsonObject();
        answer.add("notifications", list);
        return answer;
    }

    public synchronized void deleteNotification(Account actor, String id) {
        StubAccounts.require(actor, "content.edit");
        if (notices.remove(id) == null) throw new Failure(404, "notification_not_found", "Уведомление не найдено");
    }

    /** The notices meant for the account that it has not acknowledged yet, oldest first. */
    public synchronized JsonObject notifications(Account account) {
        Set<String> acknowledged = receipts.acknowledged(account.id);
        JsonArray list = new JsonArray();
        for (Notice notice : notices.values()) {
            if (!meantFor(notice, account) || acknowledged.contains(notice.id)) continue;
            delivered.putIfAbsent(account.id + "/" + notice.id, System.currentTimeMillis());
            list.add(noticeJson(notice));
        }
        JsonObject answer = new JsonObject();
        answer.add("notifications", list);
        return answer;
    }

    public synchronized void acknowledge(Account account, String id) throws IOException {
        Notice notice = notices.get(id);
        if (notice == null || !meantFor(notice, account) || !PimmNotificationReceiptStore.validId(id)) {
            throw new Failure(404, "notification_not_found", "Уведомление не найдено");
        }
        long now = System.currentTimeMillis();
        long deliveredAt = delivered.getOrDefault(account.id + "/" + id, now);
        receipts.acknowledge(account.id, id, deliveredAt, deliveredAt, now);
    }

    private static boolean meantFor(Notice notice, Account account) {
        return switch (notice.audience) {
            case "ALL" -> true;
            case "STAFF" -> ReleaseAccessPolicy.isStaff(account.role());
            default -> notice.audience.equals(account.role());
        };
    }

    private static JsonObject noticeJson(Notice notice) {
        JsonObject json = new JsonObject();
        json.addProperty("id", notice.id);
        json.addProperty("title", notice.title);
        json.addProperty("message", notice.message);
        json.addProperty("color", notice.color);
        json.addProperty("position", notice.position);
        json.addProperty("animation", notice.animation);
        return json;
    }

    // ----- quotes and the character skin pool -----

    public synchronized JsonObject quotes() {
        JsonArray list = new JsonArray();
        quotes.forEach(list::add);
        JsonObject answer = new JsonObject();
        answer.add("quotes", list);
        answer.addProperty("revision", quotesRevision);
        return answer;
    }

    /** Replaces the list when the editor saw the current revision; the revision then moves on. */
    public synchronized void updateQuotes(Account actor, JsonObject form) {
        StubAccounts.require(actor, "content.edit");
        if (!form.has("quotes") || !form.get("quotes").isJsonArray() || !form.has("revision")) {
            throw invalid("quotes", "Нужны поля quotes и revision");
        }
        if (form.get("revision").getAsLong() != quotesRevision) {
            throw new Failure(409, "quotes_revision_conflict", "Цитаты уже изменены. Обновите редактор и повторите.");
        }
        List<String> next = new ArrayList<>();
        for (JsonElement quote : form.getAsJsonArray("quotes")) {
            if (!quote.isJsonPrimitive()) throw invalid("quotes", "Цитата должна быть строкой");
            next.add(text(quote.getAsString().trim(), "quote", 1, 240));
        }
        if (next.isEmpty() || next.size() > 200) throw invalid("quotes", "Нужно от 1 до 200 цитат");
        quotes = next;
        quotesRevision++;
    }

    public synchronized JsonObject characterSkins() {
        JsonArray list = new JsonArray();
        for (CharacterSkin skin : characterSkins.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", skin.id);
            entry.addProperty("model", skin.model);
            entry.addProperty("url", "/character-skins/" + skin.id + ".png");
            list.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("skins", list);
        return answer;
    }

    /** A PNG of 64x32 or 64x64 up to 1 MB, as the launcher's editor states. */
    public synchronized JsonObject uploadCharacterSkin(Account actor, String model, byte[] png) {
        StubAccounts.require(actor, "content.edit");
        Image image = StubAccounts.image(png, 1 << 20);
        if (!"image/png".equals(image.type()) || image.width() != 64 || (image.height() != 32 && image.height() != 64)) {
            throw invalid("image", "Нужен PNG 64×32 или 64×64");
        }
        String id = "pool-" + ++skinCount;
        characterSkins.put(id, new CharacterSkin(id, "slim".equalsIgnoreCase(model) ? "slim" : "classic", image));
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        return answer;
    }

    public synchronized void deleteCharacterSkin(Account actor, String id) {
        StubAccounts.require(actor, "content.edit");
        if (characterSkins.remove(id) == null) throw new Failure(404, "skin_not_found", "Скин " + id + " не найден");
    }

    public synchronized Image characterSkinImage(String id) {
        CharacterSkin skin = characterSkins.get(id);
        return skin == null ? null : skin.image;
    }

    // ----- update source, runtime config, status, news, copy -----

    /** The release source of a channel, {mode, fileName, url}; also for the update publisher. */
    public synchronized JsonObject updateSource(String channel) {
        return sources.get(channel(channel)).deepCopy();
    }

    public synchronized JsonObject updateSource(Account actor, String channel) {
        StubAccounts.require(actor, "updates.manage");
        return updateSource(channel);
    }

    /** GOOGLE_DRIVE needs a Drive address the launcher trusts; PRIMARY serves from the API host. */
    public synchronized void setUpdateSource(Account actor, String channel, JsonObject form) {
        StubAccounts.require(actor, "updates.manage");
        String name = channel(channel);
        String mode = string(form, "mode");
        String fileName = text(string(form, "fileName").trim(), "fileName", 0, 200);
        String url = text(string(form, "url").trim(), "url", 0, 2000);
        if (fileName.contains("/") || fileName.contains("\\")) throw invalid("fileName", "Имя файла без каталогов");
        if ("GOOGLE_DRIVE".equals(mode)) {
            URI uri;
            try {
                uri = URI.create(url);
            } catch (IllegalArgumentException malformed) {
                uri = null;
            }
            if (!NetworkEndpoints.isTrustedReleaseMirror(uri)) throw invalid("url", "Нужен адрес https://drive.google.com/…");
        } else if (!"PRIMARY".equals(mode)) {
            throw invalid("mode", "Источник: PRIMARY или GOOGLE_DRIVE");
        }
        sources.put(name, source(mode, fileName, url));
        sourceRevisions.merge(name, 1L, Long::sum);
    }

    /**
     * The runtime config of a channel: beta only for accounts that may use it, and a revision
     * that moves with the channel's update source.
     */
    public synchronized JsonObject runtimeConfig(String channel, String installationId, Account viewer) {
        String name = channel(channel);
        if (installationId == null || !installationId.matches("install-[a-f0-9]{32}")) {
            throw invalid("installationId", "Неверный installationId");
        }
        if ("beta".equals(name) && (viewer == null || !ReleaseAccessPolicy.canAccessRemoteChannel(viewer.role(), name))) {
            throw new Failure(403, "channel_denied", "Канал BETA доступен только главному администратору");
        }
        JsonObject config = new JsonObject();
        config.addProperty("revision", "stub-" + name + "-" + sourceRevisions.get(name));
        JsonObject policy = new JsonObject();
        policy.addProperty("status", "absent");
        policy.addProperty("revision", "absent");
        config.add("controlPolicy", policy);
        JsonObject audience = new JsonObject();
        audience.addProperty("channel", name);
        config.add("audience", audience);
        config.addProperty("maintenance", false);
        config.addProperty("maintenanceMessage", "");
        JsonObject releases = new JsonObject();
        releases.addProperty("minimumLauncherVersion", "0.0.0");
        config.add("releases", releases);
        config.addProperty("newsEnabled", true);
        config.addProperty("mapEnabled", true);
        config.addProperty("serverStatusEnabled", true);
        JsonObject flags = new JsonObject();
        for (String flag : List.of("newHome", "assistant", "manuals", "crashCenter", "fileManifest",
                "experimentalUpdater", "capes")) {
            flags.addProperty(flag, true);
        }
        config.add("featureFlags", flags);
        return config;
    }

    /**
     * Online when the game-server port on this machine takes a connection, with the time that took;
     * players are the accounts in the game, and the limit is the site's.
     */
    public JsonObject status() {
        JsonObject status = new JsonObject();
        long started = System.nanoTime();
        boolean online;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), NetworkEndpoints.MINECRAFT_PORT), 1000);
            online = true;
        } catch (IOException closed) {
            online = false;
        }
        status.addProperty("online", online);
        status.addProperty("players", online ? accounts.playing() : 0);
        JsonElement limit = site().get("maxPlayers");
        status.addProperty("maxPlayers", limit == null ? 0 : limit.getAsInt());
        if (online) status.addProperty("pingMs", Math.max(1, (System.nanoTime() - started) / 1_000_000));
        return status;
    }

    public JsonObject news() {
        JsonElement news = site().get("news");
        return news != null && news.isJsonObject() ? news.getAsJsonObject() : new JsonObject();
    }

    /** The copy overrides (and background, when the site names one) with a revision from their content. */
    public JsonObject launcherCopy() {
        JsonObject site = site();
        JsonObject answer = new JsonObject();
        JsonObject copy = site.has("copy") && site.get("copy").isJsonObject() ? site.getAsJsonObject("copy") : new JsonObject();
        answer.add("copy", copy);
        if (site.has("background")) answer.add("background", site.get("background"));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(answer.toString().getBytes(StandardCharsets.UTF_8));
            answer.addProperty("revision", "copy-" + HexFormat.of().formatHex(digest, 0, 6));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
        return answer;
    }

    private JsonObject site() {
        try {
            return JsonParser.parseString(Files.readString(siteFile)).getAsJsonObject();
        } catch (IOException | RuntimeException unreadable) {
            throw new Failure(500, "site_file", "Не читается " + siteFile.getFileName() + ": " + unreadable.getMessage());
        }
    }

    private static JsonObject source(String mode, String fileName, String url) {
        JsonObject source = new JsonObject();
        source.addProperty("mode", mode);
        source.addProperty("fileName", fileName);
        source.addProperty("url", url);
        return source;
    }

    private static String channel(String channel) {
        if (!CHANNELS.contains(channel)) throw invalid("channel", "Канал: stable или beta");
        return channel;
    }

    // ----- helpers -----

    private static JsonArray array(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonArray() ? object.getAsJsonArray(name) : new JsonArray();
    }

    /** A string field; a missing field or JSON null gives "". */
    static String string(JsonObject form, String name) {
        JsonElement value = form.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** Refuses text outside min..max characters after stripping, or with control characters. */
    static String text(String value, String field, int min, int max) {
        String clean = value == null ? "" : value.strip();
        if (clean.length() < min || clean.length() > max) {
            throw invalid(field, "Поле " + field + ": от " + min + " до " + max + " символов");
        }
        if (clean.chars().anyMatch(c -> c < 0x20 && c != '\n' && c != '\r' && c != '\t' || c == 0x7f)) {
            throw invalid(field, "Поле " + field + " содержит управляющие символы");
        }
        return clean;
    }

    private static Failure invalid(String field, String message) {
        return new Failure(400, "invalid_" + field, message);
    }
}
