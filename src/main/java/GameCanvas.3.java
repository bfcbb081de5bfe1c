import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth = 240;

    public int cameraY = 0;
    int moveSpeed = 5;

    Sprite player = null;

    static int mapPixelWidth = 160;

    /**
     * Fills rows with a single translucent colour, one line at a time.
     */
    public static final void fillGradientRect(Graphics g, int color, int x, int y, int width, int height) {
        int[] array = new int[width << 2];
        for (int i = 0; i < width; i++) {
            int argb = color | 128 - (-127 + mapPixelWidth) << 24;
            array[i] = argb;
            array[i] = argb;
            array[i] = argb;
            array[i] = argb;
        }

        for (int i = 0; i < height; i++) {
            g.drawRGB(array, 0, width, 0, i, width, (height - i) > 1 ? 1 : (height - i), true);
        }
    }

    public static void drawClippingRegion(Graphics g, Image img, int x, int y, int X, int Y, int W, int H, int dir) {
        g.setClip(x, y, 13, 11);
        g.drawImage(img, x - W, y, 20);
    }

    /**
     * Check if the player sprite hits the enemy sprite and apply the hit.
     */
    private void checkHit(Sprite enemySprite) {
        if (enemySprite.hitPending && this.player.facingRight
                && this.player.collidesAt(
                        enemySprite.x - enemySprite.width / 2,
                        enemySprite.y - enemySprite.height, enemySprite, 2)
                || enemySprite.hitPending && !this.player.facingRight
                && this.player.collidesAt(
                        enemySprite.x - enemySprite.width / 2,
                        enemySprite.y - enemySprite.height, enemySprite, 3)) {
            enemySprite.hitPending = false;

            if (enemySprite.charges > 0) {
                int myID = this.player.tileId;
                if (myID == 81
                        || myID == 80
                        || myID == 82
                        || myID == 83
                        || myID == 85
                        || myID == 84
                        || myID == 87
                        || myID == 86
                        || myID == 31
                        || myID == 32
                        || myID == 35
                        || myID == 36
                        || myID == 51
                        || myID == 52) {
                    enemySprite.hitFlag = true;

                    enemySprite.fallSpeed = 5;
                    setFacing(enemySprite);
                    if (enemySprite.facingRight) {
                        enemySprite.setPose(7);
                    } else {
                        enemySprite.setPose(6);
                    }

                    enemySprite.animFrame++;

                    enemySprite.charges--;
                    if (this.player.tileId != 31 && this.player.tileId != 32) {
                        boolean facing = this.player.facingRight;
                        spawnProjectile(
                                enemySprite.x,
                                this.player.y + this.player.footOffset
                                        + this.player.frameHeight / 2, 0);
                    } else {
                        if (this.player.facingRight) {

                            spawnProjectile(
                                    enemySprite.x,
                                    this.player.y + this.player.footOffset
                                            + this.player.frameHeight, 0);
                        } else {

                            spawnProjectile(
                                    enemySprite.x,
                                    this.player.y + this.player.footOffset
                                            + this.player.frameHeight, 0);
                        }
                    }
                }

                if (enemySprite.charges <= 0) {
                    enemySprite.hitFlag = true;

                    enemySprite.fallSpeed = 0;
                    setFacing(enemySprite);
                    if (enemySprite.facingRight) {
                        enemySprite.setPose(9);
                    }
                    if (!enemySprite.facingRight) {
                        enemySprite.setPose(8);
                    }

                    enemySprite.animFrame = 0;
                }
            }
        }
    }
}
