import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 240;               // Screen width in pixels
    public int cameraX2 = 0;
    public int cameraY = 0;
    private int tileSize = 16;
    public static boolean paused = false;
    int moveSpeed = 5;
    public boolean paused2 = false;
    private int selectedItem = 0;
    public int loadProgress = 0;
    public static Font font;
    private int lastKey = -1;                          // Current top-level state, set by setState
    static int currentCommand = -1;                  // Sub-state dispatched while in state 5, set by setCommand
    public static int frameTick = 0;                   // Ticks since the last state/command change
    private static int frameDelay = 50;                 // Milliseconds per frame
    iApp app = null;
    private Thread gameThread = null;
    public static boolean soundOn = false;
    public static boolean paused3 = false;
    public static boolean ductKey = false;
    public static boolean debugMode = false;
    public static boolean dead = false;
    public static boolean gameOver = false;
    public static boolean downKey = false;
    private static boolean confirmHeld = false;
    int entityCount;                   // Number of active entities in `entities`
    private static String[] cachedImageNames = new String[100];
    Sprite player = null;
    private Sprite activePlayer = null;
    Sprite[] entities = new Sprite[200];
    private SpriteView[] spriteViews = null;
    DialogBox dialog = null;
    GameScreen hud = null;
    Hud hud2 = null;
    private IntroAnimation input = null;
    private int menuPage = 0;
    private String[] labels = null;
    private int cursorPos = 0;
    private int comboDelay = 0;
    static int[] itemSlots = {6, 5, 0, 2, 3};
    private int charges = 0;
    private int altSkillCooldown = 0;
    private int cameraX = 0;
    int animFrame2 = 0;               // Counter advanced at half the frame rate, wraps after 999
    private String[] messages = null;
    private String pendingText = null;
    private Image[] images = null;
    Layer handSkillSprite = null;
    private Layer backLayer = null;
    private Layer dialogBox = null;
    private Layer effectSprite = null;
    private Image backgroundImage = null;
    private Layer hitSprite = null;
    private boolean active = false;
    private boolean facingRight = false;             // Set when the canvas is hidden
    private int airTime = 0;
    private int baseSpeed = 0;
    int[] buttonTimers = {0, 0, 0, 0, 0};
    private Image[] cutsceneImages = null;
    public boolean cutsceneActive = false;
    public boolean drawOverlay = false;
    private HeroShopScreen battleScreen = null;
    public boolean inWater = false;               // When set, the game loop exits and destroys the app
    boolean hasSave = false;
    private boolean exitRequested = false;

    /**
     * Game main loop. Once per frameDelay ms, updates the current state
     * (and the current command while in state 5), then repaints.
     */
    public final void run() {
        long lastFrame = 0;
        long lastAnim = 0;
        while (true) {
        	if (inWater) {
        		try {
        			app.destroyApp(false);
        		} catch (Exception e) {}

        		return;
        	}
            Thread.yield();
            try {
                // Advance secondary animation frame counter at half the frame rate

                if (System.currentTimeMillis() - lastAnim >= frameDelay << 1) {
                    lastAnim = System.currentTimeMillis();
                    animFrame2++;
                    if (animFrame2 > 999) {
                        animFrame2 = 0;
                    }
                }
                if (System.currentTimeMillis() - lastFrame >= (long) frameDelay) {
                    lastFrame = System.currentTimeMillis();
                    if (facingRight) {
                        playMusic(0);
                    } else {
                        switch (lastKey) {
                            case 0:
                                input.update();
                                playMusic(2);
                                break;

                            case 1:
                                if (soundOn) {
                                    clearKeyStates();
                                    paused2 = true;
                                    hud = new GameScreen(this);
                                    setState(2);
                                }
                                if (paused3) {
                                    clearKeyStates();
                                    paused2 = false;
                                    hud = new GameScreen(this);
                                    setState(2);
                                }
                                break;

                            case 2: {          // Load menu images
                                GameScreen screen = hud;
                                screen.canvas.loadStep();
                                screen.canvas.loadStep();
                                screen.canvas.loadStep();
                                screen.menuImages = new Image[4];
                                screen.canvas.loadStep();
                                if (screen.menuImages[1] == null) {
                                    screen.menuImages[1] = Utils.loadImage("/menu/menuback.png");
                                }
                                if (screen.menuImages[2] == null) {
                                    screen.menuImages[2] = Utils.loadImage("/menu/jt.png");
                                }
                                screen.canvas.loadStep();
                                if (screen.menuImages[3] == null) {
                                    screen.menuImages[3] = Utils.loadImage("/menu/xk.png");
                                }
                                screen.canvas.loadStep();
                                if (screen.overlayImage == null) {
                                    screen.overlayImage = Utils.loadImage("/j11.png");
                                }
                                screen.canvas.loadStep();
                                screen.canvas.loadStep();
                                screen.canvas.loadStep();
                                screen.canvas.loadStep();
                                screen.menuIndex = 0;
                                screen.menuOffset = 0;
                                screen.canvas.setState(3);
                                break;
                            }

                            case 3:
                                hud.update();
                                break;

                            case 4:
                                initGame();
                                break;

                            case 5:            // Main gameplay
                                playMusic(1);
                                switch (currentCommand) {
                                    case 10:
                                        updateGame();
                                        if (paused) {
                                            break;
                                        }
                                        dialog.update();
                                        break;

                                    case 11:
                                        updateGame();
                                        break;

                                    case 12:            // Selection menu
                                        if (debugMode) {
                                            clearKeyStates();
                                            --selectedItem;
                                            if (selectedItem < 0) {
                                                selectedItem = Labels.items.length - 1;
                                            }
                                        }
                                        if (dead) {
                                            clearKeyStates();
                                            ++selectedItem;
                                            if (selectedItem > Labels.items.length - 1) {
                                                selectedItem = 0;
                                            }
                                        }
                                        if (soundOn) {
                                            clearKeyStates();
                                            setCommand(11);
                                        }
                                        if (ductKey) {
                                            clearKeyStates();
                                            switch (selectedItem) {
                                                case 0:
                                                    setCommand(11);
                                                    break;
                                                case 3:
                                                    hud = new GameScreen(this);
                                                    setState(2);
                                                    break;
                                            }
                                        }
                                        break;

                                    case 13:
                                        player.animate();
                                        if (frameTick > 30) {
                                            player.stopped = false;
                                            player.knockedBack = false;
                                            paused = false;
                                            setCommand(11);
                                        }
                                        break;

                                    case 14:
                                        if (frameTick > 50) {
                                            paused = false;
                                            hud = new GameScreen(this);
                                            setState(2);
                                        }
                                        break;

                                    case 15:
                                        paused = false;
                                        player.charges = player.altSkillCooldown;
                                        hud = new GameScreen(this);
                                        setState(2);
                                        break;

                                    case 16:
                                        if (soundOn) {
                                            clearKeyStates();
                                            player.charges = player.altSkillCooldown;
                                            saveProgress();
                                            setCommand(11);
                                        }
                                        if (paused3) {
                                            clearKeyStates();
                                            setCommand(11);
                                        }
                                        break;

                                    case 17:            // Message display
                                        if (!hud2.locked) {

                                            if (frameTick > 30) {
                                                if (hud2.showing) {
                                                    ++hud2.timer;
                                                }
                                                setCommand(11);
                                            }
                                            break;
                                        } else if (ductKey || soundOn) {
                                            clearKeyStates();
                                            if (hud2.showing) {
                                                ++hud2.timer;
                                            }
                                            setCommand(11);
                                        }
                                        break;

                                    case 18:
                                        if (battleScreen != null) {
                                            battleScreen.handleKeys(0);
                                        }
                                        break;

                                    case 19:
                                        if (battleScreen != null) {
                                            battleScreen.handleKeys(HeroShopScreen.TAB_HERO);
                                        }
                                        break;

                                    case 20:           // Item slot selection
                                        if (ductKey) {
                                            clearKeyStates();
                                            if (buttonTimers[baseSpeed] > 0) {
                                                --buttonTimers[baseSpeed];
                                                airTime = itemSlots[baseSpeed];
                                                baseSpeed = 0;
                                                setCommand(11);
                                                cutsceneImages = null;

                                                final Vector vector2 = new Vector();
                                                for (int i = 0; i < entityCount; ++i) {
                                                    if (isNearScreen(entities[i]) && ((entities[i].spriteType == 1 || entities[i].spriteType == 44 || entities[i].spriteType == 3 || entities[i].spriteType == 4 || entities[i].spriteType == 5) && entities[i].spriteState != 12 && entities[i].spriteState != 13 && entities[i].charges > 0 || (entities[i].spriteType == 10 || entities[i].spriteType == 11 || entities[i].spriteType == 12 || entities[i].spriteType == 13) && entities[i].spriteState != 11 && entities[i].spriteState != 10 && entities[i].charges > 0)) {
                                                        if (entities[i].spriteType == 1 || entities[i].spriteType == 44 || entities[i].spriteType == 3 || entities[i].spriteType == 4 || entities[i].spriteType == 5) {
                                                            entities[i].stopped = false;
                                                            entities[i].highlighted = true;
                                                            if (entities[i].facingRight) {
                                                                entities[i].setPose(1);
                                                            } else {
                                                                entities[i].setPose(0);
                                                            }
                                                        }
                                                        if (entities[i].spriteType == 10 || entities[i].spriteType == 11 || entities[i].spriteType == 12 || entities[i].spriteType == 13) {
                                                            entities[i].stopped = false;
                                                            entities[i].highlighted = true;
                                                            if (entities[i].facingRight) {
                                                                entities[i].setPose(3);
                                                            } else {
                                                                entities[i].setPose(2);
                                                            }
                                                        }
                                                        vector2.addElement(entities[i]);
                                                    }
                                                }

                                                if (airTime != 5 && airTime != 3 && airTime != 6) {
                                                    if (vector2.size() > 0) {
                                                        drawOverlay = true;
                                                        final Sprite sprite2 = (Sprite) vector2.elementAt(Utils.randomInt(0, vector2.size() - 1));
                                                        activePlayer.x = sprite2.x;
                                                        activePlayer.y = sprite2.y;
                                                        activePlayer.forcePose(airTime);
                                                    } else {
                                                        drawOverlay = false;
                                                        activePlayer.x = screenWidth / 2 - cameraX2;
                                                        activePlayer.y = player.y;
                                                        activePlayer.forcePose(airTime + 7);
                                                    }
                                                } else if (airTime == 5) {
                                                    drawOverlay = true;
                                                    activePlayer.x = screenWidth / 2 - cameraX2;
                                                    activePlayer.y = 120 - cameraY;
                                                    activePlayer.forcePose(airTime);
                                                } else if (airTime == 3) {
                                                    drawOverlay = true;
                                                    activePlayer.x = screenWidth / 2 - cameraX2;
                                                    activePlayer.y = player.y;
                                                    activePlayer.forcePose(airTime);
                                                    this.cutsceneImages = new Image[1];
                                                    this.cutsceneImages[0] = Utils.loadImage("/hand/knife.png");
                                                } else if (airTime == 6) {
                                                    drawOverlay = true;
                                                    activePlayer.x = player.x;
                                                    activePlayer.y = player.y;
                                                    activePlayer.forcePose(airTime);
                                                }
                                                cutsceneActive = true;
                                            }
                                        }
                                        if (confirmHeld) {
                                            clearKeyStates();
                                            baseSpeed = 0;
                                            setCommand(11);
                                        }
                                        if (downKey) {
                                            clearKeyStates();
                                            ++baseSpeed;
                                            if (baseSpeed > 4) {
                                                baseSpeed = 0;
                                            }
                                        }
                                        if (gameOver) {
                                            clearKeyStates();
                                            --baseSpeed;
                                            if (baseSpeed < 0) {
                                                baseSpeed = 4;
                                            }
                                        }
                                        backLayer.setIndex(baseSpeed);
                                        break;
                                }
                                break;

                            case 6:
                                loadStep();
                                labels = Utils.wrapText(dialogTexts[menuPage], screenWidth - 40);
                                loadStep();
                                loadStep();
                                loadStep();
                                loadStep();
                                loadStep();
                                loadStep();
                                loadStep();
                                loadStep();
                                loadStep();
                                setState(7);
                                break;

                            case 7:
                                updateTitle();
                                break;

                            default:
                                break;
                        }
                    }
                    repaint();
                    ++frameTick;
                    if (frameTick > 600) {
                        frameTick = 0;
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Switches the active command, resetting the frame counter and
     * preparing the resources the new command needs.
     *
     * @param command new command ID
     */
    public final void setCommand(int command) {
        frameTick = 0;
        switch (command) {
            case 11:
                battleScreen = null;
                paused = false;
                break;
            case 13:
                paused = true;
                break;
            case 14:
                if (backgroundImage == null) {
                    backgroundImage = Utils.loadImage("/ui/dead.png");
                }
                break;
            case 17:       // Wrap the queued message text for display
                messages = null;
                if (pendingText != null) {

                    messages = Utils.wrapText(pendingText, screenWidth - 96);
                }
                pendingText = null;
                paused = false;
                break;
            case 18:
                if (battleScreen == null) {
                    battleScreen = new HeroShopScreen(this, 0);
                }
                break;
            case 19:
                if (battleScreen == null) {
                    battleScreen = new HeroShopScreen(this, HeroShopScreen.TAB_HERO);
                }
                break;
            case 20:
                baseSpeed = 0;
                break;
        }
        currentCommand = command;
    }

    /**
     * Enters a top-level state: repaints, resets the frame counter and load
     * progress, and releases or prepares the resources of that state.
     *
     * @param state new state ID
     */
    public final void setState(int state) {
        this.lastKey = state;
        repaint();
        serviceRepaints();
        frameTick = 0;
        loadProgress = 0;
        switch (state) {
            default:
                break;
            case 0:
                return;
            case 1:
                loadProgress = 0;
                hud = null;
                break;
            case 2:
                for (int n = 0; n < entities.length; ++n) {
                    entities[n] = null;
                }
                spriteViews = null;
                repaint();
                serviceRepaints();
                cameraX2 = 0;
                cameraY = 0;
                loadProgress = 0;
                entityCount = 0;
                moveSpeed = -1;
                clearScene();

                clearImageCache();
                input = null;
                break;
            case 3: {               // Check whether a saved game exists
                frameTick = 0;
                try {
                    RecordStore rs = RecordStore.openRecordStore("devil", true);
                    if (rs.getNumRecords() > 0) {
                        hasSave = true;
                    } else {
                        hasSave = false;
                    }
                    rs.closeRecordStore();
                } catch (Exception e) {
                    break;
                }
                break;
            }
            case 4:
                input = null;
                hud = null;
                loadProgress = 0;
                entityCount = 0;
                paused = true;
                clearScene();

                clearImageCache();
                repaint();
                serviceRepaints();
                break;
            case 5:
                paused = false;
                setCommand(11);
                break;
            case 6:
                menuPage = 0;
                break;
            case 7:
                menuPage = 0;
                break;
        }
    }

    /**
     * Releases level resources (layers, sprites, images, shop screen)
     * so they can be garbage-collected.
     */
    private void clearScene() {
        hitSprite = null;
        dialog.headImage = null;
        backgroundImage = null;
        battleScreen = null;
        player = null;
        activePlayer = null;
        handSkillSprite = null;
        backLayer = null;
        dialogBox = null;
        effectSprite = null;
        images = null;
        System.gc();
    }

    /**
     * Queues text for display and switches to command 17.
     *
     * @param text message text to show
     */
    public final void showMessage(String text) {
        this.pendingText = text;
        setCommand(17);
    }

    protected final void hideNotify() {
    	if (paused2) {
    		active = true;
    		paused2 = false;
    	}
    	facingRight = true;
    }


}
