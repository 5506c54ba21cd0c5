/*
 * Enumerates the personality traits a character can express.
 */
package pimm.launcher.ui.characters;

public enum CharacterBehavior {
    NEUTRAL,
    TALKATIVE,
    ENERGETIC,
    LAZY,
    CURIOUS,
    SARCASTIC
}
