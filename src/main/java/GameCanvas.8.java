import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas implements Runnable {
    
    public static int screenWidth = 240;
    
    public int cameraX2 = 0;
    public int cameraY = 0;
    int moveSpeed = 5;
    public int frameCount = 0;
    public static Font font;
    iApp app = null;
    
    public static boolean paused3 = false;
    public static boolean debugMode = false;
    public static boolean dead = false;

    private static boolean isReleased = false;
    
    int entityCount;

    private static String[] cachedImageNames = new String[100];
    Sprite player = null;
     private Sprite activePlayer = null;

    Sprite[] entities = new Sprite[200];
     private int cursorPos = 0;
     private int comboDelay = 0;
     private int dragOffset = 0;
    int bonus = 0;
     static int[] itemSlots = {6,5,0,2,3};
     private int charges = 0;
    private int altSkillCooldown = 0;
    private int cameraX = 0;
    int animFrame2 = 0;
     private int animDelay = 0;
     private boolean isMoving = false;
     private boolean active = false;
     private boolean facingRight = false;
    int[] buttonTimers = {0,0,0,0,0};
    
    static boolean bossLevel = false;

    public boolean drawOverlay = false;
     private int gravity = 15;
     private int fadeTimer = 0;
     private int savedY = 0;
     private int animFrame = 0;
     private boolean exitRequested = false;
     private boolean bonusSpawned = false;

     private void updateSprites() {
        for (int i = 0; i < entityCount; i++) {
            
            if (entities[i].active && entities[i].kind == 70 && player.overlaps(entities[i])) {
              checkTriggers(entities[i]);
              entities[i].active = false;
          }
            
            if (entities[i].active && entities[i].kind == 95 && player.overlaps(entities[i])) {
              player.ammo += 2;
              if (player.ammo > player.maxAmmo) {
                  player.ammo = player.maxAmmo;
              }
              entities[i].active = false;
          }
            
            if (entities[i].active && entities[i].kind == 97 && player.overlaps(entities[i])) {
              bonus += (Utils.randomInt(2, 8) * 10);
              entities[i].active = false;
          }
            
          if (entities[i].active && entities[i].kind == 96 && player.overlaps(entities[i])) {
                for (int f = 0; f < itemSlots.length; f++) {
                    if (entities[i].state == itemSlots[f]) {
                        buttonTimers[f]++;
                    }
                }
                entities[i].active = false;
            }
            
          if (entities[i].active && entities[i].kind == 64) {
                applyFreeze(entities[i]);
            }
            
          if (entities[i].active && entities[i].kind == 65) {
                applyHitReaction(entities[i]);
            }
            
          if (entities[i].active && entities[i].kind == 66) {
                moveActor(entities[i], 0);
          }
          if (entities[i].active && entities[i].kind == 67) {
                moveActor(entities[i], 1);
            }
            
          if (entities[i].active && (entities[i].kind == 10 || entities[i].kind == 11 || entities[i].kind == 12 || entities[i].kind == 13) && !entities[i].dead) {
                triggerEffect(entities[i]);
            } 
            
          if (entities[i].active && entities[i].kind == 90) {
                    if (checkEnemyHits(entities[i])) {
                        entities[i].moveForward();
                    } else {
                        spawnBomb(entities[i].x, entities[i].y);
                        entities[i].active = false;
                    }

                    if (!isVisible(entities[i])) {
                        entities[i].active = false;
                    }
                }
            
          if (entities[i].active && entities[i].kind == 91) {
            if (entities[i].state == 0) {
                if (player.attackPressed && player.facingRight && player.overlapsFrame(entities[i], 2)
                        || player.attackPressed && !player.facingRight && player.overlapsFrame(entities[i], 3)) {
                    player.attackPressed = false;
                    if (player.state == 81 || player.state == 80 || player.state == 82
                            || player.state == 83 || player.state == 85 || player.state == 84
                            || player.state == 87 || player.state == 86) {
                        if (player.facingRight) {
                            entities[i].setPose(2);
                            entities[i].facingRight = true;
                            entities[i].animDelay = 10;
                        } else {
                            entities[i].setPose(3);
                            entities[i].facingRight = false;
                            entities[i].animDelay = 10;
                        }

                        spawnProjectile(entities[i].x, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                    }
                }
            } else {
                if (checkEnemyHits(entities[i])) {
                    entities[i].moveForward();
                } else {
                    spawnProjectile(entities[i].x, player.y + player.gunOffsetY + player.gunHeight / 2, 0);

                    entities[i].active = false;
                }

                if (!isVisible(entities[i])) {
                    entities[i].active = false;
                }
            }
        }
            
          if (entities[i].kind == 59) {
                if (entities[i].state == 2 && entities[i].isAnimationDone()) {
                    entities[i].setPose(4);
                }
                if (entities[i].state == 3 && entities[i].isAnimationDone()) {
                    entities[i].setPose(5);
                }
            }

          // Level-specific triggers: activate the linked kind-59 objects and focus the camera on them
          if (entities[i].kind == 61 && entities[i].state == 0 && player.targetIndex >= 0
                            && entities[player.targetIndex].overlapsFrame(entities[i], 0)) {
                        animFrame = 0;
                        exitRequested = true;
                        bonusSpawned = false;
                        fadeTimer = -cameraX2;
                        savedY = -cameraY;

                        if (moveSpeed == 53 && entities[i].x == 152) {
                            entities[i].setPose(1);
                            for (int g = 0; g < entityCount; g++) {
                                if (entities[g].kind == 59 && entities[g].x == 383) {
                                    centerCameraOn(entities[g]);
                                    if (entities[g].state == 0) {
                                        entities[g].setPose(2);
                                    }
                                    if (entities[g].state == 1) {
                                        entities[g].setPose(3);
                                    }
                                }
                            }
                        }

                        if (moveSpeed == 61 && entities[i].x == 105) {
                            entities[i].setPose(1);
                            for (int g = 0; g < entityCount; g++) {
                                if (entities[g].kind == 59 && entities[g].x == 132) {
                                    centerCameraOn(entities[g]);
                                    if (entities[g].state == 0) {
                                        entities[g].setPose(2);
                                    }
                                    if (entities[g].state == 1) {
                                        entities[g].setPose(3);
                                    }
                                }
                            }
                        }
                        
                        if (moveSpeed == 9 && entities[i].x == 166) {
                            entities[i].setPose(1);
                            for (int g = 0; g < entityCount; g++) {
                                if (entities[g].kind == 59 && entities[g].x == 643) {
                                    centerCameraOn(entities[g]);
                                    if (entities[g].state == 0) {
                                        entities[g].setPose(2);
                                    }
                                    if (entities[g].state == 1) {
                                        entities[g].setPose(3);
                                    }
                                }
                            }
                        }

                        if (moveSpeed == 15 && entities[i].x == 1806) {
                            entities[i].setPose(1);
                            for (int g = 0; g < entityCount; g++) {
                                if (entities[g].kind == 59 && entities[g].x == 1891) {
                                    centerCameraOn(entities[g]);
                                    if (entities[g].state == 0) {
                                        entities[g].setPose(2);
                                    }
                                    if (entities[g].state == 1) {
                                        entities[g].setPose(3);
                                    }
                                }
                            }
                        }
                        if (moveSpeed == 17 && entities[i].x == 1388) {
                            entities[i].setPose(1);
                            for (int g = 0; g < entityCount; g++) {
                                if (entities[g].kind == 59 && entities[g].x == 1283) {
                                    centerCameraOn(entities[g]);
                                    if (entities[g].state == 0) {
                                        entities[g].setPose(2);
                                    }
                                    if (entities[g].state == 1) {
                                        entities[g].setPose(3);
                                    }
                                }
                            }
                        }

                    }

          if (entities[i].kind == 53 || entities[i].kind == 57 || entities[i].kind == 56 || entities[i].kind == 60) {
                    if (entities[i].ammo > 0) {
                        if (entities[i].state == 0 && (player.attackPressed && player.facingRight
                                && player.overlapsFrame(entities[i], 2) || player.attackPressed
                                && !player.facingRight && player.overlapsFrame(entities[i], 3))) {
                            player.attackPressed = false;
                            if (player.state == 81 || player.state == 80) {
                                if (entities[i].kind != 57 || (entities[i].kind == 57 && player.blocking)) {
                                    entities[i].ammo--;
                                }
                                if (player.facingRight) {
                                    int weaponX = player.x + player.gunOffsetX + player.gunOffsetXExtra;
                                    if (weaponX > entities[i].x + entities[i].width / 2) {
                                        spawnProjectile(entities[i].x + entities[i].width / 2, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    }
                                } else {
                                    int weaponX = player.x + player.gunOffsetX;
                                    if (weaponX < entities[i].x - entities[i].width / 2) {
                                        spawnProjectile(entities[i].x - entities[i].width / 2, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    }
                                }
                            }

                            if (player.state == 82 || player.state == 83) {
                                if (entities[i].kind != 57 || (entities[i].kind == 57 && player.blocking)) {
                                    entities[i].ammo--;
                                }
                                if (player.facingRight) {
                                    int weaponX = player.x + player.gunOffsetX + player.gunOffsetXExtra;
                                    if (weaponX > entities[i].x + entities[i].width / 2) {
                                        spawnProjectile(entities[i].x + entities[i].width / 2, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    }
                                } else {
                                    int weaponX = player.x + player.gunOffsetX;

                                    if (weaponX < entities[i].x - entities[i].width / 2) {
                                        spawnProjectile(entities[i].x - entities[i].width / 2, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    }
                                }
                            }

                            if (player.state == 85 || player.state == 84) {
                                if (entities[i].kind != 57 || (entities[i].kind == 57 && player.blocking)) {
                                    entities[i].ammo--;
                                }
                                if (player.facingRight) {
                                    int weaponX = player.x + player.gunOffsetX + player.gunOffsetXExtra;

                                    if (weaponX > entities[i].x + entities[i].width / 2) {
                                        spawnProjectile(entities[i].x + entities[i].width / 2, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    }
                                } else {
                                    int weaponX = player.x + player.gunOffsetX;
                                    if (weaponX < entities[i].x - entities[i].width / 2) {
                                        spawnProjectile(entities[i].x - entities[i].width / 2, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    }
                                }
                            }

                            if (player.state == 87 || player.state == 86) {
                                if (entities[i].kind != 57 || (entities[i].kind == 57 && player.blocking)) {
                                    entities[i].ammo--;
                                }
                                if (player.facingRight) {
                                    int weaponX = player.x + player.gunOffsetX + player.gunOffsetXExtra;
                                    if (weaponX > entities[i].x + entities[i].width / 2) {
                                        spawnProjectile(entities[i].x + entities[i].width / 2, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    }
                                } else {
                                    int weaponX = player.x + player.gunOffsetX;
                                    if (weaponX < entities[i].x - entities[i].width / 2) {
                                        spawnProjectile(entities[i].x - entities[i].width / 2, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    }
                                }
                            }

                            if (player.state == 31 || player.state == 32) {
                                if (entities[i].kind != 57 || (entities[i].kind == 57 && player.blocking)) {
                                    entities[i].ammo--;
                                }
                                if (player.x > entities[i].x + entities[i].width / 2) {
                                    spawnProjectile(entities[i].x + entities[i].width / 2, player.y + player.gunOffsetY + player.gunHeight, 0);
                                } else if (player.x < entities[i].x - entities[i].width / 2) {
                                    spawnProjectile(entities[i].x - entities[i].width / 2, player.y + player.gunOffsetY + player.gunHeight, 0);
                                } else {
                                    spawnProjectile(player.x, player.y + player.gunOffsetY + player.gunHeight, 0);
                                }
                            }

                            if (player.state == 35 || player.state == 36) {
                                if (entities[i].kind != 57 || (entities[i].kind == 57 && player.blocking)) {
                                    entities[i].ammo--;
                                }
                                if (player.facingRight) {
                                    int weaponX = player.x + player.gunOffsetX + player.gunOffsetXExtra;
                                    if (weaponX > entities[i].x + entities[i].width / 2) {
                                        spawnProjectile(entities[i].x + entities[i].width / 2, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    }
                                } else {
                                    int weaponX = player.x + player.gunOffsetX;
                                    if (weaponX < entities[i].x - entities[i].width / 2) {
                                        spawnProjectile(entities[i].x - entities[i].width / 2, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                                    }
                                }

                            }
                           
                        }
                    } else {
                        if (entities[i].state == 0) {
                            entities[i].setPose(1);
                            if (entities[i].kind == 60) {
                                animFrame = 0;
                                exitRequested = true;
                                bonusSpawned = false;
                                fadeTimer = -cameraX2;
                                savedY = -cameraY;
                                if (moveSpeed == 52) {
                                    if (entities[i].x == 1132) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 516) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) {
                                                    entities[g].setPose(2);
                                                }
                                                if (entities[g].state == 1) {
                                                    entities[g].setPose(3);
                                                }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 52) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 62) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (moveSpeed == 54) {
                                    if (entities[i].x == 565) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 1000) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 1078) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 37) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (moveSpeed == 60) {
                                    if (entities[i].x == 50) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 534) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 954) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 838) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (moveSpeed == 61) {
                                    if (entities[i].x == 1191) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 721) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 1209) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 825) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 1011) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 929) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }

                                    if (entities[i].x == 68) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 591) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 645) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 479) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (moveSpeed == 81) {
                                    if (entities[i].x == 535) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 928) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 84) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 369) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 882) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 215) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (moveSpeed == 9) {
                                    if (entities[i].x == 894) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 1011) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 3142) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 3252) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (moveSpeed == 11) {
                                    if (entities[i].x == 823) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 771) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 3013) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 2740) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (moveSpeed == 13) {
                                    if (entities[i].x == 811) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 771) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                }                              
                                if (moveSpeed == 15) {
                                    if (entities[i].x == 2023) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 2067) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                }

                                if (moveSpeed == 17) {
                                    if (entities[i].x == 869) {
                                        for (int g = 0; g < entityCount; g++) {
                                            if (entities[g].kind == 59 && entities[g].x == 2707) {
                                                centerCameraOn(entities[g]);
                                                if (entities[g].state == 0) { entities[g].setPose(2); }
                                                if (entities[g].state == 1) { entities[g].setPose(3); }
                                            }
                                        }
                                    }
                                }
                            }
                        } 
                        if (entities[i].kind != 60 && entities[i].state == 1 && entities[i].isAnimationDone()) {
                            entities[i].setPose(2);
                        }
                    }
                }
          
          if (entities[i].kind == 58) {
                if (entities[i].state == 1 && entities[i].isAnimationDone()) {
                    entities[i].active = false;
                }
                if (entities[i].state == 0) {
                    if ((player.facingRight && player.overlapsFrame(entities[i], 2)) || (!player.facingRight && player.overlapsFrame(entities[i], 3))) {
                        if (player.state == 33 || player.state == 34) {
                            entities[i].setPose(1);
                        }
                    }
                }
            }

          if (entities[i].active
                    && (entities[i].kind == 1 || entities[i].kind == 44 || entities[i].kind == 3
                            || entities[i].kind == 4 || entities[i].kind == 5)
                    && entities[i].state != 12 && entities[i].state != 13 && entities[i].state != 9
                    && entities[i].state != 8) {

                if ((entities[i].falling && player.facingRight
                        && player.collidesAt(entities[i].x - entities[i].width / 2,
                                entities[i].y - entities[i].height, entities[i], 2))
                        || (entities[i].falling && !player.facingRight
                                && player.collidesAt(entities[i].x - entities[i].width / 2,
                                        entities[i].y - entities[i].height, entities[i], 3))) {

                    entities[i].falling = false;

                    if (entities[i].ammo > 0) {

                        if (player.state == 81 || player.state == 80) {
                            entities[i].struck = true;
                            entities[i].fallSpeed = 5;
                            setFacing(entities[i]);

                            if (entities[i].facingRight) {
                                entities[i].setPose(5);
                            }

                            if (!entities[i].facingRight) {
                                entities[i].setPose(4);
                            }

                            entities[i].stepCount++;
                            entities[i].ammo--;

                            if (player.facingRight) {
                                spawnProjectile(
                                        player.x + player.gunOffsetX + player.gunOffsetXExtra,
                                        player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                            } else {
                                spawnProjectile(player.x + player.gunOffsetX,
                                        player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                            }
                        }

                        if (player.state == 82 || player.state == 83) {
                            entities[i].struck = true;
                            entities[i].fallSpeed = 5;
                            setFacing(entities[i]);

                            if (entities[i].facingRight) {
                                entities[i].setPose(5);
                            }

                            if (!entities[i].facingRight) {
                                entities[i].setPose(4);
                            }

                            entities[i].stepCount++;
                            entities[i].ammo--;

                            if (player.facingRight) {
                                spawnProjectile(
                                        player.x + player.gunOffsetX + player.gunOffsetXExtra,
                                        player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                            } else {
                                spawnProjectile(player.x + player.gunOffsetX,
                                        player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                            }
                        }

                        if (player.state == 85 || player.state == 84) {
                            entities[i].struck = true;
                            entities[i].fallSpeed = 5;
                            setFacing(entities[i]);

                            if (player.blocking) {
                                if (entities[i].facingRight) {
                                    entities[i].setPose(5);
                                }

                                if (!entities[i].facingRight) {
                                    entities[i].setPose(4);
                                }
                            } else {
                                if (player.config.variant == 7) {
                                    if (entities[i].facingRight) {
                                        entities[i].setPose(9);
                                    }

                                    if (!entities[i].facingRight) {
                                        entities[i].setPose(8);
                                    }

                                } else {
                                    if (entities[i].facingRight) {
                                        entities[i].setPose(5);
                                    }

                                    if (!entities[i].facingRight) {
                                        entities[i].setPose(4);
                                    }
                                }
                            }

                            entities[i].stepCount++;
                            entities[i].ammo--;

                            if (player.facingRight) {
                                spawnProjectile(
                                        player.x + player.gunOffsetX + player.gunOffsetXExtra,
                                        player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                            } else {
                                spawnProjectile(player.x + player.gunOffsetX,
                                        player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                            }
                        }

                        if (player.state == 87 || player.state == 86) {
                            entities[i].struck = true;
                            entities[i].fallSpeed = 5;
                            setFacing(entities[i]);

                            if (entities[i].facingRight) {
                                entities[i].setPose(5);
                            }

                            if (!entities[i].facingRight) {
                                entities[i].setPose(4);
                            }

                            entities[i].stepCount++;
                            entities[i].ammo--;

                            if (player.facingRight) {
                                spawnProjectile(
                                        player.x + player.gunOffsetX + player.gunOffsetXExtra,
                                        player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                            } else {
                                spawnProjectile(player.x + player.gunOffsetX,
                                        player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                            }
                        }

                        if (player.state == 31 || player.state == 32) {
                            entities[i].struck = true;
                            entities[i].fallSpeed = 5;
                            setFacing(entities[i]);

                            if (entities[i].facingRight) {
                                entities[i].setPose(9);
                            }

                            if (!entities[i].facingRight) {
                                entities[i].setPose(8);
                            }

                            entities[i].stepCount++;
                            entities[i].ammo--;

                            boolean facings = player.facingRight;

                            if (facings) {
                                spawnProjectile(
                                        player.x + player.gunOffsetX + player.gunOffsetXExtra / 2,
                                        player.y + player.gunOffsetY + player.gunHeight, 0);
                            } else {
                                spawnProjectile(
                                        player.x + player.gunOffsetX + player.gunOffsetXExtra / 2,
                                        player.y + player.gunOffsetY + player.gunHeight, 0);
                            }
                        }

                        if (player.state == 35 || player.state == 36) {
                            entities[i].struck = true;
                            entities[i].fallSpeed = 5;
                            setFacing(entities[i]);

                            if (entities[i].facingRight) {
                                entities[i].setPose(9);
                            }

                            if (!entities[i].facingRight) {
                                entities[i].setPose(8);
                            }

                            entities[i].ammo--;
                            entities[i].stepCount++;

                            if (player.facingRight) {
                                spawnProjectile(
                                        player.x + player.gunOffsetX + player.gunOffsetXExtra,
                                        player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                            } else {
                                spawnProjectile(player.x + player.gunOffsetX,
                                        player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                            }
                        }

                        if (player.state == 51 || player.state == 52) {
                            entities[i].struck = true;
                            entities[i].fallSpeed = 5;
                            setFacing(entities[i]);

                            if (entities[i].facingRight) {
                                entities[i].setPose(9);
                            }

                            if (!entities[i].facingRight) {
                                entities[i].setPose(8);
                            }

                            entities[i].ammo -= 2;
                            entities[i].stepCount++;

                            if (player.facingRight) {
                                spawnProjectile(
                                        player.x + player.gunOffsetX + player.gunOffsetXExtra,
                                        player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                            } else {
                                spawnProjectile(player.x + player.gunOffsetX,
                                        player.y + player.gunOffsetY + player.gunHeight / 2, 0);
                            }
                        }

                        if (entities[i].ammo <= 0) {
                            entities[i].struck = true;
                            entities[i].fallSpeed = 0;
                            setFacing(entities[i]);

                            if (entities[i].facingRight) {
                                entities[i].setPose(9);
                            }

                            if (!entities[i].facingRight) {
                                entities[i].setPose(8);
                            }

                            entities[i].stepCount = 0;
                        }

                    }
                }

            }

        }
    
    }
}
