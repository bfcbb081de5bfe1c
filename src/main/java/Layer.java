/*
 * Loads an animation table from a binary resource plus one PNG, then draws regions of that PNG for
 * the current animation and frame. A copy made from another Layer reuses the same arrays and
 * image, but its animation, frame, finished flag and position start at their defaults. Callers
 * pick an animation with setAnimation, step it with nextFrame and read finished to learn that it
 * wrapped. Out-of-range indices fall back to animation 0, frame 0 or a zero rect instead of
 * throwing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Layer - анимация игры: таблица кадров из файла .sprite и одна картинка PNG.
// Копии (new Layer(src)) делят таблицу и картинку, но у каждой своё воспроизведение.
public final class Layer {

    // [анимация][кадр] = {srcX, srcY, srcW, srcH, offX, offY, transform}
    private short[][][] parts;
    // [анимация][кадр][прямоугольник] = {x, y, w, h}
    private short[][][][] rects;
    private Image image;

    int animationIndex;
    int frame;
    boolean finished;
    private int posX;
    private int posY;

    public Layer(String spritePath, String pngPath) {
        load(spritePath);
        image = GameCanvas.loadImage(pngPath);
    }

    public Layer(Layer src) {
        if (src == null) {
            load(null);
        } else {
            parts = src.parts;
            rects = src.rects;
            image = src.image;
        }
    }

    /**
     * Layout, read big-endian: a short animation count; per animation, a short frame count; per
     * frame, six shorts, an unsigned byte transform, an unsigned byte rect count and then four
     * shorts per rect.
     */
    private void load(String path) {
        try {
            InputStream is = iApp.instance.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readShort();
            short[][][] loadedParts = new short[count][][];
            short[][][][] loadedRects = new short[count][][][];
            for (int a = 0; a < count; a++) {
                int frames = dis.readShort();
                loadedParts[a] = new short[frames][7];
                loadedRects[a] = new short[frames][][];
                for (int f = 0; f < frames; f++) {
                    for (int i = 0; i < 6; i++) {
                        loadedParts[a][f][i] = dis.readShort();
                    }
                    loadedParts[a][f][6] = (short) dis.readUnsignedByte();
                    loadedRects[a][f] = new short[dis.readUnsignedByte()][4];
                    for (int k = 0; k < loadedRects[a][f].length; k++) {
                        for (int i = 0; i < 4; i++) {
                            loadedRects[a][f][k][i] = dis.readShort();
                        }
                    }
                }
            }
            dis.close();
            parts = loadedParts;
            rects = loadedRects;
        } catch (Exception e) {
            // Any failure, including a missing resource (a null stream makes the first read
            // throw), leaves one animation with one all-zero frame and no rects; the fields are
            // set only after a full read, so no half-filled table survives.
            parts = new short[][][] {{new short[7]}};
            rects = new short[][][][] {{new short[0][]}};
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setAnimation(int a) {
        animationIndex = a;
        frame = 0;
        finished = false;
    }

    public final void setFrame(int f) {
        frame = f;
        finished = false;
    }

    private int anim() {
        return animationIndex >= 0 && animationIndex < parts.length ? animationIndex : 0;
    }

    private int frameOf(int a) {
        return frame >= 0 && frame < parts[a].length ? frame : 0;
    }

    /**
     * Wraps and flags the end: with 4 frames, frame 3 becomes 0 and finished turns true, staying
     * true until setAnimation or setFrame clears it.
     */
    public final void nextFrame() {
        frame++;
        if (frame >= parts[anim()].length) {
            frame = 0;
            finished = true;
        }
    }

    private int rect(int r, int i) {
        int a = anim();
        short[][] list = rects[a][frameOf(a)];
        return r >= 0 && r < list.length ? list[r][i] : 0;
    }

    public final int getFrameX(int r) {
        return rect(r, 0);
    }

    public final int getFrameY(int r) {
        return rect(r, 1);
    }

    public final int getFrameWidth(int r) {
        return rect(r, 2);
    }

    public final int getFrameHeight(int r) {
        return rect(r, 3);
    }

    public final void draw(Graphics g, int x, int y) {
        int a = anim();
        drawPart(g, parts[a][frameOf(a)], x + posX, y + posY);
    }

    /**
     * Draws frame 0 of animation a at exactly (x, y), ignoring setPosition; an out-of-range a
     * draws nothing rather than animation 0.
     */
    public final void drawSkill(int a, Graphics g, int x, int y) {
        if (a >= 0 && a < parts.length) {
            drawPart(g, parts[a][0], x, y);
        }
    }

    private void drawPart(Graphics g, short[] p, int x, int y) {
        // drawRegion throws IllegalArgumentException for a source region outside the image, so
        // such parts and zero-sized ones are skipped.
        if (image == null || p[2] <= 0 || p[3] <= 0 || p[0] < 0 || p[1] < 0
                || p[0] + p[2] > image.getWidth() || p[1] + p[3] > image.getHeight()) {
            return;
        }
        g.drawRegion(image, p[0], p[1], p[2], p[3], p[6], x + p[4], y + p[5], Graphics.TOP | Graphics.LEFT);
        Utils.resetClip(g);
    }
}
