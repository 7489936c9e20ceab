import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Frames of equal width side by side in one strip image. */
public final class SpriteSheet {
    Image image;
    int frameCount;
    int frameWidth;
    int frameHeight;
    /** Where a frame is anchored at the point it is drawn at (0 is TOP | LEFT). */
    int anchor;

    public SpriteSheet(Image image, int frameCount, int anchor) {
        this.image = image;
        this.frameCount = frameCount;
        this.anchor = anchor;
        // Integer division: 100 px in 3 frames gives 33 px each, and the last column goes unused.
        // frameCount 0 throws ArithmeticException.
        frameWidth = image.getWidth() / frameCount;
        frameHeight = image.getHeight();
    }

    /** Draws one frame at (x, y), turned by a {@code Sprite.TRANS_*} transform (0: as it is). */
    public void draw(Graphics g, int x, int y, int frame, int transform) {
        // frame must be 0 to frameCount - 1; a region outside the image makes drawRegion throw.
        g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, transform, x, y, anchor);
    }
}
