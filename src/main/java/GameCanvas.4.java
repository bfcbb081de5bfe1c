import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static int screenW = 240;
    public int cameraX2 = 0;
    public int cameraY = 0;
    private int tileSize = 16;
    public static boolean paused = false;
    public int frameCounter = 0;
    public boolean paused2 = false;
    public int loadProgress = 0;
    public static Font font;
    private int lastKey = -1;
    static int currentCommand = -1;
    private static int frameDelay = 50;
    iApp apphandler = null;
    private Thread gameThread = null;
    public static boolean soundOn = false;
    public static boolean paused3 = false;
    public static boolean ductKey = false;
    public static boolean debugMode = false;
    public static boolean dead = false;
    public static boolean gameOver = false;
    public static boolean downKey = false;
    private static boolean anyKeyHeld = false;
    private static boolean confirmHeld = false;
    private static boolean key1Held = false;
    private static boolean debugMode2 = false;
    private static boolean isReleased = false;
    private static boolean initialized = false;
    int objectCount;
    Actor player = null;
    private Actor plr = null;
    Actor[] objs = new Actor[200];
    boolean[] buttonStates = new boolean[]{true, true, true, true, true};
    boolean flashing = false;
    private int cursorPos = 0;
    private int comboDelay = 0;
    private int dragOffset = 0;
    private static int cellSize = 16;
    private int charges = 0;
    private int energy = 0;
    boolean actionTriggered = false;
    private int cameraX = 0;
    int animFrame2 = 0;
    private AnimatedEffect dialogBox = null;
    private int animDelay = 0;
    private boolean isMoving = false;
    private boolean facingRight = false;
    int deathTimer = 0;
    private int airTime = 0;
    private int baseSpeed = 0;
    static boolean bossLevel = false;
    public boolean cutsceneActive = false;
    public boolean drawOverlay = false;
    private int jumpSpeed = 2;
    private int attackCooldown = 0;
    private static int currentTrack = -1;
    private boolean bonusSpawned = false;

    private void updatePlayer() {
        if (soundOn) {
            this.clearKeyStates();
        }
        if (paused3) {
            this.clearKeyStates();
            this.setCommand(19);
        }
        // scroll the camera when the player comes near the edge he is facing
        if (this.player.facingRight && !this.isMoveAllowed(0, !this.player.facingRight, this.player.jumping, this.player.falling, this.player.x + this.cameraX2 + 60, this.player.y + this.cameraY)) {
            this.scrollCamera(0, this.cameraX, this.player.speedY, this.player.facingRight, this.player.jumping, this.player.falling);
        }
        if (!this.player.facingRight && !this.isMoveAllowed(0, !this.player.facingRight, this.player.jumping, this.player.falling, this.player.x + this.cameraX2 - 60, this.player.y + this.cameraY)) {
            this.scrollCamera(0, this.cameraX, this.player.speedY, this.player.facingRight, this.player.jumping, this.player.falling);
        }
        if (anyKeyHeld) {
            this.energy = 0;
        }
        this.animDelay = this.player.frameDelay;
        if (!bossLevel) {
            if (!this.player.hanging && !this.landOnGround(this.player, this.player.x, this.player.y) && !this.player.jumping && !this.player.falling && !this.player.diving) {
                this.player.falling = true;
                this.player.sliding = false;
                this.actionTriggered = false;
                this.player.speedY = 0;
                this.player.knockbackTimer = 0;
            }
            if (!this.player.jumping && !this.player.falling) {
                if (!this.isWalkable(this.player.x, this.player.y - this.player.height)) {
                    this.player.ledgeAbove = true;
                } else {
                    this.player.ledgeAbove = false;
                    if (this.player.hanging && this.player.pose != 104 && this.player.pose != 105) {
                        if (this.player.pose != 7 && this.player.pose != 8) {
                            int n = this.player.y;
                            this.player.y = (this.attackCooldown + 1) * this.tileSize;
                            this.scrollCamera(1, this.cameraX, n - this.player.y, this.player.facingRight, true, false);
                            if (this.player.facingRight) {
                                this.player.setPose(7);
                            } else {
                                this.player.setPose(8);
                            }
                        }
                        if ((this.player.pose == 7 || this.player.pose == 8) && this.player.isAnimationDone()) {
                            this.player.hanging = false;
                            debugMode = false;
                            this.player.speedY = 0;
                        }
                    }
                }
                if (!this.isWalkable(this.player.x, this.player.y + 4)) {
                    this.player.ledgeBelow = true;
                } else {
                    this.player.ledgeBelow = false;
                }
            } else {
                this.player.ledgeBelow = false;
                this.player.hanging = false;
                this.player.ledgeAbove = false;
            }
        }
        if (!bossLevel && isReleased && this.dragOffset >= 100 && !this.player.sliding && !this.player.diving && this.player.knockbackTimer <= 0 && !this.player.chargingFury && !this.player.pushing && !this.player.specialState && !this.player.hanging && !this.actionTriggered && this.buttonStates[2]) {
            this.clearKeyStates();
            boolean bl = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                bl = true;
            }
            if (!bl && this.player.actionCount <= 0 && this.player.jumpCount < 2 && !this.player.jumping && !this.player.falling && !this.player.attacking && !this.player.stunned && this.player.pose != 21 && this.player.pose != 22) {
                if (this.player.facingRight) {
                    this.player.setPose(21);
                } else {
                    this.player.setPose(22);
                }
                this.player.chargingFury = true;
            }
        }
        if (debugMode && !this.player.sliding && !this.player.diving && this.player.knockbackTimer <= 0 && !this.player.chargingFury && !this.player.pushing && !this.player.specialState && !this.player.hanging && !this.actionTriggered && !this.player.attacking) {
            if (!bossLevel) {
                boolean bl = false;
                if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                    bl = true;
                    debugMode = false;
                }
                if (!bl && this.player.actionCount <= 0 && this.player.jumpCount < 2 && !this.player.attacking && !this.player.stunned) {
                    if (this.player.pose != 96 && this.player.pose != 97) {
                        if (!this.player.ledgeAbove) {
                            if (this.player.jumpCount == 0 && this.landOnGround(this.player, this.player.x, this.player.y) || this.player.jumpCount == 1 && this.buttonStates[4]) {
                                this.player.jumpCount++;
                                if (this.player.jumpCount == 1) {
                                    this.player.actionCount = 0;
                                    if (this.player.facingRight) {
                                        this.player.setPose(25);
                                    } else {
                                        this.player.setPose(26);
                                    }
                                    this.player.speedY = cellSize;
                                }
                                if (this.player.jumpCount == 2) {
                                    if (this.player.facingRight) {
                                        this.player.setPose(100);
                                    } else {
                                        this.player.setPose(101);
                                    }
                                    this.player.speedY = cellSize - 2;
                                }
                                this.player.setDirectionAlt((byte)0);
                                this.player.jumping = true;
                                this.player.falling = false;
                                this.player.direction = 0;
                            }
                            debugMode = false;
                        } else {
                            this.player.attacking = false;
                            this.player.hanging = true;
                            this.player.setPose(6);
                        }
                    } else {
                        this.player.setSizeForState(0);
                        if (this.player.facingRight) {
                            this.player.setPose(0);
                        } else {
                            this.player.setPose(1);
                        }
                        debugMode = false;
                    }
                }
            } else {
                this.handleKeyInput();
            }
        } else if (dead && !this.player.sliding && !this.player.diving && this.player.knockbackTimer <= 0 && !this.player.chargingFury && !this.player.pushing && !this.player.specialState && !this.player.hanging && !this.actionTriggered) {
            if (!bossLevel) {
                boolean bl = false;
                if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                    bl = true;
                    this.clearKeyStates();
                }
                if (!bl) {
                    if (!this.player.ledgeBelow) {
                        this.clearKeyStates();
                        if ((this.player.jumping || this.player.falling) && !this.player.attacking && !this.player.stunned && this.buttonStates[3]) {
                            this.player.diving = true;
                            this.player.attacking = true;
                            this.player.speedY = cellSize;
                            this.player.jumping = false;
                            this.player.falling = true;
                            if (this.player.facingRight) {
                                this.player.setPose(31);
                            } else {
                                this.player.setPose(32);
                            }
                        }
                        if (!this.player.jumping && !this.player.falling && !this.player.diving && !this.player.attacking && !this.player.stunned) {
                            this.player.setDirection((byte)1);
                            this.player.speedY = 0;
                            if (this.player.pose != 96 && this.player.pose != 97) {
                                if (this.player.facingRight) {
                                    this.player.setPose(96);
                                } else {
                                    this.player.setPose(97);
                                }
                                this.player.setSizeForState(1);
                            } else {
                                int left = this.player.x - (this.player.width >> 1);
                                int top = this.player.y;
                                if (!this.isBlocked(left, top, 0) && !this.isBlocked(left + this.player.width, top, 0)) {
                                    if (this.buttonStates[1]) {
                                        if (this.player.facingRight) {
                                            this.player.setPose(37);
                                        } else {
                                            this.player.setPose(38);
                                        }
                                        this.player.sliding = true;
                                        this.player.speedX = this.player.baseSpeedX * 3;
                                        this.player.setSizeForState(1);
                                    }
                                } else {
                                    // drop through the floor
                                    this.player.falling = true;
                                    this.player.y += 32;
                                    this.scrollCamera(1, this.cameraX, 32, this.player.facingRight, false, true);
                                    this.player.setSizeForState(0);
                                }
                            }
                        }
                    } else {
                        this.player.attacking = false;
                        this.player.hanging = true;
                        if (this.player.pose != 104 && this.player.pose != 105) {
                            if (this.player.facingRight) {
                                this.player.setPose(104);
                            } else {
                                this.player.setPose(105);
                            }
                        }
                    }
                }
            } else {
                this.handleKeyInput();
            }
        } else if (gameOver && !this.player.attacking && !this.player.stunned && this.player.direction == 0 && !this.player.sliding && !this.player.diving && !this.player.chargingFury && !this.player.pushing && !this.player.specialState && !this.player.hanging && !this.actionTriggered) {
            if (!bossLevel) {
                boolean bl = false;
                if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29 || this.player.pose == 53 || this.player.pose == 54) && !this.player.isAnimationDone()) {
                    bl = true;
                }
                if (!bl) {
                    this.player.setSizeForState(0);
                    if (!this.player.jumping && !this.player.falling) {
                        this.player.facingRight = false;
                        this.player.setDirection((byte)2);
                        if (this.player.knockbackTimer <= 0) {
                            this.player.speedX = this.player.baseSpeedX;
                            this.player.direction = 0;
                            if (this.player.facingRight) {
                                this.player.setPose(2);
                            } else {
                                this.player.setPose(3);
                            }
                            if (this.canMove(this.player, 0)) {
                                this.move(0);
                            }
                        }
                    } else {
                        this.player.facingRight = false;
                        this.player.speedX = this.player.baseSpeedX << 1;
                        if (!this.player.facingRight && gameOver && !this.isWithinBounds(this.player.x + 3 * this.player.width / 2) && this.canMove(this.player, 0)) {
                            this.player.savedPos += this.player.speedX;
                        }
                        if (this.canMove(this.player, 0)) {
                            this.move(0);
                        }
                    }
                }
            } else {
                this.handleKeyInput();
            }
        } else if (downKey && !this.player.attacking && !this.player.stunned && this.player.direction == 0 && !this.player.sliding && !this.player.diving && !this.player.chargingFury && !this.player.pushing && !this.player.specialState && !this.player.hanging && !this.actionTriggered) {
            if (!bossLevel) {
                boolean bl = false;
                if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29 || this.player.pose == 53 || this.player.pose == 54) && !this.player.isAnimationDone()) {
                    bl = true;
                }
                if (!bl) {
                    this.player.setSizeForState(0);
                    if (!this.player.jumping && !this.player.falling) {
                        this.player.facingRight = true;
                        this.player.setDirection((byte)3);
                        if (this.player.knockbackTimer <= 0) {
                            this.player.speedX = this.player.baseSpeedX;
                            this.player.direction = 0;
                            if (this.player.facingRight) {
                                this.player.setPose(2);
                            } else {
                                this.player.setPose(3);
                            }
                            if (this.canMove(this.player, 0)) {
                                this.move(0);
                            }
                        }
                    } else {
                        this.player.facingRight = true;
                        this.player.speedX = this.player.baseSpeedX << 1;
                        if (this.canMove(this.player, 0)) {
                            this.move(0);
                        }
                        if (this.player.facingRight && downKey && !this.isWithinBounds(this.player.x - this.player.width / 4) && this.canMove(this.player, 0)) {
                            this.player.savedPos -= this.player.speedX;
                        }
                    }
                }
            } else {
                this.handleKeyInput();
            }
        } else if (!bossLevel && key1Held && !this.player.attacking && this.player.actionCount <= 0 && this.player.jumpCount < 2 && !this.player.pushing && !this.player.stunned && !this.player.sliding && !this.player.chargingFury && !this.player.diving && this.player.knockbackTimer <= 0 && !this.player.specialState && !this.player.hanging && !this.actionTriggered) {
            this.clearKeyStates();
            boolean bl = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                bl = true;
            }
            if (!bl && (this.player.jumpCount == 0 && this.landOnGround(this.player, this.player.x, this.player.y) || this.player.jumpCount == 1 && this.buttonStates[4])) {
                this.player.jumpCount++;
                this.player.facingRight = false;
                this.player.setDirectionAlt((byte)0);
                this.player.jumping = true;
                this.player.falling = false;
                this.player.direction = 1;
                if (this.player.jumpCount == 1) {
                    this.player.speedY = cellSize;
                    if (this.player.facingRight) {
                        this.player.setPose(25);
                    } else {
                        this.player.setPose(26);
                    }
                }
                if (this.player.jumpCount == 2) {
                    if (this.player.facingRight) {
                        this.player.setPose(100);
                    } else {
                        this.player.setPose(101);
                    }
                    this.player.speedY = cellSize - 2;
                }
            }
        } else if (!bossLevel && debugMode2 && !this.player.attacking && this.player.actionCount <= 0 && this.player.jumpCount < 2 && !this.player.pushing && !this.player.stunned && !this.player.sliding && !this.player.chargingFury && !this.player.diving && this.player.knockbackTimer <= 0 && !this.player.specialState && !this.player.hanging && !this.actionTriggered) {
            this.clearKeyStates();
            boolean bl = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                bl = true;
            }
            if (!bl && (this.player.jumpCount == 0 && this.landOnGround(this.player, this.player.x, this.player.y) || this.player.jumpCount == 1 && this.buttonStates[4])) {
                this.player.jumpCount++;
                this.player.facingRight = true;
                this.player.setDirectionAlt((byte)0);
                this.player.jumping = true;
                this.player.falling = false;
                this.player.direction = 1;
                if (this.player.jumpCount == 1) {
                    this.player.speedY = cellSize;
                    if (this.player.facingRight) {
                        this.player.setPose(25);
                    } else {
                        this.player.setPose(26);
                    }
                }
                if (this.player.jumpCount == 2) {
                    if (this.player.facingRight) {
                        this.player.setPose(100);
                    } else {
                        this.player.setPose(101);
                    }
                    this.player.speedY = cellSize - 2;
                }
            }
        } else if (!bossLevel && ductKey && this.player.actionCount <= 0 && !this.player.stunned && !this.player.sliding && !this.player.chargingFury && !this.player.diving && this.player.knockbackTimer <= 0 && !this.player.specialState && !this.player.hanging && !this.actionTriggered) {
            this.clearKeyStates();
            boolean bl = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                bl = true;
            }
            if (!bl) {
                if (this.player.canPush) {
                    if (!this.player.pushing) {
                        this.player.pushing = true;
                        if (this.player.facingRight) {
                            this.player.setPose(102);
                            return;
                        }
                        this.player.setPose(103);
                        return;
                    }
                    if (this.player.pushing) {
                        this.player.pushing = false;
                        if (this.player.facingRight) {
                            this.player.setPose(0);
                            return;
                        }
                        this.player.setPose(1);
                        return;
                    }
                } else if (!this.player.jumping && !this.player.falling) {
                    if (!this.player.jumping && !this.player.falling) {
                        // chain the ground attack combo
                        if (this.player.furyActive && (this.player.pose == 86 || this.player.pose == 87) && this.player.animation.frame > 5) {
                            this.player.attacking = true;
                            if (this.player.facingRight) {
                                this.player.setPose(88);
                            } else {
                                this.player.setPose(89);
                            }
                        }
                        if (this.player.furyActive && (this.player.pose == 84 || this.player.pose == 85) && this.player.animation.frame >= 8) {
                            this.player.attacking = true;
                            if (this.player.facingRight) {
                                this.player.setPose(86);
                            } else {
                                this.player.setPose(87);
                            }
                        }
                        if ((this.player.pose == 82 || this.player.pose == 83) && this.player.animation.frame >= 3) {
                            this.player.attacking = true;
                            if (this.player.facingRight) {
                                this.player.setPose(84);
                            } else {
                                this.player.setPose(85);
                            }
                        }
                        if ((this.player.pose == 80 || this.player.pose == 81) && this.player.animation.frame >= 3) {
                            this.player.attacking = true;
                            if (this.player.facingRight) {
                                this.player.setPose(82);
                            } else {
                                this.player.setPose(83);
                            }
                        }
                        if (this.player.pose < 80 || this.player.pose > 89) {
                            this.player.attacking = true;
                            if (this.player.facingRight) {
                                this.player.setPose(80);
                            } else {
                                this.player.setPose(81);
                            }
                        }
                    }
                } else {
                    this.player.attacking = true;
                    this.player.actionCount++;
                    if (this.player.facingRight) {
                        this.player.setPose(35);
                    } else {
                        this.player.setPose(36);
                    }
                }
            }
        } else if (initialized && this.player.actionCount <= 0 && !this.player.stunned && !this.player.sliding && !this.player.chargingFury && !this.player.diving && this.player.knockbackTimer <= 0 && !this.player.specialState && !this.player.hanging && !this.actionTriggered) {
            this.clearKeyStates();
            boolean bl = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                bl = true;
            }
            if (!bl && this.player.hasItem && !this.player.jumping && !this.player.falling) {
                this.performAction();
            }
        } else {
            this.energy++;
            boolean bl = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                bl = true;
            }
            if (!bl && this.player.health > 0) {
                if ((this.player.pose >= 80 && this.player.pose <= 89 || this.player.pose == 36 || this.player.pose == 35) && this.player.isAnimationDone()) {
                    this.player.attacking = false;
                }
                // no key held: fall back to the idle pose
                if (this.player.pose != 11 && this.player.pose != 12 && !this.player.jumping && !this.player.falling && this.player.pose != 96 && this.player.pose != 97 && this.player.pose != 36 && this.player.pose != 35 && !this.player.sliding && !this.player.diving && this.player.knockbackTimer <= 0 && !this.player.chargingFury && !this.player.pushing && !this.player.specialState && !this.player.hanging && !this.actionTriggered && !this.player.attacking) {
                    this.player.stunned = false;
                    if (!bossLevel) {
                        if (this.player.facingRight) {
                            this.player.setPose(0);
                        } else {
                            this.player.setPose(1);
                        }
                    } else if (this.player.facingRight) {
                        this.player.setPose(110);
                    } else {
                        this.player.setPose(111);
                    }
                }
            }
        }
        if ((this.player.pose == 84 || this.player.pose == 85) && (this.player.animation.frame == 4 || this.player.animation.frame == 7) && !this.player.projectilePending) {
            this.player.projectilePending = true;
        }
        if (this.player.hanging) {
            this.updateHanging();
        }
        if (this.player.specialState) {
            this.updateSpecialState();
        }
        if (this.player.projectilePending && (this.player.pose == 88 || this.player.pose == 89) && this.player.animation.frame == 3) {
            this.player.projectilePending = false;
            if (this.player.facingRight) {
                this.spawnObject(90, this.player.x + 32, this.player.y - 40, 0, this.player.facingRight);
            } else {
                this.spawnObject(90, this.player.x - 32, this.player.y - 40, 1, this.player.facingRight);
            }
        }
        if ((this.player.pose == 88 || this.player.pose == 89) && this.player.animation.frame >= 4 && this.player.animation.frame <= 6) {
            if (this.player.facingRight) {
                this.player.speedX = this.player.baseSpeedX / 2;
                if (this.canMoveSlowly(this.player, 0)) {
                    this.pushPlayer(0, false, false, false);
                }
            } else {
                this.player.speedX = this.player.baseSpeedX / 2;
                if (this.canMoveSlowly(this.player, 0)) {
                    this.pushPlayer(0, true, false, false);
                }
            }
        }
        if (this.player.jumping && !this.player.diving) {
            boolean bl = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                bl = true;
            }
            if (!bl) {
                if (this.player.direction == 1) {
                    this.player.speedX = this.player.baseSpeedX << 1;
                    if (this.player.facingRight) {
                        if (this.canMove(this.player, 0)) {
                            this.move(0);
                        }
                        if (this.player.facingRight && !this.isWithinBounds(this.player.x - this.player.width / 4) && this.canMove(this.player, 0)) {
                            this.player.savedPos -= this.player.speedX;
                        }
                        if (!this.player.facingRight && !this.isWithinBounds(this.player.x + 3 * this.player.width / 2) && this.canMove(this.player, 0)) {
                            this.player.savedPos += this.player.speedX;
                        }
                    } else {
                        if (this.player.facingRight && !this.isWithinBounds(this.player.x - this.player.width / 4) && this.canMove(this.player, 0)) {
                            this.player.savedPos -= this.player.speedX;
                        }
                        if (!this.player.facingRight && !this.isWithinBounds(this.player.x + 3 * this.player.width / 2) && this.canMove(this.player, 0)) {
                            this.player.savedPos += this.player.speedX;
                        }
                        if (this.canMove(this.player, 0)) {
                            this.move(0);
                        }
                    }
                } else if (this.player.direction == 2) {
                    this.player.speedX = this.player.baseSpeedX << 1;
                    if (this.canMove(this.player, 0)) {
                        this.move(0);
                    }
                }
                this.player.speedY -= 2;
                if (this.canMove(this.player, 1)) {
                    this.move(1);
                } else {
                    this.player.speedY = 0;
                }
                // top of the jump reached: start falling
                if (this.player.speedY <= 0) {
                    this.player.speedY = 0;
                    this.player.speedX = this.player.baseSpeedX;
                    this.player.jumping = false;
                    this.player.falling = true;
                }
                if (this.player.speedY <= 6) {
                    if ((this.player.pose == 101 || this.player.pose == 100 || this.player.pose == 36 || this.player.pose == 35) && !this.player.isAnimationDone()) {
                        return;
                    }
                    if (this.player.facingRight) {
                        this.player.setPose(94);
                    } else {
                        this.player.setPose(95);
                    }
                } else {
                    if ((this.player.pose == 101 || this.player.pose == 100 || this.player.pose == 36 || this.player.pose == 35) && !this.player.isAnimationDone()) {
                        return;
                    }
                    if (this.player.facingRight) {
                        this.player.setPose(27);
                    } else {
                        this.player.setPose(28);
                    }
                }
            }
        }
        if (!bossLevel && this.player.falling) {
            this.updateFalling();
        }
        if (this.player.pushing) {
            if (gameOver) {
                this.player.facingRight = false;
                this.player.setDirection((byte)2);
                this.player.speedX = this.player.baseSpeedX / 2;
                this.objs[this.player.pushTarget].speedX = this.player.baseSpeedX / 2;
                this.objs[this.player.pushTarget].facingRight = false;
                this.player.direction = 0;
                if (this.player.pose == 102) {
                    this.player.setPose(61);
                }
                if (this.player.pose == 103) {
                    this.player.setPose(62);
                }
                if (this.player.pose == 61 && this.canMove(this.player, 0)) {
                    this.move(0);
                    this.objs[this.player.pushTarget].applyMove();
                }
                if (this.player.pose == 62 && this.canMoveObject(this.objs[this.player.pushTarget], 0)) {
                    this.move(0);
                    this.objs[this.player.pushTarget].applyMove();
                }
            } else if (downKey) {
                this.player.facingRight = true;
                this.player.setDirection((byte)3);
                this.player.speedX = this.player.baseSpeedX / 2;
                this.objs[this.player.pushTarget].speedX = this.player.baseSpeedX / 2;
                this.objs[this.player.pushTarget].facingRight = true;
                this.player.direction = 0;
                if (this.player.pose == 102) {
                    this.player.setPose(61);
                }
                if (this.player.pose == 103) {
                    this.player.setPose(62);
                }
                if (this.player.pose == 62 && this.canMove(this.player, 0)) {
                    this.move(0);
                    this.objs[this.player.pushTarget].applyMove();
                }
                if (this.player.pose == 61 && this.canMoveObject(this.objs[this.player.pushTarget], 0)) {
                    this.move(0);
                    this.objs[this.player.pushTarget].applyMove();
                }
            } else {
                if (this.player.pose == 61) {
                    this.player.setPose(102);
                }
                if (this.player.pose == 62) {
                    this.player.setPose(103);
                }
            }
        }
        if (this.player.chargingFury && (this.player.pose == 21 || this.player.pose == 22) && this.player.isAnimationDone()) {
            this.player.chargingFury = false;
            this.player.furyActive = true;
            this.dialogBox = new AnimatedEffect("/spr/fury.sprite", "/spr/fury.png");
        }
        if (this.player.furyActive) {
            this.dragOffset--;
            if (this.dragOffset <= 0) {
                this.dragOffset = 0;
                this.player.furyActive = false;
                this.dialogBox = null;
            }
        }
        if (this.actionTriggered) {
            if (this.player.facingRight) {
                this.player.setDirectionAlt((byte)3);
            } else {
                this.player.setDirectionAlt((byte)2);
            }
            if (this.canMove(this.player, 0)) {
                this.move(0);
            }
            this.player.speedX = 14;
            if ((this.player.pose == 23 || this.player.pose == 24) && this.player.isAnimationDone()) {
                this.actionTriggered = false;
                this.player.speedX = this.player.baseSpeedX;
            }
        }
        if (this.player.sliding) {
            if (this.player.facingRight) {
                this.player.setDirectionAlt((byte)3);
            } else {
                this.player.setDirectionAlt((byte)2);
            }
            if (this.player.facingRight && !this.isWithinBounds(this.player.x + this.player.width / 2)) {
                this.player.speedX = 0;
            }
            if (!this.player.facingRight && !this.isWithinBounds(this.player.x - this.player.width / 2)) {
                this.player.speedX = 0;
            }
            if (this.canMove(this.player, 0)) {
                this.move(0);
            }
            this.player.speedX--;
            if (this.player.speedX <= 0) {
                this.player.speedX = 0;
                if (this.player.facingRight) {
                    this.player.setPose(98);
                } else {
                    this.player.setPose(99);
                }
            }
            if ((this.player.pose == 98 || this.player.pose == 99) && this.player.isAnimationDone()) {
                this.player.sliding = false;
                this.player.speedX = this.player.baseSpeedX;
                this.player.setSizeForState(0);
            }
        }
        if (this.player.knockbackTimer > 0) {
            this.player.knockbackTimer--;
            if ((this.player.pose == 53 || this.player.pose == 54) && this.player.isAnimationDone()) {
                if (this.player.facingRight) {
                    this.player.setPose(51);
                }
                if (!this.player.facingRight) {
                    this.player.setPose(52);
                }
            }
            if (this.player.pose == 51 || this.player.pose == 52) {
                if (this.player.facingRight) {
                    this.player.setDirectionAlt((byte)3);
                } else {
                    this.player.setDirectionAlt((byte)2);
                }
                if (this.player.facingRight) {
                    this.player.setPose(51);
                }
                if (!this.player.facingRight) {
                    this.player.setPose(52);
                }
                this.player.speedX = this.player.baseSpeedX * 3;
                if (this.canMove(this.player, 0)) {
                    this.move(0);
                }
            }
            if (this.player.facingRight && !this.isWithinBounds(this.player.x + this.player.width / 2)) {
                this.player.knockbackTimer = 0;
            }
            if (!this.player.facingRight && !this.isWithinBounds(this.player.x - this.player.width / 2)) {
                this.player.knockbackTimer = 0;
            }
            if (this.player.knockbackTimer <= 0) {
                this.player.speedX = this.player.baseSpeedX;
            }
        }
        if (this.player.diving) {
            if (this.canMove(this.player, 1)) {
                this.move(1);
            }
            // look for ground within the distance fallen this frame
            int i1 = 0;
            while (i1 < this.player.speedY / this.tileSize + 1) {
                if (!this.landOnGround(this.player, this.player.x, this.player.y + this.tileSize * i1)) {
                    i1++;
                    continue;
                }
                if (this.player.facingRight) {
                    this.player.setPose(33);
                } else {
                    this.player.setPose(34);
                }
                this.player.stunned = false;
                this.player.y = this.player.savedPos;
                this.player.speedX = this.player.baseSpeedX;
                this.player.speedY = this.player.baseSpeedY;
                this.player.midAir = false;
                this.player.direction = 0;
                this.player.jumping = false;
                this.player.falling = false;
                this.player.jumpCount = 0;
                this.player.actionCount = 0;
                this.player.attacking = false;
                break;
            }
            if ((this.player.pose == 33 || this.player.pose == 34) && this.player.isAnimationDone()) {
                this.player.diving = false;
            }
        }
        if (this.player.recovering) {
            this.player.setSizeForState(0);
            this.player.knockbackTimer = 0;
            this.player.recoverTimer++;
            if (this.player.recoverTimer > 30) {
                this.player.recovering = false;
            }
            this.player.shown = false;
        }
        if (this.player.pose == 11 || this.player.pose == 12) {
            if (this.player.facingRight) {
                this.player.speedX = this.player.baseSpeedX;
                if (this.canMove(this.player, 0)) {
                    this.pushPlayer(0, false, false, false);
                }
                this.player.speedX = this.player.baseSpeedX;
            } else {
                this.player.speedX = this.player.baseSpeedX;
                if (this.canMove(this.player, 0)) {
                    this.pushPlayer(0, true, false, false);
                }
                this.player.speedX = this.player.baseSpeedX;
            }
            this.player.attacking = false;
            if (this.player.isAnimationDone()) {
                if (this.player.facingRight) {
                    this.player.setPose(0);
                } else {
                    this.player.setPose(1);
                }
                this.player.stunned = false;
            }
        }
        if (this.player.health <= 0) {
            paused = true;
            this.player.recovering = false;
            if (this.player.facingRight) {
                if (this.player.pose != 13) {
                    this.player.setPose(13);
                }
                if (this.player.animation.frame < 9) {
                    this.player.speedX = this.player.baseSpeedX << 1;
                    if (this.canMove(this.player, 0)) {
                        this.pushPlayer(0, false, false, false);
                    }
                }
            } else {
                if (this.player.pose != 14) {
                    this.player.setPose(14);
                }
                if (this.player.animation.frame < 9) {
                    this.player.speedX = this.player.baseSpeedX << 1;
                    if (this.canMove(this.player, 0)) {
                        this.pushPlayer(0, true, false, false);
                    }
                }
            }
            if (this.player.isAnimationDone()) {
                this.setCommand(14);
            }
        }
        if (this.player.speedY >= 16) {
            this.player.speedY = 16;
        }
    }
}
