/*
 * Draws one cell of a horizontal strip of equal frames, either one the caller picks or the next in
 * turn through draw, and uses a clip to hide the other cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    public int frameCount;
    private Image image;
    private int width;
    private int height;
    private int frame = 0;
    private int draws = 0;

    /**
     * The image at path holds frames cells of w x h side by side.
     */
    public AnimatedSprite(String path, int frames, int w, int h) {
        image = GameUtils.loadImage(path);
        frameCount = frames;
        width = w;
        height = h;
    }

    /**
     * Leaves the clip on the drawn cell; callers reset it after their sprites.
     */
    public void drawFrame(int index, Graphics g, int x, int y) {
        g.setClip(x, y, width, height);
        // Shifting the strip left by index cells puts that cell under the clip. With index 2 and
        // width 16, the strip is drawn at x - 32.
        g.drawImage(image, x - index * width, y, Graphics.TOP | Graphics.LEFT);
    }

    // Each frame is shown for two draws, then the next one, wrapping.
    public void draw(Graphics g, int x, int y) {
        drawFrame(frame, g, x, y);
        if (++draws % 2 == 0) {
            frame = (frame + 1) % frameCount;
        }
    }
}
