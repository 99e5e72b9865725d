package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wraps either a plain Image (type 0) or a framed Sprite (type 1). Frame and mirror setters only
 * reach the Sprite, so on type 0 they have no visible effect.
 */
public final class GameSprite {
    private byte type;
    public int x;
    public int y;
    public int width;
    public int height;
    private int cols;
    private int rows;
    public int frame;
    private boolean mirrored;
    private static int clipWidth;
    private static int clipHeight;
    private Image image;
    private Sprite sprite;

    /**
     * A non-positive cols or rows gives a plain image at full size. Otherwise each frame is the
     * image size divided by cols and rows, rounded down: a 120x80 sheet split 3x2 gives 40x40
     * frames.
     */
    private GameSprite(Image image, int cols, int rows) throws Exception {
        this.type = 0;
        this.cols = 1;
        this.rows = 1;
        this.mirrored = false;
        if (cols <= 0 || rows <= 0) {
            this.type = 0;
            this.image = image;
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
            return;
        }
        this.cols = cols;
        this.rows = rows;
        this.width = image.getWidth() / this.cols;
        this.height = image.getHeight() / this.rows;
        this.sprite = new Sprite(image, this.width, this.height);
        this.type = 1;
    }

    public static final GameSprite fromBytes(byte[] data) {
        return create(data, 0, 0);
    }

    /**
     * Returns null when the bytes do not decode or data is null, so callers have to check.
     */
    public static final GameSprite create(byte[] data, int cols, int rows) {
        GameSprite gameSprite = null;
        try {
            gameSprite = new GameSprite(Image.createImage(data, 0, data.length), cols, rows);
        } catch (Exception e) {
        }
        return gameSprite;
    }

    public static final void setClipBounds(int width, int height) {
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Type 1 paints at the Sprite's own position, which only setPosition updates. Writing the
     * public x and y alone does not move it.
     */
    public final void draw(Graphics graphics) {
        if (this.type == 1) {
            this.sprite.paint(graphics);
        } else {
            graphics.drawImage(this.image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * setClipBounds must have run first. The clip is reset to (0, 0, clipWidth, clipHeight) at the
     * end, and both values start at 0.
     */
    public final void drawClipped(Graphics graphics, int srcX, int srcY, int width, int height) {
        int clippedWidth = width;
        if (this.x + width > clipWidth) {
            clippedWidth = clipWidth - this.x;
        }
        graphics.setClip(this.x, this.y, clippedWidth, height);
        if (this.type == 0) {
            graphics.drawImage(this.image, this.x - srcX, this.y - srcY, Graphics.TOP | Graphics.LEFT);
        } else {
            if (this.mirrored) {
                // Shifts a mirrored frame so the window still shows source columns
                // srcX..srcX+width, flipped. With a frame 40 wide, srcX 10, width 20 and x 100,
                // the position is 90: the frame spans 90..130 and the clip shows 100..120.
                this.sprite.setPosition(((this.x - this.sprite.getWidth()) + srcX) + width, this.y - srcY);
            } else {
                this.sprite.setPosition(this.x - srcX, this.y - srcY);
            }
            this.sprite.paint(graphics);
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    public final int getFrameCount() {
        return this.cols * this.rows;
    }

    public final void nextFrame() {
        // Adding the frame count keeps the sum positive. With 12 frames, frame 11 goes to
        // (11+12+1)%12 = 0.
        setFrame((this.frame + getFrameCount() + 1) % getFrameCount());
    }

    public final void setFrame(int frame) {
        if (this.type == 1) {
            this.frame = frame;
            this.sprite.setFrame(frame);
        }
    }

    public final void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
        if (this.type == 1) {
            this.sprite.setTransform(this.mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        if (this.type == 1) {
            this.sprite.setPosition(x, y);
        }
    }

    /**
     * Do not draw after this call, because the image and Sprite are gone.
     */
    public final void dispose() {
        this.image = null;
        this.sprite = null;
    }
}
