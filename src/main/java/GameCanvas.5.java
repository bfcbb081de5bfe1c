import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas
implements Runnable {

    public static int screenWidth = 240;

    public int levelScroll = 0;

    public int cameraY = 0;

    private int tileSize = 16;

    int moveSpeed = 5;

    public int loadProgress = 0;

    static int currentCommand = -1;

    public static boolean debugMode = false;

    public static boolean dead = false;

    public static boolean gameOver = false;

    public static boolean downKey = false;

    int entityCount;

    Entity player = null;

    private Entity activePlayer = null;

    Entity[] entities = new Entity[200];

    boolean actionTriggered = false;

    private int cameraX = 0;

    private AnimatedSprite effectSprite = null;

    /**
     * Starts a jump or a walking step from the current input flags,
     * as long as the player is free to act.
     */
    private void handleKeyInput() {
        // -- debugMode: jump, first move variant ----------------------
        if (debugMode && !player.attacking && !player.climbing
        && player.attackTimer <= 0 && !player.crouching
        && !player.sliding && !player.frozen
        && !player.grabbing && !actionTriggered) {
            player.velocityY = 6;
            player.setSizeForState(0);
            player.inputDirection = 0;
            player.direction = 0;
            if (player.facingLeft) {
                player.setPose(110);
            } else {
                player.setPose(111);
            }
            if (canMoveDirection(player)) {
                applyMove(1, player.facingLeft, true, false);
                return;
            }
        }
        // -- dead: jump, second move variant --------------------------
        else if (dead && !player.attacking
        && !player.climbing && player.attackTimer <= 0
        && !player.crouching && !player.sliding
        && !player.frozen && !player.grabbing
        && !actionTriggered) {
            player.velocityY = 6;
            player.setSizeForState(0);
            player.inputDirection = 1;
            player.direction = 0;
            if (player.facingLeft) {
                player.setPose(110);
            } else {
                player.setPose(111);
            }
            if (canMoveDirection(player)) {
                applyMove(1, player.facingLeft, false, true);
                return;
            }
        }
        // -- gameOver: step facing right ------------------------------
        else if (gameOver && !player.airborne
        && !player.jumping
        && player.direction == 0 && !player.attacking
        && !player.climbing && !player.crouching
        && !player.sliding && !player.frozen
        && !player.grabbing && !actionTriggered) {
            player.setSizeForState(0);
            player.facingLeft = false;
            player.inputDirection = 2;
            player.velocityX = 6;
            player.direction = 0;
            if (player.facingLeft) {
                player.setPose(110);
            } else {
                player.setPose(111);
            }
            if (canMoveDirection(player)) {
                applyCameraMove(0);
                return;
            }
        }
        // -- downKey: step facing left --------------------------------
        else if (downKey && !player.airborne
        && !player.jumping
        && player.direction == 0 && !player.attacking
        && !player.climbing && !player.crouching
        && !player.sliding && !player.frozen
        && !player.grabbing && !actionTriggered) {
            player.setSizeForState(0);
            player.facingLeft = true;
            player.inputDirection = 3;
            player.velocityX = 6;
            player.direction = 0;
            if (player.facingLeft) {
                player.setPose(110);
            } else {
                player.setPose(111);
            }
            if (canMoveDirection(player)) {
                applyCameraMove(0);
                return;
            }
        }
    }

    /**
     * Handles input that stays set over several frames: finishes poses
     * 104/105 with a step, and keeps moving while debugMode or dead is set.
     */
    private void updateHeldKeys() {

        boolean playerBusy = false;
        if (player.pose == 7 || player.pose == 8
        || player.pose == 104 || player.pose == 105) {
            if (player.animation.finished) {
                playerBusy = false;
            } else {
                playerBusy = true;
            }
        }

        // -- Poses 104/105 finished: step down and scroll -------------
        if (player.pose == 104 || player.pose == 105) {
            if (player.animation.finished) {
                player.setPose(6);
                player.posY
                += player.height + 4;
                scrollCamera(1, cameraX, player.height + 4, player.facingLeft, false, true);
            }
        }
        // -- Held movement while no blocking pose is playing ----------
        if (!playerBusy) {
            if (debugMode) {
                player.animation.reset();
                player.velocityY = 4;
                if (canStep(player, 1)) {
                    applyMove(1, player.facingLeft, true, false);
                }
            }
            if (dead) {
                player.animation.reset();
                if (player.flying) {
                    player.velocityY = 4;
                    if (canStep(player, 1)) {
                        applyMove(1, player.facingLeft, false, true);
                    }
                } else // Releases the grab and clears the flag
                if (player.grabbing) {
                    player.grabbing = false;
                    dead = false;
                    player.velocityY = 0;
                }
            }
        }
    }

    /**
     * Handles per-frame player movement: horizontal steering while
     * direction is 1 or 2, gravity, ground checks (one per tile of
     * vertical speed) and the air poses.
     */
    private void updatePlayerMovement() {

        // =============================================================
        // Horizontal movement
        // =============================================================

        if (!player.climbing) {
            if (player.direction == 1 || player.direction == 2) {
                player.velocityX = player.baseVelocityX << 1;
                if (player.facingLeft) {
                    // camera first, then the player
                    if (canStep(player, 0)) {
                        applyCameraMove(0);
                    }
                    if (player.facingLeft
                    && !isColumnBlocked(player.posX
                    - player.width / 4)) {
                        if (canStep(player, 0)) {
                            player.targetPos
                            -= player.velocityX;
                        }
                    }
                    if (!player.facingLeft
                    && !isColumnBlocked(player.posX + 3
                    * player.width / 2)) {
                        if (canStep(player, 0)) {
                            player.targetPos
                            += player.velocityX;
                        }
                    }
                } else // the player first, then the camera
                {
                    if (player.facingLeft
                    && !isColumnBlocked(player.posX
                    - player.width / 4)) {
                        if (canStep(player, 0)) {
                            player.targetPos
                            -= player.velocityX;
                        }
                    }
                    if (!player.facingLeft
                    && !isColumnBlocked(player.posX + 3
                    * player.width / 2)) {
                        if (canStep(player, 0)) {
                            player.targetPos
                            += player.velocityX;
                        }
                    }
                    if (canStep(player, 0)) {
                        applyCameraMove(0);
                    }
                }
            }

            // =============================================================
            // Gravity (player.velocityY = vertical speed)
            // =============================================================

            player.velocityY += 2;
            if (canStep(player, 1)) {
                applyCameraMove(1);
            }

            // -- Check for ground collision below --------------------
            int steps = 0;
            while (steps < (player.velocityY
            / tileSize + 1)) {
                if (landOnGround(player, player.posX,
                player.posY + tileSize * steps)) {
                    // Landing pose unless frozen
                    if (!player.frozen) {
                        if (player.facingLeft) {
                            player.setPose(29);
                        } else {
                            player.setPose(30);
                        }
                    }
                    // Reset all air/move flags
                    player.jumping = false;
                    player.posY
                    = player.targetPos;
                    player.velocityX
                    = player.baseVelocityX;
                    player.velocityY
                    = player.baseVelocityY;
                    player.jumpHeld
                    = false;
                    player.direction = 0;
                    player.rising
                    = false;
                    player.falling
                    = false;
                    player.jumpTicks = 0;
                    player.fallTicks = 0;
                    player.airborne
                    = false;
                    break;
                }
                ++steps;
            } // end while: collision scan

            // -- Air pose for low vertical speed ---------------------
            if (player.velocityY <= 6) {
                boolean fallBusy = false;
                // Skip while poses 100/101/35/36 are playing
                if (player.pose == 101 || player.pose == 100
                || player.pose == 36 || player.pose == 35) {
                    if (player.animation.finished) {
                        fallBusy = false;
                    } else {
                        fallBusy = true;
                    }
                }
                // Skip while a landing pose is playing
                if (player.pose == 26 || player.pose == 25
                || player.pose == 30 || player.pose == 29) {
                    if (player.animation.finished) {
                        fallBusy = false;
                    } else {
                        fallBusy = true;
                    }
                }

                if (!fallBusy && !player.frozen) {
                    if (player.facingLeft) {
                        player.setPose(94);
                    } else {
                        player.setPose(95);
                    }
                }
            } else // Higher vertical speed: falling pose
            {
                boolean fallBusy = false;
                if (player.pose == 101 || player.pose == 100
                || player.pose == 36 || player.pose == 35) {
                    if (player.animation.finished) {
                        fallBusy = false;
                    } else {
                        fallBusy = true;
                    }
                }

                if (!fallBusy && !player.frozen) {
                    if (player.facingLeft) {
                        player.setPose(27);
                    } else {
                        player.setPose(28);
                    }
                }
            }
        } // end if !player.climbing
    }

    /**
     * Moves a patrolling actor along the given axis (0 horizontal,
     * 1 vertical) and hurts the player on contact.
     */
    private void moveActor(Entity actor, int axis) {
        // --- Horizontal patrol around originX --------------------
        if (axis == 0) {
            // Walk while not turning
            if (actor.pose != 2
            && actor.pose != 3) {
                if (actor.pose == 0) {
                    actor.posX -= 3;
                    if (actor.posX < actor.originX - 80) {
                        actor.setPose(2);
                    }
                }
                if (actor.pose == 1) {
                    actor.posX += 3;
                    if (actor.posX > actor.originX + 80) {
                        actor.setPose(3);
                    }
                }
            }
            // Turn animation finished -> walk the other way
            if (actor.pose == 2) {
                if (actor.animation.finished) {
                    actor.setPose(1);
                }
            }
            if (actor.pose == 3) {
                if (actor.animation.finished) {
                    actor.setPose(0);
                }
            }
        }

        // --- Vertical patrol around originY ----------------------
        if (axis == 1) {
            if (actor.pose == 0) {
                actor.posY -= 3;
                if (actor.posY < actor.originY - 80) {
                    actor.setPose(1);
                }
            }
            if (actor.pose == 1) {
                actor.posY += 3;
                if (actor.posY > actor.originY + 80) {
                    actor.setPose(0);
                }
            }
        }

        // --- Collision: actor hits player -------------------------
        if (actor.collidesAt(player.posX - player.width / 2, player.posY - player.height, player, 1)) {
            if (player.health > 0 && !player.hurt) {
                if (!player.knockedBack) {
                    player.knockedBack = true;
                    player.knockbackTimer = 0;
                    player.jumping = false;
                    player.hurt = true;
                    player.health -= 4;
                }
            }
        }
    }

    /**
     * Hurts the player when the actor touches them, cancelling the
     * current action and knocking the player back.
     */
    private void applyHitReaction(Entity actor) {
        if (actor.collidesAt(player.posX - player.width / 2, player.posY - player.height, player, 1)) {
            if (player.health > 0 && !player.hurt) {
                if (!player.knockedBack) {
                    player.falling = true;
                    player.rising = false;
                    player.attacking = false;
                    actionTriggered = false;
                    player.attackTimer = 0;
                    player.knockedBack = true;
                    player.knockbackTimer = 0;
                    if (player.facingLeft) {
                        player.setPose(11);
                    } else {
                        player.setPose(12);
                    }
                    player.jumping = false;
                    player.hurt = true;
                    player.health -= 4;
                }
            }
        }
    }

    /**
     * Updates an actor that alternates between waiting (pose 0) and
     * attacking (pose 1); while attacking it freezes the player on
     * contact and shows the freeze effect.
     */
    private void applyFreeze(Entity actor) {
        if (actor.pose == 0) {
            actor.timer++;
            if (actor.timer > 30) {
                actor.setPose(1);
                actor.timer = 0;
            }
        }
        if (actor.pose == 1) {
            if (actor.animation.finished) {
                actor.setPose(0);
                actor.timer = 0;
            }
            // Only freeze if not already frozen
            if (!player.frozen) {
                if (actor.collidesAt(player.posX
                - player.width / 2, player.posY
                - player.height, player, 1)) {
                    if (!player.hurt) {
                        if (!player.knockedBack) {
                            player.frozen
                            = true;
                            player.freezeTimer
                            = 0;
                            player.velocityY = 0;
                            player.falling
                            = true;
                            player.rising
                            = false;
                            player.attacking
                            = false;
                            actionTriggered
                            = false;
                            player.attackTimer
                            = 0;

                            // Create freeze overlay sprite
                            effectSprite = new AnimatedSprite("/spr/freeze.sprite", "/spr/freeze.png");
                            effectSprite.setAnimation(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to the object the player is touching: type 54 resets the
     * touched entity to pose 0, type 55 issues command 18.
     */
    private void handleTriggers() {
        if (player.contactType == 54
        && entities[player.contactIndex].pose != 0) {
            entities[player.contactIndex].setPose(0);
            player.contactActivated = true;
        }
        if (player.contactType == 55) {
            setCommand(18);
        }
    }
}
