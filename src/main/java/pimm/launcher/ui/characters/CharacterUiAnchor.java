/*
 * Names launcher UI elements a scene can target; scenes without a target are normalized to NONE.
 */
package pimm.launcher.ui.characters;

/**
 * Launcher UI anchor identifiers used by scenes.
 *
 * {@code NONE} does not select an anchor.
 */
public enum CharacterUiAnchor {
    NONE,
    PLAY_BUTTON,
    SETTINGS_BUTTON,
    NEWS_BUTTON,
    MAP_BUTTON,
    MANUAL_BUTTON,
    ACCOUNT_BUTTON,
    SERVER_STATUS,
    UPDATE_PROGRESS
}
