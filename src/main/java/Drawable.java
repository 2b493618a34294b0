/** Speeds, in fixed-point units per 1024 ms. */
interface Drawable {
    /** Credits scroll. */
    int creditsScrollSpeed = 20 << 8;
    /** Camera, on foot and in a vehicle. */
    int CAMERA_SPEED = 160 << 8;
    /**
     * 240 << 8 is 61440 units, which is 240 pixels per 1024 ms at 256 units a pixel.
     */
    int CAMERA_SPEED_VEHICLE = 240 << 8;
}
