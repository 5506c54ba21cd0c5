/*
 * Builds the administrator's account-management page from server JSON. requireAdminBootstrap
 * checks the control-plane bootstrap and returns the actor's role, priority and permitted actions.
 * renderAdminAccounts combines those with the account and role arrays to draw one card per
 * account. A card's buttons are enabled only when the account's access state is coherent, its role
 * is in the role catalogue, the action is permitted and a non-negative revision is present. Each
 * render replaces the shared body panel and reports through the shared status label.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import pimm.launcher.api.Profile;
import pimm.roles.PimmRoles;

/**
 * Launcher frame; the nested account panel uses its shared colour constants and its button, label
 * and JSON helpers.
 */
public final class MainWindow extends JFrame {
    private static final Color INK = PimmTheme.TEXT_PRIMARY;
    private static final Color GREEN = PimmTheme.SUCCESS;

    /**
     * Actor context taken from a validated bootstrap; availableActions gates every admin button
     * built by renderAdminAccounts.
     */
    private record AdminBootstrapData(
            String actorRole,
            long actorPriority,
            Set<String> availableActions
    ) {
    }

    /**
     * Passed to changeGameAccess: APPROVE or REVOKE from the main access button depending on the
     * approved flag, REJECT only from the separate reject button.
     */
    private enum AdminAccessDecision {
        APPROVE,
        REJECT,
        REVOKE
    }

    /**
     * Extends IOException so bootstrap contract violations travel the same checked path as I/O
     * failures for callers that already catch IOException.
     */
    private static final class AdminContractException extends IOException {
        private AdminContractException(String message) {
            super(message);
        }
    }

    @SuppressWarnings("serial")
    private static class VerticalScrollPanel extends JPanel implements Scrollable {
        VerticalScrollPanel() {
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            // One arrow or wheel step moves a fixed 20 pixels regardless of orientation.
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A page step keeps 40 pixels of overlap but never drops below 80; a 300-pixel
            // viewport scrolls 260, a 100-pixel one scrolls 80.
            return Math.max(80, visible.height - 40);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    @SuppressWarnings("serial")
    private final class AccountPanel extends VerticalScrollPanel {
        private final JPanel body = new JPanel(new BorderLayout(16, 12));
        private final JLabel status = label("", new Color(64, 137, 99), 12, Font.BOLD);

        private void renderAdminAccounts(JsonArray accounts, JsonArray roles, Set<String> availableActions,
                boolean controlPlane, String warning, String actorRole, long actorPriority) {
            // A fresh page is built on every render and only swapped into body once all cards
            // exist.
            VerticalScrollPanel page = new VerticalScrollPanel();
            page.setOpaque(false);
            page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));
            page.setBorder(BorderFactory.createEmptyBorder(14, 22, 20, 22));
            JLabel heading = label("Доступ к игре и роли", INK, 22, Font.BOLD);
            heading.setAlignmentX(LEFT_ALIGNMENT);
            page.add(heading);
            page.add(Box.createVerticalStrut(5));
            JTextArea hint = area("Новый аккаунт может пользоваться сайтом и лаунчером, но войдёт в Minecraft только после одобрения. "
                    + "Роли синхронизируются из этого серверного профиля.", new Color(71, 86, 109), 12);
            hint.setAlignmentX(LEFT_ALIGNMENT);
            // Caps the hint height so the vertical BoxLayout cannot stretch it to fill spare
            // space.
            hint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
            page.add(hint);
            page.add(Box.createVerticalStrut(12));
            // Array entries that are not objects are skipped without a card or a message.
            for (JsonElement element : accounts) {
                if (!element.isJsonObject()) continue;
                JsonObject account = element.getAsJsonObject();
                String username = jsonText(account, "username", "?");
                String currentRole = jsonText(account, "role", "PLAYER");
                boolean approved = jsonBoolean(account, "gameApproved", false);
                // Defaults form a chain: accountActive falls back to gameApproved, and
                // gameAccessActive falls back to that value. enabled defaults to true only outside
                // the control plane. Effective access needs all three, so approved but disabled
                // yields the disabled description.
                boolean legacyAccountActive = jsonBoolean(account, "accountActive", approved);
                boolean enabled = jsonBoolean(account, "enabled", !controlPlane);
                boolean accessActive = jsonBoolean(account, "gameAccessActive", legacyAccountActive);
                boolean effectiveAccess = approved && enabled && accessActive;
                // Prefers accessRevision, then gameAccessRevision; -1 means unknown, and every
                // access button requires a non-negative value.
                long accessRevision = jsonLong(account, "accessRevision", jsonLong(account, "gameAccessRevision", -1L));
                long accountRevision = jsonLong(account, "revision", -1L);
                String accessState = jsonText(account, "accessStatus", approved ? "APPROVED" : "PENDING");
                String gameAccessState = jsonText(account, "gameAccessState", accessState);
                String normalizedAccessState = accessState.toUpperCase(Locale.ROOT);
                // Coherent only when accessStatus is one of five known states and gameAccessState
                // names the same state ignoring case. For example, "approved" with "APPROVED"
                // passes, but "APPROVED" with "PENDING" labels the button as incorrect and
                // disables it.
                boolean coherentAccessState = Set.of("APPROVED", "PENDING", "REJECTED", "REVOKED", "LEGACY_REVIEW_REQUIRED")
                        .contains(normalizedAccessState)
                        && normalizedAccessState.equals(gameAccessState.toUpperCase(Locale.ROOT));
                // On the control plane a missing roleState counts as INVALID, so role-dependent
                // actions stay off until the server states validity.
                String roleState = jsonText(account, "roleState", controlPlane ? "INVALID" : "VALID");
                long targetPriority = serverRolePriority(roles, currentRole);
                // A role is valid only if it is marked VALID and also appears in the catalogue
                // with a priority of zero or more.
                boolean validRole = "VALID".equals(roleState) && targetPriority >= 0L;
                // Defaults to true on the control plane, so an account without this field is
                // treated as protected.
                boolean fixedControlIdentity = controlPlane && jsonBoolean(account, "fixedControlIdentity", true);
                // On the control plane protection comes from the catalogue, where a missing role
                // or flag counts as protected; elsewhere only the canonical HEAD_ADMIN role is
                // protected.
                boolean protectedRole = fixedControlIdentity
                        || (controlPlane
                        ? serverRoleProtected(roles, currentRole)
                        : "HEAD_ADMIN".equals(PimmRoles.canonicalRole(currentRole)));

                // Checked in order: full access first, then approved but disabled, then approved
                // but otherwise blocked, then the raw access status.
                String accessDescription = effectiveAccess ? "Игра разрешена"
                        : approved && !enabled ? "Одобрено, но аккаунт отключён"
                        : approved ? "Одобрено, но вход сейчас заблокирован"
                        : "Доступ: " + accessState;
                PimmSurface card = new PimmSurface(PimmSurface.Level.PRIMARY,
                        effectiveAccess ? PimmTheme.SUCCESS : PimmTheme.WARNING);
                card.setLayout(new BorderLayout(10, 8));
                card.setBorder(BorderFactory.createEmptyBorder(13, 15, 13, 15));
                card.setAlignmentX(LEFT_ALIGNMENT);
                card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 125));
                JPanel identity = new JPanel(); identity.setOpaque(false); identity.setLayout(new BoxLayout(identity, BoxLayout.Y_AXIS));
                identity.add(label(username + "  •  " + currentRole, INK, 15, Font.BOLD));
                identity.add(label(accessDescription, effectiveAccess ? new Color(53, 132, 88) : new Color(181, 99, 29), 11, Font.BOLD));
                if (controlPlane && !validRole) identity.add(label("Роль повреждена или отсутствует в серверном каталоге", PimmTheme.ERROR, 10, Font.BOLD));
                card.add(identity, BorderLayout.CENTER);

                JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
                actions.setOpaque(false);
                // The action id must match the one checked against availableActions below, so
                // approved accounts need revoke permission and others need approve permission.
                String accessAction = approved ? "player.game-access.revoke" : "player.game-access.approve";
                String accessLabel = !coherentAccessState ? "НЕКОРРЕКТНО"
                        : approved
                        ? (protectedRole ? "ЗАЩИЩЕНО" : "ОТОЗВАТЬ") : "ОДОБРИТЬ";
                JButton access = approved ? darkButton(accessLabel, 120) : goldButton(accessLabel, 120);
                // Protection blocks only revocation; an unapproved protected account can still be
                // approved.
                boolean canChangeAccess = controlPlane && validRole && coherentAccessState
                        && availableActions.contains(accessAction)
                        && accessRevision >= 0L && (!approved || !protectedRole);
                access.setEnabled(canChangeAccess);
                if (canChangeAccess) {
                    // The decision and revision are captured when the card is built, so a click
                    // sends this snapshot even if the server has changed since.
                    AdminAccessDecision decision = approved
                            ? AdminAccessDecision.REVOKE : AdminAccessDecision.APPROVE;
                    access.addActionListener(event -> changeGameAccess(username, decision, accessRevision, access));
                }
                actions.add(access);
                // Rejection is offered only for unapproved accounts still pending or awaiting
                // legacy review, and never for protected ones.
                if (!approved && validRole && !protectedRole && coherentAccessState
                        && Set.of("PENDING", "LEGACY_REVIEW_REQUIRED").contains(normalizedAccessState)
                        && controlPlane
                        && availableActions.contains("player.game-access.reject")
                        && accessRevision >= 0L) {
                    JButton reject = darkButton("ОТКЛОНИТЬ", 115);
                    reject.addActionListener(event -> changeGameAccess(
                            username, AdminAccessDecision.REJECT, accessRevision, reject));
                    actions.add(reject);
                }
                // Enabling is versioned by accountRevision, not accessRevision, like role changes.
                if (!enabled && controlPlane && validRole && coherentAccessState
                        && availableActions.contains("user.enable")
                        && accountRevision >= 0L) {
                    JButton enable = darkButton("ВКЛЮЧИТЬ", 110);
                    enable.addActionListener(event -> changeAccountEnabled(username, accountRevision, enable));
                    actions.add(enable);
                }
                // The actor may change only roles ranked strictly below their own; an actor at 50
                // cannot touch a target at 50.
                if (controlPlane && validRole && coherentAccessState && !protectedRole
                        && availableActions.contains("role.change") && accountRevision >= 0L
                        && targetPriority < actorPriority) {
                    String[] choices = assignableRoleIds(roles, actorPriority);
                    // With no assignable role, the card is finished here because continue skips
                    // the shared tail below that adds it.
                    if (choices.length == 0) {
                        card.add(actions, BorderLayout.EAST);
                        page.add(card);
                        page.add(Box.createVerticalStrut(9));
                        continue;
                    }
                    JComboBox<String> role = styledCombo(new JComboBox<>(choices));
                    // In a non-editable combo, a current role outside the choices leaves the first
                    // entry selected.
                    role.setSelectedItem(currentRole);
                    role.setPreferredSize(new Dimension(135, 36));
                    actions.add(role);
                    JButton saveRole = darkButton("РОЛЬ", 80);
                    // The chosen role is read at click time, while currentRole and the revision
                    // are the values seen at render.
                    saveRole.addActionListener(event -> changeAccountRole(
                            username, currentRole, String.valueOf(role.getSelectedItem()), accountRevision, saveRole));
                    actions.add(saveRole);
                }
                card.add(actions, BorderLayout.EAST);
                page.add(card);
                page.add(Box.createVerticalStrut(9));
            }
            JButton notices = goldButton("НАСТРОИТЬ УВЕДОМЛЕНИЕ", 235);
            notices.addActionListener(event -> notificationComposer());
            JButton refresh = darkButton("ОБНОВИТЬ", 125);
            refresh.addActionListener(event -> adminAccounts());
            JButton back = darkButton("НАЗАД", 100);
            back.addActionListener(event -> render());
            page.add(actionRow(notices, refresh, back));
            // Replacing body's contents needs revalidate and repaint, or the old page can remain
            // on screen.
            body.removeAll();
            body.add(page, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
            // A non-blank warning replaces the success message for this render.
            if (warning != null && !warning.isBlank()) {
                status.setForeground(PimmTheme.WARNING);
                status.setText(warning);
            } else {
                status.setForeground(GREEN);
                status.setText("Административные данные обновлены.");
            }
        }

        /**
         * Linear scan where the first entry with a matching id wins; -1 means the role is absent
         * or has no priority, which makes it invalid.
         */
        private long serverRolePriority(JsonArray roles, String roleId) {
            for (JsonElement element : roles) {
                if (!element.isJsonObject()) continue;
                JsonObject role = element.getAsJsonObject();
                if (roleId.equals(jsonText(role, "id", ""))) {
                    return jsonLong(role, "priority", -1L);
                }
            }
            return -1L;
        }

        /**
         * Unlike priority lookup, an absent role or missing flag counts as protected, so unknown
         * roles cannot be revoked.
         */
        private boolean serverRoleProtected(JsonArray roles, String roleId) {
            for (JsonElement element : roles) {
                if (!element.isJsonObject()) continue;
                JsonObject role = element.getAsJsonObject();
                if (roleId.equals(jsonText(role, "id", ""))) {
                    return jsonBoolean(role, "protected", true);
                }
            }
            return true;
        }

        /**
         * Keeps catalogue order and only roles flagged assignable, with a non-blank id, ranked
         * strictly below the actor. For an actor at 50, roles at 10 and 49 are listed and a role
         * at 50 is not.
         */
        private String[] assignableRoleIds(JsonArray roles, long actorPriority) {
            List<String> ids = new ArrayList<>();
            for (JsonElement element : roles) {
                if (!element.isJsonObject()) continue;
                JsonObject role = element.getAsJsonObject();
                String id = jsonText(role, "id", "");
                boolean assignable = jsonBoolean(role, "assignable", false);
                long priority = jsonLong(role, "priority", -1L);
                if (assignable && !id.isBlank() && priority >= 0L && priority < actorPriority) {
                    ids.add(id);
                }
            }
            return ids.toArray(new String[0]);
        }

        /**
         * Any deviation from the expected bootstrap shape throws instead of producing partial
         * data, so the caller never renders with an unchecked action set.
         */
        private AdminBootstrapData requireAdminBootstrap(JsonObject bootstrap, Profile actor)
                throws AdminContractException {
            // The bootstrap must declare API version 1, contain account and action fields of the
            // right JSON types, and have dangerousActionsRequireReauth true.
            if (bootstrap == null
                    || jsonLong(bootstrap, "apiVersion", -1L) != 1L
                    || !bootstrap.has("account") || !bootstrap.get("account").isJsonObject()
                    || !bootstrap.has("availableActions") || !bootstrap.get("availableActions").isJsonArray()
                    || !adminBoolean(bootstrap, "dangerousActionsRequireReauth")) {
                throw new AdminContractException("Control Plane вернул несовместимый bootstrap");
            }
            JsonObject account = bootstrap.getAsJsonObject("account");
            String username = adminString(account, "username");
            String role = adminString(account, "role");
            long priority = adminLong(account, "rolePriority");
            // The bootstrap must describe the signed-in profile; usernames are compared ignoring
            // case.
            if (!username.equalsIgnoreCase(actor.username())) {
                throw new AdminContractException("Control Plane вернул bootstrap другого аккаунта");
            }
            LinkedHashSet<String> actions = new LinkedHashSet<>();
            for (JsonElement element : bootstrap.getAsJsonArray("availableActions")) {
                if (!element.isJsonPrimitive()
                        || !element.getAsJsonPrimitive().isString()) {
                    throw new AdminContractException("Control Plane вернул некорректный список действий");
                }
                String action = element.getAsString();
                // Each action must be 2 to 96 characters, starting with a lowercase letter or
                // digit, then lowercase letters, digits, dots or hyphens. "role.change" passes,
                // "Role.change" fails, and a repeated entry fails because add returns false.
                if (!action.matches("[a-z0-9][a-z0-9.-]{1,95}") || !actions.add(action)) {
                    throw new AdminContractException("Control Plane вернул некорректное административное действие");
                }
            }
            if (actions.isEmpty()) {
                throw new AdminContractException("Control Plane не предоставил ни одного административного действия");
            }
            // All five account actions must be granted, even though each card re-checks
            // availableActions before enabling a button.
            java.util.Set<String> requiredAccountActions = java.util.Set.of(
                    "player.game-access.approve", "player.game-access.reject",
                    "player.game-access.revoke", "user.enable", "role.change");
            if (!actions.containsAll(requiredAccountActions)) {
                throw new AdminContractException("Control Plane не предоставил полный набор действий аккаунта");
            }
            // Role and priority come from the account object, and the action set is returned as an
            // immutable copy in server order.
            return new AdminBootstrapData(role, priority, Set.copyOf(actions));
        }

    }

}
