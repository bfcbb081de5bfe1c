import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 240;
    public static Font font;
    public static boolean paused3 = false;
    private static int cachedImageCount = 0;
    private static String[] cachedImageNames = new String[100];
    private static Image[] cachedImages = new Image[100];
    private static int currentTrack = -1;
    public int cameraX2 = 0;
    public int cameraY = 0;
    int moveSpeed = 5;
    public int playerTileX = 0;
    public int frameCount = 0;
    public int loadProgress = 0;
    int entityCount;
    Sprite player = null;
    Sprite[] entities = new Sprite[200];
    TileMap tileMap = null;
    boolean actionTriggered = false;
    boolean leftHeld = false;
    boolean levelFinished = false;
    private int tileSize = 16;
    private int selectedItem = 0;
    private int lastKey = -1;
    iApp app = null;
    private Thread gameThread = null;
    private Sprite activePlayer = null;
    private SpriteView[] effects = null;
    boolean[] buttonStates = {true, true, true, true, true};
    private int cursorPos = 0;
    private int comboDelay = 0;
    private int dragOffset = 0;
    int bonus = 0;
    private int charges = 0;
    private int altSkillCooldown = 0;
    private int cameraX = 0;
    private Layer layer = null;
    private int animDelay = 0;
    private boolean isMoving = false;
    private boolean active = false;
    private Vector eventQueue = null;
    private Vector messageQueue = null;
    private int airTime = 0;
    private int baseSpeed = 0;
    int[] buttonTimers = {0, 0, 0, 0, 0};
    private int jumpSpeed = 2;
    private int gravity = 15;
    private int animFrame = 0;
    private int cameraTargetX = 0;
    private int cameraTargetY = 0;

    private void loadScene() {
        int tileX = StepTable.stepValues[0] / 16;
        int tileY = StepTable.stepValues[1] / 16;
        this.playerTileX = tileX;
        this.frameCount = tileY;
        this.player = new Sprite(0, new Layer("/spr/role.sprite", "/spr/role.png"));
        this.cameraY = 0;
        this.cameraX2 = 0;
        for (int i = 0; i < tileX * this.tileSize + 8; i += this.player.stepX) {
            this.applyMove(0, true, false, false);
        }
        for (int i = 0; i < tileY * this.tileSize + 16; i += this.player.stepY) {
            this.applyMove(1, false, false, true);
        }
        Sprite sprite = this.player;
        Sprite[] spriteArr = this.entities;
        int i = this.entityCount;
        this.entityCount = i + 1;
        spriteArr[i] = sprite;
        this.player.setPose(this.animDelay);
        this.player.initialPose = this.animDelay;
        this.player.stepX = 4;
        this.player.baseStepX = 4;
        this.player.baseStepY = 0;
        this.player.stepY = 3;
        this.player.setSizeForState(0);
        this.player.resetAnimation(0);
        if (this.leftHeld) {
            this.buttonStates[0] = true;
            this.buttonStates[1] = true;
            this.buttonStates[2] = true;
            this.buttonStates[3] = true;
            this.buttonStates[4] = true;
            for (i = 0; i < this.buttonTimers.length; i++) {
                this.buttonTimers[i] = 1;
            }
            this.player.health = 10;
            this.player.mana = 10;
            this.syncPlayerPosition2();
            this.dragOffset = 100;
            this.bonus = 100;
            this.leftHeld = false;
        }
        if (this.levelFinished) {
            this.player.health = this.cursorPos;
            this.player.mana = this.comboDelay;
            this.levelFinished = false;
        }
        this.player.health = this.cursorPos;
        this.player.mana = this.comboDelay;
        for (i = 0; i < this.eventQueue.size(); ++i) {
            Layer layer2;
            Sprite sprite3;
            String string = (String) this.eventQueue.elementAt(i);
            int[] messageQueue = (int[]) this.messageQueue.elementAt(i);
            // Coordinates are stored as two 7-bit halves: (high << 7) + low.
            if (messageQueue[0] == 0) {
                tileX = (messageQueue[1] << 7) + messageQueue[2];
                tileY = (messageQueue[3] << 7) + messageQueue[4];
                int topHeight = messageQueue[5];
                layer2 = new Layer(new StringBuffer().append("/scene/").append(string).append(".sprite").toString(), new StringBuffer().append("/scene/").append(string).append(".png").toString());
                sprite3 = new Sprite(layer2);
                sprite3.x = tileX;
                sprite3.y = tileY;
                sprite3.forcePose(topHeight);
                sprite3.originX0 = sprite3.animation.getOriginX(0);
                sprite3.originY0 = sprite3.animation.getOriginY(0);
                sprite3.width0 = sprite3.animation.getWidth(0);
                sprite3.height0 = sprite3.animation.getHeight(0);
                sprite3.width1 = sprite3.animation.getWidth(1);
                sprite3.height1 = sprite3.animation.getHeight(1);
                sprite3.active = true;
                sprite3.groupId = this.entityCount;
                Sprite[] spriteArr2 = this.entities;
                tileY = this.entityCount;
                this.entityCount = tileY + 1;
                spriteArr2[tileY] = sprite3;
            }
            if (messageQueue[0] == 1) {
                tileX = (messageQueue[1] << 7) + messageQueue[2];
                tileY = (messageQueue[3] << 7) + messageQueue[4];
                this.addSceneObject(string, messageQueue[5], tileX, tileY);
            }
            if (messageQueue[0] == 3) {
                tileX = (messageQueue[1] << 7) + messageQueue[2];
                tileY = (messageQueue[3] << 7) + messageQueue[4];
                int topHeight = messageQueue[5];
                int n2 = messageQueue[7];
                int n3 = (messageQueue[8] << 7) + messageQueue[9];
                int n4 = (messageQueue[10] << 7) + messageQueue[11];
                layer2 = new Layer(new StringBuffer().append("/scene/").append(string).append(".sprite").toString(), new StringBuffer().append("/scene/").append(string).append(".png").toString());
                sprite3 = new Sprite(layer2);
                sprite3.kind = 62;
                sprite3.x = tileX;
                sprite3.y = tileY;
                sprite3.originX0 = sprite3.animation.getOriginX(0);
                sprite3.originY0 = sprite3.animation.getOriginY(0);
                sprite3.width0 = sprite3.animation.getWidth(0);
                sprite3.height0 = sprite3.animation.getHeight(0);
                sprite3.width1 = sprite3.animation.getWidth(1);
                sprite3.height1 = sprite3.animation.getHeight(1);
                sprite3.originX2 = sprite3.animation.getOriginX(2);
                sprite3.originY2 = sprite3.animation.getOriginY(2);
                sprite3.width2 = sprite3.animation.getWidth(2);
                sprite3.height2 = sprite3.animation.getHeight(2);
                sprite3.extra = n2;
                sprite3.targetX = n3;
                sprite3.targetY = n4;
                sprite3.setPose(topHeight);
                sprite3.active = true;
                sprite3.groupId = this.entityCount;
                Sprite[] spriteArr3 = this.entities;
                int n5 = this.entityCount;
                this.entityCount = n5 + 1;
                spriteArr3[n5] = sprite3;
            }
            if (messageQueue[0] != 4) continue;
            tileX = (messageQueue[1] << 7) + messageQueue[2];
            tileY = (messageQueue[3] << 7) + messageQueue[4];
            int topHeight = messageQueue[5];
            int kind = messageQueue[6];
            int n2 = messageQueue[7];
            if (kind < 50) {
                if (kind == 3) {
                    layer2 = new Layer("/spr/enem0.sprite", "/spr/enem0.png");
                } else {
                    layer2 = new Layer(new StringBuffer().append("/spr/").append(string).append(".sprite").toString(), new StringBuffer().append("/spr/").append(string).append(".png").toString());
                }
            } else {
                layer2 = new Layer(new StringBuffer().append("/scene/").append(string).append(".sprite").toString(), new StringBuffer().append("/scene/").append(string).append(".png").toString());
            }
            sprite3 = new Sprite(kind, layer2);
            sprite3.x = tileX;
            sprite3.y = tileY;
            sprite3.spawnX = tileX;
            sprite3.spawnY = tileY;
            sprite3.forcePose(topHeight);
            sprite3.originX0 = sprite3.animation.getOriginX(0);
            sprite3.originY0 = sprite3.animation.getOriginY(0);
            sprite3.width0 = sprite3.animation.getWidth(0);
            sprite3.height0 = sprite3.animation.getHeight(0);
            sprite3.width1 = sprite3.animation.getWidth(1);
            sprite3.height1 = sprite3.animation.getHeight(1);
            sprite3.originX2 = sprite3.animation.getOriginX(2);
            sprite3.originY2 = sprite3.animation.getOriginY(2);
            sprite3.width2 = sprite3.animation.getWidth(2);
            sprite3.height2 = sprite3.animation.getHeight(2);
            if (n2 == 0) {
                sprite3.active = true;
            } else {
                sprite3.active = false;
            }
            sprite3.groupId = this.entityCount;
            Sprite[] spriteArr4 = this.entities;
            int n6 = this.entityCount;
            this.entityCount = n6 + 1;
            spriteArr4[n6] = sprite3;
        }
    }

    private void spawnRocket(int ammoTypeA, int n2, int n3, int pose, boolean bl) {
        Layer layer = new Layer("/spr/rocket.sprite", "/spr/rocket.png");
        Sprite rocket = new Sprite(90, layer);
        rocket.x = n2;
        rocket.y = n3;
        rocket.spawnX = n2;
        rocket.spawnY = n3;
        rocket.stepX = 10;
        rocket.facingRight = bl;
        rocket.forcePose(pose);
        rocket.originX0 = rocket.animation.getOriginX(0);
        rocket.originY0 = rocket.animation.getOriginY(0);
        rocket.width0 = rocket.animation.getWidth(0);
        rocket.height0 = rocket.animation.getHeight(0);
        rocket.width1 = rocket.animation.getWidth(1);
        rocket.height1 = rocket.animation.getHeight(1);
        rocket.originX2 = rocket.animation.getOriginX(2);
        rocket.originY2 = rocket.animation.getOriginY(2);
        rocket.width2 = rocket.animation.getWidth(2);
        rocket.height2 = rocket.animation.getHeight(2);
        rocket.active = true;
        // Reuse the slot of an inactive rocket if there is one.
        boolean bl2 = false;
        for (int i = 0; i < this.entityCount; ++i) {
            Sprite sprite;
            if (this.entities[i].kind != 90 || this.entities[i].active) continue;
            this.entities[i] = rocket;
            sprite = this.entities[i];
            sprite.groupId = this.entityCount;
            bl2 = true;
            break;
        }
        if (!bl2) {
            rocket.groupId = this.entityCount;
            this.entities[this.entityCount++] = rocket;
        }
    }

    private void addSceneObject(String string, int n, int n2, int n3) {
        Layer layer = new Layer(new StringBuffer().append("/scene/").append(string).append(".sprite").toString(), new StringBuffer().append("/scene/").append(string).append(".png").toString());
        SpriteView base = new SpriteView(layer, n);
        base.state = -1;
        base.offsetX = n2;
        base.offsetY = n3;
        base.setPose(n);
        base.active = true;
        Vector vector = new Vector();
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; ++i) {
                vector.addElement(this.effects[i]);
            }
        }
        vector.addElement(base);
        this.effects = new SpriteView[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            this.effects[i] = (SpriteView) vector.elementAt(i);
        }
    }

    public final void syncPlayerPosition() {
        StepTable.stepValues[0] = this.entities[0].x;
        StepTable.stepValues[1] = this.entities[0].y;
        StepTable.stepValues[2] = this.entities[0].depth;
    }

    public final void startLevel(int n, int n2, int n3) {
        this.syncPlayerPosition2();
        this.jumpSpeed = n2;
        this.gravity = n3;
        this.setMapData(n, n2 * this.tileSize, n3 * this.tileSize, 0);
        this.saveProgress();
        this.setState(4);
    }

    public final int refresh() {
        ++this.loadProgress;
        this.repaint();
        this.serviceRepaints();
        return this.loadProgress;
    }

    private static void clearImageCache() {
        cachedImageNames = null;
        cachedImages = null;
        System.gc();
        cachedImageNames = new String[100];
        cachedImages = new Image[100];
        cachedImageCount = 0;
    }

    public static Image loadImage(String string) {
        int n = -1;
        for (int i = 0; i < cachedImageCount; ++i) {
            if (string.compareTo(cachedImageNames[i]) != 0) continue;
            n = i;
            break;
        }
        if (n == -1) {
            cachedImageNames[cachedImageCount] = string;
            cachedImages[cachedImageCount] = Utils.loadImage(string);
            ++cachedImageCount;
            return cachedImages[cachedImageCount - 1];
        }
        return cachedImages[n];
    }

    private void spawnHealthPickup(int pickupType, int x, int y, int animPose) {
        Layer layer = null;
        if (pickupType == SpriteView.MODE_SECOND) {
            layer = new Layer("/spr/addhp.sprite", "/spr/addhp.png");
        }
        SpriteView pickup = new SpriteView(layer, pickupType, 0);
        pickup.offsetX = x;
        pickup.offsetY = y;
        pickup.setPose(animPose);
        pickup.active = true;
        boolean reused = false;
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; ++i) {
                if (this.effects[i].state != pickupType || this.effects[i].active) continue;
                this.effects[i] = pickup;
                reused = true;
                break;
            }
        }
        if (!reused) {
            Vector list = new Vector();
            if (this.effects != null) {
                for (int i = 0; i < this.effects.length; ++i) {
                    list.addElement(this.effects[i]);
                }
            }
            list.addElement(pickup);
            this.effects = new SpriteView[list.size()];
            for (int i = 0; i < list.size(); ++i) {
                this.effects[i] = (SpriteView) list.elementAt(i);
            }
        }
    }

    private void spawnBomb(int n, int n2) {
        Layer layer = new Layer("/spr/bomb.sprite", "/spr/bomb.png");
        SpriteView bomb = new SpriteView(layer, SpriteView.MODE_FIRST, 0);
        bomb.offsetX = n;
        bomb.offsetY = n2;
        bomb.setPose(0);
        bomb.active = true;
        boolean bl = false;
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; ++i) {
                if (this.effects[i].state != SpriteView.MODE_FIRST || this.effects[i].active) continue;
                this.effects[i] = bomb;
                bl = true;
                break;
            }
        }
        if (!bl) {
            Vector vector = new Vector();
            if (this.effects != null) {
                for (int i = 0; i < this.effects.length; ++i) {
                    vector.addElement(this.effects[i]);
                }
            }
            vector.addElement(bomb);
            this.effects = new SpriteView[vector.size()];
            for (int i = 0; i < vector.size(); ++i) {
                this.effects[i] = (SpriteView) vector.elementAt(i);
            }
        }
    }

    private void spawnProjectile(int n, int projectileY, int projectileType) {
        SpriteView projectile = new SpriteView(this.layer, 0, 0);
        projectile.offsetX = n;
        projectile.offsetY = projectileY;
        projectile.setPose(0);
        projectile.active = true;
        boolean bl = false;
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; ++i) {
                if (this.effects[i].state != 0 || this.effects[i].active) continue;
                this.effects[i] = projectile;
                bl = true;
                break;
            }
        }
        if (!bl) {
            Vector vector = new Vector();
            if (this.effects != null) {
                for (int i = 0; i < this.effects.length; ++i) {
                    vector.addElement(this.effects[i]);
                }
            }
            vector.addElement(projectile);
            this.effects = new SpriteView[vector.size()];
            for (int i = 0; i < vector.size(); ++i) {
                this.effects[i] = (SpriteView) vector.elementAt(i);
            }
        }
        if (projectileType == 0) {
            this.dragOffset += 5;
            if (this.dragOffset > 300) {
                this.dragOffset = 300;
            }
        }
        if (projectileType == 1) {
            this.player.turning = false;
            this.player.jumping = false;
            this.actionTriggered = false;
            this.charges = 0;
            this.altSkillCooldown = 0;
            this.player.stepX = this.player.baseStepX;
            this.player.stepY = this.player.baseStepY;
        }
    }

    public final void scrollSmooth(int amountX, int amountY) {
        for (int i = 0; i < amountX; i += this.player.stepX) {
            this.applyMove(0, true, false, false);
        }
        for (int i = 0; i < amountY; i += this.player.stepX) {
            this.applyMove(1, false, false, true);
        }
    }

    public final void scrollExact(int amountX, int amountY) {
        for (int i = 0; i < amountX; ++i) {
            this.applyMove(0, true, false, false);
        }
        for (int i = 0; i < amountY; ++i) {
            this.applyMove(1, false, false, true);
        }
    }

    private boolean canStepOnGround(Sprite sprite, int direction) {
        int footLeftX = sprite.x - (sprite.width0 >> 1);
        int footY = sprite.y;
        int targetX = sprite.facingRight ? (footLeftX + sprite.stepX) : (footLeftX - sprite.stepX);
        if (targetX < 0 || targetX + sprite.width0 >= this.tileMap.mapWidth * this.tileSize || footY >= this.tileMap.mapHeight * this.tileSize) {
            return false;
        }
        if (sprite.facingRight) {
            if (!canStandAt((targetX + sprite.width0), footY - 4, true) || !canStandAt((targetX + sprite.width0), footY - sprite.height0 - 4, true)) {
                return false;
            }
        } else if (!canStandAt(targetX, footY - 4, true) || !canStandAt(targetX, footY - sprite.height0 - 4, true)) {
            return false;
        }
        return true;
    }

    private boolean checkEnemyHits(Sprite sprite) {
        int footLeftX = sprite.x - (sprite.width0 >> 1);
        int footY = sprite.y;
        int targetX = sprite.facingRight ? (footLeftX + sprite.stepX) : (footLeftX - sprite.stepX);
        if (targetX < 0 || targetX + sprite.width0 >= this.tileMap.mapWidth * this.tileSize || footY >= this.tileMap.mapHeight * this.tileSize) {
            return false;
        }
        if (sprite.facingRight) {
            if (!this.isEmptyTile((targetX), footY - 2, false) || !this.isEmptyTile((targetX), footY - sprite.height0 + 2, false)) {
                return false;
            }
        } else if (!this.isEmptyTile(targetX, footY - 2, false) || !this.isEmptyTile(targetX, footY - sprite.height0 + 2, false)) {
            return false;
        }
        for (int i = 0; i < this.entityCount; ++i) {
            if (!this.entities[i].active || !this.isVisible(this.entities[i])) continue;
            int distX = Math.abs(this.entities[i].x - sprite.x) / this.tileSize;
            int distY = Math.abs(this.entities[i].y - sprite.y) / this.tileSize;
            this.entities[i].blocked = true;
            if (this.entities[i].kind <= 0 || this.entities[i].kind == 51 || this.entities[i].kind == 54 || this.entities[i].kind == 55 || this.entities[i].groupId == sprite.groupId || distX >= 20 || distY >= 20) continue;
            if (this.entities[i].overlapsFrame(sprite, 0)) {
                this.entities[i].blocked = false;
            }
            if (this.entities[i].blocked) continue;
            if (sprite.kind == 90) {
                if (this.entities[i].canHit && (this.entities[i].kind == 1 || this.entities[i].kind == 44 || this.entities[i].kind == 3 || this.entities[i].kind == 4 || this.entities[i].kind == 5)) {
                    this.entities[i].canHit = false;
                    if (this.entities[i].health > 0) {
                        this.entities[i].hitFlag = true;
                        this.entities[i].hitTimer = 5;
                        this.setFacing(this.entities[i]);
                        if (this.entities[i].facingRight) {
                            this.entities[i].setPose(9);
                        }
                        if (!this.entities[i].facingRight) {
                            this.entities[i].setPose(8);
                        }
                        ++this.entities[i].hitCount;
                        this.entities[i].health -= 5;
                        this.spawnBomb(this.entities[i].x, sprite.y);
                        sprite.active = false;
                    }
                    if (this.entities[i].health <= 0) {
                        this.entities[i].hitFlag = true;
                        this.entities[i].hitTimer = 0;
                        this.setFacing(this.entities[i]);
                        if (this.entities[i].facingRight) {
                            this.entities[i].setPose(9);
                        }
                        if (!this.entities[i].facingRight) {
                            this.entities[i].setPose(8);
                        }
                        this.entities[i].hitCount = 0;
                    }
                }
                if ((this.entities[i].kind == 10 || this.entities[i].kind == 11 || this.entities[i].kind == 12 || this.entities[i].kind == 13) && this.entities[i].canHit) {
                    this.entities[i].canHit = false;
                    if (!this.entities[i].dead && this.entities[i].health > 0) {
                        this.entities[i].hitFlag = true;
                        this.entities[i].hitTimer = 5;
                        this.setFacing(this.entities[i]);
                        if (this.entities[i].facingRight) {
                            this.entities[i].setPose(7);
                        }
                        if (!this.entities[i].facingRight) {
                            this.entities[i].setPose(6);
                        }
                        ++this.entities[i].hitCount;
                        this.entities[i].health -= 5;
                        this.spawnBomb(this.entities[i].x, sprite.y);
                        sprite.active = false;
                    }
                    if (this.entities[i].health <= 0) {
                        this.entities[i].hitFlag = true;
                        this.entities[i].hitTimer = 0;
                        this.setFacing(this.entities[i]);
                        if (this.entities[i].facingRight) {
                            this.entities[i].setPose(9);
                        }
                        if (!this.entities[i].facingRight) {
                            this.entities[i].setPose(8);
                        }
                        this.entities[i].hitCount = 0;
                    }
                }
                if (this.entities[i].kind == 53 || this.entities[i].kind == 57 || this.entities[i].kind == 56 || this.entities[i].kind == 63 || this.entities[i].kind == 60 || this.entities[i].kind == 63) {
                    this.entities[i].health -= 10;
                    sprite.active = false;
                    this.spawnBomb(sprite.x, sprite.y);
                }
                if (this.entities[i].kind == 52 || this.entities[i].kind == 59) {
                    sprite.active = false;
                    this.spawnBomb(sprite.x, sprite.y);
                    continue;
                }
                return true;
            }
            if (sprite.kind != 91) continue;
            if (this.entities[i].canHit && (this.entities[i].kind == 1 || this.entities[i].kind == 44 || this.entities[i].kind == 3 || this.entities[i].kind == 4 || this.entities[i].kind == 5)) {
                this.entities[i].canHit = false;
                if (this.entities[i].health > 0) {
                    this.entities[i].hitFlag = true;
                    this.entities[i].hitTimer = 5;
                    this.setFacing(this.entities[i]);
                    if (this.entities[i].facingRight) {
                        this.entities[i].setPose(9);
                    }
                    if (!this.entities[i].facingRight) {
                        this.entities[i].setPose(8);
                    }
                    ++this.entities[i].hitCount;
                    this.entities[i].health -= 2;
                    this.spawnProjectile(this.entities[i].x, sprite.y - sprite.height0 / 2, 0);
                }
                if (this.entities[i].health <= 0) {
                    this.entities[i].hitFlag = true;
                    this.entities[i].hitTimer = 0;
                    this.setFacing(this.entities[i]);
                    if (this.entities[i].facingRight) {
                        this.entities[i].setPose(9);
                    }
                    if (!this.entities[i].facingRight) {
                        this.entities[i].setPose(8);
                    }
                    this.entities[i].hitCount = 0;
                }
            }
            if (this.entities[i].kind == 52) {
                sprite.active = false;
                this.spawnProjectile(this.entities[i].x, sprite.y - sprite.height0 / 2, 0);
                continue;
            }
            return true;
        }
        return true;
    }

}
