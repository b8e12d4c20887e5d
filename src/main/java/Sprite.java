/**
 * Base of the game's drawable shapes: hit boxes (Hitbox) and part-set sprites (Sprite2).
 */
public abstract class Sprite {
}
