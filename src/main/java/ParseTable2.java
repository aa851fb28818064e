/**
 * Dialog rows numbered first (ids from 0), ahead of ParseTable.entries and SpriteTable.entries2;
 * each row is a list of five-short records like those of SpriteTable.entries2.
 */
public interface ParseTable2 {

    /**
     * Row 0 has ten shorts, so two records; row 1 has one record.
     */
    public static short table[][] = {
        {0, 1, 40, 1, 95, -1, -1, 41, -1, -1},
        {1025, 3, 42, 2, 96}
    };

}
