/*
 * Wraps its own Layer for a simple animated object drawn at offsetX and offsetY plus a camera
 * offset; update advances the frame only while active is true.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteView {

    int offsetX;
    int offsetY;
    int cellCount;
    int state;
    boolean active;
    Layer sprite;
    static int MODE_NONE = 0;
    static int MODE_FIRST = 1;
    static int MODE_SECOND = 2;

    /**
     * Starts on animation cellIndex; cellCount stores the width the Layer reports for frame
     * rectangle 0.
     */
    public SpriteView(Layer img, int cellIndex) {
        state = 0;
        sprite = new Layer(img);
        sprite.setPosition(0, 0);
        sprite.setAnimation(cellIndex);
        sprite.setFrame(0);
        cellCount = sprite.getFrameWidth(0);
        active = true;
    }

    /**
     * Here cellIndex is stored in state and the animation starts at 0.
     */
    public SpriteView(Layer img, int cellIndex, int mode) {
        state = cellIndex;
        sprite = new Layer(img);
        sprite.setPosition(0, 0);
        sprite.setAnimation(0);
        sprite.setFrame(0);
        cellCount = sprite.getFrameWidth(0);
        active = true;
    }

    public final void update() {
        if (active) {
            sprite.nextFrame();
        }
    }

    /**
     * Switches and rewinds only when animationIndex differs from the requested pose.
     */
    public final void setPose(int pose) {
        if (sprite.animationIndex != pose) {
            sprite.setAnimation(pose);
            sprite.setFrame(0);
        }
    }

    public final void draw(Graphics g, int camX, int camY) {
        if (active) {
            sprite.draw(g, offsetX + camX, offsetY + camY);
        }
    }
}
