/*
 * Stands in for the PIMM API's HTTP surface under https://api.launcher.example/api/: it maps each
 * verb and path that PimmApiClient sends (the Bearer token, the X-PIMM-Reauth header, the JSON
 * bodies, raw image uploads and the model, channel and installationId query values) onto
 * StubAccounts and StubContent, and writes their answers as JSON. Refusals come back as
 * {"error", "message"} with their HTTP status; paths it does not know, among them
 * /api/v1/modpack/ and /api/updates/ until another stand-in is mounted there, get 404.
 */
package pimm.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pimm.stubs.StubAccounts.Account;
import pimm.stubs.StubServer.Failure;

final class StubApi implements HttpHandler {
    /** Returned by answer when it has already sent a non-JSON answer itself. */
    private static final JsonObject SENT = new JsonObject();

    private final StubAccounts accounts;
    private final StubContent content;

    StubApi(StubAccounts accounts, StubContent content) {
        this.accounts = accounts;
        this.content = content;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JsonObject answer = answer(new Call(exchange));
            if (answer == SENT) return;
            if (answer == null) {
                StubServer.error(exchange, 404, "not_found", "Метод API не найден: "
                        + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            } else {
                StubServer.json(exchange, 200, answer);
            }
        } catch (Failure refused) {
            StubServer.error(exchange, refused.status, refused.code, refused.getMessage());
        }
    }

    /** The answer to one call, or null when no method matches its verb and path. */
    private JsonObject answer(Call call) throws IOException {
        // Without a session
        if (call.is("POST", "api/auth/login")) return accounts.login(call.field("username"), call.field("password"));
        if (call.is("POST", "api/auth/register")) return accounts.register(call.field("username"), call.field("password"));
        if (call.is("GET", "api/status")) return content.status();
        if (call.is("GET", "api/news")) return content.news();
        if (call.is("GET", "api/quotes")) return content.quotes();
        if (call.is("GET", "api/character-skins")) return content.characterSkins();
        if (call.is("GET", "api/launcher/copy")) return content.launcherCopy();
        if (call.is("GET", "api/launcher/config")) {
            Account viewer = call.token() == null ? null : call.actor();
            return content.runtimeConfig(call.query("channel"), call.query("installationId"), viewer);
        }
        // Account
        if (call.is("POST", "api/auth/logout")) { accounts.logout(call.token()); return ok(); }
        if (call.is("GET", "api/auth/me")) return accounts.profileAnswer(call.actor());
        if (call.is("POST", "api/account/password")) {
            return accounts.changePassword(call.actor(), call.field("currentPassword"), call.field("newPassword"));
        }
        if (call.is("POST", "api/game/session")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("proof", accounts.issueProof(call.actor()));
            return answer;
        }
        if (call.is("GET", "api/notifications")) return content.notifications(call.actor());
        if (call.is("POST", "api/notifications/*/ack")) { content.acknowledge(call.actor(), call.arg(0)); return ok(); }
        if (call.is("GET", "api/progress")) return accounts.progress(call.actor());
        if (call.is("GET", "api/account/settings")) return accounts.settings(call.actor());
        if (call.is("PUT", "api/account/settings")) { accounts.updateSettings(call.actor(), call.body()); return ok(); }
        if (call.is("PUT", "api/account/skin")) {
            accounts.uploadSkin(call.actor(), call.bytes(), call.query("model"));
            return ok();
        }
        if (call.is("DELETE", "api/account/skin")) { accounts.deleteSkin(call.actor()); return ok(); }
        if (call.is("PUT", "api/account/cape")) { accounts.uploadCape(call.actor(), call.bytes()); return ok(); }
        if (call.is("DELETE", "api/account/cape")) { accounts.deleteCape(call.actor()); return ok(); }
        if (call.is("GET", "api/wardrobe")) return accounts.wardrobe(call.actor());
        if (call.is("GET", "api/wardrobe/*/*")) {
            StubAccounts.Image image = accounts.wardrobeImage(call.actor(), call.arg(0), call.arg(1));
            StubServer.send(call.exchange, 200, image.type(), image.data());
            return SENT;
        }
        if (call.is("PUT", "api/wardrobe/*/*")) {
            accounts.uploadWardrobe(call.actor(), call.arg(0), call.arg(1), call.bytes(), call.query("model"));
            return ok();
        }
        if (call.is("DELETE", "api/wardrobe/*/*")) {
            accounts.deleteWardrobe(call.actor(), call.arg(0), call.arg(1));
            return ok();
        }
        if (call.is("POST", "api/wardrobe/*/*/activate")) {
            accounts.activateWardrobe(call.actor(), call.arg(0), call.arg(1));
            return ok();
        }
        // Support and bug reports
        if (call.is("GET", "api/support/tickets")) return content.tickets(call.actor());
        if (call.is("POST", "api/support/tickets")) {
            return content.createTicket(call.actor(), call.field("category"), call.field("title"), call.field("message"));
        }
        if (call.is("PATCH", "api/support/tickets/*")) {
            content.updateTicket(call.actor(), call.arg(0), call.field("status"), call.field("staffNote"));
            return ok();
        }
        if (call.is("DELETE", "api/support/tickets/*")) { content.deleteTicket(call.actor(), call.arg(0)); return ok(); }
        if (call.is("POST", "api/support/tickets/*/messages")) {
            content.replyTicket(call.actor(), call.arg(0), call.field("message"));
            return ok();
        }
        if (call.is("DELETE", "api/support/tickets/*/messages/*")) {
            content.deleteMessage(call.actor(), call.arg(0), call.arg(1));
            return ok();
        }
        if (call.is("POST", "api/bug-reports")) return content.sendBugReport(call.actor(), call.body());
        if (call.is("GET", "api/admin/bug-reports")) return content.bugReports(call.actor());
        if (call.is("PATCH", "api/admin/bug-reports/*")) {
            content.updateBugReport(call.actor(), call.arg(0), call.field("status"), call.field("adminNote"));
            return ok();
        }
        if (call.is("DELETE", "api/admin/bug-reports/*")) { content.deleteBugReport(call.actor(), call.arg(0)); return ok(); }
        // Content editing
        if (call.is("PUT", "api/quotes")) { content.updateQuotes(call.actor(), call.body()); return ok(); }
        if (call.is("POST", "api/character-skins")) {
            return content.uploadCharacterSkin(call.actor(), call.query("model"), call.bytes());
        }
        if (call.is("DELETE", "api/character-skins/*")) { content.deleteCharacterSkin(call.actor(), call.arg(0)); return ok(); }
        if (call.is("GET", "api/admin/notifications")) return content.adminNotifications(call.actor());
        if (call.is("POST", "api/admin/notifications")) { content.createNotification(call.actor(), call.body()); return ok(); }
        if (call.is("DELETE", "api/admin/notifications/*")) {
            content.deleteNotification(call.actor(), call.arg(0));
            return ok();
        }
        if (call.is("GET", "api/admin/update-source/*")) return content.updateSource(call.actor(), call.arg(0));
        if (call.is("PUT", "api/admin/update-source/*")) {
            content.setUpdateSource(call.actor(), call.arg(0), call.body());
            return ok();
        }
        // Accounts and roles
        if (call.is("GET", "api/admin/bootstrap")) return accounts.adminBootstrap(call.actor());
        if (call.is("GET", "api/admin/users")) return accounts.adminUsers(call.actor());
        if (call.is("GET", "api/admin/accounts")) return accounts.legacyAccounts(call.actor());
        if (call.is("POST", "api/admin/reauth")) return accounts.reauthenticate(call.actor(), call.field("password"));
        if (call.is("POST", "api/admin/users/*/game-access")) {
            String decision = call.flag("approved") ? "APPROVE" : "REVOKE";
            return accounts.gameAccess(call.actor(), call.arg(0), decision, call.number("expectedRevision"),
                    call.field("reason"), call.reauth());
        }
        if (call.is("POST", "api/admin/users/*/game-access/reject")) {
            return accounts.gameAccess(call.actor(), call.arg(0), "REJECT", call.number("expectedRevision"),
                    call.field("reason"), null);
        }
        if (call.is("POST", "api/admin/users/*/role")) {
            return accounts.changeRole(call.actor(), call.arg(0), call.number("expectedRevision"), call.field("role"),
                    call.reauth());
        }
        if (call.is("POST", "api/admin/users/*/enabled")) {
            return accounts.changeEnabled(call.actor(), call.arg(0), call.flag("enabled"), call.number("expectedRevision"),
                    call.reauth());
        }
        return null;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        return answer;
    }

    /** One request: its verb, path segments, the wildcard segments of the last match, and its body. */
    private final class Call {
        final HttpExchange exchange;
        final String method;
        final List<String> segments;
        final Map<String, String> query;
        final List<String> args = new ArrayList<>();
        private JsonObject body;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            segments = StubServer.segments(exchange);
            query = StubServer.query(exchange);
        }

        /** Whether the call has this verb and path; each "*" matches one segment and is kept as an arg. */
        boolean is(String verb, String pattern) {
            String[] parts = pattern.split("/");
            if (!verb.equals(method) || parts.length != segments.size()) return false;
            List<String> found = new ArrayList<>();
            for (int index = 0; index < parts.length; index++) {
                if ("*".equals(parts[index])) found.add(segments.get(index));
                else if (!parts[index].equals(segments.get(index))) return false;
            }
            args.clear();
            args.addAll(found);
            return true;
        }

        String arg(int index) {
            return args.get(index);
        }

        String query(String name) {
            return query.get(name);
        }

        String token() {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
        }

        String reauth() {
            return exchange.getRequestHeaders().getFirst("X-PIMM-Reauth");
        }

        Account actor() {
            return accounts.session(token());
        }

        JsonObject body() throws IOException {
            if (body == null) body = StubServer.body(exchange);
            return body;
        }

        byte[] bytes() throws IOException {
            return StubServer.bytes(exchange);
        }

        String field(String name) throws IOException {
            return StubContent.string(body(), name);
        }

        boolean flag(String name) throws IOException {
            JsonObject form = body();
            if (!form.has(name) || !form.get(name).isJsonPrimitive() || !form.getAsJsonPrimitive(name).isBoolean()) {
                throw new Failure(400, "invalid_" + name, "Нужно логическое поле " + name);
            }
            return form.get(name).getAsBoolean();
        }

        long number(String name) throws IOException {
            JsonObject form = body();
            if (!form.has(name) || !form.get(name).isJsonPrimitive() || !form.getAsJsonPrimitive(name).isNumber()) {
                throw new Failure(400, "invalid_" + name, "Нужно числовое поле " + name);
            }
            return form.get(name).getAsLong();
        }
    }
}
