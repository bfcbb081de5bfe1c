import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public int cameraX2 = 0;
    public int cameraY = 0;
    private int tileSize = 16;
    public static boolean paused = false;
    int moveSpeed = 5;
    public boolean paused2 = false;
    iApp app = null;
    public static boolean soundOn = false;
    public static boolean paused3 = false;
    public static boolean ductKey = false;
    private static boolean anyKeyHeld = false;
    int entityCount;
    private static Image[] cachedImages = new Image[100];
    Sprite player = null;
    private Sprite activePlayer = null;
    Sprite[] entities = new Sprite[200];
    private SpriteView[] effects = null;
    TileMap tileMap = null;
    private String[] labels = null;
    private int cursorPos = 0;
    private int comboDelay = 0;
    private int dragOffset = 0;
    private int cameraX = 0;
    private Image[] images = null;
    private int animDelay = 0;
    private boolean isMoving = false;
    private boolean active = false;
    private boolean facingRight = false;
    int deathTimer = 0;
    boolean leftHeld = false;
    boolean levelFinished = false;
    static boolean bossLevel = false;
    private int attackCooldown = 0;
    private int cameraTargetX = 0;
    private int cameraTargetY = 0;

    private boolean tryWalk(Sprite sprite, int dir) {
        if (!player.invulnerable) {
            player.touching = false;
        }
        int frontX = sprite.x - (sprite.width >> 1);
        int feetY = sprite.y;

        int nextX;
        if (sprite.facingRight) {
            nextX = frontX - sprite.stepSize;
        } else {
            nextX = frontX + sprite.stepSize;
        }

        // World bounds check
        if (nextX < 0 || nextX + sprite.width >= tileMap.mapWidth * tileSize
                || feetY >= tileMap.mapHeight * tileSize) {
            return false;
        }

        // Ground collision check
        if (sprite.facingRight) {
            if (!isEmptyTile(nextX + sprite.width, feetY - 4, false)
                    || !isEmptyTile(nextX + sprite.width, feetY - sprite.height + 4, false)
                    || !isEmptyTile(nextX, feetY - 4, false)
                    || !isEmptyTile(nextX, feetY - sprite.height + 4, false)
                    || !isSolidTile(nextX + sprite.width / 2, feetY + 2, false)) {
                return false;
            }
        } else {
            if (!isEmptyTile(nextX + sprite.width, feetY - 4, false)
                    || !isEmptyTile(nextX + sprite.width, feetY - sprite.height + 4, false)
                    || !isSolidTile(nextX + sprite.width / 2, feetY + 2, false)) {
                return false;
            }
        }

        // Effects within view (distances are computed but not used)
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i].active) {
                    SpriteView effect = effects[i];
                    GameCanvas game = this;
                    boolean ff = effect.offsetX + effect.cellCount / 2 > -game.cameraX2 && effect.offsetY + effect.cellCount / 2 > -game.cameraY
                            && effect.offsetX - effect.cellCount / 2 < -game.cameraX2 + screenWidth
                            && effect.offsetY - effect.cellCount / 2 < -game.cameraY + screenHeight;
                    if (!ff) {
                        continue;
                    }

                    int dx = Math.abs(effects[i].offsetX - sprite.x);
                    int dy = Math.abs(effects[i].offsetY - sprite.y);
                }
            }
        }

        // Entity collision checks
        for (int i = 0; i < entityCount; i++) {
            if (!entities[i].active || !isVisible(entities[i])) {
                continue;
            }

            int dx = Math.abs(entities[i].x - sprite.x) / tileSize;
            int dy = Math.abs(entities[i].y - sprite.y) / tileSize;

            if (entities[i].type > 0 && entities[i].team != sprite.team && dx < 20 && dy < 20) {
                entities[i].collidesAt(sprite.x - sprite.width / 2, sprite.y - sprite.height, sprite, 0);
            }
        }

        return true;
    }

    private boolean canMoveDirection(Sprite sprite) {
        int nextX = sprite.x;
        int nextY = sprite.y;

        // Calculate next position based on direction
        if (sprite.direction == 0) {
            nextY -= sprite.stepY;
        }
        if (sprite.direction == 1) {
            nextY += sprite.stepY;
        }
        if (sprite.direction == 3) {
            nextX += sprite.stepSize;
        }
        if (sprite.direction == 2) {
            nextX -= sprite.stepSize;
        }

        // World bounds check
        if (nextX - sprite.width / 2 < 0 || nextX + sprite.width / 2 >= tileMap.mapWidth * tileSize
                || nextY >= tileMap.mapHeight * tileSize) {
            return false;
        }

        // Collision checks
        if (!canStandAt(nextX, nextY - sprite.height / 2, false)) {
            return false;
        }
        if (!canStandAt(nextX, nextY, false)) {
            return false;
        }
        if (!canStandAt(nextX, nextY + sprite.height / 2, false)) {
            return false;
        }
        if (!canStandAt(nextX - sprite.width / 2, nextY, false)) {
            return false;
        }
        if (!canStandAt(nextX + sprite.width / 2, nextY, false)) {
            return false;
        }
        if (!canStandAt(nextX - sprite.width / 2, nextY - sprite.height / 2, false)) {
            return false;
        }
        if (!canStandAt(nextX - sprite.width / 2, nextY + sprite.height / 2, false)) {
            return false;
        }
        if (!canStandAt(nextX + sprite.width / 2, nextY - sprite.height / 2, false)) {
            return false;
        }
        if (!canStandAt(nextX + sprite.width / 2, nextY + sprite.height / 2, false)) {
            return false;
        }

        // Entity collision checks
        for (int i = 0; i < entityCount; i++) {
            if (!entities[i].active || !isVisible(entities[i])) {
                continue;
            }

            int dx = Math.abs(entities[i].x - sprite.x) / tileSize;
            int dy = Math.abs(entities[i].y - sprite.y) / tileSize;
            entities[i].reacted = true;

            if (entities[i].type > 0 && entities[i].team != sprite.team && dx < 20 && dy < 20) {
                if (entities[i].collidesAt(nextX, player.y - player.height, player, 0)) {
                    entities[i].reacted = false;
                }

                if (!entities[i].reacted && entities[i].type == 59 && entities[i].hitCount < 2) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean canStep(Sprite sprite, int mode) {
        if (!player.invulnerable) {
            player.touching = false;
        }

        int nextX = sprite.x - (sprite.width >> 1);
        int nextY = sprite.y;

        if (mode == 0) {
            // Calculate target position based on direction
            if (bossLevel) {
                if (sprite.direction == 0) {
                    nextY -= sprite.stepY;
                }
                if (sprite.direction == 1) {
                    nextY += sprite.stepY;
                }
            }

            if (sprite.facingRight) {
                if (!sprite.facingLeft) {
                    nextX += sprite.stepSize;
                } else {
                    nextX -= sprite.stepSize;
                }
            } else {
                if (sprite.facingLeft) {
                    nextX += sprite.stepSize;
                } else {
                    nextX -= sprite.stepSize;
                }
            }
        }

        // World bounds check
        if (nextX < 0 || nextX + sprite.width >= tileMap.mapWidth * tileSize
                || nextY >= tileMap.mapHeight * tileSize) {
            return false;
        }

        // Ceiling collision check
        if (mode == 1 && sprite.grounded) {
            if (!sprite.facingRight && !canStandAt(nextX, nextY - sprite.height, false)) {
                return false;
            }
            if (sprite.facingRight && !canStandAt(nextX + sprite.width, nextY - sprite.height, false)) {
                return false;
            }
        }

        // Wall collision checks
        if (mode == 0) {
            if (sprite.facingRight) {
                if (sprite.facingLeft) {
                    if (!canStandAt(nextX, nextY - 4, false) || !canStandAt(nextX, nextY - sprite.height + 4, false)) {
                        return false;
                    }
                } else {
                    if (!canStandAt(nextX + sprite.width, nextY - 4, false)
                            || !canStandAt(nextX + sprite.width, nextY - sprite.height + 4, false)
                            || !canStandAt(nextX + sprite.width, nextY - sprite.height / 4, false)
                            || !canStandAt(nextX + sprite.width, nextY - 3 * sprite.height / 4, false)) {
                        return false;
                    }
                    if (!sprite.climbing && !sprite.grounded && !isBlocked(nextX + sprite.width / 4, nextY - 4)) {
                        player.stepY = player.stepSize;
                        applyMove(1, sprite.facingRight, true, false);
                        player.groundY = sprite.y;
                    }
                }
            } else {
                if (sprite.facingLeft) {
                    if (!canStandAt(nextX + sprite.width, nextY - 4, false)
                            || !canStandAt(nextX + sprite.width, nextY - sprite.height + 4, false)) {
                        return false;
                    }
                } else {
                    if (!canStandAt(nextX, nextY - 4, false)
                            || !canStandAt(nextX, nextY - sprite.height + 4, false)
                            || !canStandAt(nextX, nextY - sprite.height / 4, false)
                            || !canStandAt(nextX, nextY - 3 * sprite.height / 4, false)) {
                        return false;
                    }
                    if (!sprite.grounded && !sprite.climbing && !isBlocked(nextX + (sprite.width << 1), nextY)) {
                        player.stepY = player.stepSize;
                        applyMove(1, sprite.facingRight, false, true);
                        player.groundY = sprite.y;
                    }
                }
            }
        }

        // Entity collision checks
        for (int i = 0; i < entityCount; i++) {
            if (!entities[i].active || !isVisible(entities[i])) {
                continue;
            }

            int dx = Math.abs(entities[i].x - sprite.x) / tileSize;
            int dy = Math.abs(entities[i].y - sprite.y) / tileSize;
            entities[i].reacted = true;

            if (entities[i].type > 0 && entities[i].team != sprite.team && dx < 20 && dy < 20) {
                if (entities[i].collidesAt(nextX, player.y - player.height, player, 0)) {
                    entities[i].reacted = false;
                }

                if (!entities[i].reacted && entities[i].type == 59 && entities[i].hitCount < 2) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean landOnGround(Sprite sprite, int x, int y) {
        int leftX = x - (sprite.width >> 1);
        int tileLeft = leftX / tileSize;
        int tileRight = (leftX + sprite.width) / tileSize;
        int centerTile = y / tileSize;
        boolean isClimbing = false;
        int playerTeam = -1;

        if (sprite.type == 52) {
            isClimbing = true;
        }
        if (sprite.type == 0) {
            playerTeam = 0;
        }

        // Check bounds and ground collision for each tile
        if (tileLeft >= 0 && tileLeft < tileMap.mapWidth && centerTile < tileMap.mapHeight && tileRight >= 0
                && tileRight < tileMap.mapWidth) {
            if (isSolidTile51(leftX, y, playerTeam) && isSolidTile51(leftX + sprite.width, y, playerTeam)) {
                sprite.groundY = entities[player.kind51Index].y + entities[player.kind51Index].surfaceOffset;
                if (playerTeam == 0) {
                    player.groundY = entities[player.kind51Index].y + entities[player.kind51Index].surfaceOffset;
                }
                return true;
            } else if (canStandAt58(leftX, y, playerTeam) && canStandAt58(leftX + sprite.width, y, playerTeam)) {
                sprite.groundY = entities[player.switchIndex58].y + entities[player.switchIndex58].surfaceOffset;
                if (playerTeam == 0) {
                    player.groundY = entities[player.switchIndex58].y + entities[player.switchIndex58].surfaceOffset;
                }
                return true;
            } else if (hitsKind52(leftX, y, playerTeam) || hitsKind52(leftX + sprite.width, y, playerTeam)) {

                sprite.groundY = entities[player.kind52Index].y + entities[player.kind52Index].surfaceOffset;
                if (playerTeam == 0) {
                    player.groundY = entities[player.kind52Index].y + entities[player.kind52Index].surfaceOffset;
                }
                return true;
            } else if (!canStandAt(leftX, y, isClimbing) || !canStandAt(leftX + sprite.width, y, isClimbing)) {
                sprite.groundY = centerTile * tileSize;
                return true;
            } else if (!isNotBlocked(leftX, y) || !isNotBlocked(leftX + sprite.width, y)) {
                sprite.groundY = centerTile * tileSize;
                return true;
            } else if ((!player.climbing || isNotWall(leftX, y, isClimbing))
                    && isNotWall(leftX + sprite.width, y, isClimbing)) {
                if ((!isBlocked(leftX, y) || !isBlocked(leftX + sprite.width, y))) {
                    return true;
                } else {
                    return false;
                }
            } else {
                sprite.groundY = centerTile * tileSize;
                return true;
            }
        } else {
            sprite.groundY = centerTile * tileSize;
            sprite.y = centerTile * tileSize;
            return true;
        }
    }

    private boolean moveEntity(Sprite sprite) {
        boolean continueMoving = true;
        int mode = 0;
        if (sprite.type == 52) {
            mode = 1;
            sprite.facingRight = player.facingRight;
        }

        int spriteWidth = sprite.width;
        int spriteHeight = sprite.height;
        int nextX = sprite.x - (sprite.width >> 1);
        int nextY = sprite.y - (sprite.height >> 1);

        if (sprite.facingRight) {
            if (!sprite.flipped) {
                nextX += sprite.stepSize;
            } else {
                nextX -= sprite.stepSize;
            }
        } else {
            if (sprite.flipped) {
                nextX += sprite.stepSize;
            } else {
                nextX -= sprite.stepSize;
            }
        }

        // Check world bounds
        if (nextX <= 0 || nextY < 0 || nextX + spriteWidth >= tileMap.mapWidth * tileSize
                || nextY + spriteHeight / 2 >= tileMap.mapHeight * tileSize) {
            continueMoving = false;
        } else {
            // Ground collision check
            if (continueMoving && mode == 0) {
                if (landOnGround(sprite, nextX + (sprite.width >> 1), nextY + (sprite.height >> 1))) {
                    // Wall collision check
                    if (sprite.facingRight) {
                        if (sprite.flipped) {
                            if (!isSupportTile(nextX, sprite.y - 5) || !isSupportTile(nextX, sprite.y - sprite.height + 5)) {
                                continueMoving = false;
                            }
                        } else if (!isSupportTile(nextX + sprite.width, sprite.y - 5)
                                || !isSupportTile(nextX + sprite.width, sprite.y - sprite.height + 5)) {
                            continueMoving = false;
                        }
                    } else {
                        if (sprite.flipped) {
                            if (!isSupportTile(nextX + sprite.width, sprite.y - 5)
                                    || !isSupportTile(nextX + sprite.width, sprite.y - sprite.height + 5)) {
                                continueMoving = false;
                            }
                        } else if (!isSupportTile(nextX, sprite.y - 5) || !isSupportTile(nextX, sprite.y - sprite.height + 5)) {
                            continueMoving = false;
                        }
                    }
                } else if (sprite.type == 1 || sprite.type == 44 || sprite.type == 3 || sprite.type == 4
                        || sprite.type == 5 || sprite.type == 10 || sprite.type == 11 || sprite.type == 12
                        || sprite.type == 13) {
                    // Change direction if no ground
                    if (sprite.charges > 0) {
                        sprite.toggleFacing();
                        sprite.jumpVelocity = Utils.randomInt(0, 25);
                        sprite.flipped = false;
                        sprite.falling = true;
                        sprite.stunTimer = 10;
                        continueMoving = false;
                    }
                }
            } else if (sprite.facingRight) {
                if (!isSupportTile(nextX + sprite.width, sprite.y - 5)) {
                    continueMoving = false;
                }
            } else {
                if (!isSupportTile(nextX, sprite.y - 5)) {
                    continueMoving = false;
                }
            }

            // Entity collision checks
            if (continueMoving) {
                for (int i = 0; i < entityCount; i++) {
                    if (!entities[i].active || !isVisible(entities[i])) {
                        continue;
                    }

                    int dx = Math.abs(entities[i].x - sprite.x) / tileSize;
                    int dy = Math.abs(entities[i].y - sprite.y) / tileSize;
                    entities[i].reacted = true;

                    if (entities[i].team != sprite.team && sprite.type != 0 && dx < 20 && dy < 20) {
                        Sprite entity = entities[i];
                        Sprite mover = sprite;
                        boolean collision = false;
                        int moverX = mover.x;
                        int moverY = mover.y;

                        if (entity.type != 81) {
                            if (mover.facingRight) {
                                moverX += mover.stepSize;
                            } else {
                                moverX -= mover.stepSize;
                            }
                        }

                        if (entity.type >= 100) {
                            collision = Utils.rectsOverlap(entity.x - entity.width / 2, entity.y - entity.height,
                                    entity.width, entity.height, moverX - mover.width / 2, moverY - mover.height / 2,
                                    mover.width, mover.height, 0);
                        } else if (entity.type == 81) {
                            if (entity.direction == 0 || entity.direction == 1) {
                                collision = Utils.rectsOverlap(entity.x - entity.width / 2, entity.y - entity.height / 2,
                                        entity.width, entity.height, moverX - mover.width / 2,
                                        moverY - mover.height / 2, mover.width, mover.height / 2, 0);
                            } else if (entity.direction == 2) {
                                collision = Utils.rectsOverlap(entity.x, entity.y - entity.height / 2,
                                        entity.width, entity.height, moverX - mover.width / 2,
                                        moverY - mover.height / 2, mover.width, mover.height / 2, 0);
                            } else {
                                collision = Utils.rectsOverlap(entity.x - entity.width, entity.y - entity.height / 2,
                                        entity.width, entity.height, moverX - mover.width / 2,
                                        moverY - mover.height / 2, mover.width, mover.height / 2, 0);
                            }
                        } else {
                            collision = Utils.rectsOverlap(entity.x - entity.width / 2, entity.y - entity.height / 2,
                                    entity.width, entity.height, moverX - mover.width / 2, moverY - mover.height / 2,
                                    mover.width, mover.height, 0);
                        }

                        if (collision) {
                            entities[i].reacted = false;
                        }

                        if (!entities[i].reacted && entities[i].type == 59 && entities[i].hitCount < 2) {
                            return false;
                        }
                    }
                }
            }
        }
        return continueMoving;
    }

    private boolean isVisible(Sprite sprite) {
        if (sprite != null
                && sprite.x + sprite.hitWidth / 2 > -cameraX2 && sprite.y + sprite.height / 2 > -cameraY
                && sprite.x - sprite.hitWidth / 2 < -cameraX2 + screenWidth
                && sprite.y - sprite.height / 2 < -cameraY + screenHeight + sprite.hitPadding) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isNearScreen(Sprite sprite) {
        if (sprite != null
                && sprite.x + 10 > -cameraX2 && sprite.y + sprite.height / 2 > -cameraY
                && sprite.x - 10 < -cameraX2 + screenWidth
                && sprite.y - sprite.height / 2 < -cameraY + screenHeight + sprite.hitPadding) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hitsKind52(int x, int y, int playerTeam) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].type == 52 && entities[i].containsPoint(x, y)) {
                if (playerTeam == 0) {
                    player.kind52Index = i;
                }
                return true;
            }
        }
        return false;
    }

    private boolean isSolidTile51(int x, int y, int playerTeam) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].type == 51 && entities[i].containsPoint(x, y)) {
                if (playerTeam == 0) {
                    player.kind51Index = i;
                }
                return true;
            }
        }
        return false;
    }

    private boolean canStandAt58(int x, int y, int playerTeam) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].type == 58 && entities[i].hitCount == 0 && entities[i].containsPoint(x, y)) {
                if (playerTeam == 0) {
                    player.switchIndex58 = i;
                }
                return true;
            }
        }
        return false;
    }

    private boolean isEmptyTile(int x, int y, boolean skipEntityCheck) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        if (tileX >= 0 && tileX < tileMap.mapWidth && tileY >= 0 && tileY < tileMap.mapHeight
                && tileMap.extraLayer[tileX][tileY] < 0) {
            return hitsKind52(x, y, 0) ? false : true;
        } else {
            return false;
        }
    }

    private boolean isSolidTile(int x, int y, boolean skipEntityCheck) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        if (tileX >= 0 && tileX < tileMap.mapWidth && tileY >= 0 && tileY < tileMap.mapHeight
                && tileMap.extraLayer[tileX][tileY] != 1
                && tileMap.extraLayer[tileX][tileY] != 2) {

            return hitsKind52(x, y - 4, 0) ? false : true;
        } else {
            return false;
        }
    }

    private boolean isWalkable(int x, int y) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        this.attackCooldown = tileY;
        if (tileX >= 0 && tileX < tileMap.mapWidth && tileY >= 0 && tileY < tileMap.mapHeight
                && tileMap.extraLayer[tileX][tileY] != 3
                && tileMap.extraLayer[tileX][tileY] != 4) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isNotBlocked(int x, int y) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        if (tileX >= 0 && tileX < tileMap.mapWidth && tileY >= 0 && tileY < tileMap.mapHeight
                && tileMap.extraLayer[tileX][tileY] != 3) {
            return true;
        } else {
            return false;
        }
    }

    private boolean canStandAt(int x, int y, boolean skipEntityCheck) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        if (tileX >= 0 && tileX < tileMap.mapWidth && tileY >= 0 && tileY < tileMap.mapHeight
                && tileMap.extraLayer[tileX][tileY] != 0) {
            if (!skipEntityCheck) {
                int checkY = y - 4;
                int checkX = x;
                GameCanvas game = this;
                boolean found = false;

                for (int i = 0; i < game.entityCount; i++) {
                    if (game.entities[i].type == 52 && checkX <= game.entities[i].x + game.entities[i].width / 2
                            && checkX >= game.entities[i].x - game.entities[i].width / 2
                            && checkY <= game.entities[i].y
                            && checkY >= game.entities[i].y - game.entities[i].height) {
                        game.player.kind52Index = i;
                        game.player.touching = true;
                        found = true;
                        break;
                    }
                }

                return found ? false : true;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean isSupportTile(int x, int y) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        return tileX >= 0 && tileX < tileMap.mapWidth && tileY >= 0 && tileY < tileMap.mapHeight
                && (tileMap.extraLayer[tileX][tileY] < 0 || tileMap.extraLayer[tileX][tileY] >= 3);
    }

    private boolean isNotWall(int x, int y, boolean skipEntityCheck) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        if (tileX >= 0 && tileX < tileMap.mapWidth && tileY >= 0 && tileY < tileMap.mapHeight
                && tileMap.extraLayer[tileX][tileY] != 1) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isNotSpikes(int x, int y) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        return tileX <= 0 || tileX >= tileMap.mapWidth || tileY <= 0 || tileY >= tileMap.mapHeight
                || tileMap.extraLayer[tileX][tileY] != 5;
    }
}
