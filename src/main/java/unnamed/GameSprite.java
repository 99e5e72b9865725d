package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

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

    private GameSprite(Image image, int i, int i2) throws Exception {
        this.type = (byte) 0;
        this.cols = 1;
        this.rows = 1;
        this.mirrored = false;
        if (i <= 0 || i2 <= 0) {
            this.type = (byte) 0;
            this.image = image;
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
            return;
        }
        this.cols = i;
        this.rows = i2;
        this.width = image.getWidth() / this.cols;
        this.height = image.getHeight() / this.rows;
        this.sprite = new Sprite(image, this.width, this.height);
        this.type = (byte) 1;
    }

    public static final GameSprite fromBytes(byte[] data) {
        return create(data, 0, 0);
    }

    public static final GameSprite create(byte[] data, int i, int i2) {
        GameSprite gameSprite = null;
        try {
            gameSprite = new GameSprite(Image.createImage(data, 0, data.length), i, i2);
        } catch (Exception e) {
        }
        return gameSprite;
    }

    public static final void setClipBounds(int i, int i2) {
        clipWidth = i;
        clipHeight = i2;
    }

    public final void draw(Graphics graphics) {
        if (this.type == 1) {
            this.sprite.paint(graphics);
        } else {
            graphics.drawImage(this.image, this.x, this.y, 20);
        }
    }

    public final void drawClipped(Graphics graphics, int i, int i2, int i3, int i4) {
        int i5 = i3;
        if (this.x + i3 > clipWidth) {
            i5 = clipWidth - this.x;
        }
        graphics.setClip(this.x, this.y, i5, i4);
        if (this.type == 0) {
            graphics.drawImage(this.image, this.x - i, this.y - i2, 20);
        } else {
            if (this.mirrored) {
                ((Layer) this.sprite).setPosition(((this.x - ((Layer) this.sprite).getWidth()) + i) + i3, this.y - i2);
            } else {
                ((Layer) this.sprite).setPosition(this.x - i, this.y - i2);
            }
            this.sprite.paint(graphics);
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    public final int getFrameCount() {
        return this.cols * this.rows;
    }

    public final void nextFrame() {
        setFrame((this.frame + getFrameCount() + 1) % getFrameCount());
    }

    public final void setFrame(int i) {
        if (this.type == 1) {
            this.frame = i;
            this.sprite.setFrame(i);
        }
    }

    public final void setMirrored(boolean z) {
        this.mirrored = z;
        if (this.type == 1) {
            this.sprite.setTransform(this.mirrored ? 2 : 0);
        }
    }

    public final void setPosition2(int i, int i2) {
        this.x = i;
        this.y = i2;
        if (this.type == 1) {
            ((Layer) this.sprite).setPosition(i, i2);
        }
    }

    public final void dispose() {
        this.image = null;
        this.sprite = null;
    }
}
