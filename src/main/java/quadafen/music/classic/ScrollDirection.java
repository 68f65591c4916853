/*
 * Three scroll states with ordinals NONE 0, DOWN 1 and UP 2.
 */
package quadafen.music.classic;

public enum ScrollDirection {
    NONE,
    DOWN,
    UP;
}
