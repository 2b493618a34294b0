/** Centre and top of the proximity meter. */
interface Hud {
    /**
     * Both values are pixels from the screen's top-left corner.
     */
    int barX = 120;
    int barY = 50;
}
