/**
 * The starting stock of levels 0..9 when replayed from the level list: counts of items 2, 8 and
 * 11, and ammunition of item 10.
 */
interface LevelTable {
    /**
     * Row i is level i, with columns in the order given above. For example, level 3 starts with 2
     * of item 2, 3 of item 8, 1 of item 11 and 200 rounds of item 10.
     */
    int[][] startingStock = {
        {1, 0, 0, 0}, {1, 2, 0, 0}, {2, 2, 0, 200}, {2, 3, 1, 200}, {2, 3, 1, 400},
        {3, 4, 2, 400}, {3, 4, 2, 600}, {3, 5, 3, 600}, {4, 5, 3, 800}, {4, 6, 4, 800}
    };
}
