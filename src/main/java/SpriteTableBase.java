/**
 * Base of the dialog table SpriteTable.
 */
public interface SpriteTableBase {
}
