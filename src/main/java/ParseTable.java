/**
 * Dialog rows numbered after ParseTable2.table and before SpriteTable.entries2; each row is a
 * list of five-short records like those of SpriteTable.entries2.
 */
public interface ParseTable {

    /**
     * Holds no rows, so it takes up no ids between the tables around it.
     */
    public static short entries[][] = {
    };

}
