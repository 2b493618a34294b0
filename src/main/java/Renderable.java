/** Screen positions of the menus and panels, in pixels, and slide speeds. */
interface Renderable {
    int centerX = 120;
    int soundTitleY = 230;
    /** Wrap width and x of the level description text. */
    int descriptionWrapWidth = 190;
    int descriptionX = 30;
    /** Top-left of the medal icons on the stats panel. */
    int slotX = 48;
    int slotY = 205;
    int DIALOG_X = 15;
    /**
     * The pause and sound menus start at the same y.
     */
    int pauseMenuY = 276;
    int soundMenuY = 276;
    /** Help text: wrap width, vertical centre, page counter. */
    int wrapWidth = 180;
    int rowY = 200;
    int counterY = 270;
    /** x of the right arrow on the character select screen. */
    int rightArrowX = 227;
    /** Slide speed in fixed-point units per 1024 ms, and the preview's slide distance. */
    int scrollSpeed = 340 << 8;
    int scrollLimit = 85 << 8;
}
