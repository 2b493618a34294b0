/** y of the blinking prompt on the title screen. */
interface ScreenLayout {
    /**
     * Pixels counted down from the screen's top edge.
     */
    int promptY = 290;
}
