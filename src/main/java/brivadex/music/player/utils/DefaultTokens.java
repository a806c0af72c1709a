/*
 * Supplies default tokens as text in JSON array form.
 */
package brivadex.music.player.utils;

public class DefaultTokens {
    /**
     * Public, static and not final, so any code can reassign it.
     */
    public static String tokens="[\"YOUR_ACCESS_TOKEN\"]";
}
