import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 240;
    public int frameCount = 0;
    public int viewY = 0;
    private int tileSize = 16;
    public static boolean paused = false;
    int selectedItem = 5;
    public int stage = 0;
    public boolean sceneReady = false;
    private int animDelay = 0;
    public int timer = 0;
    public static Font font;
    static int currentCommand = -1;
    iApp app = null;
    public static boolean keyUp = false;
    public static boolean keyJump = false;
    public static boolean keyFire = false;
    public static boolean keyMenu = false;
    public static boolean gameOver = false;
    public static boolean downKey = false;
    private static boolean initialized = false;
    private static boolean paused3 = false;
    private static boolean soundEnabled = false;
    private static boolean vibrationEnabled = false;
    int entityCount;
    Sprite player = null;
    private Sprite activePlayer = null;
    Sprite[] entities = new Sprite[200];
    private SpriteView[] effects = null;
    Hud hud2 = null;
    private int cursorPos = 0;
    private int dragOffset = 0;
    private int comboDelay = 0;
    private static int cellSize = 16;
    private int charges = 0;
    private int altSkillCooldown = 0;
    boolean actionTriggered = false;
    private int cameraX = 0;
    int animFrame2 = 0;
    private String[] messages = null;
    private Layer dialogBox = null;
    private Layer effectSprite = null;
    private int airTime = 0;
    private boolean isMoving = false;
    private boolean active = false;
    private boolean facingRight = false;
    int deathTimer = 0;
    private Vector eventQueue = null;
    private int baseSpeed = 0;
    private int fadeTimer = 0;
    static boolean cutsceneFinished = false;
    public boolean cutsceneActive = false;
    public boolean drawOverlay = false;
    private int jumpSpeed = 2;
    private int gravity = 15;
    public boolean paused2;
    private int attackCooldown = 0;
    boolean hasSave = false;
    private static int currentTrack = -1;
    private int cameraTargetX = 0;
    private int cameraTargetY = 0;
    private int exitMode = 0;
    private boolean exitRequested = false;
    private boolean bonusSpawned = false;
    private int exitX = 0;
    private int exitY = 0;

    // Per-frame update of effects, the player, the enemies and the story state.
    private void updateGame() {
        try {
            if (altSkillCooldown > 0) {
                --altSkillCooldown;
            }
            if (charges > 0) {
                --charges;
            }
            if (effects != null) {
                for (int i = 0; i < effects.length; ++i) {
                    if (effects[i].active) {
                        effects[i].update();
                        if ((effects[i].state == 0
                                || effects[i].state == SpriteView.MODE_FIRST
                                || effects[i].state == SpriteView.MODE_SECOND)
                                && effects[i].animation.ended) {
                            effects[i].active = false;
                        }
                    }
                }
            }
            if (dialogBox != null) {
                dialogBox.update();
            }
            if (effectSprite != null) {
                effectSprite.update();
            }
            hud2.tick();
            if (hud2.ready) {
                if (gameOver) {
                    hud2.game.player.inputDirection = 2;
                    hud2.game.player.facingRight = false;
                    hud2.game.startAction(0);
                } else if (downKey) {
                    hud2.game.player.inputDirection = 3;
                    hud2.game.player.facingRight = true;
                    hud2.game.startAction(0);
                }
                if (!hud2.dirty) {
                    hud2.refresh();
                }
            } else {
                if (cutsceneActive) {
                    if (drawOverlay) {
                        // Apply the active attack to every enemy it reaches.
                        for (int i = 0; i < entityCount; ++i) {
                            if (entities[i].active
                                    && (entities[i].kind == 1 || entities[i].kind == 44
                                        || entities[i].kind == 3 || entities[i].kind == 4
                                        || entities[i].kind == 5) && isNearScreen(entities[i])
                                    && entities[i].state != 12 && entities[i].state != 13
                                    && entities[i].health > 0
                                    && entities[i].state != 9 && entities[i].state != 8
                                    && entities[i].canHit
                                    && (activePlayer.state != 5
                                        && activePlayer.collidesAt(
                                            entities[i].x - entities[i].width / 2,
                                            entities[i].y - entities[i].height,
                                            entities[i], 0)
                                        || activePlayer.state == 5)) {
                                if (entities[i].health > 0) {
                                    if (activePlayer.state == 0) {
                                        entities[i].canHit = false;
                                        entities[i].health -= 5;
                                        entities[i].hurt = true;
                                        entities[i].hitTimer = 5;
                                        setFacing(entities[i]);
                                        if (entities[i].facingRight) {
                                            entities[i].setPose(5);
                                        }
                                        if (!entities[i].facingRight) {
                                            entities[i].setPose(4);
                                        }
                                        entities[i].hitCount++;
                                        spawnProjectile(entities[i].x,
                                                entities[i].y - (entities[i].height >> 1), 0);
                                    }
                                    if (activePlayer.state == 2) {
                                        entities[i].canHit = false;
                                        if (entities[i].facingRight) {
                                            entities[i].setPose(17);
                                        }
                                        if (!entities[i].facingRight) {
                                            entities[i].setPose(16);
                                        }
                                        entities[i].freezeTimer = 150;
                                    }
                                    if (activePlayer.state == 3) {
                                        entities[i].canHit = false;
                                        entities[i].health -= 5;
                                        entities[i].hurt = true;
                                        entities[i].hitTimer = 5;
                                        setFacing(entities[i]);
                                        if (entities[i].facingRight) {
                                            entities[i].setPose(7);
                                        }
                                        if (!entities[i].facingRight) {
                                            entities[i].setPose(6);
                                        }
                                        entities[i].hitCount++;
                                        spawnProjectile(entities[i].x,
                                                entities[i].y - (entities[i].height >> 1), 0);
                                    }
                                    if (activePlayer.state == 5
                                            && activePlayer.animation.frame == 4) {
                                        entities[i].canHit = false;
                                        entities[i].health -= 5;
                                        entities[i].hurt = true;
                                        entities[i].hitTimer = 5;
                                        setFacing(entities[i]);
                                        if (entities[i].facingRight) {
                                            entities[i].setPose(17);
                                        }
                                        if (!entities[i].facingRight) {
                                            entities[i].setPose(16);
                                        }
                                        entities[i].hitCount++;
                                        spawnProjectile(entities[i].x,
                                                entities[i].y - (entities[i].height >> 1), 0);
                                    }
                                }
                                if (entities[i].health <= 0
                                        && (entities[i].kind == 1 || entities[i].kind == 44
                                            || entities[i].kind == 3 || entities[i].kind == 4
                                            || entities[i].kind == 5)) {
                                    entities[i].hurt = true;
                                    entities[i].hitTimer = 0;
                                    setFacing(entities[i]);
                                    if (entities[i].facingRight) {
                                        entities[i].setPose(9);
                                    }
                                    if (!entities[i].facingRight) {
                                        entities[i].setPose(8);
                                    }
                                    entities[i].hitCount = 0;
                                    if ((entities[i].state == 9 || entities[i].state == 8)
                                            && entities[i].animation.ended) {
                                        if (entities[i].facingRight) {
                                            entities[i].setPose(12);
                                        } else {
                                            entities[i].setPose(13);
                                        }
                                    }
                                }
                            }
                            if ((entities[i].kind == 10 || entities[i].kind == 11
                                    || entities[i].kind == 12 || entities[i].kind == 13)
                                    && entities[i].health > 0 && entities[i].canHit
                                    && (activePlayer.state != 5
                                        && activePlayer.collidesAt(
                                            entities[i].x - entities[i].width / 2,
                                            entities[i].y - entities[i].height,
                                            entities[i], 0)
                                        || activePlayer.state == 5)
                                    && entities[i].health > 0) {
                                if (activePlayer.state == 0) {
                                    entities[i].canHit = false;
                                    entities[i].health -= 5;
                                    entities[i].hurt = true;
                                    entities[i].hitTimer = 5;
                                    setFacing(entities[i]);
                                    if (entities[i].facingRight) {
                                        entities[i].setPose(7);
                                    }
                                    if (!entities[i].facingRight) {
                                        entities[i].setPose(6);
                                    }
                                    entities[i].hitCount++;
                                    spawnProjectile(entities[i].x,
                                            entities[i].y - (entities[i].height >> 1), 0);
                                }
                                if (activePlayer.state == 2) {
                                    entities[i].canHit = false;
                                    if (entities[i].facingRight) {
                                        entities[i].setPose(17);
                                    }
                                    if (!entities[i].facingRight) {
                                        entities[i].setPose(16);
                                    }
                                    entities[i].freezeTimer = 150;
                                }
                                if (activePlayer.state == 3) {
                                    entities[i].canHit = false;
                                    entities[i].health -= 5;
                                    entities[i].hurt = true;
                                    entities[i].hitTimer = 5;
                                    setFacing(entities[i]);
                                    if (entities[i].facingRight) {
                                        entities[i].setPose(7);
                                    }
                                    if (!entities[i].facingRight) {
                                        entities[i].setPose(6);
                                    }
                                    entities[i].hitCount++;
                                    spawnProjectile(entities[i].x,
                                            entities[i].y - (entities[i].height >> 1), 0);
                                }
                                if (activePlayer.state == 5
                                        && activePlayer.animation.frame == 4) {
                                    entities[i].canHit = false;
                                    entities[i].health -= 5;
                                    entities[i].hurt = true;
                                    entities[i].hitTimer = 5;
                                    setFacing(entities[i]);
                                    if (entities[i].facingRight) {
                                        entities[i].setPose(17);
                                    }
                                    if (!entities[i].facingRight) {
                                        entities[i].setPose(17);
                                    }
                                    entities[i].hitCount++;
                                    spawnProjectile(entities[i].x,
                                            entities[i].y - (entities[i].height >> 1), 0);
                                }
                            }
                        }
                    }
                    activePlayer.animate();
                    if (activePlayer.animation.ended) {
                        cutsceneActive = false;
                        if (activePlayer.state == 6) {
                            if (player.facingRight) {
                                player.setPose(53);
                            }
                            if (!player.facingRight) {
                                player.setPose(54);
                            }
                            player.recoverTimer = 60;
                        }
                    }
                }
                if (!cutsceneActive && !cutsceneFinished && paused3) {
                    clearKeyStates();
                    if (player.recoverTimer <= 0) {
                        setCommand(20);
                    }
                }
                if (!player.dying) {
                    if (!exitRequested) {
                        updatePlayer();
                    }
                } else if (player.dying) {
                    if (player.facingRight) {
                        player.setPose(75);
                    } else {
                        player.setPose(76);
                    }
                    if (player.state == 75 || player.state == 76) {
                        if (player.bonusFlag && player.animation.frame == 4) {
                            player.bonusFlag = false;
                            if (player.facingRight) {
                                spawnHealthPickup(SpriteView.MODE_SECOND, player.x, player.y, 0);
                            } else {
                                spawnHealthPickup(SpriteView.MODE_SECOND, player.x, player.y, 1);
                            }
                            player.health = player.maxHealth;
                        }
                        if (player.animation.ended) {
                            player.dying = false;
                            if (player.facingRight) {
                                player.setPose(0);
                            } else {
                                player.setPose(1);
                            }
                        }
                    }
                }
                updateSprites();
                int left = player.x - (player.width >> 1);
                int probeX;
                if (player.facingRight) {
                    if (!player.leftward) {
                        probeX = left + player.speed;
                    } else {
                        probeX = left - player.speed;
                    }
                } else if (player.leftward) {
                    probeX = left + player.speed;
                } else {
                    probeX = left - player.speed;
                }
                if ((!isNotSpikes(player.x, player.y) || !isNotSpikes(player.x, player.y - 4))
                        && player.health > 0 && !player.hurt && !player.knockedDown) {
                    player.knockedDown = true;
                    player.attackStep = 0;
                    if (player.facingRight) {
                        player.setPose(11);
                    } else {
                        player.setPose(12);
                    }
                    player.leftward = false;
                    player.hurt = true;
                    player.health -= 2;
                }
                // Contact between the player and nearby objects.
                for (int i = 0; i < entityCount; ++i) {
                    boolean noContact = true;
                    if (entities[i].kind > 0 && entities[i].active && isVisible(entities[i])) {
                        int offsetX = Math.abs(entities[i].x - player.x) / tileSize;
                        int offsetY = Math.abs(entities[i].y - player.y) / tileSize;
                        if (entities[i].team != player.team && offsetX < 20 && offsetY < 20) {
                            if (entities[i].collidesAt(probeX, player.y - player.height, player, 0)) {
                                noContact = false;
                            }
                            if (!noContact) {
                                if (entities[i].kind == 50) {
                                    entities[i].setPose(1);
                                    paused = true;
                                    hud2.select(1);
                                    break;
                                }
                                if (entities[i].kind == 54) {
                                    if (entities[i].state == 1) {
                                        player.touching = true;
                                        player.targetKind = entities[i].kind;
                                        player.targetIndex = i;
                                        entities[i].touching = true;
                                        break;
                                    }
                                    player.touching = false;
                                    entities[i].touching = false;
                                    player.targetIndex = 0;
                                    player.targetKind = 0;
                                    break;
                                }
                                if (entities[i].kind == 55) {
                                    player.touching = true;
                                    player.targetKind = entities[i].kind;
                                    player.targetIndex = i;
                                    entities[i].touching = true;
                                    break;
                                }
                                if (entities[i].kind == 62) {
                                    if (hud2.level == 0 && selectedItem == 54
                                            && entities[i].warpLevel == 55) {
                                        hud2.select(hud2.level);
                                    }
                                    if (hud2.level == 2 && selectedItem == 61
                                            && entities[i].warpLevel == 62) {
                                        hud2.select(hud2.level);
                                    }
                                    if (hud2.level == 4 && selectedItem == 71
                                            && entities[i].warpLevel == 72) {
                                        hud2.select(hud2.level);
                                    }
                                    if (hud2.level == 6 && selectedItem == 81
                                            && entities[i].warpLevel == 82) {
                                        hud2.select(hud2.level);
                                    }
                                    startLevel(entities[i].warpLevel, entities[i].warpX,
                                            entities[i].warpY);
                                    break;
                                }
                            } else {
                                player.touching = false;
                                entities[i].touching = false;
                                player.targetIndex = 0;
                                player.targetKind = 0;
                            }
                        }
                    }
                }
            }
            if (exitRequested && exitMode == 0) {
                moveCameraTo(exitX, exitY);
                return;
            }
            for (int i = 0; i < entityCount; ++i) {
                if (entities[i].active) {
                    entities[i].animate();
                }
                if (entities[i].kind == 50 && entities[i].state == 1 && entities[i].animation.ended) {
                    entities[i].setPose(3);
                }
                // Scripted movement over a fixed distance.
                if (entities[i].scripted) {
                    if (entities[i].scriptDirection == 2) {
                        if (Math.abs(entities[i].x - entities[i].scriptStartX) >= entities[i].scriptDistance) {
                            entities[i].scripted = false;
                            paused = false;
                            entities[i].scriptStartX = 0;
                            entities[i].scriptDistance = 0;
                            entities[i].setPose(1);
                        } else {
                            if (!entities[i].scriptFast) {
                                entities[i].x -= entities[i].speed;
                                entities[i].setPose(3);
                            } else {
                                entities[i].x -= 2 * entities[i].speed;
                            }
                            if (entities[i].pushesPlayer) {
                                followTarget(player, 0);
                            }
                        }
                    }
                    if (entities[i].scriptDirection == 3) {
                        if (Math.abs(entities[i].x - entities[i].scriptStartX) >= entities[i].scriptDistance) {
                            entities[i].scripted = false;
                            paused = false;
                            entities[i].scriptStartX = 0;
                            entities[i].scriptDistance = 0;
                            entities[i].setPose(0);
                        } else {
                            if (!entities[i].scriptFast) {
                                entities[i].x += entities[i].speed;
                                entities[i].setPose(2);
                            } else {
                                entities[i].x += 2 * entities[i].speed;
                            }
                            if (entities[i].pushesPlayer) {
                                followTarget(player, 0);
                            }
                        }
                    }
                }
                if (entities[i].active && entities[i].kind != 0
                        && !hud2.ready && !cutsceneActive && !player.dying) {
                    int dx = distToPlayerSq(entities[i]);
                    int dy = (entities[i].y - player.y) * (entities[i].y - player.y);
                    if (entities[i].kind >= 100) {
                        if (entities[i].kind == 52 && entities[i].active) {
                            if (!landOnGround(entities[i], entities[i].x, entities[i].y)) {
                                entities[i].falling = true;
                            }
                            if (entities[i].falling && !landOnGround(entities[i], entities[i].x, entities[i].y)) {
                                entities[i].y += (entities[i].fallSpeed += 2);
                                int j = 0;
                                while (j < entities[i].fallSpeed / tileSize + 2) {
                                    if (landOnGround(entities[i], entities[i].x, entities[i].y + j * tileSize)) {
                                        entities[i].y = entities[i].homeY;
                                        entities[i].speed = entities[i].defaultSpeed;
                                        entities[i].fallSpeed = entities[i].defaultFall;
                                        entities[i].landed = false;
                                        entities[i].direction = 0;
                                        entities[i].roll = false;
                                        entities[i].falling = false;
                                        break;
                                    }
                                    ++j;
                                }
                            }
                        }
                    }
                    // Enemy behaviour: hit reaction, chasing and attacking.
                    if (entities[i].kind == 1 || entities[i].kind == 44 || entities[i].kind == 3
                            || entities[i].kind == 4 || entities[i].kind == 5) {
                        if (entities[i].active) {
                            if (entities[i].hurt) {
                                if (entities[i].hitTimer > 0) {
                                    entities[i].hitTimer--;
                                }
                                if (entities[i].state == 9 || entities[i].state == 8) {
                                    entities[i].freezeTimer = 0;
                                    if (!entities[i].animation.ended) {
                                        entities[i].speed = 4;
                                        if (canStep(entities[i])) {
                                            entities[i].moveBackward();
                                        }
                                        if (!landOnGround(entities[i], entities[i].x, entities[i].y)) {
                                            entities[i].falling = true;
                                            entities[i].fallSpeed = 0;
                                        }
                                    } else if (entities[i].health > 0) {
                                        entities[i].speed = 3;
                                        if (entities[i].facingRight) {
                                            entities[i].setPose(11);
                                        } else {
                                            entities[i].setPose(10);
                                        }
                                    } else if (entities[i].facingRight) {
                                        entities[i].setPose(12);
                                    } else {
                                        entities[i].setPose(13);
                                    }
                                }
                                if (entities[i].state == 12 || entities[i].state == 13) {
                                    if (entities[i].animation.ended) {
                                        entities[i].active = false;
                                    }
                                }
                                if (entities[i].animation.ended) {
                                    entities[i].speed = 3;
                                    if (entities[i].health > 0) {
                                        if (entities[i].state == 11 || entities[i].state == 10) {
                                            if (entities[i].animation.ended) {
                                                entities[i].idleRoll = Utils.randomInt(0, 25);
                                                entities[i].hurt = false;
                                                entities[i].waiting = true;
                                                entities[i].waitTimer = 10;
                                                if (entities[i].idleRoll > 18) {
                                                    entities[i].toggleFacing();
                                                }
                                                entities[i].canHit = true;
                                            }
                                        } else {
                                            entities[i].idleRoll = Utils.randomInt(0, 25);
                                            entities[i].hurt = false;
                                            entities[i].waiting = true;
                                            entities[i].waitTimer = 10;
                                            if (entities[i].idleRoll > 18) {
                                                entities[i].toggleFacing();
                                            }
                                            entities[i].canHit = true;
                                        }
                                    }
                                }
                            } else if (!entities[i].hurt) {
                                if (entities[i].freezeTimer > 0) {
                                    entities[i].freezeTimer--;
                                    if (entities[i].facingRight) {
                                        entities[i].setPose(17);
                                    }
                                    if (!entities[i].facingRight) {
                                        entities[i].setPose(16);
                                    }
                                    entities[i].canHit = true;
                                } else {
                                    if (!landOnGround(entities[i], entities[i].x, entities[i].y) && !entities[i].falling) {
                                        entities[i].falling = true;
                                        entities[i].fallSpeed = 0;
                                    }
                                    if (!entities[i].waiting) {
                                        if (dx < entities[i].sightRange * entities[i].sightRange
                                                && dx > entities[i].attackRange * entities[i].attackRange && dy < 2500) {
                                            entities[i].attackDone = false;
                                            entities[i].waiting = false;
                                            if (!entities[i].waiting) {
                                                entities[i].faceTowards(player);
                                            }
                                            if (canStep(entities[i])) {
                                                entities[i].moveForward();
                                            }
                                            if (entities[i].facingRight) {
                                                entities[i].setPose(3);
                                            } else {
                                                entities[i].setPose(2);
                                            }
                                        } else if (dx > entities[i].attackRange * entities[i].attackRange || player.health <= 0) {
                                            if (entities[i].facingRight) {
                                                entities[i].setPose(1);
                                            } else {
                                                entities[i].setPose(0);
                                            }
                                        } else if (entities[i].idleRoll < 15) {
                                            if (dy < 2500) {
                                                if (entities[i].facingRight) {
                                                    if (player.x > entities[i].x) {
                                                        if (entities[i].state != 15 && entities[i].state != 14) {
                                                            player.hurt = false;
                                                            if (entities[i].facingRight) {
                                                                entities[i].setPose(15);
                                                            } else {
                                                                entities[i].setPose(14);
                                                            }
                                                        }
                                                        if (entities[i].state == 15 || entities[i].state == 14) {
                                                            if (entities[i].collidesAt(player.x - player.width / 2, player.y - player.height, player, 3)
                                                                    && !player.hurt && !player.knockedDown && !player.invincible) {
                                                                actionTriggered = false;
                                                                player.knockedDown = true;
                                                                player.attackStep = 0;
                                                                if (entities[i].x < player.x) {
                                                                    player.facingRight = false;
                                                                }
                                                                if (entities[i].x >= player.x) {
                                                                    player.facingRight = true;
                                                                }
                                                                if (player.facingRight) {
                                                                    player.setPose(11);
                                                                } else {
                                                                    player.setPose(12);
                                                                }
                                                                player.leftward = true;
                                                                player.retreating = false;
                                                                player.charging = false;
                                                                player.cornered = false;
                                                                spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                                                                player.hurt = true;
                                                                player.health--;
                                                                if (player.health < 0) {
                                                                    player.health = 0;
                                                                }
                                                            }
                                                            if (entities[i].animation.ended && !entities[i].attackDone && !entities[i].waiting) {
                                                                entities[i].attackDone = true;
                                                                entities[i].waiting = true;
                                                                entities[i].waitTimer = 10;
                                                                player.hurt = false;
                                                                entities[i].toggleFacing();
                                                                entities[i].idleRoll = Utils.randomInt(0, 25);
                                                            }
                                                        }
                                                    } else {
                                                        entities[i].attackDone = false;
                                                        entities[i].waiting = false;
                                                        if (!entities[i].waiting) {
                                                            entities[i].turnTowards(player);
                                                        }
                                                        if (canStep(entities[i])) {
                                                            entities[i].moveForward();
                                                        }
                                                        if (entities[i].facingRight) {
                                                            entities[i].setPose(3);
                                                        } else {
                                                            entities[i].setPose(2);
                                                        }
                                                    }
                                                } else if (player.x < entities[i].x) {
                                                    if (entities[i].state != 15 && entities[i].state != 14) {
                                                        player.hurt = false;
                                                        if (entities[i].facingRight) {
                                                            entities[i].setPose(15);
                                                        } else {
                                                            entities[i].setPose(14);
                                                        }
                                                    }
                                                    if (entities[i].state == 15 || entities[i].state == 14) {
                                                        if (entities[i].collidesAt(player.x - player.width / 2, player.y - player.height, player, 2)
                                                                && !player.hurt && !player.knockedDown && !player.invincible) {
                                                            player.knockedDown = true;
                                                            actionTriggered = false;
                                                            player.attackStep = 0;
                                                            if (entities[i].x < player.x) {
                                                                player.facingRight = false;
                                                            }
                                                            if (entities[i].x >= player.x) {
                                                                player.facingRight = true;
                                                            }
                                                            if (player.facingRight) {
                                                                player.setPose(11);
                                                            } else {
                                                                player.setPose(12);
                                                            }
                                                            player.leftward = true;
                                                            player.retreating = false;
                                                            player.charging = false;
                                                            player.cornered = false;
                                                            player.leftward = true;
                                                            spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                                                            player.hurt = true;
                                                            player.health--;
                                                            if (player.health < 0) {
                                                                player.health = 0;
                                                            }
                                                        }
                                                        if ((entities[i].kind == 1 || entities[i].kind == 44 || entities[i].kind == 3
                                                                || entities[i].kind == 4 || entities[i].kind == 5)
                                                                && entities[i].animation.ended && !entities[i].attackDone && !entities[i].waiting) {
                                                            entities[i].attackDone = true;
                                                            entities[i].waiting = true;
                                                            entities[i].waitTimer = 10;
                                                            player.hurt = false;
                                                            entities[i].toggleFacing();
                                                            entities[i].idleRoll = Utils.randomInt(0, 25);
                                                        }
                                                    }
                                                } else {
                                                    entities[i].attackDone = false;
                                                    entities[i].waiting = false;
                                                    if (!entities[i].waiting) {
                                                        entities[i].turnTowards(player);
                                                    }
                                                    if (canStep(entities[i])) {
                                                        entities[i].moveForward();
                                                    }
                                                    if (entities[i].facingRight) {
                                                        entities[i].setPose(3);
                                                    } else {
                                                        entities[i].setPose(2);
                                                    }
                                                }
                                            }
                                        } else {
                                            entities[i].attackDone = true;
                                            entities[i].waiting = true;
                                            entities[i].waitTimer = 10;
                                            player.hurt = false;
                                            entities[i].toggleFacing();
                                            entities[i].idleRoll = Utils.randomInt(0, 20);
                                        }
                                    }
                                    if (entities[i].waiting) {
                                        entities[i].attackDone = false;
                                        if (canStep(entities[i])) {
                                            entities[i].moveForward();
                                        }
                                        entities[i].waitTimer--;
                                        if (entities[i].waitTimer < 0) {
                                            entities[i].waiting = false;
                                        }
                                        if (entities[i].facingRight) {
                                            entities[i].setPose(3);
                                        } else {
                                            entities[i].setPose(2);
                                        }
                                    }
                                }
                            }
                            if (entities[i].falling && !landOnGround(entities[i], entities[i].x, entities[i].y)) {
                                entities[i].y += (entities[i].fallSpeed += 2);
                                int j = 0;
                                while (j < entities[i].fallSpeed / tileSize + 2) {
                                    if (landOnGround(entities[i], entities[i].x, entities[i].y + j * tileSize)) {
                                        if (entities[i].health > 0) {
                                            if (entities[i].facingRight) {
                                                entities[i].setPose(11);
                                            } else {
                                                entities[i].setPose(10);
                                            }
                                        } else if (entities[i].facingRight) {
                                            entities[i].setPose(12);
                                        } else {
                                            entities[i].setPose(13);
                                        }
                                        entities[i].y = entities[i].homeY;
                                        entities[i].speed = entities[i].defaultSpeed;
                                        entities[i].fallSpeed = entities[i].defaultFall;
                                        entities[i].landed = false;
                                        entities[i].direction = 0;
                                        entities[i].roll = false;
                                        entities[i].falling = false;
                                        break;
                                    }
                                    ++j;
                                }
                            }
                        }
                    }
                    updateEnemy(entities[i]);
                }
            }
            if (exitRequested && exitMode == 1) {
                moveCameraTo(exitX, exitY);
                return;
            }
            if (exitRequested && exitMode == 2) {
                moveCameraTo(cameraTargetX, cameraTargetY);
                return;
            }
            hud2.tick();
            if (hud2.pending && hud2.game.animFrame2 > hud2.lastCount) {
                if (hud2.ready) {
                    ++hud2.count;
                }
                hud2.game.animFrame2 = 0;
                hud2.pending = false;
                hud2.lastCount = 0;
            }
        } catch (Exception ne) {
            ne.printStackTrace();
        }
    }

    private void checkTriggers(Sprite sprite) {
        actionTriggered = false;
        player.pushed = false;
        player.speed = player.defaultSpeed;
        if (selectedItem == 50 && sprite.x == 80) {
            hud2.triggerEvent(100);
        }
        if (selectedItem == 70 && sprite.x == 114) {
            hud2.triggerEvent(101);
        }
        if (selectedItem == 80 && sprite.x == 100) {
            hud2.triggerEvent(102);
        }
    }
}
