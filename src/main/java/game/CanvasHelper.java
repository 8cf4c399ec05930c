/*
 * Its constructor takes a GameCanvas and does nothing with it.
 */
package game;

final class CanvasHelper {
    public CanvasHelper(GameCanvas gc){
    }
}
