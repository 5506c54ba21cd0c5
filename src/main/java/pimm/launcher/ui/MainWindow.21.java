/*
 * Main launcher window that keeps the API client and the signed-in profile and token, and hosts an
 * admin account panel. The panel checks the Control Plane account list against a strict contract
 * before using it, and it changes an account's game access. Each access change collects input on
 * the Swing event thread, sends the request on a virtual thread, and posts the result back with
 * invokeLater. A captured admin snapshot is re-checked at every step, so work begun under one
 * session is dropped if the session changes midway.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;

public final class MainWindow extends JFrame {
    private static final Color INK = PimmTheme.TEXT_PRIMARY;
    private static final Color GREEN = PimmTheme.SUCCESS;

    /**
     * Each submitted task runs on its own virtual thread, so a slow API call never blocks the
     * event thread or another request.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final PimmApiClient api;
    /**
     * Volatile because background tasks read these fields while the event thread may replace them.
     */
    private volatile Profile profile;
    private volatile String token;

    private enum AdminAccessDecision { APPROVE, REJECT, REVOKE }

    /**
     * Snapshot of the session taken when an admin action starts, passed to adminActorCurrent
     * before and after the background call; the generation lets a relogin with the same token
     * still count as a different session.
     */
    private record AdminActor(String token, Profile profile, long generation) {}

    private record AdminBootstrapData(
        String actorRole,
        long actorPriority,
        Set<String> availableActions
    ) {}

    private record AdminUsersData(
        JsonArray accounts,
        JsonArray roles
    ) {}

    /**
     * Panel for a scroll pane that scrolls only vertically: it tracks the viewport width, so
     * content wraps instead of growing a horizontal bar.
     */
    private static class VerticalScrollPanel extends JPanel implements Scrollable {
        VerticalScrollPanel() {}

        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 20; }
        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A page step is the visible height minus a 40 px overlap, never less than 80: a 300
            // px view moves 260, a 100 px view moves 80.
            return Math.max(80, visible.height - 40);
        }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /**
     * Subclass of IOException, so contract breaks can be thrown from methods that declare
     * IOException and land in the same error handlers as network failures.
     */
    private static final class AdminContractException extends IOException {
        private AdminContractException(String message) { super(message); }
    }

    private final class AccountPanel extends VerticalScrollPanel {
        private final JLabel status = label("", new Color(64, 137, 99), 12, Font.BOLD);

        /**
         * Accepts the account list only if the envelope, every role and every account are
         * consistent with each other and with the bootstrap data; the first violation throws, so
         * callers never see partial data.
         */
        private AdminUsersData requireAdminUsers(JsonObject response, AdminBootstrapData bootstrap)
            throws AdminContractException {
            // The field helpers throw their own field-specific message when a field is missing;
            // the generic message here covers wrong values, including
            // roleMembershipGrantsControlPlane being true.
            if (response == null
                || !response.has("items") || !response.get("items").isJsonArray()
                || !response.has("roles") || !response.get("roles").isJsonArray()
                || !"CONTROL_PLANE_FIXED_UUID_SET".equals(adminString(response, "identityBoundary"))
                || adminBoolean(response, "roleMembershipGrantsControlPlane")
                || !"EXPECTED_REVISION_REQUIRED".equals(adminString(response, "concurrency"))) {
                throw new AdminContractException("Control Plane вернул несовместимый список аккаунтов");
            }
            JsonArray roles = response.getAsJsonArray("roles");
            if (roles.isEmpty()) {
                throw new AdminContractException("Серверный каталог ролей пуст");
            }
            // Role id to priority, used to detect duplicate ids and later to check that each
            // account's role exists.
            LinkedHashMap<String, Long> priorities = new LinkedHashMap<>();
            for (JsonElement element : roles) {
                if (!element.isJsonObject()) {
                    throw new AdminContractException("Серверный каталог ролей повреждён");
                }
                JsonObject role = element.getAsJsonObject();
                String id = adminString(role, "id");
                long priority = adminLong(role, "priority");
                boolean assignable = adminBoolean(role, "assignable");
                boolean protectedRole = adminBoolean(role, "protected");
                // Ids need 2 to 32 upper-case letters, digits or underscores starting with a
                // letter: "ADMIN" passes, "A" and "admin" fail. put returns the earlier value on a
                // repeated id, which marks a duplicate. A role may not be both assignable and
                // protected.
                if (!id.matches("[A-Z][A-Z0-9_]{1,31}")
                    || priorities.put(id, priority) != null
                    || (assignable && protectedRole)) {
                    throw new AdminContractException("Серверный каталог ролей противоречив");
                }
            }
            Long actorPriority = priorities.get(bootstrap.actorRole());
            // The right side is a primitive, so the Long is unboxed and compared by value; a role
            // missing from the catalog yields null and is rejected first.
            if (actorPriority == null || actorPriority != bootstrap.actorPriority()) {
                throw new AdminContractException("Роль администратора не совпадает с серверным каталогом");
            }
            JsonArray accounts = response.getAsJsonArray("items");
            Set<String> accessStates = Set.of(
                "APPROVED", "PENDING", "REJECTED", "REVOKED",
                "LEGACY_REVIEW_REQUIRED", "INVALID", "MISSING");
            for (JsonElement element : accounts) {
                if (!element.isJsonObject()) {
                    throw new AdminContractException("Control Plane вернул повреждённую запись аккаунта");
                }
                JsonObject account = element.getAsJsonObject();
                String accountId = adminString(account, "accountId");
                // Result is unused; the call only makes sure the field is present and boolean,
                // throwing otherwise. The two adminLong calls below do the same for the revision
                // numbers.
                adminBoolean(account, "fixedControlIdentity");
                String username = adminString(account, "username");
                String roleState = adminString(account, "roleState");
                // Raw read allows a blank role, which is legal only when roleState is INVALID.
                String role = adminRawString(account, "role");
                String accessStatus = adminString(account, "accessStatus");
                String gameAccessState = adminString(account, "gameAccessState");
                boolean approved = adminBoolean(account, "gameApproved");
                boolean active = adminBoolean(account, "gameAccessActive");
                boolean enabled = adminBoolean(account, "enabled");
                adminLong(account, "accessRevision");
                adminLong(account, "revision");
                // A VALID role must be a non-blank catalog id, while an INVALID role must not be
                // in the catalog. Both status fields must agree, gameApproved must be true exactly
                // for APPROVED, and an active account must be both approved and enabled.
                if (!canonicalUuid(accountId)
                    || !username.matches("[A-Za-z0-9_]{3,16}")
                    || (!"VALID".equals(roleState) && !"INVALID".equals(roleState))
                    || ("VALID".equals(roleState) && (role.isBlank() || !priorities.containsKey(role)))
                    || ("INVALID".equals(roleState) && priorities.containsKey(role))
                    || !accessStates.contains(accessStatus)
                    || !accessStatus.equals(gameAccessState)
                    || approved != "APPROVED".equals(accessStatus)
                    || (active && (!approved || !enabled))) {
                    throw new AdminContractException(
                        "Control Plane вернул противоречивое состояние аккаунта " + username);
                }
            }
            return new AdminUsersData(accounts, roles);
        }

        /**
         * Parse-and-reprint check: an upper-case UUID parses but prints in lower case, so it fails
         * the comparison; text that does not parse returns false.
         */
        private boolean canonicalUuid(String value) {
            try {
                return value != null && UUID.fromString(value).toString().equals(value);
            } catch (RuntimeException invalid) {
                return false;
            }
        }

        /**
         * Like adminRawString but also rejects an empty or whitespace-only value.
         */
        private String adminString(JsonObject object, String name) throws AdminContractException {
            if (object == null || !object.has(name)
                || !object.get(name).isJsonPrimitive()
                || !object.getAsJsonPrimitive(name).isString()
                || object.get(name).getAsString().isBlank()) {
                throw new AdminContractException("Отсутствует строковое поле " + name);
            }
            return object.get(name).getAsString();
        }

        private String adminRawString(JsonObject object, String name) throws AdminContractException {
            if (object == null || !object.has(name)
                || !object.get(name).isJsonPrimitive()
                || !object.getAsJsonPrimitive(name).isString()) {
                throw new AdminContractException("Отсутствует строковое поле " + name);
            }
            return object.get(name).getAsString();
        }

        private boolean adminBoolean(JsonObject object, String name) throws AdminContractException {
            if (object == null || !object.has(name)
                || !object.get(name).isJsonPrimitive()
                || !object.getAsJsonPrimitive(name).isBoolean()) {
                throw new AdminContractException("Отсутствует логическое поле " + name);
            }
            return object.get(name).getAsBoolean();
        }

        private long adminLong(JsonObject object, String name) throws AdminContractException {
            // Any negative result, including the -1 default passed in here, counts as missing, so
            // only non-negative numbers are accepted.
            long value = jsonLong(object, name, -1);
            if (value < 0) {
                throw new AdminContractException("Отсутствует числовое поле " + name);
            }
            return value;
        }

        /**
         * Runs one approve, reject or revoke action. Every prompt can cancel it, and the session
         * check is repeated after the prompts, after the network calls and again on the event
         * thread.
         */
        private void changeGameAccess(
            String username,
            AdminAccessDecision decision,
            long expectedRevision,
            JButton button
        ) {
            // A null snapshot ends the action before any prompt is shown.
            AdminActor actor = captureAdminActor();
            if (actor == null) return;
            if (decision == AdminAccessDecision.REVOKE) {
                int answer = JOptionPane.showConfirmDialog(MainWindow.this,
                    "Отозвать доступ к игре у " + username + "?\n"
                        + "Все активные сессии и игровые подтверждения будут закрыты.",
                    "Отзыв доступа", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (answer != JOptionPane.YES_OPTION) return;
            }
            String reasonTitle = decision == AdminAccessDecision.APPROVE
                ? "Причина одобрения"
                : decision == AdminAccessDecision.REJECT ? "Причина отклонения" : "Причина отзыва";
            String initialReason = decision == AdminAccessDecision.APPROVE
                ? "Одобрено через встроенную админку PIMM Launcher"
                : decision == AdminAccessDecision.REJECT
                ? "Заявка отклонена через встроенную админку PIMM Launcher"
                : "Доступ отозван через встроенную админку PIMM Launcher";
            String reason = adminReason(reasonTitle, initialReason);
            if (reason == null) return;
            // Only revoke needs the admin password; a cancelled password prompt stops the action.
            String password = decision == AdminAccessDecision.REVOKE
                ? adminPassword("Подтвердите отзыв доступа паролем") : null;
            if (decision == AdminAccessDecision.REVOKE && password == null) return;
            // The prompts are modal and can stay open a long time, so the session is checked again
            // before anything is sent.
            if (!adminActorCurrent(actor)) {
                status.setForeground(PimmTheme.ERROR);
                status.setText("Сессия администратора изменилась. Повторите действие.");
                return;
            }
            // Disabled to block a second click while the request runs; only the failure path below
            // turns it back on.
            button.setEnabled(false);
            status.setForeground(INK);
            status.setText((decision == AdminAccessDecision.APPROVE
                ? "Одобряем "
                : decision == AdminAccessDecision.REJECT ? "Отклоняем заявку " : "Отзываем доступ у ")
                + username + "…");
            executor.submit(() -> {
                try {
                    // Revoke first reauthenticates with the password and passes the result to
                    // updateGameAccess; approve and reject pass null.
                    String reauth = decision == AdminAccessDecision.REVOKE
                        ? api.adminReauthenticate(actor.token(), password) : null;
                    if (!adminActorCurrent(actor)) {
                        throw new IOException("Сессия администратора изменилась. Повторите действие.");
                    }
                    // Reject uses its own endpoint; approve and revoke share updateGameAccess,
                    // told apart by the boolean argument.
                    JsonObject outcome = decision == AdminAccessDecision.REJECT
                        ? api.rejectGameAccess(actor.token(), username, expectedRevision, reason)
                        : api.updateGameAccess(
                        actor.token(), username, decision == AdminAccessDecision.APPROVE,
                        expectedRevision, reason, reauth);
                    // Case-insensitive match on the admin's own username: if an admin changes
                    // their own access and the outcome reports a change, the current session is
                    // treated as ended.
                    boolean selfInvalidated = username.equalsIgnoreCase(actor.profile().username())
                        && adminActionChanged(outcome);
                    SwingUtilities.invokeLater(() -> {
                        // A result for a session that is no longer current is dropped without
                        // touching the UI.
                        if (!adminActorCurrent(actor)) return;
                        status.setForeground(GREEN);
                        if (selfInvalidated) {
                            // After logging out, render rebuilds the window before the status text
                            // is set, so the message shows in the new state.
                            logout();
                            render();
                            status.setText("Доступ изменён. Войдите снова: прежняя сессия завершена.");
                        } else {
                            status.setText(decision == AdminAccessDecision.APPROVE
                                ? "Доступ к игре одобрен."
                                : decision == AdminAccessDecision.REJECT
                                ? "Заявка на доступ отклонена."
                                : "Доступ к игре отозван.");
                            updateAccountButton();
                            // Reloads the account list so the row shows the new revision for the
                            // next action.
                            adminAccounts();
                        }
                    });
                } catch (Exception error) {
                    // Any failure, contract breaks included, shows its message and re-enables the
                    // button so the admin can retry.
                    SwingUtilities.invokeLater(() -> {
                        if (!adminActorCurrent(actor)) return;
                        button.setEnabled(true);
                        status.setForeground(PimmTheme.ERROR);
                        status.setText(error.getMessage());
                    });
                }
            });
        }

    }

}
