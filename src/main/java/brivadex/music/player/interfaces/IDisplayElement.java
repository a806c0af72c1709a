/*
 * Declares one no-argument callback that has no return value.
 */
package brivadex.music.player.interfaces;

public interface IDisplayElement {
    void displayElement();
}
