/*
 * Stands in for the PIMM API's account store, kept in memory: accounts with PBKDF2 password
 * hashes, session tokens, profiles, skins, capes and wardrobe slots, settings bundles, progress,
 * game session proofs, administrator re-authentication and the administrator's account lists and
 * changes. The project's server-side classes do the rule work: PimmGameAccess keeps each
 * account's game access in its Properties (registration, revision-checked approve, reject and
 * revoke), PimmRoles and ReleaseAccessPolicy give roles, ranks and permissions, and
 * PimmGameSessionProof checks the proof tokens. The first accounts come from a properties file
 * (username = role, approved, password); accounts made later register as pending players. Every
 * method runs under the instance lock, so the virtual threads of the server see one state.
 */
package pimm.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import pimm.release.ReleaseAccessPolicy;
import pimm.roles.PimmRoles;
import pimm.staff.security.PimmGameAccess;
import pimm.staff.security.PimmGameSessionProof;
import pimm.stubs.StubServer.Failure;

public final class StubAccounts {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int PBKDF2_ROUNDS = 120_000;
    private static final long REAUTH_MILLIS = 5 * 60_000L;
    private static final int MAX_WARDROBE_SLOTS = 16;
    /** The five account actions the launcher's admin page requires all of. */
    private static final List<String> ADMIN_ACTIONS = List.of("player.game-access.approve",
            "player.game-access.reject", "player.game-access.revoke", "user.enable", "role.change");

    /** An uploaded image: its bytes as sent, their MIME type, and the size of its first frame. */
    public record Image(byte[] data, String type, int width, int height) {}

    public static final class Account {
        public final UUID id = UUID.randomUUID();
        public final String username;
        final Instant created = Instant.now();
        /** PimmGameAccess state plus the "enabled" flag it reads for activity. */
        final Properties access = new Properties();
        String role;
        long revision;
        byte[] salt;
        byte[] hash;
        Image skin;
        Image cape;
        String skinModel = "classic";
        int imageVersion;
        final Map<String, Image> skins = new TreeMap<>();
        final Map<String, Image> capes = new TreeMap<>();
        final Map<String, String> skinModels = new TreeMap<>();
        String activeSkin;
        String activeCape;
        JsonObject settings = new JsonObject();

        Account(String username, String role) {
            this.username = username;
            this.role = role;
        }

        public String role() {
            return role;
        }
    }

    private record Reauth(Account account, long expires) {}

    /** Keyed by the lower-cased username, so names are unique ignoring case. */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Account> proofs = new HashMap<>();
    private final Map<String, Reauth> reauths = new HashMap<>();

    /** Reads "username = role, approved, password" lines; the password may hold commas. */
    public StubAccounts(Path seedFile) throws IOException {
        Properties seeds = new Properties();
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seeds.load(reader);
        }
        for (String username : new TreeSet<>(seeds.stringPropertyNames())) {
            String[] fields = seeds.getProperty(username).split(",", 3);
            if (fields.length != 3) throw new IOException(seedFile + ": " + username + " needs role, approved, password");
            Account account = create(username, fields[2].trim(), PimmRoles.canonicalRole(fields[0]));
            if (Boolean.parseBoolean(fields[1].trim())) {
                PimmGameAccess.transition(account.access, "APPROVE", 0L, "SYSTEM",
                        "seeded approved in " + seedFile.getFileName(), now());
            }
        }
    }

    public synchronized JsonObject register(String username, String password) {
        return newSession(create(username, password, "PLAYER"));
    }

    public synchronized JsonObject login(String username, String password) {
        return newSession(verify(username, password));
    }

    /** The account of a name and password; a wrong pair or a disabled account is refused. */
    public synchronized Account verify(String username, String password) {
        Account account = accounts.get(String.valueOf(username).trim().toLowerCase(Locale.ROOT));
        if (account == null || !MessageDigest.isEqual(account.hash, hash(String.valueOf(password), account.salt))) {
            throw new Failure(401, "invalid_credentials", "Неверный логин или пароль");
        }
        if (!enabled(account)) throw new Failure(403, "account_disabled", "Аккаунт отключён администратором");
        return account;
    }

    public synchronized void logout(String token) {
        Account account = session(token);
        sessions.remove(token);
        if (!sessions.containsValue(account)) proofs.values().removeIf(account::equals);
    }

    /** The account of a Bearer token; a missing, ended or disabled session gives 401. */
    public synchronized Account session(String token) {
        Account account = token == null ? null : sessions.get(token);
        if (account == null || !enabled(account)) {
            throw new Failure(401, "session_invalid", "Сессия недействительна. Войдите снова.");
        }
        return account;
    }

    /** Ends every session of the account and opens a new one under the new password. */
    public synchronized JsonObject changePassword(Account account, String current, String next) {
        verify(account.username, current);
        setPassword(account, next);
        endSessions(account);
        return newSession(account);
    }

    public synchronized JsonObject profileAnswer(Account account) {
        JsonObject answer = new JsonObject();
        answer.add("profile", profile(account));
        return answer;
    }

    /** The fields of the launcher's Profile record, under the record's component names. */
    public synchronized JsonObject profile(Account account) {
        PimmGameAccess.Snapshot access = PimmGameAccess.inspect(account.access);
        JsonObject profile = new JsonObject();
        profile.addProperty("username", account.username);
        profile.addProperty("role", account.role);
        profile.addProperty("gameApproved", access.approved);
        profile.addProperty("accessStatus", access.state);
        JsonArray permissions = new JsonArray();
        new TreeSet<>(ReleaseAccessPolicy.permissions(account.role)).forEach(permissions::add);
        profile.add("permissions", permissions);
        String version = "?v=" + account.imageVersion;
        profile.addProperty("skinUrl", account.skin == null ? null : "/skins/" + account.username + ".png" + version);
        profile.addProperty("skinModel", account.skinModel);
        profile.addProperty("capeUrl", account.cape == null ? null : "/capes/" + account.username + ".png" + version);
        profile.addProperty("avatarUrl", account.skin == null ? null : "/avatars/" + account.username + ".png" + version);
        return profile;
    }

    /** A URL-safe proof for the game launch; only an approved, active account gets one. */
    public synchronized String issueProof(Account account) {
        if (!PimmGameAccess.inspect(account.access).active) {
            throw new Failure(403, "game_access_denied", "Доступ к игре ещё не одобрен администратором");
        }
        String proof = token();
        if (!PimmGameSessionProof.validToken(proof)) throw new IllegalStateException("proof format");
        proofs.put(proof, account);
        return proof;
    }

    /** The account a game session proof was issued to, or null; for the game-server stand-in. */
    public synchronized Account accountForProof(String proof) {
        return proof == null ? null : proofs.get(proof);
    }

    /** How many accounts hold a game session proof, i.e. pressed Play in a live session. */
    public synchronized int playing() {
        return (int) proofs.values().stream().distinct().count();
    }

    public synchronized List<String> playingNames() {
        return proofs.values().stream().distinct().map(account -> account.username).sorted().toList();
    }

    public synchronized List<Account> all() {
        return List.copyOf(accounts.values());
    }

    public synchronized Account find(String username) {
        Account account = accounts.get(String.valueOf(username).toLowerCase(Locale.ROOT));
        if (account == null) throw new Failure(404, "account_not_found", "Аккаунт " + username + " не найден");
        return account;
    }

    public static boolean can(Account account, String permission) {
        return ReleaseAccessPolicy.hasPermission(account.role, permission);
    }

    public static void require(Account account, String permission) {
        if (!can(account, permission)) {
            throw new Failure(403, "permission_denied", "Недостаточно прав: нужно " + permission);
        }
    }

    // ----- skins, capes and the wardrobe -----

    public synchronized void uploadSkin(Account account, byte[] data, String model) {
        account.skin = image(data, 4 << 20);
        account.skinModel = model(model);
        account.activeSkin = null;
        account.imageVersion++;
    }

    public synchronized void deleteSkin(Account account) {
        account.skin = null;
        account.activeSkin = null;
        account.imageVersion++;
    }

    public synchronized void uploadCape(Account account, byte[] data) {
        account.cape = image(data, 4 << 20);
        account.activeCape = null;
        account.imageVersion++;
    }

    public synchronized void deleteCape(Account account) {
        account.cape = null;
        account.activeCape = null;
        account.imageVersion++;
    }

    public synchronized JsonObject wardrobe(Account account) {
        JsonObject answer = new JsonObject();
        JsonArray skins = new JsonArray();
        account.skins.keySet().forEach(skins::add);
        JsonArray capes = new JsonArray();
        account.capes.keySet().forEach(capes::add);
        JsonObject models = new JsonObject();
        account.skinModels.forEach(models::addProperty);
        answer.add("skins", skins);
        answer.add("capes", capes);
        answer.addProperty("activeSkin", account.activeSkin);
        answer.addProperty("activeCape", account.activeCape);
        answer.add("skinModels", models);
        return answer;
    }

    public synchronized Image wardrobeImage(Account account, String type, String slot) {
        Image image = slots(account, type).get(slot);
        if (image == null) throw new Failure(404, "slot_not_found", "Слот " + slot + " пуст");
        return image;
    }

    public synchronized void uploadWardrobe(Account account, String type, String slot, byte[] data, String model) {
        Map<String, Image> slots = slots(account, type);
        if (slot == null || !slot.matches("[A-Za-z0-9_-]{1,40}")) {
            throw new Failure(400, "invalid_slot", "Имя слота: 1–40 латинских букв, цифр, _ или -");
        }
        if (!slots.containsKey(slot) && slots.size() >= MAX_WARDROBE_SLOTS) {
            throw new Failure(409, "wardrobe_full", "В гардеробе не больше " + MAX_WARDROBE_SLOTS + " слотов каждого типа");
        }
        slots.put(slot, image(data, 4 << 20));
        if ("skin".equals(type)) account.skinModels.put(slot, model(model));
        // Replacing the worn slot's image changes what the profile shows too.
        if (slot.equals("skin".equals(type) ? account.activeSkin : account.activeCape)) activateWardrobe(account, type, slot);
    }

    public synchronized void activateWardrobe(Account account, String type, String slot) {
        Image image = wardrobeImage(account, type, slot);
        if ("skin".equals(type)) {
            account.skin = image;
            account.skinModel = account.skinModels.getOrDefault(slot, "classic");
            account.activeSkin = slot;
        } else {
            account.cape = image;
            account.activeCape = slot;
        }
        account.imageVersion++;
    }

    /** Removing the worn slot keeps the current skin or cape but no longer names a slot for it. */
    public synchronized void deleteWardrobe(Account account, String type, String slot) {
        if (slots(account, type).remove(slot) == null) throw new Failure(404, "slot_not_found", "Слот " + slot + " пуст");
        if ("skin".equals(type)) account.skinModels.remove(slot);
        if ("skin".equals(type) && slot.equals(account.activeSkin)) account.activeSkin = null;
        if ("cape".equals(type) && slot.equals(account.activeCape)) account.activeCape = null;
    }

    /** The public image of a site path kind ("skins", "capes" or "avatars"), or null. */
    public synchronized Image publicImage(String kind, String username) {
        Account account = accounts.get(username.toLowerCase(Locale.ROOT));
        if (account == null) return null;
        return switch (kind) {
            case "skins" -> account.skin;
            case "capes" -> account.cape;
            case "avatars" -> account.skin == null ? null : avatar(account.skin);
            default -> null;
        };
    }

    private static Map<String, Image> slots(Account account, String type) {
        if ("skin".equals(type)) return account.skins;
        if ("cape".equals(type)) return account.capes;
        throw new Failure(400, "invalid_type", "Тип гардероба: skin или cape");
    }

    private static String model(String model) {
        return "slim".equalsIgnoreCase(model) ? "slim" : "classic";
    }

    /**
     * Checks that the bytes are an image some ImageIO reader knows (PNG, GIF, JPEG, BMP, TIFF,
     * WebP with the launcher's libraries) and keeps them as sent, so an animated GIF stays
     * animated.
     */
    public static Image image(byte[] data, int maxBytes) {
        if (data.length == 0 || data.length > maxBytes) {
            throw new Failure(400, "invalid_image", "Изображение пустое или больше " + (maxBytes >> 10) + " КБ");
        }
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (input != null && readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    reader.setInput(input);
                    String type = reader.getOriginatingProvider().getMIMETypes()[0];
                    return new Image(data, type, reader.getWidth(0), reader.getHeight(0));
                } finally {
                    reader.dispose();
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            // Falls through to the refusal below.
        }
        throw new Failure(400, "invalid_image", "Файл не является поддерживаемым изображением");
    }

    /** The face of the skin (its 8x8 block at 8,8 in the 64-wide layout) scaled to 64x64. */
    private static Image avatar(Image skin) {
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(skin.data()));
            int unit = Math.max(1, source.getWidth() / 64);
            BufferedImage face = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            var graphics = face.createGraphics();
            graphics.drawImage(source, 0, 0, 64, 64, 8 * unit, 8 * unit, 16 * unit, 16 * unit, null);
            graphics.dispose();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(face, "png", output);
            return new Image(output.toByteArray(), "image/png", 64, 64);
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    // ----- settings and progress -----

    public synchronized JsonObject settings(Account account) {
        return account.settings.deepCopy();
    }

    public synchronized void updateSettings(Account account, JsonObject bundle) {
        account.settings = bundle.deepCopy();
    }

    /**
     * Quests are the account's steps in the launcher, each done or not from the state above;
     * achievements follow from the same state. Nobody forms parties here, so party is null.
     */
    public synchronized JsonObject progress(Account account) {
        Map<String, Boolean> steps = new LinkedHashMap<>();
        steps.put("Создать аккаунт PIMM", true);
        steps.put("Получить доступ к игре", PimmGameAccess.inspect(account.access).approved);
        steps.put("Загрузить свой скин", account.skin != null);
        steps.put("Сохранить настройки в аккаунте", account.settings.size() > 0);
        steps.put("Войти в мир PIMM", proofs.containsValue(account));
        JsonArray done = new JsonArray();
        steps.forEach((name, finished) -> { if (finished) done.add(name); });
        JsonObject quests = new JsonObject();
        quests.addProperty("completed", done.size());
        quests.addProperty("total", steps.size());
        quests.add("items", done);
        JsonArray achievements = new JsonArray();
        if (account.cape != null) achievements.add("Свой плащ");
        if (account.skins.size() + account.capes.size() >= 3) achievements.add("Полный гардероб");
        JsonObject answer = new JsonObject();
        answer.add("quests", quests);
        answer.add("achievements", achievements);
        answer.add("party", com.google.gson.JsonNull.INSTANCE);
        return answer;
    }

    // ----- administration -----

    public synchronized JsonObject adminBootstrap(Account actor) {
        require(actor, "users.read");
        JsonObject account = new JsonObject();
        account.addProperty("username", actor.username);
        account.addProperty("role", actor.role);
        account.addProperty("rolePriority", ReleaseAccessPolicy.roleRank(actor.role));
        JsonArray actions = new JsonArray();
        ADMIN_ACTIONS.forEach(actions::add);
        JsonObject answer = new JsonObject();
        answer.addProperty("apiVersion", 1);
        answer.add("account", account);
        answer.add("availableActions", actions);
        answer.addProperty("dangerousActionsRequireReauth", true);
        return answer;
    }

    public synchronized JsonObject adminUsers(Account actor) {
        require(actor, "users.read");
        JsonArray roles = new JsonArray();
        for (PimmRoles.Definition definition : PimmRoles.definitions()) {
            JsonObject role = new JsonObject();
            role.addProperty("id", definition.id);
            role.addProperty("priority", PimmRoles.roleRank(definition.id));
            role.addProperty("assignable", assignable(definition.id));
            role.addProperty("protected", !assignable(definition.id));
            roles.add(role);
        }
        JsonArray items = new JsonArray();
        for (Account account : accounts.values()) {
            PimmGameAccess.Snapshot access = PimmGameAccess.inspect(account.access);
            JsonObject item = new JsonObject();
            item.addProperty("accountId", account.id.toString());
            item.addProperty("fixedControlIdentity", !assignable(account.role));
            item.addProperty("username", account.username);
            item.addProperty("roleState", PimmRoles.isConfiguredRole(account.role) ? "VALID" : "INVALID");
            item.addProperty("role", account.role);
            item.addProperty("accessStatus", access.state);
            item.addProperty("gameAccessState", access.state);
            item.addProperty("gameApproved", access.approved);
            item.addProperty("gameAccessActive", access.active);
            item.addProperty("enabled", enabled(account));
            item.addProperty("accessRevision", access.revision);
            item.addProperty("revision", account.revision);
            item.addProperty("accessReason", access.reason);
            item.addProperty("accessChangedBy", access.changedBy);
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("identityBoundary", "CONTROL_PLANE_FIXED_UUID_SET");
        answer.addProperty("roleMembershipGrantsControlPlane", false);
        answer.addProperty("concurrency", "EXPECTED_REVISION_REQUIRED");
        answer.add("roles", roles);
        answer.add("items", items);
        return answer;
    }

    /** The older read-only list. */
    public synchronized JsonObject legacyAccounts(Account actor) {
        require(actor, "users.read");
        JsonArray list = new JsonArray();
        for (Account account : accounts.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("username", account.username);
            item.addProperty("role", account.role);
            item.addProperty("gameApproved", PimmGameAccess.inspect(account.access).approved);
            item.addProperty("enabled", enabled(account));
            list.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("accounts", list);
        return answer;
    }

    /** A single-use proof, valid for five minutes, that the administrator typed the password again. */
    public synchronized JsonObject reauthenticate(Account actor, String password) {
        require(actor, "users.read");
        verify(actor.username, password);
        String proof = token();
        reauths.put(proof, new Reauth(actor, System.currentTimeMillis() + REAUTH_MILLIS));
        JsonObject answer = new JsonObject();
        answer.addProperty("reauthToken", proof);
        answer.addProperty("expiresInSeconds", REAUTH_MILLIS / 1000);
        return answer;
    }

    /**
     * APPROVE, REJECT or REVOKE through PimmGameAccess.transition at the revision the page read.
     * REVOKE needs a re-authentication and ends the account's sessions and game proofs, as the
     * launcher's confirmation says.
     */
    public synchronized JsonObject gameAccess(Account actor, String username, String decision,
                                              long expectedRevision, String reason, String reauth) {
        Account target = target(actor, username);
        if ("REVOKE".equals(decision)) consumeReauth(actor, reauth);
        PimmGameAccess.Transition transition;
        try {
            transition = PimmGameAccess.transition(target.access, decision, expectedRevision, actor.username, reason, now());
        } catch (IllegalArgumentException refused) {
            throw accessFailure(refused.getMessage());
        }
        if ("REVOKE".equals(decision) && transition.changed) endSessions(target);
        return changed(transition.changed, "accessRevision", transition.after.revision);
    }

    public synchronized JsonObject changeRole(Account actor, String username, long expectedRevision,
                                              String role, String reauth) {
        Account target = target(actor, username);
        String wanted = String.valueOf(role);
        if (!ReleaseAccessPolicy.assignableRoles(actor.role).contains(wanted)) {
            throw new Failure(403, "role_not_assignable", "Роль " + wanted + " нельзя назначить с вашей ролью");
        }
        checkRevision(target, expectedRevision);
        consumeReauth(actor, reauth);
        boolean changed = !wanted.equals(target.role);
        if (changed) {
            target.role = wanted;
            target.revision++;
        }
        return changed(changed, "revision", target.revision);
    }

    /** Turning an account off needs a re-authentication and ends its sessions. */
    public synchronized JsonObject changeEnabled(Account actor, String username, boolean enabled,
                                                 long expectedRevision, String reauth) {
        Account target = target(actor, username);
        checkRevision(target, expectedRevision);
        if (!enabled) consumeReauth(actor, reauth);
        boolean changed = enabled != enabled(target);
        if (changed) {
            target.access.setProperty("enabled", Boolean.toString(enabled));
            target.revision++;
            if (!enabled) endSessions(target);
        }
        return changed(changed, "revision", target.revision);
    }

    /** The actor needs users.read and a rank strictly above the target's role. */
    private Account target(Account actor, String username) {
        require(actor, "users.read");
        Account target = find(username);
        if (!PimmRoles.canTarget(actor.role, target.role, false)) {
            throw new Failure(403, "hierarchy", "Роль " + target.role + " не ниже вашей: действие запрещено");
        }
        return target;
    }

    private static void checkRevision(Account target, long expectedRevision) {
        if (expectedRevision != target.revision) {
            throw new Failure(409, "account_revision_conflict", "Аккаунт уже изменён. Обновите список и повторите.");
        }
    }

    private void consumeReauth(Account actor, String proof) {
        Reauth reauth = proof == null ? null : reauths.remove(proof);
        reauths.values().removeIf(entry -> entry.expires < System.currentTimeMillis());
        if (reauth == null || reauth.account != actor || reauth.expires < System.currentTimeMillis()) {
            throw new Failure(403, "reauth_required", "Подтвердите действие паролем администратора");
        }
    }

    private static Failure accessFailure(String code) {
        String message = switch (String.valueOf(code)) {
            case "game_access_revision_conflict" -> "Доступ уже изменён. Обновите список и повторите.";
            case "approved_access_requires_revoke" -> "Одобренный доступ нужно отозвать, а не отклонить";
            case "only_approved_access_can_be_revoked" -> "Отозвать можно только одобренный доступ";
            case "access_decision_reason_invalid" -> "Причина: от 3 до 512 символов без управляющих";
            default -> "Решение о доступе отклонено: " + code;
        };
        return new Failure("game_access_revision_conflict".equals(code) ? 409 : 400, code, message);
    }

    private static JsonObject changed(boolean changed, String revisionName, long revision) {
        JsonObject result = new JsonObject();
        result.addProperty("changed", changed);
        result.addProperty(revisionName, revision);
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        return answer;
    }

    /** A role is assignable when some configured role may hand it out; the others are protected. */
    private static boolean assignable(String role) {
        for (PimmRoles.Definition definition : PimmRoles.definitions()) {
            if (ReleaseAccessPolicy.assignableRoles(definition.id).contains(role)) return true;
        }
        return false;
    }

    // ----- helpers -----

    private Account create(String username, String password, String role) {
        String name = String.valueOf(username).trim();
        if (!name.matches("[A-Za-z0-9_]{3,16}")) {
            throw new Failure(400, "invalid_username", "Логин: 3–16 латинских букв, цифр или _");
        }
        if (accounts.containsKey(name.toLowerCase(Locale.ROOT))) {
            throw new Failure(409, "username_taken", "Логин " + name + " уже занят");
        }
        if (!PimmRoles.isConfiguredRole(role)) throw new Failure(400, "invalid_role", "Неизвестная роль " + role);
        Account account = new Account(name, role);
        setPassword(account, password);
        account.access.setProperty("enabled", "true");
        PimmGameAccess.initializePending(account.access, now());
        accounts.put(name.toLowerCase(Locale.ROOT), account);
        return account;
    }

    private static void setPassword(Account account, String password) {
        if (password == null || password.length() < 8 || password.length() > 128) {
            throw new Failure(400, "invalid_password", "Пароль: от 8 до 128 символов");
        }
        account.salt = new byte[16];
        RANDOM.nextBytes(account.salt);
        account.hash = hash(password, account.salt);
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ROUNDS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (java.security.GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private JsonObject newSession(Account account) {
        String token = token();
        sessions.put(token, account);
        JsonObject answer = profileAnswer(account);
        answer.addProperty("token", token);
        return answer;
    }

    private void endSessions(Account account) {
        sessions.values().removeIf(account::equals);
        proofs.values().removeIf(account::equals);
    }

    private static boolean enabled(Account account) {
        return !"false".equals(account.access.getProperty("enabled"));
    }

    /** 32 random bytes in URL-safe Base64 without padding: 43 characters of [A-Za-z0-9_-]. */
    private static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String now() {
        return Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
    }
}
