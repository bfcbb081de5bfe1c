import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth = 240;

    public static int screenHeight = 320;

    public int cameraX2 = 0;

    public int cameraY = 0;

    private int tileSize = 16;

    public static boolean paused = false;

    int moveSpeed = 5;

    public int frameCount = 0;

    public boolean paused2 = false;

    public static Font font;

    private int lastKey = -1;

    static int currentCommand = -1;

    public static int frameTick = 0;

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

    Sprite player = null;

    Sprite[] sprites = new Sprite[200];

    TileMap tileMap = null;

    boolean[] buttonStates = {true, true, true, true, true};

    Hud hud2 = null;

    private int cursorPos = 0;

    private int comboDelay = 0;

    private int dragOffset = 0;

    int bonus = 0;

    private int charges = 0;

    private int altSkillCooldown = 0;

    boolean actionTriggered = false;

    private int cameraX = 0;

    private String[] messages = null;

    private int animDelay = 0;

    private boolean active = false;

    private boolean facingRight = false;

    private int airTime = 0;

    int[] buttonTimers = {0, 0, 0, 0, 0};

    static boolean bossLevel = false;

    public boolean cutsceneActive = false;

    private int jumpSpeed = 2;

    private int gravity = 15;

    static Player musicPlayer;

    private static int currentTrack = -1;

    private int animFrame = 0;

    private boolean exitRequested = false;

    private boolean bonusSpawned = false;

    private int cameraTargetX = 0;

    private int cameraTargetY = 0;

    // Returns false when the tile under the given pixel position is of type 1 or 2.
    private boolean isBlocked(int x, int y) {
        int tileColumn = x / tileSize;
        int tileRow = y / tileSize;
        if (tileColumn > 0 && tileColumn < tileMap.mapWidth && tileRow > 0 && tileRow < tileMap.mapHeight
                && (tileMap.extraLayer[tileColumn][tileRow] == 2 || tileMap.extraLayer[tileColumn][tileRow] == 1)) {
            return false;
        }
        return true;
    }

    // Returns false when any tile in the column under the given x is of type 1 or 2.
    private boolean isColumnBlocked(int x) {
        int tileColumn = x / tileSize;
        if (tileColumn > 0 && tileColumn < tileMap.mapWidth) {
            for (int tileRow = 0; tileRow < tileMap.mapHeight; tileRow++) {
                if (tileMap.extraLayer[tileColumn][tileRow] == 2 || tileMap.extraLayer[tileColumn][tileRow] == 1) {
                    return false;
                }
            }
        }
        return true;
    }

    // Moves the player in the given direction using its current facing and vertical flags.
    public final void applyCameraMove(int direction) {
        applyMove(direction, player.facingRight, player.movingUp, player.movingDown);
    }

    // Scroll the camera when the point ahead of the player has passed the screen anchor,
    // then move the player.
    private void applyMove(int direction, boolean right, boolean up, boolean down) {
        int pointX = player.facingRight ? (player.x + cameraX2) + 60 : (player.x + cameraX2) - 60;
        int pointY = player.y + cameraY;
        if (isMoveAllowed(direction, right, up, down, pointX, pointY) && !scrollCamera(direction, player.stepX, player.stepY, right, up, down)) {
            player.move(direction, right, up, down);
        } else {
            player.move(direction, right, up, down);
        }
    }

    // Check whether a screen point has passed the scroll anchor in the given direction.
    // Also sets the scroll speed from the point's distance to the screen center.
    private boolean isMoveAllowed(int direction, boolean right, boolean up, boolean down, int pointX, int pointY) {
        int centerX = screenWidth / 2;
        int anchorY = (15 * screenHeight) / 20;
        cameraX = Math.abs(pointX - centerX) / 5;
        if (cameraX <= 0) {
            cameraX = 1;
        }
        if (direction == 0) {
            if (right) {
                if (pointX < centerX) {
                    return false;
                }
            } else if (pointX > centerX) {
                return false;
            }
        } else if (direction == 1) {
            if (down) {
                if (pointY < anchorY) {
                    return false;
                }
            } else if (up && pointY > anchorY) {
                return false;
            }
        }
        return true;
    }

    // Advance the camera according to a movement direction.
    // Returns false when the camera is already at the map edge.
    private boolean scrollCamera(int direction, int stepX, int stepY, boolean right, boolean up, boolean down) {
        if (direction == 0) {
            if (right) {
                if (cameraX2 - stepX > screenWidth - tileMap.mapWidth * tileSize - stepX) {
                    cameraX2 -= stepX;
                    if (cameraX2 < screenWidth - tileMap.mapWidth * tileSize) {
                        cameraX2 = screenWidth - tileMap.mapWidth * tileSize;
                    }
                } else {
                    return false;
                }
            } else if (cameraX2 < 0) {
                cameraX2 += stepX;
                if (cameraX2 > 0) {
                    cameraX2 = 0;
                }
            } else {
                return false;
            }
        } else if (direction == 1) {
            if (up) {
                if (cameraY < 0) {
                    cameraY += stepY;
                    if (cameraY > 0) {
                        cameraY = 0;
                    }
                } else {
                    return false;
                }
            } else if (down) {
                if (cameraY > screenHeight - tileMap.mapHeight * tileSize) {
                    cameraY -= stepY;
                    if (cameraY < screenHeight - tileMap.mapHeight * tileSize) {
                        cameraY = screenHeight - tileMap.mapHeight * tileSize;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    // Handle a key-press by updating movement flags or running menu logic.
    public final void keyPressed(int keyCode) {
        if (facingRight) {
            if (keyCode == 53 || keyCode == -5) {
                clearKeyStates();
                if (active) {
                    paused2 = true;
                    active = false;
                }
                facingRight = false;
            }
            return;
        }
        if (paused || cutsceneActive) {
            return;
        }
        anyKeyHeld = true;
        // Handle the key code for movement, combat, and navigation.
        switch (keyCode) {
            default:
                break;
            
            case -1: // '\uFFFF'
            case 50: // '2'
                if (!hud2.hidden) {
                    debugMode = true;
                }
                break;
            
            case 35: // '#'
                break;
            
            case -2: // '\uFFFE'
            case 56: // '8'
                if (!hud2.hidden) {
                    dead = true;
                }
                break;
            
            case 42: // '*'
                break;
            
            case -3: // '\uFFFD'
            case 52: // '4'
                if (!hud2.hidden) {
                    gameOver = true;
                }
                if (!bossLevel && buttonStates[0] && lastKey == 5 && currentCommand == 11 && !player.movingDown && !player.movingUp && !player.attacking && !player.hurt && !player.jumping && !player.sliding && !player.crouching && !player.climbing && player.stunTimer <= 0 && !player.swimming && !player.casting && player.currentState != 11 && player.currentState != 12 && !hud2.hidden) {
                    if (charges > 0) {
                        actionTriggered = true;
                        if (player.facingRight) {
                            player.setPose(23);
                        } else {
                            player.setPose(24);
                        }
                    }
                    if (charges <= 0 && !actionTriggered) {
                        charges = 5;
                        altSkillCooldown = 0;
                    }
                }
                break;
            
            case -4: // '\uFFFC'
            case 54: // '6'
                if (!hud2.hidden) {
                    downKey = true;
                }
                if (!bossLevel && buttonStates[0] && lastKey == 5 && currentCommand == 11 && !player.movingDown && !player.movingUp && !player.attacking && !player.hurt && !player.jumping && !player.sliding && !player.crouching && !player.climbing && player.stunTimer <= 0 && !player.swimming && !player.casting && player.currentState != 11 && player.currentState != 12 && !hud2.hidden) {
                    if (altSkillCooldown > 0) {
                        actionTriggered = true;
                        if (player.facingRight) {
                            player.setPose(23);
                        } else {
                            player.setPose(24);
                        }
                    }
                    if (altSkillCooldown <= 0 && !actionTriggered) {
                        altSkillCooldown = 5;
                        charges = 0;
                    }
                }
                break;
            
            case -5: // '\uFFFB'
            case 53: // '5'
                ductKey = true;
                break;
            
            case -6: // '\uFFFA'
            case -21: // '\uFFEB'
            case 21: // '\025'
                soundOn = true;
                break;
            
            case -7: // '\uFFF9'
            case -11: // '\uFFF5'
            case -22: // '\uFFEA'
            case 22: // '\026'
                paused3 = true;
                break;

            case 48: // '0'
                confirmHeld = true;
                break;

            case 49: // '1'
                key1Held = true;
                break;

            case 51: // '3'
                debugMode2 = true;
                break;

            case 55: // '7'
                isReleased = true;
                break;

            case 57: // '9'
                initialized = true;
                break;
        }
    }

    // Clear control flags when a key is released.
    public final void keyReleased(int keyCode) {
        anyKeyHeld = false;
        // Release input flags based on the physical key code.
        switch (keyCode) {
            default:
                break;
            
            case -1: // '\uFFFF'
            case 50: // '2'
                debugMode = false;
                if (lastKey == 5 && currentCommand == 11) {
                    return;
                }
                break;

            case -2: // '\uFFFE'
            case 56: // '8'
                dead = false;
                break;
            
            case 35: // '#'
                break;
            
            case 42: // '*'
                break;
            
            case -3: // '\uFFFD'
            case 52: // '4'
                gameOver = false;
                break;
            
            case -4: // '\uFFFC'
            case 54: // '6'
                downKey = false;
                break;
            
            case -5: // '\uFFFB'
            case 53: // '5'
                ductKey = false;
                break;
            
            case -6: // '\uFFFA'
            case -21: // '\uFFEB'
            case 21: // '\025'
                soundOn = false;
                break;
            
            case -7: // '\uFFF9'
            case -11: // '\uFFF5'
            case -22: // '\uFFEA'
            case 22: // '\026'
                paused3 = false;
                break;

            case 48: // '0'
                confirmHeld = false;
                break;

            case 49: // '1'
                key1Held = false;
                break;

            case 51: // '3'
                debugMode2 = false;
                break;

            case 55: // '7'
                isReleased = false;
                break;

            case 57: // '9'
                initialized = false;
                break;
        }
    }

    // Release every pressed key flag.
    public static void clearKeyStates() {
        soundOn = false;
        paused3 = false;
        ductKey = false;
        debugMode = false;
        dead = false;
        gameOver = false;
        downKey = false;
        anyKeyHeld = false;
        confirmHeld = false;
        key1Held = false;
        debugMode2 = false;
        isReleased = false;
        initialized = false;
    }

    // Load saved progress from the local record store.
    public final void loadProgress() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("devil", true);
            if (recordStore.getNumRecords() > 0) {
                ByteArrayInputStream data = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream in = new DataInputStream(data);
                hud2.level = in.readInt();
                moveSpeed = in.readInt();
                buttonStates[0] = in.readBoolean();
                buttonStates[1] = in.readBoolean();
                buttonStates[2] = in.readBoolean();
                buttonStates[3] = in.readBoolean();
                buttonStates[4] = in.readBoolean();
                cursorPos = in.readInt();
                comboDelay = in.readInt();
                dragOffset = in.readInt();
                bonus = in.readInt();
                StepTable.stepValues[0] = in.readInt() * tileSize;
                StepTable.stepValues[1] = in.readInt() * tileSize;
                for (int index = 0; index < buttonTimers.length; index++) {
                    buttonTimers[index] = in.readInt();
                }
                
                if (moveSpeed == 55) {
                    hud2.level = 1;
                } else if (moveSpeed == 62) {
                    hud2.level = 3;
                } else if (moveSpeed == 72) {
                    hud2.level = 5;
                } else if (moveSpeed == 82) {
                    hud2.level = 7;
                }
                
                in.close();
                data.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("Can't load Role RMS");
        }
    }

    // Save current game progress and runtime state into the local record store.
    public final void saveProgress() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("devil", true);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(data);
            out.writeInt(hud2.level);
            out.writeInt(moveSpeed);
            out.writeBoolean(buttonStates[0]);
            out.writeBoolean(buttonStates[1]);
            out.writeBoolean(buttonStates[2]);
            out.writeBoolean(buttonStates[3]);
            out.writeBoolean(buttonStates[4]);
            out.writeInt(player.hitPoints);
            out.writeInt(player.energy);
            out.writeInt(dragOffset);
            out.writeInt(bonus);
            out.writeInt(jumpSpeed);
            out.writeInt(gravity);
            for (int index = 0; index < buttonTimers.length; index++) {
                out.writeInt(buttonTimers[index]);
            }
            byte[] d = data.toByteArray();
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, d, 0, d.length);
            } else {
                recordStore.addRecord(d, 0, d.length);
            }
            out.close();
            data.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Start the requested track only when it differs from the current track.
    // When music is off, stop and drop the current player.
    public final void playMusic(int track) {
        if (paused2) {
            if (currentTrack == track) {
                return;
            }
            try {
                if (musicPlayer != null && currentTrack != -1) {
                    if (musicPlayer.getState() == 400) {
                        musicPlayer.stop();
                        musicPlayer.close();
                    }
                    if (musicPlayer.getState() == 300) {
                        musicPlayer.deallocate();
                        musicPlayer.close();
                    }
                }
                switch (track) {
                    case 0:
                        musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/menu.mid"), "audio/midi");
                        break;
                    case 1:
                        musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
                        break;
                    case 2:
                        musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/logo.mid"), "audio/midi");
                        break;
                }
                if (musicPlayer != null) {
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    if (track == 2) {
                        musicPlayer.setLoopCount(1);
                    } else {
                        musicPlayer.setLoopCount(-1);
                    }
                    musicPlayer.start();
                }
                currentTrack = track;
            } catch (Exception exception) {
                System.out.println("@@eeee@@");
                exception.printStackTrace();
                currentTrack = -1;
            }
            return;
        }
        try {
            if (musicPlayer != null) {
                if (musicPlayer.getState() == 400) {
                    musicPlayer.stop();
                    musicPlayer.close();
                }
                if (musicPlayer.getState() == 300) {
                    musicPlayer.deallocate();
                }
                currentTrack = -1;
                musicPlayer = null;
            }
        } catch (Exception exception2) {
            System.out.println("@@eee2@@");
            exception2.printStackTrace();
        }
    }

    // Draw the first characters of a text; the character after each '@' is drawn in red.
    public static void drawTextWithHighlight(Graphics g, String text, int x, int y, int startLine, int numLines, int fontWidth) {
        if (fontWidth < 0) {
            fontWidth = 0;
        }
        if (fontWidth > text.length()) {
            fontWidth = text.length();
        }
        g.setFont(font);
        int originalColor = g.getColor();
        g.setColor(0);
        String word = "";
        boolean highlighted = false;
        for (int i = 0; i < fontWidth; i++) {
            String currentChar = text.substring(i, i + 1);
            if (currentChar.equals("@")) {
                highlighted = true;
            } else {
                g.drawString(currentChar, x + word.length() * font.charWidth('陶'), y, 0);
                if (highlighted) {
                    g.setColor(16711680);
                    g.drawString(currentChar, x + word.length() * font.charWidth('陶'), y, 0);
                    g.setColor(0);
                    highlighted = false;
                }
                word = word + currentChar;
            }
        }
        g.setColor(originalColor);
    }

    // Move the camera toward the target, first horizontally and then vertically, 32 pixels
    // per call; once it arrives, advance the animation stage after a short wait.
    private void updateIntro(int targetX, int targetY) {
        if (cameraX2 != -targetX) {
            if (cameraX2 > -targetX) {
                cameraX2 = (cameraX2 - 32 < -targetX) ? -targetX : (cameraX2 - 32);
            } else {
                cameraX2 = (cameraX2 + 32 > -targetX) ? -targetX : (cameraX2 + 32);
            }
        } else if (cameraY != -targetY) {
            if (cameraY > -targetY) {
                cameraY = (cameraY - 32 < -targetY) ? -targetY : (cameraY - 32);
            } else {
                cameraY = (cameraY + 32 > -targetY) ? -targetY : (cameraY + 32);
            }
        }
        if (cameraX2 == -targetX && cameraY == -targetY) {
            if (animFrame == 2) {
                exitRequested = false;
            }
            if (animFrame == 1) {
                if (!bonusSpawned) {
                    frameTick = 0;
                    bonusSpawned = true;
                }
                if (bonusSpawned && frameTick > 20) {
                    animFrame = 2;
                }
            }
            if (animFrame == 0) {
                frameTick = 0;
                animFrame = 1;
            }
        }
    }

    // Center the camera on the current entity with map bounds applied.
    private void centerCameraOn(Sprite actor) {
        cameraTargetX = actor.x - 100;
        cameraTargetY = actor.y - 200;
        if (cameraTargetX < 0) {
            cameraTargetX = 0;
        } else if (cameraTargetX > (tileMap.mapWidth << 4) - screenWidth) {
            cameraTargetX = (tileMap.mapWidth << 4) - screenWidth;
        }
        if (cameraTargetY < 0) {
            cameraTargetY = 0;
        } else if (cameraTargetY > (tileMap.mapHeight << 4) - screenHeight) {
            cameraTargetY = (tileMap.mapHeight << 4) - screenHeight;
        }
    }

}
