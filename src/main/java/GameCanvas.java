import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// GameCanvas - Main game canvas
// Contains the screen constants, fields and constructor; the game loop runs on its own thread
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Screen size, font, key flags, the image cache and the music player are static, so every
     * GameCanvas shares them.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Camera offsets are zero or negative: screen position = world position + camera.
     */
    public int cameraX = 0;
    public int cameraY = 0;
    private int tileSize = 16;
    public static boolean paused = false;
    int mapId = 5;
    public int spawnTileX = 0;
    public int spawnTileY = 0;
    public boolean musicOn = false;
    private int selectedItem = 0;
    public int loadingProgress = 0;
    public static Font font;
    /**
     * gameState values: 0 intro, 1 music question, 2 menu load, 3 menu, 4 level load, 5 play, 6
     * story load, 7 story.
     */
    private int gameState = -1;
    /**
     * Play sub-state while gameState is 5: 10 dialog, 11 play, 12 selection menu, 13 timed pause,
     * 14 death screen, 15 back to menu with full health, 16 prompt where the left soft key saves,
     * 17 message, 18/19 shop tabs, 20 item wheel.
     */
    static int currentCommand = -1;
    /**
     * Counts frames and wraps past 600; setState and setCommand reset it.
     */
    public static int frameTick = 0;
    /**
     * 50 ms per frame is 20 frames a second; slowTick runs at half that rate.
     */
    private static int frameDelay = 50;
    iApp app = null;
    private Thread gameThread = null;
    public static boolean leftSoftHeld = false;
    public static boolean rightSoftHeld = false;
    public static boolean fireHeld = false;
    public static boolean upHeld = false;
    public static boolean downHeld = false;
    public static boolean leftHeld = false;
    public static boolean rightHeld = false;
    private static boolean anyKeyHeld = false;
    private static boolean key0Held = false;
    private static boolean key1Held = false;
    private static boolean key3Held = false;
    private static boolean key7Held = false;
    private static boolean key9Held = false;
    int entityCount;
    private static int cachedImageCount = 0;
    /**
     * Cache of 100 image slots, filled by loadImage and emptied by clearImageCache.
     */
    private static String[] cachedImageNames = new String[100];
    private static Image[] cachedImages = new Image[100];
    Sprite player = null;
    private Sprite itemSprite = null;
    /**
     * 200 entity slots. entityCount marks the used prefix, and slot 0 is the player once a level
     * is loaded.
     */
    Sprite[] entities = new Sprite[200];
    private SpriteView[] effects = null;
    TileMap tileMap = null;
    DialogBox dialog = null;
    GameScreen menuScreen = null;
    /**
     * The player code gates these flags: 0 dash, 1 slide, 2 fury, 3 dive, 4 second jump.
     */
    boolean[] skills = {true, true, true, true, true};
    Hud hud = null;
    private IntroAnimation intro = null;
    boolean flashing = false;
    private String[] storyTexts = {
        "Тин-тин ищет дорогу в США, ему встретятся различные друзья и враги. Он должен пройти все преграды на пути к своей мечте!",

        "На верхнем уровне есть разные дороги, куда мне пойти? Какие там люди? Что они подумают? В конце я должен остановить дьявола и спасти США?",

        "Это только посредством аудита компании комикс \"белых воротничков эры, действительно Wohuo ах! Посмотрите на нижнюю вещи.",

        "Посмотрите на этих людей, находящихся, скучный, скучный сюжет женщин женского комические картины художника! ! !",

        "Хотя это красивый художник. Но, не может сравниться с моим ребенком граффити \"Да. Такая работа может также сжечь его.",

        "Люди не знают, что происходит!? Эй, кажется я совершенно сдался.",

        "Ну, я просто не хочу делать, просто выразить. Помочь вам \"взять изменил этот комикс, эй, посмотрите, как вы опубликовали.",
    };
    private int storyPage = 0;
    private String[] storyLines = null;
    private int savedHealth = 0;
    private int savedMaxHealth = 0;
    private int courage = 0;
    int coins = 0;
    /**
     * Item pose for each wheel slot; itemCounts uses the same indices.
     */
    static int[] itemSlots = {6, 5, 0, 2, 3};
    /**
     * The default of 160 gives the drawBackground rows an alpha of 95.
     */
    static int backgroundAlpha = 160;
    private static int cellSize = 16;
    /**
     * Double-tap windows for the dash, in frames.
     */
    private int leftTapTimer = 0;
    private int rightTapTimer = 0;
    private int energy = 0;
    boolean dashing = false;
    /**
     * Camera step that isMoveAllowed sets from the probe's distance to the screen centre.
     */
    private int scrollStep = 0;
    int slowTick = 0;
    private String[] messages = null;
    private String pendingText = null;
    private Image[] images = null;
    Layer handSkillSprite = null;
    private Layer arsenalWheel = null;
    private Layer furyAura = null;
    private Layer freezeOverlay = null;
    private Image deathImage = null;
    private Layer hitSprite = null;
    private int savedPose = 0;
    private boolean isMoving = false;
    private boolean musicWasOn = false;
    private boolean pauseShown = false;
    int bossDeathY = 0;
    private Vector eventQueue = null;
    private Vector eventData = null;
    private String mapFileName = null;
    private int usedItem = 0;
    private int arsenalCursor = 0;
    /**
     * Count per wheel slot; saved and loaded with the progress.
     */
    int[] itemCounts = {0, 0, 0, 0, 0};
    private Image[] knifeImages = null;
    boolean newGameRequested = false;
    boolean continueRequested = false;
    /**
     * Set for maps 70 and 71; switches input to four-way movement.
     */
    static boolean flying = false;
    public boolean itemAnimating = false;
    public boolean itemDamaging = false;
    /**
     * Start tile saved with the progress; startLevel and loadProgress set it.
     */
    private int startTileX = 2;
    private int startTileY = 15;
    // Index of the platform, switch or crate that the last ground check found under a sprite.
    private int groundIndex = 0;
    private HeroShopScreen shopScreen = null;
    public boolean quitRequested = false;
    /**
     * Tile row last probed by isWalkable; the ladder exit snaps to it.
     */
    private int probeRow = 0;
    boolean hasSave = false;
    /**
     * playMusic creates, replaces and releases this player.
     */
    static Player musicPlayer;
    /**
     * -1 means no track is playing.
     */
    private static int currentTrack = -1;
    /**
     * Camera offset to return to after a pan, stored as a positive value.
     */
    private int panReturnX = 0;
    private int panReturnY = 0;
    /**
     * Pan stage: 0 flies to the target, 1 holds, 2 flies back.
     */
    private int panStage = 0;
    private boolean panning = false;
    private boolean panWaitStarted = false;
    /**
     * Pan target as positive offsets, clamped to the map by centerCameraOn.
     */
    private int cameraTargetX = 0;
    private int cameraTargetY = 0;

    /**
     * intro, dialog and hud must exist before setState(0) paints and before the game thread starts
     * reading them.
     */
    public GameCanvas(iApp app) {
        intro = new IntroAnimation(this, 0);
        setFullScreenMode(true);
        this.app = app;
        // The small system font, shared through the static field by every drawing helper.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        savedPose = 0;
        dialog = new DialogBox(this);
        hud = new Hud(this);
        setState(0);
        gameThread = new Thread(this);
        gameThread.start();
    }

    // Drawing code of the game canvas: paint draws each game state, updateIntro steps through the
    // intro text pages, and the helpers draw the health, the power bar and the coin counter.

    protected final void paint(Graphics graphics)
    {
        graphics.setFont(font);
        // The pause screen replaces every state until key 5 or fire clears it.
        if (pauseShown)
        {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            graphics.drawString("\u041f\u0430\u0443\u0437\u0430", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            // The hint blinks: it is drawn when frameTick ends in 4..9, six frames in every ten.
            if (frameTick % 10 > 3)
            {
                graphics.drawString("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 5 \u0434\u043b\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f.", screenWidth / 2, screenHeight - 30, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        switch (gameState)
        {
            case 0:
                this.intro.paint(graphics);
                break;

            case 1:
                String musicQuestion = "\u0412\u043A\u043B\u044E\u0447\u0438\u0442\u044C \u043C\u0443\u0437\u044B\u043A\u0443?";
                String musicWarning = "(\u041C\u0443\u0437\u044B\u043A\u0430 \u0442\u043E\u0440\u043C\u043E\u0437\u0438\u0442 \u0438\u0433\u0440\u0443!)";
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawString(musicQuestion, screenWidth >> 1, (screenHeight >> 1) - 11, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(musicWarning, screenWidth >> 1, (screenHeight >> 1) + 11, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffffff);
                graphics.drawString("\u0414\u0430", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u041D\u0435\u0442", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 2:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x0);
                graphics.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430 . . .", screenWidth >> 1, 30, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, screenHeight - 20, screenWidth, 3);
                // The bar fills loadingProgress tenths of the width: progress 4 on a 240-pixel
                // screen shows 96 pixels.
                graphics.setClip(0, screenHeight - 20, screenWidth * menuScreen.canvas.loadingProgress / 10, 3);
                graphics.setColor(0x0);
                graphics.fillRect(0, screenHeight - 20, screenWidth, 3);
                Utils.resetClip(graphics);
                break;

            case 3:
                if (menuScreen != null)
                {
                    menuScreen.render(graphics);
                }
                break;

            case 5:
                try
                {
                    graphics.setColor(0x0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    Utils.resetClip(graphics);
                    // Maps 70 and above, except 72, get a different background colour.
                    if (this.mapId >= 70 && this.mapId != 72)
                    {
                        graphics.setColor(0x23b0f0);
                    } else
                    {
                        graphics.setColor(0xe2e0e3);
                    }
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Effects with a negative state are scene decorations and draw behind the map
                    // layers. All other effects draw over the entities further down.
                    if (this.effects != null)
                    {
                        for (int i = 0; i < this.effects.length; i++)
                        {
                            if (this.effects[i] != null && this.effects[i].active && this.effects[i].state < 0)
                            {
                                this.effects[i].draw(graphics, this.cameraX, this.cameraY);
                            }
                        }

                    }
                    // Map layer 2 is drawn before layer 1, and each only when the map has that
                    // many layers.
                    if (this.tileMap.layerCount > 2)
                    {
                        this.tileMap.drawMap(graphics, this.tileMap.mapImage, 2, this.cameraX, this.cameraY);
                    }
                    if (this.tileMap.layerCount > 1)
                    {
                        this.tileMap.drawMap(graphics, this.tileMap.mapImage, 1, this.cameraX, this.cameraY);
                    }
                    Utils.resetClip(graphics);
                    int nVisible = 0;
                    // Every slot below entityCount must hold a sprite. The arrays are sized for
                    // all of them, but only the first nVisible entries are used.
                    int visibleIndex[] = new int[this.entityCount];
                    int depthOrder[] = new int[this.entityCount];
                    for (int i = 0; i < depthOrder.length; i++)
                    {
                        // Kind 70 trigger zones are never drawn.
                        if (!this.entities[i].active || !this.isVisible(this.entities[i]) || this.entities[i].kind == 70)
                        {
                            continue;
                        }
                        depthOrder[nVisible] = this.entities[i].y;
                        visibleIndex[nVisible] = i;
                        nVisible++;
                    }

                    // sort the visible entities by y so that lower ones are drawn later
                    for (int i = 0; i < nVisible; i++)
                    {
                        for (int j = i + 1; j < nVisible; j++)
                        {
                            // Depth and index are swapped together, so each y stays paired with
                            // its entity.
                            if (depthOrder[i] > depthOrder[j])
                            {
                                int tmp = depthOrder[i];
                                depthOrder[i] = depthOrder[j];
                                depthOrder[j] = tmp;
                                int tmpIndex = visibleIndex[i];
                                visibleIndex[i] = visibleIndex[j];
                                visibleIndex[j] = tmpIndex;
                            }
                        }

                    }

                    for (int i = 0; i < nVisible; i++)
                    {
                        // Draw passes run in this order: negative kinds, kinds 50..94, the fury
                        // aura, kinds 0..49 (including the player in slot 0), the freeze overlay,
                        // and finally kinds 91, 58, 90 and 95+ unsorted. Slot 0 is left out of the
                        // first two passes.
                        if (this.entities[visibleIndex[i]] != null && this.entities[visibleIndex[i]].active && visibleIndex[i] != 0 && this.entities[visibleIndex[i]].kind < 0 && this.entities[visibleIndex[i]].kind != 58 && this.entities[visibleIndex[i]].kind != 90 && this.entities[visibleIndex[i]].kind != 91)
                        {
                            this.entities[visibleIndex[i]].draw(graphics, this.cameraX, this.cameraY);
                        }
                    }

                    for (int i = 0; i < nVisible; i++)
                    {
                        if (this.entities[visibleIndex[i]] != null && this.entities[visibleIndex[i]].active && visibleIndex[i] != 0 && this.entities[visibleIndex[i]].kind >= 50 && this.entities[visibleIndex[i]].kind < 95 && this.entities[visibleIndex[i]].kind != 58 && this.entities[visibleIndex[i]].kind != 90 && this.entities[visibleIndex[i]].kind != 91)
                        {
                            this.entities[visibleIndex[i]].draw(graphics, this.cameraX, this.cameraY);
                        }
                    }

                    if (this.furyAura != null)
                    {
                        this.furyAura.draw(graphics, this.player.x + this.cameraX, this.player.y + this.cameraY);
                    }
                    for (int i = 0; i < nVisible; i++)
                    {
                        if (this.entities[visibleIndex[i]] != null && this.entities[visibleIndex[i]].active && this.entities[visibleIndex[i]].kind < 50 && this.entities[visibleIndex[i]].kind >= 0)
                        {
                            // While hurt, the player is drawn only on even blinkTimer values, so
                            // he flickers.
                            if (!this.player.hurt && visibleIndex[i] == 0 || visibleIndex[i] != 0)
                            {
                                this.entities[visibleIndex[i]].draw(graphics, this.cameraX, this.cameraY);
                            }
                            if (this.player.hurt && this.player.blinkTimer % 2 == 0 && visibleIndex[i] == 0)
                            {
                                this.entities[visibleIndex[i]].draw(graphics, this.cameraX, this.cameraY);
                            }
                        }
                    }

                    if (this.freezeOverlay != null)
                    {
                        this.freezeOverlay.draw(graphics, this.player.x + this.cameraX, this.player.y + this.cameraY);
                    }
                    for (int i = 0; i < this.entityCount; i++)
                    {
                        if (this.isVisible(this.entities[i]) && this.entities[i].kind == 91)
                        {
                            this.entities[i].draw(graphics, this.cameraX, this.cameraY);
                        }
                        if (this.isVisible(this.entities[i]) && this.entities[i].kind == 58 || this.entities[i].kind == 90)
                        {
                            this.entities[i].draw(graphics, this.cameraX, this.cameraY);
                        }
                        if (this.isVisible(this.entities[i]) && this.entities[i].kind >= 95)
                        {
                            this.entities[i].draw(graphics, this.cameraX, this.cameraY);
                        }
                    }

                    if (this.effects != null)
                    {
                        for (int i = 0; i < this.effects.length; i++)
                        {
                            if (this.effects[i] != null && this.effects[i].active && this.effects[i].state >= 0)
                            {
                                this.effects[i].draw(graphics, this.cameraX, this.cameraY);
                            }
                        }

                    }
                    // Item pose 5 darkens the whole screen, and flashes it white on every other
                    // tick of animation frame 4.
                    if (this.itemAnimating)
                    {
                        if (this.itemSprite.pose == 5)
                        {
                            drawBackground(graphics, 0, 0, 0, screenWidth, screenHeight);
                            if (this.itemSprite.animation.frame == 4 && frameTick % 2 == 0)
                            {
                                graphics.setColor(0xffffff);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                            }
                        }
                        if (this.itemSprite.pose == 3 && this.itemSprite.animation.frame > 5 && this.itemSprite.animation.frame < 8)
                        {
                            // The knife image shows only on animation frames 6 and 7 of item pose
                            // 3, 63 pixels above the item.
                            graphics.drawImage(this.knifeImages[0], 5, this.itemSprite.y - 32 - 31 + this.cameraY, 0);
                        }
                        this.itemSprite.draw(graphics, this.cameraX, this.cameraY);
                    }
                    // images[3] is the HUD frame while hurt; images[2] is used otherwise.
                    if (this.player.hurt)
                    {
                        graphics.drawImage(this.images[3], 0, 0, 0);
                    } else
                    {
                        graphics.drawImage(this.images[2], 0, 0, 0);
                    }
                    this.drawCoinCounter(graphics, 50, 37);
                    this.drawPlayerStats(graphics, 50, 7);
                    this.drawPowerBar(graphics, 50, 25);
                    if (currentCommand == 12)
                    {
                        for (int i = 0; i < Labels.entries.length; i++)
                        {
                            graphics.setColor(0xffffff);
                            if (i != this.selectedItem)
                            {
                                // Unselected entries get a 1-pixel offset. Rows are 21 pixels
                                // apart, starting at (screenHeight - 128) / 2 + 4, which is 100 on
                                // a 320-pixel screen.
                                graphics.drawString(Labels.entries[i], screenWidth / 2 + 1, (screenHeight - 128) / 2 + 4 + i * 21 + 1, Graphics.HCENTER | Graphics.TOP);
                            }
                        }

                        Utils.drawOutlinedText(graphics, Labels.entries[this.selectedItem], screenWidth / 2, (screenHeight - 128) / 2 + 4 + 21 * this.selectedItem, 0, 0xffff00, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (currentCommand == 14)
                    {
                        Utils.resetClip(graphics);
                        if (this.deathImage != null)
                        {
                            graphics.drawImage(this.deathImage, 0, 0, 0);
                        }
                    }
                    if (currentCommand == 15)
                    {
                        graphics.setColor(0xffffff);
                        graphics.drawString("\u0418\u0433\u0440\u0430 \u043F\u0440\u043E\u0439\u0434\u0435\u043D\u0430!", screenWidth / 2, screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (currentCommand == 13)
                    {
                        Utils.drawOutlinedText(graphics, "Level-\u0434\u043E", this.player.offsetX, this.player.offsetY - 70, 0xff7e00, 0xffe400, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (currentCommand == 10)
                    {
                        Utils.resetClip(graphics);
                        this.dialog.render(graphics, 32, 140);
                    }
                    if (currentCommand == 17)
                    {
                        Utils.resetClip(graphics);
                        int textTop = screenHeight / 2 - 34;
                        graphics.setColor(0xffffff);
                        for (int i = 0; i < this.messages.length; i++)
                        {
                            graphics.drawString(this.messages[i], screenWidth / 2, textTop + 5 + i * 22, Graphics.HCENTER | Graphics.TOP);
                        }

                    }
                    if (currentCommand == 16)
                    {
                        graphics.setColor(0x0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0xffffff);
                        graphics.drawString("\u0420\u0430\u0437\u0432\u0435 \u044D\u0442\u043E \u0434\u043E\u043A\u0443\u043C\u0435\u043D\u0442\u0430\u043B\u044C\u043D\u043E?", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("\u0414\u0430", 10, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("\u041D\u0435\u0442", screenWidth - 10, screenHeight - 20, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (currentCommand == 18)
                    {
                        this.shopScreen.paint(graphics, 0);
                    }
                    if (currentCommand == 19)
                    {
                        this.shopScreen.paint(graphics, HeroShopScreen.TAB_HERO);
                    }
                    if (currentCommand == 20)
                    {
                        int halfW = screenWidth / 2;
                        int halfH = screenHeight / 2;
                        // Offsets from the screen centre for each wheel slot's count, in
                        // itemCounts order.
                        int offsetX[] = {
                            -53, -5, 43, 27, -37
                        };
                        int offsetY[] = {
                            -2, -37, -2, 54, 54
                        };
                        this.arsenalWheel.draw(graphics, halfW, halfH);
                        for (int i = 0; i < this.itemCounts.length; i++)
                        {
                            Utils.drawDigits(graphics, (new StringBuffer()).append("").append(this.itemCounts[i]).toString(), this.images[10], halfW + offsetX[i] - 1, halfH + offsetY[i] - 7);
                        }

                    }
                    // This overlay handles its key inside paint, so it runs once per repaint.
                    // paused is cleared on every repaint. Once hud.ready, the right soft key drops
                    // the image and counts the press.
                    if (this.hud.helpVisible)
                    {
                        Utils.resetClip(graphics);
                        Hud hud1 = this.hud;
                        graphics.setColor(0x0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(hud1.image, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        Utils.drawOutlinedText(graphics, "\u041F\u0440\u0430\u0432\u044B\u0439 \u0441\u043E\u0444\u0442-\u043F\u0440\u043E\u043F\u0443\u0441\u0442\u0438\u0442\u044C.", screenWidth - 5, screenHeight - 5, 0xd78a41, 0xffffff, Graphics.BOTTOM | Graphics.RIGHT);
                        paused = false;
                        if (rightSoftHeld)
                        {
                            this.clearKeyStates();
                            if (hud1.ready)
                            {
                                hud1.image = null;
                                paused = true;
                                hud1.pressCount++;
                            }
                        }
                    }
                    this.hud.draw(graphics);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                // flashing whites out the whole gameplay frame, HUD included.
                if (this.flashing)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                break;

            case 4:
            case 6:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x0);
                graphics.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430 . . .", screenWidth >> 1, 30, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, screenHeight - 20, screenWidth, 3);
                graphics.setClip(0, screenHeight - 20, screenWidth * this.loadingProgress / 10, 3);
                graphics.setColor(0x0);
                graphics.fillRect(0, screenHeight - 20, screenWidth, 3);
                Utils.resetClip(graphics);
                break;

            case 7:
                graphics.setColor(0x0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                switch (this.storyPage)
                {
                    default:
                        break;

                    case 0:
                        graphics.setColor(0xffffff);
                        if (this.storyLines != null)
                        {
                            for (int j = 0; j < this.storyLines.length; j++)
                            {
                                graphics.drawString(this.storyLines[j], 10, 40 + j * 22, 0);
                            }

                        }
                        break;

                    case 1:
                        graphics.setColor(0xffffff);
                        if (this.storyLines != null)
                        {
                            for (int l = 0; l < this.storyLines.length; l++)
                            {
                                graphics.drawString(this.storyLines[l], 10, 40 + l * 22, 0);
                            }

                        }
                        break;
                }
                graphics.setColor(0xff0000);
                graphics.drawString("\u041D\u0430\u0436\u043C\u0438\u0442\u0435 0 \u0434\u043B\u044F \u043F\u0440\u043E\u0434\u043E\u043B\u0436\u0435\u043D\u0438\u044F.", screenWidth / 2, screenHeight - 22, Graphics.HCENTER | Graphics.TOP);
                break;
        }
        Utils.resetClip(graphics);
    }

    private void updateIntro()
    {
        // Every story frame requests track 0; playMusic ignores the repeats.
        playMusic(0);
        switch (storyPage)
        {
            default:
                break;

            case 0:
                if (key0Held)
                {
                    clearKeyStates();
                    storyPage++;
                    frameTick = 0;
                    // Story lines wrap 40 pixels narrower than the screen.
                    storyLines = Utils.wrapText(storyTexts[storyPage], screenWidth - 40);
                }
                break;

            case 1:
                if (key0Held)
                {
                    clearKeyStates();
                    storyPage++;
                    frameTick = 0;
                    newGameRequested = true;
                    continueRequested = false;
                    hud.level = 0;
                    startTileX = 2;
                    startTileY = 40;
                    // A new game starts on map 50 at tile (2, 40), which is pixel (32, 640).
                    setMapData(50, 2 * tileSize, 40 * tileSize, 0);
                    new StepTable();
                    // State 4 loads the level through initGame on the next frame.
                    setState(4);
                }
                break;
        }
    }

    private void rememberHealth()
    {
        // This snapshot is what loadScene copies back into the new player on the next level load.
        savedHealth = player.health;
        savedMaxHealth = player.maxHealth;
    }

    public final void drawPlayerStats(Graphics graphics, int x, int y)
    {
        for (int i = 0; i < 5; i++)
        {
            graphics.drawImage(images[4], x + i * 18, y, 0);
        }

        // Each heart slot is worth 2 health. images[5] is a strip of 16-pixel rows, and the clip
        // picks a row: offset -32 for the max-health slots, 0 for full hearts, -16 for the half
        // heart. Health 7 of 10 draws five slots, three full hearts and a half heart in slot 3.
        for (int j = 0; j < player.maxHealth / 2; j++)
        {
            graphics.setClip(x + j * 18, y, 17, 16);
            graphics.drawImage(images[5], x + j * 18, y - 32, 0);
        }

        for (int k = 0; k < player.health / 2; k++)
        {
            graphics.setClip(x + k * 18, y, 17, 16);
            graphics.drawImage(images[5], x + k * 18, y, 0);
        }

        if (player.health % 2 > 0)
        {
            graphics.setClip(x + (player.health / 2) * 18, y, 17, 16);
            graphics.drawImage(images[5], x + (player.health / 2) * 18, y - 16, 0);
        }
        Utils.resetClip(graphics);
    }

    public final void drawPowerBar(Graphics graphics, int x, int y)
    {
        for (int i = 0; i < 3; i++)
        {
            graphics.drawImage(images[6], x + i * 29, y, 0);
        }

        if (courage >= 0 && courage <= 100)
        {
            // Courage 0..300 fills three segments of 100 each, drawn 29 pixels apart. Courage 150
            // draws the first segment full and the second at half width.
            graphics.setClip(x + 3, y + 3, images[7].getWidth() * courage / 100, images[7].getHeight());
            graphics.drawImage(images[7], x + 3, y + 3, 0);
        }
        if (courage > 100 && courage <= 200)
        {
            graphics.setClip(x + 3, y + 3, images[7].getWidth(), images[7].getHeight());
            graphics.drawImage(images[7], x + 3, y + 3, 0);
            graphics.setClip(x + 3 + 29, y + 3, images[7].getWidth() * (courage - 100) / 100, images[7].getHeight());
            graphics.drawImage(images[7], x + 3 + 29, y + 3, 0);
        }
        if (courage > 200)
        {
            graphics.setClip(x + 3, y + 3, images[7].getWidth(), images[7].getHeight());
            graphics.drawImage(images[7], x + 3, y + 3, 0);
            graphics.setClip(x + 3 + 29, y + 3, images[7].getWidth(), images[7].getHeight());
            graphics.drawImage(images[7], x + 3 + 29, y + 3, 0);
            graphics.setClip(x + 3 + 58, y + 3, images[7].getWidth() * (courage - 200) / 100, images[7].getHeight());
            graphics.drawImage(images[7], x + 3 + 58, y + 3, 0);
        }
        Utils.resetClip(graphics);
    }

    public final void drawCoinCounter(Graphics graphics, int x, int y)
    {
        graphics.drawImage(images[11], x, y, 0);
        graphics.drawImage(images[13], x + 15, y + 4, 0);
        Utils.drawDigits(graphics, (new StringBuffer()).append("").append(coins).toString(), images[12], x + 15 + 8, y + 4);
    }

    /**
     * Fills rows with a single translucent colour, one line at a time.
     */
    public static final void drawBackground(Graphics g, int color, int x, int y, int width, int height) {
        int[] rowPixels = new int[width << 2];
        for (int i = 0; i < width; i++) {
            // Shift binds looser than subtraction, so the alpha byte is 128 - (backgroundAlpha -
            // 127). With backgroundAlpha 160 that is 95, and each pixel is color | 0x5F000000.
            int argb = color | 128 - (-127 + backgroundAlpha) << 24;
            rowPixels[i] = argb;
            rowPixels[i] = argb;
            rowPixels[i] = argb;
            rowPixels[i] = argb;
        }

        for (int i = 0; i < height; i++) {
            // Each call draws one row from the same row buffer with scan length width.
            // processAlpha is true, so the rows blend over what is already on screen.
            g.drawRGB(rowPixels, 0, width, 0, i, width, (height - i) > 1 ? 1 : (height - i), true);
        }
    }

    public static void drawImageRegion(Graphics g, Image img, int x, int y, int X, int Y, int W, int H, int dir) {
        g.setClip(x, y, 13, 11);
        g.drawImage(img, x - W, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Check if the player sprite hits the enemy sprite and apply the hit.
     */
    private void checkHit(Sprite enemySprite) {
        // Player attack against a boss. The collision index is 2 when facing right and 3 when
        // facing left, tested at the boss's box corner (x - width / 2, y - height). canHit is
        // cleared on contact, so one swing hurts once.
        if (enemySprite.canHit && this.player.facingRight
                && this.player.collidesAt(
                        enemySprite.x - enemySprite.width / 2,
                        enemySprite.y - enemySprite.height, enemySprite, 2)
                || enemySprite.canHit && !this.player.facingRight
                && this.player.collidesAt(
                        enemySprite.x - enemySprite.width / 2,
                        enemySprite.y - enemySprite.height, enemySprite, 3)) {
            enemySprite.canHit = false;

            if (enemySprite.health > 0) {
                int attackPose = this.player.pose;
                // Only poses 80..87, 31/32, 35/36 and 51/52 hurt a boss. Any other contact just
                // uses up canHit.
                if (attackPose == 81
                        || attackPose == 80
                        || attackPose == 82
                        || attackPose == 83
                        || attackPose == 85
                        || attackPose == 84
                        || attackPose == 87
                        || attackPose == 86
                        || attackPose == 31
                        || attackPose == 32
                        || attackPose == 35
                        || attackPose == 36
                        || attackPose == 51
                        || attackPose == 52) {
                    enemySprite.hurt = true;

                    enemySprite.hitTimer = 5;
                    setFacing(enemySprite);
                    if (enemySprite.facingRight) {
                        enemySprite.setPose(7);
                    } else {
                        enemySprite.setPose(6);
                    }

                    enemySprite.hitCount++;

                    enemySprite.health--;
                    if (this.player.pose != 31 && this.player.pose != 32) {
                        boolean facing = this.player.facingRight;
                        spawnProjectile(
                                enemySprite.x,
                                this.player.y + this.player.frameY
                                        + this.player.frameHeight / 2, 0);
                    } else {
                        if (this.player.facingRight) {

                            spawnProjectile(
                                    enemySprite.x,
                                    this.player.y + this.player.frameY
                                            + this.player.frameHeight, 0);
                        } else {

                            spawnProjectile(
                                    enemySprite.x,
                                    this.player.y + this.player.frameY
                                            + this.player.frameHeight, 0);
                        }
                    }
                }

                // A boss at 0 health goes to poses 8/9 with no hit timer. updateEnemy turns the
                // end of that animation into a skill unlock.
                if (enemySprite.health <= 0) {
                    enemySprite.hurt = true;

                    enemySprite.hitTimer = 0;
                    setFacing(enemySprite);
                    if (enemySprite.facingRight) {
                        enemySprite.setPose(9);
                    }
                    if (!enemySprite.facingRight) {
                        enemySprite.setPose(8);
                    }

                    enemySprite.hitCount = 0;
                }
            }
        }
    }

    /**
     * Per-frame player logic. Keys are handled as one chain: up, down, left, right, key 1, key 3,
     * fire, key 9, else idle. Only the first key in the chain that passes its checks acts.
     * Continuing states follow: rising, falling, pushing, fury, dash, slide, ride, dive, stun and
     * death.
     */
    private void updatePlayer() {
        // The left soft key is swallowed during play; the right soft key opens shop command 19.
        if (leftSoftHeld) {
            this.clearKeyStates();
        }
        if (rightSoftHeld) {
            this.clearKeyStates();
            this.setCommand(19);
        }
        // scroll the camera when the player comes near the edge he is facing
        if (this.player.facingRight && !this.isMoveAllowed(0, !this.player.facingRight, this.player.movingUp, this.player.movingDown, this.player.x + this.cameraX + 60, this.player.y + this.cameraY)) {
            // scrollStep was set by the isMoveAllowed call just above.
            this.scrollCamera(0, this.scrollStep, this.player.speedY, this.player.facingRight, this.player.movingUp, this.player.movingDown);
        }
        if (!this.player.facingRight && !this.isMoveAllowed(0, !this.player.facingRight, this.player.movingUp, this.player.movingDown, this.player.x + this.cameraX - 60, this.player.y + this.cameraY)) {
            this.scrollCamera(0, this.scrollStep, this.player.speedY, this.player.facingRight, this.player.movingUp, this.player.movingDown);
        }
        // energy counts frames with no key held and restarts on any press.
        if (anyKeyHeld) {
            this.energy = 0;
        }
        this.savedPose = this.player.initialPose;
        if (!flying) {
            // Walking off an edge starts a fall from speed 0 and ends any slide, dash or ride.
            if (!this.player.hanging && !this.landOnGround(this.player, this.player.x, this.player.y) && !this.player.movingUp && !this.player.movingDown && !this.player.diving) {
                this.player.movingDown = true;
                this.player.sliding = false;
                this.dashing = false;
                this.player.speedY = 0;
                this.player.rideTimer = 0;
            }
            if (!this.player.movingUp && !this.player.movingDown) {
                // A head tile of type 3 or 4 fails isWalkable and counts as a ladder above.
                // Pressing up then grabs it instead of jumping.
                if (!this.isWalkable(this.player.x, this.player.y - this.player.height)) {
                    this.player.ladderAbove = true;
                } else {
                    this.player.ladderAbove = false;
                    if (this.player.hanging && this.player.pose != 104 && this.player.pose != 105) {
                        if (this.player.pose != 7 && this.player.pose != 8) {
                            int oldY = this.player.y;
                            // probeRow was set by the isWalkable call at the head. The feet snap
                            // to the bottom of that row before the climb-out pose plays: row 6
                            // puts them at y 112.
                            this.player.y = (this.probeRow + 1) * this.tileSize;
                            this.scrollCamera(1, this.scrollStep, oldY - this.player.y, this.player.facingRight, true, false);
                            if (this.player.facingRight) {
                                this.player.setPose(7);
                            } else {
                                this.player.setPose(8);
                            }
                        }
                        if ((this.player.pose == 7 || this.player.pose == 8) && this.player.isAnimationDone()) {
                            this.player.hanging = false;
                            upHeld = false;
                            this.player.speedY = 0;
                        }
                    }
                }
                if (!this.isWalkable(this.player.x, this.player.y + 4)) {
                    this.player.ladderBelow = true;
                } else {
                    this.player.ladderBelow = false;
                }
            } else {
                this.player.ladderBelow = false;
                this.player.hanging = false;
                this.player.ladderAbove = false;
            }
        }
        // Fury needs at least 100 courage, one full bar segment, and skills[2].
        if (!flying && key7Held && this.courage >= 100 && !this.player.sliding && !this.player.diving && this.player.rideTimer <= 0 && !this.player.chargingFury && !this.player.pushing && !this.player.iceTrapped && !this.player.hanging && !this.dashing && this.skills[2]) {
            this.clearKeyStates();
            boolean poseLocked = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                poseLocked = true;
            }
            if (!poseLocked && this.player.actionCount <= 0 && this.player.jumpCount < 2 && !this.player.movingUp && !this.player.movingDown && !this.player.attacking && !this.player.stunned && this.player.pose != 21 && this.player.pose != 22) {
                if (this.player.facingRight) {
                    this.player.setPose(21);
                } else {
                    this.player.setPose(22);
                }
                this.player.chargingFury = true;
            }
        }
        if (upHeld && !this.player.sliding && !this.player.diving && this.player.rideTimer <= 0 && !this.player.chargingFury && !this.player.pushing && !this.player.iceTrapped && !this.player.hanging && !this.dashing && !this.player.attacking) {
            if (!flying) {
                boolean poseLocked = false;
                if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                    poseLocked = true;
                    upHeld = false;
                }
                if (!poseLocked && this.player.actionCount <= 0 && this.player.jumpCount < 2 && !this.player.attacking && !this.player.stunned) {
                    if (this.player.pose != 96 && this.player.pose != 97) {
                        if (!this.player.ladderAbove) {
                            // A first jump needs ground under the feet. A second one needs
                            // skills[4] and starts at speed 14 instead of 16.
                            if (this.player.jumpCount == 0 && this.landOnGround(this.player, this.player.x, this.player.y) || this.player.jumpCount == 1 && this.skills[4]) {
                                this.player.jumpCount++;
                                if (this.player.jumpCount == 1) {
                                    this.player.actionCount = 0;
                                    if (this.player.facingRight) {
                                        this.player.setPose(25);
                                    } else {
                                        this.player.setPose(26);
                                    }
                                    // Rising takes 2 off speedY each frame (14, 12, ... 0). A
                                    // first jump therefore rises for 8 frames before it turns into
                                    // a fall, and a second jump for 7.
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
                                this.player.movingUp = true;
                                this.player.movingDown = false;
                                this.player.direction = 0;
                            }
                            upHeld = false;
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
                        upHeld = false;
                    }
                }
            } else {
                this.handleKeyInput();
            }
        } else if (downHeld && !this.player.sliding && !this.player.diving && this.player.rideTimer <= 0 && !this.player.chargingFury && !this.player.pushing && !this.player.iceTrapped && !this.player.hanging && !this.dashing) {
            if (!flying) {
                boolean poseLocked = false;
                if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                    poseLocked = true;
                    this.clearKeyStates();
                }
                if (!poseLocked) {
                    if (!this.player.ladderBelow) {
                        this.clearKeyStates();
                        if ((this.player.movingUp || this.player.movingDown) && !this.player.attacking && !this.player.stunned && this.skills[3]) {
                            this.player.diving = true;
                            this.player.attacking = true;
                            this.player.speedY = cellSize;
                            this.player.movingUp = false;
                            this.player.movingDown = true;
                            if (this.player.facingRight) {
                                this.player.setPose(31);
                            } else {
                                this.player.setPose(32);
                            }
                        }
                        if (!this.player.movingUp && !this.player.movingDown && !this.player.diving && !this.player.attacking && !this.player.stunned) {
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
                                // Pressing down again while crouched slides when no kind 51
                                // platform is under either foot, and drops through otherwise.
                                if (!this.isPlatform51At(left, top, 0) && !this.isPlatform51At(left + this.player.width, top, 0)) {
                                    if (this.skills[1]) {
                                        if (this.player.facingRight) {
                                            this.player.setPose(37);
                                        } else {
                                            this.player.setPose(38);
                                        }
                                        this.player.sliding = true;
                                        // A slide starts at three times base speed and loses 1 per
                                        // frame. With base speed 4 it lasts 12 frames, or less if
                                        // a non-flat column stops it.
                                        this.player.speedX = this.player.baseSpeedX * 3;
                                        this.player.setSizeForState(1);
                                    }
                                } else {
                                    // drop through the floor
                                    this.player.movingDown = true;
                                    // Moving down two tiles (32 pixels) puts the feet below a kind
                                    // 51 platform, so pressing down again while crouched drops
                                    // through it.
                                    this.player.y += 32;
                                    this.scrollCamera(1, this.scrollStep, 32, this.player.facingRight, false, true);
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
        } else if (leftHeld && !this.player.attacking && !this.player.stunned && this.player.direction == 0 && !this.player.sliding && !this.player.diving && !this.player.chargingFury && !this.player.pushing && !this.player.iceTrapped && !this.player.hanging && !this.dashing) {
            if (!flying) {
                boolean poseLocked = false;
                if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29 || this.player.pose == 53 || this.player.pose == 54) && !this.player.isAnimationDone()) {
                    poseLocked = true;
                }
                if (!poseLocked) {
                    this.player.setSizeForState(0);
                    if (!this.player.movingUp && !this.player.movingDown) {
                        this.player.facingRight = false;
                        this.player.setDirection((byte)2);
                        if (this.player.rideTimer <= 0) {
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
                        if (!this.player.facingRight && leftHeld && !this.isFlatColumn(this.player.x + 3 * this.player.width / 2) && this.canMove(this.player, 0)) {
                            this.player.groundY += this.player.speedX;
                        }
                        if (this.canMove(this.player, 0)) {
                            this.move(0);
                        }
                    }
                }
            } else {
                this.handleKeyInput();
            }
        } else if (rightHeld && !this.player.attacking && !this.player.stunned && this.player.direction == 0 && !this.player.sliding && !this.player.diving && !this.player.chargingFury && !this.player.pushing && !this.player.iceTrapped && !this.player.hanging && !this.dashing) {
            if (!flying) {
                boolean poseLocked = false;
                if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29 || this.player.pose == 53 || this.player.pose == 54) && !this.player.isAnimationDone()) {
                    poseLocked = true;
                }
                if (!poseLocked) {
                    this.player.setSizeForState(0);
                    if (!this.player.movingUp && !this.player.movingDown) {
                        this.player.facingRight = true;
                        this.player.setDirection((byte)3);
                        if (this.player.rideTimer <= 0) {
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
                        if (this.player.facingRight && rightHeld && !this.isFlatColumn(this.player.x - this.player.width / 4) && this.canMove(this.player, 0)) {
                            this.player.groundY -= this.player.speedX;
                        }
                    }
                }
            } else {
                this.handleKeyInput();
            }
        } else if (!flying && key1Held && !this.player.attacking && this.player.actionCount <= 0 && this.player.jumpCount < 2 && !this.player.pushing && !this.player.stunned && !this.player.sliding && !this.player.chargingFury && !this.player.diving && this.player.rideTimer <= 0 && !this.player.iceTrapped && !this.player.hanging && !this.dashing) {
            this.clearKeyStates();
            boolean poseLocked = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                poseLocked = true;
            }
            // Keys 1 and 3 jump diagonally: direction 1 keeps sideways motion for the whole jump.
            if (!poseLocked && (this.player.jumpCount == 0 && this.landOnGround(this.player, this.player.x, this.player.y) || this.player.jumpCount == 1 && this.skills[4])) {
                this.player.jumpCount++;
                this.player.facingRight = false;
                this.player.setDirectionAlt((byte)0);
                this.player.movingUp = true;
                this.player.movingDown = false;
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
        } else if (!flying && key3Held && !this.player.attacking && this.player.actionCount <= 0 && this.player.jumpCount < 2 && !this.player.pushing && !this.player.stunned && !this.player.sliding && !this.player.chargingFury && !this.player.diving && this.player.rideTimer <= 0 && !this.player.iceTrapped && !this.player.hanging && !this.dashing) {
            this.clearKeyStates();
            boolean poseLocked = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                poseLocked = true;
            }
            if (!poseLocked && (this.player.jumpCount == 0 && this.landOnGround(this.player, this.player.x, this.player.y) || this.player.jumpCount == 1 && this.skills[4])) {
                this.player.jumpCount++;
                this.player.facingRight = true;
                this.player.setDirectionAlt((byte)0);
                this.player.movingUp = true;
                this.player.movingDown = false;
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
        } else if (!flying && fireHeld && this.player.actionCount <= 0 && !this.player.stunned && !this.player.sliding && !this.player.chargingFury && !this.player.diving && this.player.rideTimer <= 0 && !this.player.iceTrapped && !this.player.hanging && !this.dashing) {
            this.clearKeyStates();
            boolean poseLocked = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                poseLocked = true;
            }
            if (!poseLocked) {
                // Fire toggles pushing only when a block was found ahead. The return ends this
                // frame's update so the push pose is not overwritten.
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
                } else if (!this.player.movingUp && !this.player.movingDown) {
                    if (!this.player.movingUp && !this.player.movingDown) {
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
                    // actionCount allows one air attack per jump; landing resets it to 0.
                    this.player.actionCount++;
                    if (this.player.facingRight) {
                        this.player.setPose(35);
                    } else {
                        this.player.setPose(36);
                    }
                }
            }
        } else if (key9Held && this.player.actionCount <= 0 && !this.player.stunned && !this.player.sliding && !this.player.chargingFury && !this.player.diving && this.player.rideTimer <= 0 && !this.player.iceTrapped && !this.player.hanging && !this.dashing) {
            this.clearKeyStates();
            boolean poseLocked = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                poseLocked = true;
            }
            // Key 9 acts on the object the contact loop marked as touched, and only while the
            // player stands.
            if (!poseLocked && this.player.touching && !this.player.movingUp && !this.player.movingDown) {
                this.handleTriggers();
            }
        } else {
            this.energy++;
            boolean poseLocked = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                poseLocked = true;
            }
            if (!poseLocked && this.player.health > 0) {
                if ((this.player.pose >= 80 && this.player.pose <= 89 || this.player.pose == 36 || this.player.pose == 35) && this.player.isAnimationDone()) {
                    this.player.attacking = false;
                }
                // no key held: fall back to the idle pose
                if (this.player.pose != 11 && this.player.pose != 12 && !this.player.movingUp && !this.player.movingDown && this.player.pose != 96 && this.player.pose != 97 && this.player.pose != 36 && this.player.pose != 35 && !this.player.sliding && !this.player.diving && this.player.rideTimer <= 0 && !this.player.chargingFury && !this.player.pushing && !this.player.iceTrapped && !this.player.hanging && !this.dashing && !this.player.attacking) {
                    this.player.stunned = false;
                    if (!flying) {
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
        // Frames 4 and 7 of poses 84/85 arm a rocket. It launches 32 pixels ahead and 40 up on
        // frame 3 of poses 88/89, which only a fury combo reaches.
        if ((this.player.pose == 84 || this.player.pose == 85) && (this.player.animation.frame == 4 || this.player.animation.frame == 7) && !this.player.projectilePending) {
            this.player.projectilePending = true;
        }
        if (this.player.hanging) {
            this.updateHeldKeys();
        }
        if (this.player.iceTrapped) {
            this.updateIceTrap();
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
                    this.applyMove(0, false, false, false);
                }
            } else {
                this.player.speedX = this.player.baseSpeedX / 2;
                if (this.canMoveSlowly(this.player, 0)) {
                    this.applyMove(0, true, false, false);
                }
            }
        }
        if (this.player.movingUp && !this.player.diving) {
            boolean poseLocked = false;
            if ((this.player.pose == 26 || this.player.pose == 25 || this.player.pose == 30 || this.player.pose == 29) && !this.player.isAnimationDone()) {
                poseLocked = true;
            }
            if (!poseLocked) {
                if (this.player.direction == 1) {
                    // Diagonal jumps move sideways at twice base speed.
                    this.player.speedX = this.player.baseSpeedX << 1;
                    if (this.player.facingRight) {
                        if (this.canMove(this.player, 0)) {
                            this.move(0);
                        }
                        if (this.player.facingRight && !this.isFlatColumn(this.player.x - this.player.width / 4) && this.canMove(this.player, 0)) {
                            this.player.groundY -= this.player.speedX;
                        }
                        if (!this.player.facingRight && !this.isFlatColumn(this.player.x + 3 * this.player.width / 2) && this.canMove(this.player, 0)) {
                            this.player.groundY += this.player.speedX;
                        }
                    } else {
                        if (this.player.facingRight && !this.isFlatColumn(this.player.x - this.player.width / 4) && this.canMove(this.player, 0)) {
                            this.player.groundY -= this.player.speedX;
                        }
                        if (!this.player.facingRight && !this.isFlatColumn(this.player.x + 3 * this.player.width / 2) && this.canMove(this.player, 0)) {
                            this.player.groundY += this.player.speedX;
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
                    this.player.movingUp = false;
                    this.player.movingDown = true;
                }
                // Below speed 6 the rising pose gives way to poses 94/95. The listed poses are
                // allowed to finish first.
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
        if (!flying && this.player.movingDown) {
            this.updatePlayerMovement();
        }
        // Pushing moves player and block at half base speed. Each push pose tests the side it
        // leads with: canMove for the player, canStep for the block.
        if (this.player.pushing) {
            if (leftHeld) {
                this.player.facingRight = false;
                this.player.setDirection((byte)2);
                this.player.speedX = this.player.baseSpeedX / 2;
                this.entities[this.player.pushTarget].speedX = this.player.baseSpeedX / 2;
                this.entities[this.player.pushTarget].facingRight = false;
                this.player.direction = 0;
                if (this.player.pose == 102) {
                    this.player.setPose(61);
                }
                if (this.player.pose == 103) {
                    this.player.setPose(62);
                }
                if (this.player.pose == 61 && this.canMove(this.player, 0)) {
                    this.move(0);
                    this.entities[this.player.pushTarget].moveForward();
                }
                if (this.player.pose == 62 && this.canStep(this.entities[this.player.pushTarget])) {
                    this.move(0);
                    this.entities[this.player.pushTarget].moveForward();
                }
            } else if (rightHeld) {
                this.player.facingRight = true;
                this.player.setDirection((byte)3);
                this.player.speedX = this.player.baseSpeedX / 2;
                this.entities[this.player.pushTarget].speedX = this.player.baseSpeedX / 2;
                this.entities[this.player.pushTarget].facingRight = true;
                this.player.direction = 0;
                if (this.player.pose == 102) {
                    this.player.setPose(61);
                }
                if (this.player.pose == 103) {
                    this.player.setPose(62);
                }
                if (this.player.pose == 62 && this.canMove(this.player, 0)) {
                    this.move(0);
                    this.entities[this.player.pushTarget].moveForward();
                }
                if (this.player.pose == 61 && this.canStep(this.entities[this.player.pushTarget])) {
                    this.move(0);
                    this.entities[this.player.pushTarget].moveForward();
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
        // The charge pose must finish before fury starts, and the aura layer is loaded only then.
        if (this.player.chargingFury && (this.player.pose == 21 || this.player.pose == 22) && this.player.isAnimationDone()) {
            this.player.chargingFury = false;
            this.player.furyActive = true;
            this.furyAura = new Layer("/spr/fury.sprite", "/spr/fury.png");
        }
        if (this.player.furyActive) {
            // Fury drains one courage per frame, so 100 courage lasts 100 frames, about 5 seconds.
            this.courage--;
            if (this.courage <= 0) {
                this.courage = 0;
                this.player.furyActive = false;
                this.furyAura = null;
            }
        }
        if (this.dashing) {
            if (this.player.facingRight) {
                this.player.setDirectionAlt((byte)3);
            } else {
                this.player.setDirectionAlt((byte)2);
            }
            if (this.canMove(this.player, 0)) {
                this.move(0);
            }
            // Dash speed stays at a fixed 14 until the dash animation ends.
            this.player.speedX = 14;
            if ((this.player.pose == 23 || this.player.pose == 24) && this.player.isAnimationDone()) {
                this.dashing = false;
                this.player.speedX = this.player.baseSpeedX;
            }
        }
        if (this.player.sliding) {
            if (this.player.facingRight) {
                this.player.setDirectionAlt((byte)3);
            } else {
                this.player.setDirectionAlt((byte)2);
            }
            if (this.player.facingRight && !this.isFlatColumn(this.player.x + this.player.width / 2)) {
                this.player.speedX = 0;
            }
            if (!this.player.facingRight && !this.isFlatColumn(this.player.x - this.player.width / 2)) {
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
        if (this.player.rideTimer > 0) {
            this.player.rideTimer--;
            // A ride starts with poses 53/54 and then runs in 51/52 at three times base speed. It
            // ends when rideTimer reaches 0 or a non-flat column stops it.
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
            if (this.player.facingRight && !this.isFlatColumn(this.player.x + this.player.width / 2)) {
                this.player.rideTimer = 0;
            }
            if (!this.player.facingRight && !this.isFlatColumn(this.player.x - this.player.width / 2)) {
                this.player.rideTimer = 0;
            }
            if (this.player.rideTimer <= 0) {
                this.player.speedX = this.player.baseSpeedX;
            }
        }
        if (this.player.diving) {
            if (this.canMove(this.player, 1)) {
                this.move(1);
            }
            // look for ground within the distance fallen this frame
            int i1 = 0;
            // Ground is probed once per tile of this frame's fall, plus once more. At speedY 16
            // the probes are at y and y + 16, so a fast fall cannot skip a one-tile floor.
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
                // Landing snaps the feet to the groundY that landOnGround set, and resets every
                // air flag.
                this.player.y = this.player.groundY;
                this.player.speedX = this.player.baseSpeedX;
                this.player.speedY = this.player.baseSpeedY;
                this.player.landed = false;
                this.player.direction = 0;
                this.player.movingUp = false;
                this.player.movingDown = false;
                this.player.jumpCount = 0;
                this.player.actionCount = 0;
                this.player.attacking = false;
                break;
            }
            if ((this.player.pose == 33 || this.player.pose == 34) && this.player.isAnimationDone()) {
                this.player.diving = false;
            }
        }
        if (this.player.hitStunned) {
            this.player.setSizeForState(0);
            this.player.rideTimer = 0;
            this.player.actionCounter++;
            // The stun ends on its 31st frame. hurt is cleared every frame meanwhile, and enemy
            // attacks test hitStunned, so they cannot hit again during the stun.
            if (this.player.actionCounter > 30) {
                this.player.hitStunned = false;
            }
            this.player.hurt = false;
        }
        // Hit poses 11/12 push the player back at base speed until their animation ends.
        if (this.player.pose == 11 || this.player.pose == 12) {
            if (this.player.facingRight) {
                this.player.speedX = this.player.baseSpeedX;
                if (this.canMove(this.player, 0)) {
                    this.applyMove(0, false, false, false);
                }
                this.player.speedX = this.player.baseSpeedX;
            } else {
                this.player.speedX = this.player.baseSpeedX;
                if (this.canMove(this.player, 0)) {
                    this.applyMove(0, true, false, false);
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
            // paused also blocks key presses in keyPressed, so the death animation plays out
            // without input.
            paused = true;
            this.player.hitStunned = false;
            if (this.player.facingRight) {
                if (this.player.pose != 13) {
                    this.player.setPose(13);
                }
                // For the first 9 frames of the death pose, the body is pushed back at twice base
                // speed.
                if (this.player.animation.frame < 9) {
                    this.player.speedX = this.player.baseSpeedX << 1;
                    if (this.canMove(this.player, 0)) {
                        this.applyMove(0, false, false, false);
                    }
                }
            } else {
                if (this.player.pose != 14) {
                    this.player.setPose(14);
                }
                if (this.player.animation.frame < 9) {
                    this.player.speedX = this.player.baseSpeedX << 1;
                    if (this.canMove(this.player, 0)) {
                        this.applyMove(0, true, false, false);
                    }
                }
            }
            if (this.player.isAnimationDone()) {
                this.setCommand(14);
            }
        }
        // speedY is capped at 16, the tile size, which is what keeps the two ground probes enough.
        if (this.player.speedY >= 16) {
            this.player.speedY = 16;
        }
    }

    /**
     * Starts a jump or a walking step from the current input flags,
     * as long as the player is free to act.
     */
    private void handleKeyInput() {
        // -- upHeld: jump, first move variant -------------------------
        if (upHeld && !player.sliding && !player.diving
        && player.rideTimer <= 0 && !player.chargingFury
        && !player.pushing && !player.iceTrapped
        && !player.hanging && !dashing) {
            // Flying moves 6 per frame. heading 0 is up, 1 down, 2 left and 3 right, which is how
            // canMoveDirection reads it.
            player.speedY = 6;
            player.setSizeForState(0);
            player.heading = 0;
            player.direction = 0;
            if (player.facingRight) {
                player.setPose(110);
            } else {
                player.setPose(111);
            }
            if (canMoveDirection(player)) {
                applyMove(1, player.facingRight, true, false);
                return;
            }
        }
        // -- downHeld: jump, second move variant ----------------------
        else if (downHeld && !player.sliding
        && !player.diving && player.rideTimer <= 0
        && !player.chargingFury && !player.pushing
        && !player.iceTrapped && !player.hanging
        && !dashing) {
            player.speedY = 6;
            player.setSizeForState(0);
            player.heading = 1;
            player.direction = 0;
            if (player.facingRight) {
                player.setPose(110);
            } else {
                player.setPose(111);
            }
            if (canMoveDirection(player)) {
                applyMove(1, player.facingRight, false, true);
                return;
            }
        }
        // -- leftHeld: step facing left -------------------------------
        else if (leftHeld && !player.attacking
        && !player.stunned
        && player.direction == 0 && !player.sliding
        && !player.diving && !player.chargingFury
        && !player.pushing && !player.iceTrapped
        && !player.hanging && !dashing) {
            player.setSizeForState(0);
            player.facingRight = false;
            player.heading = 2;
            player.speedX = 6;
            player.direction = 0;
            if (player.facingRight) {
                player.setPose(110);
            } else {
                player.setPose(111);
            }
            if (canMoveDirection(player)) {
                move(0);
                return;
            }
        }
        // -- rightHeld: step facing right -----------------------------
        else if (rightHeld && !player.attacking
        && !player.stunned
        && player.direction == 0 && !player.sliding
        && !player.diving && !player.chargingFury
        && !player.pushing && !player.iceTrapped
        && !player.hanging && !dashing) {
            player.setSizeForState(0);
            player.facingRight = true;
            player.heading = 3;
            player.speedX = 6;
            player.direction = 0;
            if (player.facingRight) {
                player.setPose(110);
            } else {
                player.setPose(111);
            }
            if (canMoveDirection(player)) {
                move(0);
                return;
            }
        }
    }

    /**
     * Handles input that stays set over several frames: finishes poses
     * 104/105 with a step, and keeps moving while upHeld or downHeld is set.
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
            // When poses 104/105 end, the player moves down by his height plus 4 pixels onto the
            // ladder below, and the camera follows by the same amount.
            if (player.animation.finished) {
                player.setPose(6);
                player.y
                += player.height + 4;
                scrollCamera(1, scrollStep, player.height + 4, player.facingRight, false, true);
            }
        }
        // -- Held movement while no blocking pose is playing ----------
        if (!playerBusy) {
            if (upHeld) {
                player.animation.nextFrame();
                // Climbing moves 4 per frame while up is held, and the climb animation advances
                // one frame each time.
                player.speedY = 4;
                if (canMove(player, 1)) {
                    applyMove(1, player.facingRight, true, false);
                }
            }
            if (downHeld) {
                player.animation.nextFrame();
                if (player.ladderBelow) {
                    player.speedY = 4;
                    if (canMove(player, 1)) {
                        applyMove(1, player.facingRight, false, true);
                    }
                } else // Releases the grab and clears the flag
                if (player.hanging) {
                    player.hanging = false;
                    downHeld = false;
                    player.speedY = 0;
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

        if (!player.diving) {
            // Sideways drift applies only to jumps with direction 1 or 2. groundY moves with the
            // player near non-flat columns.
            if (player.direction == 1 || player.direction == 2) {
                player.speedX = player.baseSpeedX << 1;
                if (player.facingRight) {
                    // camera first, then the player
                    if (canMove(player, 0)) {
                        move(0);
                    }
                    if (player.facingRight
                    && !isFlatColumn(player.x
                    - player.width / 4)) {
                        if (canMove(player, 0)) {
                            player.groundY
                            -= player.speedX;
                        }
                    }
                    if (!player.facingRight
                    && !isFlatColumn(player.x + 3
                    * player.width / 2)) {
                        if (canMove(player, 0)) {
                            player.groundY
                            += player.speedX;
                        }
                    }
                } else // the player first, then the camera
                {
                    if (player.facingRight
                    && !isFlatColumn(player.x
                    - player.width / 4)) {
                        if (canMove(player, 0)) {
                            player.groundY
                            -= player.speedX;
                        }
                    }
                    if (!player.facingRight
                    && !isFlatColumn(player.x + 3
                    * player.width / 2)) {
                        if (canMove(player, 0)) {
                            player.groundY
                            += player.speedX;
                        }
                    }
                    if (canMove(player, 0)) {
                        move(0);
                    }
                }
            }

            // =============================================================
            // Gravity (player.speedY = vertical speed)
            // =============================================================

            player.speedY += 2;
            // speedY grows by 2 each frame (2, 4, ...) and reaches the cap of 16 after 8 frames.
            if (canMove(player, 1)) {
                move(1);
            }

            // -- Check for ground collision below --------------------
            int steps = 0;
            // The same rule as the dive applies: speedY / 16 + 1 probes, one tile apart, starting
            // at the feet.
            while (steps < (player.speedY
            / tileSize + 1)) {
                if (landOnGround(player, player.x,
                player.y + tileSize * steps)) {
                    // Landing pose unless frozen
                    if (!player.iceTrapped) {
                        if (player.facingRight) {
                            player.setPose(29);
                        } else {
                            player.setPose(30);
                        }
                    }
                    // Reset all air/move flags
                    player.stunned = false;
                    player.y
                    = player.groundY;
                    player.speedX
                    = player.baseSpeedX;
                    player.speedY
                    = player.baseSpeedY;
                    player.landed
                    = false;
                    player.direction = 0;
                    player.movingUp
                    = false;
                    player.movingDown
                    = false;
                    player.jumpCount = 0;
                    player.actionCount = 0;
                    player.attacking
                    = false;
                    break;
                }
                ++steps;
            } // end while: collision scan

            // -- Air pose for low vertical speed ---------------------
            if (player.speedY <= 6) {
                // Below speed 6, poses 94/95 are shown; above it, poses 27/28. Poses still playing
                // are left alone.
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

                if (!fallBusy && !player.iceTrapped) {
                    if (player.facingRight) {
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

                if (!fallBusy && !player.iceTrapped) {
                    if (player.facingRight) {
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
    private void moveActor(Sprite actor, int axis) {
        // --- Horizontal patrol around spawnX ---------------------
        if (axis == 0) {
            // Walk while not turning
            if (actor.pose != 2
            && actor.pose != 3) {
                // The horizontal patrol moves 3 pixels a frame between spawnX - 80 and spawnX +
                // 80, so a 160-pixel sweep takes about 54 frames. Poses 2 and 3 are the turns.
                if (actor.pose == 0) {
                    actor.x -= 3;
                    if (actor.x < actor.spawnX - 80) {
                        actor.setPose(2);
                    }
                }
                if (actor.pose == 1) {
                    actor.x += 3;
                    if (actor.x > actor.spawnX + 80) {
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

        // --- Vertical patrol around spawnY -----------------------
        if (axis == 1) {
            if (actor.pose == 0) {
                actor.y -= 3;
                if (actor.y < actor.spawnY - 80) {
                    actor.setPose(1);
                }
            }
            if (actor.pose == 1) {
                actor.y += 3;
                if (actor.y > actor.spawnY + 80) {
                    actor.setPose(0);
                }
            }
        }

        // --- Collision: actor hits player -------------------------
        if (actor.collidesAt(player.x - player.width / 2, player.y - player.height, player, 1)) {
            if (player.health > 0 && !player.hurt) {
                if (!player.hitStunned) {
                    player.hitStunned = true;
                    player.actionCounter = 0;
                    player.stunned = false;
                    player.hurt = true;
                    // Patrol contact costs 4 health without the hit pose that applyHitReaction
                    // plays.
                    player.health -= 4;
                }
            }
        }
    }

    /**
     * Hurts the player when the actor touches them, cancelling the
     * current action and knocking the player back.
     */
    private void applyHitReaction(Sprite actor) {
        // Contact with this actor costs 4 health and ends any rise, slide, dash or ride with hit
        // poses 11/12.
        if (actor.collidesAt(player.x - player.width / 2, player.y - player.height, player, 1)) {
            if (player.health > 0 && !player.hurt) {
                if (!player.hitStunned) {
                    player.movingDown = true;
                    player.movingUp = false;
                    player.sliding = false;
                    dashing = false;
                    player.rideTimer = 0;
                    player.hitStunned = true;
                    player.actionCounter = 0;
                    if (player.facingRight) {
                        player.setPose(11);
                    } else {
                        player.setPose(12);
                    }
                    player.stunned = false;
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
    private void applyFreeze(Sprite actor) {
        // The actor waits 31 frames in pose 0, then stays in pose 1 until that animation ends.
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
            if (!player.iceTrapped) {
                if (actor.collidesAt(player.x
                - player.width / 2, player.y
                - player.height, player, 1)) {
                    if (!player.hurt) {
                        if (!player.hitStunned) {
                            // A freeze drops the player out of any rise, slide, dash or ride;
                            // updateIceTrap later releases him.
                            player.iceTrapped
                            = true;
                            player.frameCounter
                            = 0;
                            player.speedY = 0;
                            player.movingDown
                            = true;
                            player.movingUp
                            = false;
                            player.sliding
                            = false;
                            dashing
                            = false;
                            player.rideTimer
                            = 0;

                            // Create freeze overlay sprite
                            freezeOverlay = new Layer("/spr/freeze.sprite", "/spr/freeze.png");
                            freezeOverlay.setAnimation(0);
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
        // targetIndex and targetKind come from the contact loop in updateGame, which marks a kind
        // 54 object as touched only in pose 1. Kind 55 opens shop command 18.
        if (player.targetKind == 54
        && entities[player.targetIndex].pose != 0) {
            entities[player.targetIndex].setPose(0);
            player.contactActivated = true;
        }
        if (player.targetKind == 55) {
            setCommand(18);
        }
    }

    /**
     * Game main loop. Once per frameDelay ms, updates the current state
     * (and the current command while in state 5), then repaints.
     */
    public final void run() {
        // Frames are timed by wall clock. Each pass yields, and the update runs only once
        // frameDelay (50 ms, so 20 frames a second) has passed. Exceptions are printed and the
        // loop goes on.
        long lastFrame = 0;
        long lastAnim = 0;
        while (true) {
        	if (quitRequested) {
        		// Quitting runs on the game thread and ends the loop. An exception from destroyApp
        		// is ignored.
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
                    slowTick++;
                    if (slowTick > 999) {
                        slowTick = 0;
                    }
                }
                if (System.currentTimeMillis() - lastFrame >= frameDelay) {
                    lastFrame = System.currentTimeMillis();
                    // While the pause screen is up, no state updates. hideNotify cleared musicOn,
                    // so playMusic(0) stops the player instead of starting a track.
                    if (pauseShown) {
                        playMusic(0);
                    } else {
                        switch (gameState) {
                            case 0:
                                intro.update();
                                playMusic(2);
                                break;

                            case 1:
                                if (leftSoftHeld) {
                                    clearKeyStates();
                                    musicOn = true;
                                    menuScreen = new GameScreen(this);
                                    setState(2);
                                }
                                if (rightSoftHeld) {
                                    clearKeyStates();
                                    musicOn = false;
                                    menuScreen = new GameScreen(this);
                                    setState(2);
                                }
                                break;

                            // The ten loadStep calls in this case fill the 10-step loading bar
                            // before the menu appears.
                            case 2: {          // Load menu images
                                GameScreen screen = menuScreen;
                                screen.canvas.loadStep();
                                screen.canvas.loadStep();
                                screen.canvas.loadStep();
                                screen.images = new Image[4];
                                screen.canvas.loadStep();
                                if (screen.images[1] == null) {
                                    screen.images[1] = Utils.loadImage("/menu/menuback.png");
                                }
                                if (screen.images[2] == null) {
                                    screen.images[2] = Utils.loadImage("/menu/jt.png");
                                }
                                screen.canvas.loadStep();
                                if (screen.images[3] == null) {
                                    screen.images[3] = Utils.loadImage("/menu/xk.png");
                                }
                                screen.canvas.loadStep();
                                if (screen.dialogImage == null) {
                                    screen.dialogImage = Utils.loadImage("/j11.png");
                                }
                                screen.canvas.loadStep();
                                screen.canvas.loadStep();
                                screen.canvas.loadStep();
                                screen.canvas.loadStep();
                                screen.selectedItem = 0;
                                screen.screenState = 0;
                                screen.canvas.setState(3);
                                break;
                            }

                            case 3:
                                menuScreen.update();
                                break;

                            case 4:
                                initGame();
                                break;

                            case 5:            // Main gameplay
                                playMusic(1);
                                switch (currentCommand) {
                                    case 10:
                                        updateGame();
                                        // The dialog only advances while play is not paused.
                                        if (paused) {
                                            break;
                                        }
                                        dialog.update();
                                        break;

                                    case 11:
                                        updateGame();
                                        break;

                                    case 12:            // Selection menu
                                        // Selection wraps at both ends. On fire, entry 0 resumes,
                                        // entry 3 reloads the menu, and other entries do nothing.
                                        if (upHeld) {
                                            clearKeyStates();
                                            --selectedItem;
                                            if (selectedItem < 0) {
                                                selectedItem = Labels.entries.length - 1;
                                            }
                                        }
                                        if (downHeld) {
                                            clearKeyStates();
                                            ++selectedItem;
                                            if (selectedItem > Labels.entries.length - 1) {
                                                selectedItem = 0;
                                            }
                                        }
                                        if (leftSoftHeld) {
                                            clearKeyStates();
                                            setCommand(11);
                                        }
                                        if (fireHeld) {
                                            clearKeyStates();
                                            switch (selectedItem) {
                                                case 0:
                                                    setCommand(11);
                                                    break;
                                                case 3:
                                                    menuScreen = new GameScreen(this);
                                                    setState(2);
                                                    break;
                                            }
                                        }
                                        break;

                                    case 13:
                                        player.animate();
                                        // Command 13 holds for more than 30 frames, about 1.5
                                        // seconds, then resumes play.
                                        if (frameTick > 30) {
                                            player.hurt = false;
                                            player.hitStunned = false;
                                            paused = false;
                                            setCommand(11);
                                        }
                                        break;

                                    case 14:
                                        // Command 14 waits more than 50 frames, about 2.5 seconds,
                                        // before the menu reloads.
                                        if (frameTick > 50) {
                                            paused = false;
                                            menuScreen = new GameScreen(this);
                                            setState(2);
                                        }
                                        break;

                                    case 15:
                                        paused = false;
                                        player.health = player.maxHealth;
                                        menuScreen = new GameScreen(this);
                                        setState(2);
                                        break;

                                    case 16:
                                        // The left soft key saves with full health; the right soft
                                        // key returns without saving.
                                        if (leftSoftHeld) {
                                            clearKeyStates();
                                            player.health = player.maxHealth;
                                            saveProgress();
                                            setCommand(11);
                                        }
                                        if (rightSoftHeld) {
                                            clearKeyStates();
                                            setCommand(11);
                                        }
                                        break;

                                    case 17:            // Message display
                                        // An unlocked message closes by itself after 30 frames. A
                                        // locked one waits for fire or the left soft key.
                                        if (!hud.locked) {

                                            if (frameTick > 30) {
                                                if (hud.showing) {
                                                    ++hud.timer;
                                                }
                                                setCommand(11);
                                            }
                                            break;
                                        } else if (fireHeld || leftSoftHeld) {
                                            clearKeyStates();
                                            if (hud.showing) {
                                                ++hud.timer;
                                            }
                                            setCommand(11);
                                        }
                                        break;

                                    case 18:
                                        if (shopScreen != null) {
                                            shopScreen.handleKeys(0);
                                        }
                                        break;

                                    case 19:
                                        if (shopScreen != null) {
                                            shopScreen.handleKeys(HeroShopScreen.TAB_HERO);
                                        }
                                        break;

                                    case 20:           // Item slot selection
                                        if (fireHeld) {
                                            clearKeyStates();
                                            // Using an item needs a count above zero. The wheel
                                            // cursor goes back to slot 0 after a use.
                                            if (itemCounts[arsenalCursor] > 0) {
                                                --itemCounts[arsenalCursor];
                                                usedItem = itemSlots[arsenalCursor];
                                                arsenalCursor = 0;
                                                setCommand(11);
                                                knifeImages = null;

                                                final Vector targets = new Vector();
                                                for (int i = 0; i < entityCount; ++i) {
                                                    // Candidates are alive and near the screen: regular
                                                    // enemies (kinds 1, 3, 4, 5, 44) outside poses
                                                    // 12/13, and bosses (10..13) outside poses 10/11.
                                                    // Each candidate is reset to a hittable pose first,
                                                    // so the item can hit it even mid-recoil.
                                                    if (isNearScreen(entities[i]) && ((entities[i].kind == 1 || entities[i].kind == 44 || entities[i].kind == 3 || entities[i].kind == 4 || entities[i].kind == 5) && entities[i].pose != 12 && entities[i].pose != 13 && entities[i].health > 0 || (entities[i].kind == 10 || entities[i].kind == 11 || entities[i].kind == 12 || entities[i].kind == 13) && entities[i].pose != 11 && entities[i].pose != 10 && entities[i].health > 0)) {
                                                        if (entities[i].kind == 1 || entities[i].kind == 44 || entities[i].kind == 3 || entities[i].kind == 4 || entities[i].kind == 5) {
                                                            entities[i].hurt = false;
                                                            entities[i].canHit = true;
                                                            if (entities[i].facingRight) {
                                                                entities[i].setPose(1);
                                                            } else {
                                                                entities[i].setPose(0);
                                                            }
                                                        }
                                                        if (entities[i].kind == 10 || entities[i].kind == 11 || entities[i].kind == 12 || entities[i].kind == 13) {
                                                            entities[i].hurt = false;
                                                            entities[i].canHit = true;
                                                            if (entities[i].facingRight) {
                                                                entities[i].setPose(3);
                                                            } else {
                                                                entities[i].setPose(2);
                                                            }
                                                        }
                                                        targets.addElement(entities[i]);
                                                    }
                                                }

                                                // Item poses 0 and 2 land on a random candidate.
                                                // With no candidate they play pose + 7 at the screen
                                                // centre and do no damage. Pose 5 covers the screen,
                                                // pose 3 strikes beside the player with the knife
                                                // image, and pose 6 plays on the player.
                                                if (usedItem != 5 && usedItem != 3 && usedItem != 6) {
                                                    if (targets.size() > 0) {
                                                        itemDamaging = true;
                                                        final Sprite target = (Sprite) targets.elementAt(Utils.randomInt(0, targets.size() - 1));
                                                        itemSprite.x = target.x;
                                                        itemSprite.y = target.y;
                                                        itemSprite.forcePose(usedItem);
                                                    } else {
                                                        itemDamaging = false;
                                                        // The screen centre in world coordinates is
                                                        // screenWidth / 2 - cameraX, because cameraX is zero
                                                        // or negative.
                                                        itemSprite.x = screenWidth / 2 - cameraX;
                                                        itemSprite.y = player.y;
                                                        itemSprite.forcePose(usedItem + 7);
                                                    }
                                                } else if (usedItem == 5) {
                                                    itemDamaging = true;
                                                    itemSprite.x = screenWidth / 2 - cameraX;
                                                    itemSprite.y = 120 - cameraY;
                                                    itemSprite.forcePose(usedItem);
                                                } else if (usedItem == 3) {
                                                    itemDamaging = true;
                                                    itemSprite.x = screenWidth / 2 - cameraX;
                                                    itemSprite.y = player.y;
                                                    itemSprite.forcePose(usedItem);
                                                    this.knifeImages = new Image[1];
                                                    this.knifeImages[0] = Utils.loadImage("/hand/knife.png");
                                                } else if (usedItem == 6) {
                                                    itemDamaging = true;
                                                    itemSprite.x = player.x;
                                                    itemSprite.y = player.y;
                                                    itemSprite.forcePose(usedItem);
                                                }
                                                itemAnimating = true;
                                            }
                                        }
                                        if (key0Held) {
                                            clearKeyStates();
                                            arsenalCursor = 0;
                                            setCommand(11);
                                        }
                                        if (rightHeld) {
                                            clearKeyStates();
                                            ++arsenalCursor;
                                            // The cursor wraps over the five wheel slots, 0..4.
                                            if (arsenalCursor > 4) {
                                                arsenalCursor = 0;
                                            }
                                        }
                                        if (leftHeld) {
                                            clearKeyStates();
                                            --arsenalCursor;
                                            if (arsenalCursor < 0) {
                                                arsenalCursor = 4;
                                            }
                                        }
                                        arsenalWheel.setAnimation(arsenalCursor);
                                        break;
                                }
                                break;

                            case 6:
                                loadStep();
                                storyLines = Utils.wrapText(storyTexts[storyPage], screenWidth - 40);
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
                                updateIntro();
                                break;

                            default:
                                break;
                        }
                    }
                    repaint();
                    ++frameTick;
                    // frameTick wraps every 601 frames, about 30 seconds. Timeouts read it after
                    // setCommand or setState has reset it to 0.
                    if (frameTick > 600) {
                        frameTick = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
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
        // frameTick is reset so every timed command counts from its own start.
        frameTick = 0;
        switch (command) {
            case 11:
                shopScreen = null;
                paused = false;
                break;
            case 13:
                paused = true;
                break;
            case 14:
                if (deathImage == null) {
                    deathImage = Utils.loadImage("/ui/dead.png");
                }
                break;
            case 17:       // Wrap the queued message text for display
                messages = null;
                if (pendingText != null) {

                    // Messages wrap at screenWidth - 96 pixels, which is 144 on a 240-pixel
                    // screen.
                    messages = Utils.wrapText(pendingText, screenWidth - 96);
                }
                pendingText = null;
                paused = false;
                break;
            case 18:
                // The shop screen is kept while switching between commands 18 and 19, and dropped
                // on command 11.
                if (shopScreen == null) {
                    shopScreen = new HeroShopScreen(this, 0);
                }
                break;
            case 19:
                if (shopScreen == null) {
                    shopScreen = new HeroShopScreen(this, HeroShopScreen.TAB_HERO);
                }
                break;
            case 20:
                arsenalCursor = 0;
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
        this.gameState = state;
        // Painting before any cleanup puts the new state's screen, such as the loading bar, up
        // before the slow work; serviceRepaints waits for that paint.
        repaint();
        serviceRepaints();
        frameTick = 0;
        loadingProgress = 0;
        switch (state) {
            default:
                break;
            case 0:
                // State 0 keeps the intro and its resources.
                return;
            case 1:
                loadingProgress = 0;
                menuScreen = null;
                break;
            case 2:
                // Returning to the menu drops the whole level: entities, effects, camera, map
                // number and every cached image.
                for (int i = 0; i < entities.length; ++i) {
                    entities[i] = null;
                }
                effects = null;
                repaint();
                serviceRepaints();
                cameraX = 0;
                cameraY = 0;
                loadingProgress = 0;
                entityCount = 0;
                mapId = -1;
                clearScene();

                clearImageCache();
                intro = null;
                break;
            case 3: {               // Check whether a saved game exists
                frameTick = 0;
                try {
                    // The save store is opened, and created if absent, only to learn whether a
                    // save exists. An error leaves hasSave as it was.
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
                intro = null;
                menuScreen = null;
                loadingProgress = 0;
                entityCount = 0;
                // paused stays true while the level loads, so key presses are ignored until state
                // 5.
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
                storyPage = 0;
                break;
            case 7:
                storyPage = 0;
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
        deathImage = null;
        shopScreen = null;
        player = null;
        itemSprite = null;
        handSkillSprite = null;
        arsenalWheel = null;
        furyAura = null;
        freezeOverlay = null;
        images = null;
        // The nulled references are what free the level; the gc call only asks the VM to collect
        // now.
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
    	// The music state is remembered so the resume key can turn it back on. The pause screen
    	// then replaces every state.
    	if (musicOn) {
    		musicWasOn = true;
    		musicOn = false;
    	}
    	pauseShown = true;
    }

    // Per-frame update of effects, the player, the enemies and the story state.
    private void updateGame() {
        // Per-frame play update. While hud.ready, only left/right walking and the hud refresh run.
        // Otherwise items, the player, pickups, spikes and contacts come first, then every entity
        // animates and thinks. An exception drops the rest of the frame.
        try {
            // The dash tap windows count down here, once per play frame.
            if (rightTapTimer > 0) {
                --rightTapTimer;
            }
            if (leftTapTimer > 0) {
                --leftTapTimer;
            }
            if (effects != null) {
                for (int i = 0; i < effects.length; ++i) {
                    if (effects[i].active) {
                        effects[i].update();
                        // Decorations (state -1) stay active. Sparks (state 0), bombs (MODE_FIRST)
                        // and health effects (MODE_SECOND) switch off when their animation ends,
                        // and the spawn methods then reuse them.
                        if ((effects[i].state == 0
                                || effects[i].state == SpriteView.MODE_FIRST
                                || effects[i].state == SpriteView.MODE_SECOND)
                                && effects[i].sprite.finished) {
                            effects[i].active = false;
                        }
                    }
                }
            }
            if (furyAura != null) {
                furyAura.nextFrame();
            }
            if (freezeOverlay != null) {
                freezeOverlay.nextFrame();
            }
            hud.tick();
            if (hud.ready) {
                if (leftHeld) {
                    hud.game.player.heading = 2;
                    hud.game.player.facingRight = false;
                    hud.game.move(0);
                } else if (rightHeld) {
                    hud.game.player.heading = 3;
                    hud.game.player.facingRight = true;
                    hud.game.move(0);
                }
                if (!hud.dirty) {
                    hud.refresh();
                }
            } else {
                if (itemAnimating) {
                    if (itemDamaging) {
                        // Apply the active attack to every enemy it reaches.
                        for (int i = 0; i < entityCount; ++i) {
                            // Pose 5 skips the collision test; every other item pose must overlap
                            // the enemy.
                            if (entities[i].active
                                    && (entities[i].kind == 1 || entities[i].kind == 44
                                        || entities[i].kind == 3 || entities[i].kind == 4
                                        || entities[i].kind == 5) && isNearScreen(entities[i])
                                    && entities[i].pose != 12 && entities[i].pose != 13
                                    && entities[i].health > 0
                                    && entities[i].pose != 9 && entities[i].pose != 8
                                    && entities[i].canHit
                                    && (itemSprite.pose != 5
                                        && itemSprite.collidesAt(
                                            entities[i].x - entities[i].width / 2,
                                            entities[i].y - entities[i].height,
                                            entities[i], 0)
                                        || itemSprite.pose == 5)) {
                                if (entities[i].health > 0) {
                                    // Poses 0 and 3 take 5 health. Pose 2 does no damage but holds
                                    // the enemy in poses 16/17 for 150 frames (7.5 seconds).
                                    // Clearing canHit means each enemy is hit once per use.
                                    if (itemSprite.pose == 0) {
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
                                    if (itemSprite.pose == 2) {
                                        entities[i].canHit = false;
                                        if (entities[i].facingRight) {
                                            entities[i].setPose(17);
                                        }
                                        if (!entities[i].facingRight) {
                                            entities[i].setPose(16);
                                        }
                                        entities[i].blinkCount = 150;
                                    }
                                    if (itemSprite.pose == 3) {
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
                                    // Pose 5 needs no collision: every candidate near the screen
                                    // is hit on animation frame 4.
                                    if (itemSprite.pose == 5
                                            && itemSprite.animation.frame == 4) {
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
                                    if ((entities[i].pose == 9 || entities[i].pose == 8)
                                            && entities[i].animation.finished) {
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
                                    && (itemSprite.pose != 5
                                        && itemSprite.collidesAt(
                                            entities[i].x - entities[i].width / 2,
                                            entities[i].y - entities[i].height,
                                            entities[i], 0)
                                        || itemSprite.pose == 5)
                                    && entities[i].health > 0) {
                                if (itemSprite.pose == 0) {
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
                                if (itemSprite.pose == 2) {
                                    entities[i].canHit = false;
                                    if (entities[i].facingRight) {
                                        entities[i].setPose(17);
                                    }
                                    if (!entities[i].facingRight) {
                                        entities[i].setPose(16);
                                    }
                                    entities[i].blinkCount = 150;
                                }
                                if (itemSprite.pose == 3) {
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
                                if (itemSprite.pose == 5
                                        && itemSprite.animation.frame == 4) {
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
                        }
                    }
                    itemSprite.animate();
                    if (itemSprite.animation.finished) {
                        itemAnimating = false;
                        if (itemSprite.pose == 6) {
                            if (player.facingRight) {
                                player.setPose(53);
                            }
                            if (!player.facingRight) {
                                player.setPose(54);
                            }
                            // Pose 6 ends in a ride of 60 frames, 3 seconds at 50 ms a frame.
                            player.rideTimer = 60;
                        }
                    }
                }
                // Key 0 opens the item wheel only when no item is playing, the player is not
                // flying and no ride is running.
                if (!itemAnimating && !flying && key0Held) {
                    clearKeyStates();
                    if (player.rideTimer <= 0) {
                        setCommand(20);
                    }
                }
                if (!player.dying) {
                    if (!panning) {
                        updatePlayer();
                    }
                } else if (player.dying) {
                    if (player.facingRight) {
                        player.setPose(75);
                    } else {
                        player.setPose(76);
                    }
                    if (player.pose == 75 || player.pose == 76) {
                        // With bonusFlag set, frame 4 of poses 75/76 restores full health once and
                        // shows a health effect.
                        if (player.bonusFlag && player.animation.frame == 4) {
                            player.bonusFlag = false;
                            if (player.facingRight) {
                                spawnHealthPickup(SpriteView.MODE_SECOND, player.x, player.y, 0);
                            } else {
                                spawnHealthPickup(SpriteView.MODE_SECOND, player.x, player.y, 1);
                            }
                            player.health = player.maxHealth;
                        }
                        if (player.animation.finished) {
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
                // probeX is the player's left edge one step ahead, or one step behind while
                // stunned, so contacts fire just before the bodies overlap.
                int probeX;
                if (player.facingRight) {
                    if (!player.stunned) {
                        probeX = left + player.speedX;
                    } else {
                        probeX = left - player.speedX;
                    }
                } else if (player.stunned) {
                    probeX = left + player.speedX;
                } else {
                    probeX = left - player.speedX;
                }
                // Tile type 5 at the feet, or 4 pixels above them, costs 2 health and starts the
                // hit stun. hurt and hitStunned stop it from repeating during the stun.
                if ((!isNotSpikes(player.x, player.y) || !isNotSpikes(player.x, player.y - 4))
                        && player.health > 0 && !player.hurt && !player.hitStunned) {
                    player.hitStunned = true;
                    player.actionCounter = 0;
                    if (player.facingRight) {
                        player.setPose(11);
                    } else {
                        player.setPose(12);
                    }
                    player.stunned = false;
                    player.hurt = true;
                    player.health -= 2;
                }
                // Contact between the player and nearby objects.
                for (int i = 0; i < entityCount; ++i) {
                    boolean noContact = true;
                    if (entities[i].kind > 0 && entities[i].active && isVisible(entities[i])) {
                        // Only objects within 20 tiles (320 pixels) on both axes and of another
                        // group are tested. The loop stops at the first contact that does
                        // something.
                        int offsetX = Math.abs(entities[i].x - player.x) / tileSize;
                        int offsetY = Math.abs(entities[i].y - player.y) / tileSize;
                        if (entities[i].groupId != player.groupId && offsetX < 20 && offsetY < 20) {
                            if (entities[i].collidesAt(probeX, player.y - player.height, player, 0)) {
                                noContact = false;
                            }
                            if (!noContact) {
                                if (entities[i].kind == 50) {
                                    entities[i].setPose(1);
                                    paused = true;
                                    hud.select(1);
                                    break;
                                }
                                if (entities[i].kind == 54) {
                                    if (entities[i].pose == 1) {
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
                                    // Only these map and warp pairs call hud.select. Any other
                                    // warp just loads its target map.
                                    if (hud.level == 0 && mapId == 54
                                            && entities[i].warpLevel == 55) {
                                        hud.select(hud.level);
                                    }
                                    if (hud.level == 2 && mapId == 61
                                            && entities[i].warpLevel == 62) {
                                        hud.select(hud.level);
                                    }
                                    if (hud.level == 4 && mapId == 71
                                            && entities[i].warpLevel == 72) {
                                        hud.select(hud.level);
                                    }
                                    if (hud.level == 6 && mapId == 81
                                            && entities[i].warpLevel == 82) {
                                        hud.select(hud.level);
                                    }
                                    // startLevel saves progress and switches to state 4, so the
                                    // new map loads on the next frame. The break ends this contact
                                    // scan.
                                    startLevel(entities[i].warpLevel, entities[i].targetX,
                                            entities[i].targetY);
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
            // During stage 0 the update returns before entities animate, so the world stands still
            // while the camera flies out.
            if (panning && panStage == 0) {
                moveCameraTo(cameraTargetX, cameraTargetY);
                return;
            }
            for (int i = 0; i < entityCount; ++i) {
                if (entities[i].active) {
                    entities[i].animate();
                }
                // Contact puts a kind 50 object in pose 1 and pauses play; when pose 1 ends it
                // moves to pose 3.
                if (entities[i].kind == 50 && entities[i].pose == 1 && entities[i].animation.finished) {
                    entities[i].setPose(3);
                }
                // Scripted movement over a fixed distance.
                if (entities[i].scripted) {
                    if (entities[i].scriptDirection == 2) {
                        // A scripted walk stops scriptDistance pixels from scriptStartX and
                        // unpauses play. Fast walks move twice speedX and keep their current pose.
                        if (Math.abs(entities[i].x - entities[i].scriptStartX) >= entities[i].scriptDistance) {
                            entities[i].scripted = false;
                            paused = false;
                            entities[i].scriptStartX = 0;
                            entities[i].scriptDistance = 0;
                            entities[i].setPose(1);
                        } else {
                            if (!entities[i].scriptFast) {
                                entities[i].x -= entities[i].speedX;
                                entities[i].setPose(3);
                            } else {
                                entities[i].x -= 2 * entities[i].speedX;
                            }
                            // pushesPlayer moves the player one step at his base speeds alongside
                            // the walker.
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
                                entities[i].x += entities[i].speedX;
                                entities[i].setPose(2);
                            } else {
                                entities[i].x += 2 * entities[i].speedX;
                            }
                            if (entities[i].pushesPlayer) {
                                followTarget(player, 0);
                            }
                        }
                    }
                }
                // Entity AI runs only while no hud sequence, item animation or player death is
                // playing.
                if (entities[i].active && entities[i].kind != 0
                        && !hud.ready && !itemAnimating && !player.dying) {
                    int dxSq = distToPlayerSq(entities[i]);
                    int dySq = (entities[i].y - player.y) * (entities[i].y - player.y);
                    if (entities[i].kind >= 100) {
                        if (entities[i].kind == 52 && entities[i].active) {
                            if (!landOnGround(entities[i], entities[i].x, entities[i].y)) {
                                entities[i].movingDown = true;
                            }
                            if (entities[i].movingDown && !landOnGround(entities[i], entities[i].x, entities[i].y)) {
                                entities[i].y += (entities[i].speedY += 2);
                                int j = 0;
                                while (j < entities[i].speedY / tileSize + 2) {
                                    if (landOnGround(entities[i], entities[i].x, entities[i].y + j * tileSize)) {
                                        entities[i].y = entities[i].groundY;
                                        entities[i].speedX = entities[i].baseSpeedX;
                                        entities[i].speedY = entities[i].baseSpeedY;
                                        entities[i].landed = false;
                                        entities[i].direction = 0;
                                        entities[i].movingUp = false;
                                        entities[i].movingDown = false;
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
                                // Regular enemies in poses 8/9 slide back at 4 pixels a frame.
                                // When the animation ends they go to 10/11 if alive and 12/13
                                // otherwise.
                                if (entities[i].pose == 9 || entities[i].pose == 8) {
                                    entities[i].blinkCount = 0;
                                    if (!entities[i].animation.finished) {
                                        entities[i].speedX = 4;
                                        if (canStep(entities[i])) {
                                            entities[i].moveBackward();
                                        }
                                        if (!landOnGround(entities[i], entities[i].x, entities[i].y)) {
                                            entities[i].movingDown = true;
                                            entities[i].speedY = 0;
                                        }
                                    } else if (entities[i].health > 0) {
                                        entities[i].speedX = 3;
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
                                // When poses 12/13 end, the enemy is deactivated and never drawn
                                // or updated again.
                                if (entities[i].pose == 12 || entities[i].pose == 13) {
                                    if (entities[i].animation.finished) {
                                        entities[i].active = false;
                                    }
                                }
                                if (entities[i].animation.finished) {
                                    entities[i].speedX = 3;
                                    if (entities[i].health > 0) {
                                        if (entities[i].pose == 11 || entities[i].pose == 10) {
                                            if (entities[i].animation.finished) {
                                                entities[i].idleRoll = Utils.randomInt(0, 25);
                                                entities[i].hurt = false;
                                                entities[i].waiting = true;
                                                entities[i].cooldown = 10;
                                                if (entities[i].idleRoll > 18) {
                                                    entities[i].toggleFacing();
                                                }
                                                entities[i].canHit = true;
                                            }
                                        } else {
                                            entities[i].idleRoll = Utils.randomInt(0, 25);
                                            entities[i].hurt = false;
                                            entities[i].waiting = true;
                                            entities[i].cooldown = 10;
                                            if (entities[i].idleRoll > 18) {
                                                entities[i].toggleFacing();
                                            }
                                            entities[i].canHit = true;
                                        }
                                    }
                                }
                            } else if (!entities[i].hurt) {
                                if (entities[i].blinkCount > 0) {
                                    entities[i].blinkCount--;
                                    if (entities[i].facingRight) {
                                        entities[i].setPose(17);
                                    }
                                    if (!entities[i].facingRight) {
                                        entities[i].setPose(16);
                                    }
                                    entities[i].canHit = true;
                                } else {
                                    if (!landOnGround(entities[i], entities[i].x, entities[i].y) && !entities[i].movingDown) {
                                        entities[i].movingDown = true;
                                        entities[i].speedY = 0;
                                    }
                                    if (!entities[i].waiting) {
                                        // Chasing needs the player inside sightRange, outside
                                        // attackRange, and less than 50 pixels above or below
                                        // (2500 = 50 squared).
                                        if (dxSq < entities[i].sightRange * entities[i].sightRange
                                                && dxSq > entities[i].attackRange * entities[i].attackRange && dySq < 2500) {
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
                                        } else if (dxSq > entities[i].attackRange * entities[i].attackRange || player.health <= 0) {
                                            if (entities[i].facingRight) {
                                                entities[i].setPose(1);
                                            } else {
                                                entities[i].setPose(0);
                                            }
                                        } else if (entities[i].idleRoll < 15) {
                                            if (dySq < 2500) {
                                                if (entities[i].facingRight) {
                                                    if (player.x > entities[i].x) {
                                                        if (entities[i].pose != 15 && entities[i].pose != 14) {
                                                            player.hurt = false;
                                                            if (entities[i].facingRight) {
                                                                entities[i].setPose(15);
                                                            } else {
                                                                entities[i].setPose(14);
                                                            }
                                                        }
                                                        if (entities[i].pose == 15 || entities[i].pose == 14) {
                                                            if (entities[i].collidesAt(player.x - player.width / 2, player.y - player.height, player, 3)
                                                                    && !player.hurt && !player.hitStunned && !player.invincible) {
                                                                dashing = false;
                                                                player.hitStunned = true;
                                                                player.actionCounter = 0;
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
                                                                player.stunned = true;
                                                                player.busy = false;
                                                                player.movingLeft = false;
                                                                player.movingRight = false;
                                                                spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                                                                player.hurt = true;
                                                                player.health--;
                                                                if (player.health < 0) {
                                                                    player.health = 0;
                                                                }
                                                            }
                                                            if (entities[i].animation.finished && !entities[i].attackDone && !entities[i].waiting) {
                                                                entities[i].attackDone = true;
                                                                entities[i].waiting = true;
                                                                entities[i].cooldown = 10;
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
                                                    if (entities[i].pose != 15 && entities[i].pose != 14) {
                                                        player.hurt = false;
                                                        if (entities[i].facingRight) {
                                                            entities[i].setPose(15);
                                                        } else {
                                                            entities[i].setPose(14);
                                                        }
                                                    }
                                                    if (entities[i].pose == 15 || entities[i].pose == 14) {
                                                        if (entities[i].collidesAt(player.x - player.width / 2, player.y - player.height, player, 2)
                                                                && !player.hurt && !player.hitStunned && !player.invincible) {
                                                            player.hitStunned = true;
                                                            dashing = false;
                                                            player.actionCounter = 0;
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
                                                            player.stunned = true;
                                                            player.busy = false;
                                                            player.movingLeft = false;
                                                            player.movingRight = false;
                                                            player.stunned = true;
                                                            spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                                                            player.hurt = true;
                                                            player.health--;
                                                            if (player.health < 0) {
                                                                player.health = 0;
                                                            }
                                                        }
                                                        if ((entities[i].kind == 1 || entities[i].kind == 44 || entities[i].kind == 3
                                                                || entities[i].kind == 4 || entities[i].kind == 5)
                                                                && entities[i].animation.finished && !entities[i].attackDone && !entities[i].waiting) {
                                                            entities[i].attackDone = true;
                                                            entities[i].waiting = true;
                                                            entities[i].cooldown = 10;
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
                                            entities[i].cooldown = 10;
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
                                        // cooldown 10 keeps the enemy walking away for 11 frames,
                                        // until cooldown drops below 0.
                                        entities[i].cooldown--;
                                        if (entities[i].cooldown < 0) {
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
                            // Enemies fall like the player: speed grows by 2 per frame, and ground
                            // is probed speedY / 16 + 2 times, one tile apart.
                            if (entities[i].movingDown && !landOnGround(entities[i], entities[i].x, entities[i].y)) {
                                entities[i].y += (entities[i].speedY += 2);
                                int j = 0;
                                while (j < entities[i].speedY / tileSize + 2) {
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
                                        entities[i].y = entities[i].groundY;
                                        entities[i].speedX = entities[i].baseSpeedX;
                                        entities[i].speedY = entities[i].baseSpeedY;
                                        entities[i].landed = false;
                                        entities[i].direction = 0;
                                        entities[i].movingUp = false;
                                        entities[i].movingDown = false;
                                        break;
                                    }
                                    ++j;
                                }
                            }
                        }
                    }
                    // updateEnemy changes only bosses, kinds 10..13.
                    updateEnemy(entities[i]);
                }
            }
            // Stages 1 and 2 return after the entity loop. The kind 59 object animates while the
            // camera watches, but the end-of-frame hud work waits until the pan ends.
            if (panning && panStage == 1) {
                moveCameraTo(cameraTargetX, cameraTargetY);
                return;
            }
            if (panning && panStage == 2) {
                moveCameraTo(panReturnX, panReturnY);
                return;
            }
            hud.tick();
            // hud.pending fires once slowTick passes hud.lastCount, and slowTick then restarts at
            // 0.
            if (hud.pending && hud.game.slowTick > hud.lastCount) {
                if (hud.ready) {
                    ++hud.count;
                }
                hud.game.slowTick = 0;
                hud.pending = false;
                hud.lastCount = 0;
            }
        } catch (Exception ne) {
            ne.printStackTrace();
        }
    }

    private void checkTriggers(Sprite trigger) {
        dashing = false;
        player.pushing = false;
        player.speedX = player.baseSpeedX;
        // Trigger zones match on the map number and the zone's exact spawn x. All of them also
        // cancel dash and push first.
        if (mapId == 50 && trigger.x == 80) {
            hud.triggerEvent(100);
        }
        if (mapId == 70 && trigger.x == 114) {
            hud.triggerEvent(101);
        }
        if (mapId == 80 && trigger.x == 100) {
            hud.triggerEvent(102);
        }
    }

     /**
      * Per-frame object logic: pickups, traps, patrols, projectiles, switches, kind 59 objects,
      * objects with health, and the player's melee hits on regular enemies.
      */
     private void updateSprites() {
        for (int i = 0; i < entityCount; i++) {
            
            if (entities[i].active && entities[i].kind == 70 && player.overlaps(entities[i])) {
              checkTriggers(entities[i]);
              entities[i].active = false;
          }
            
            if (entities[i].active && entities[i].kind == 95 && player.overlaps(entities[i])) {
              // Health pickups give 2, capped at maxHealth.
              player.health += 2;
              if (player.health > player.maxHealth) {
                  player.health = player.maxHealth;
              }
              entities[i].active = false;
          }
            
            if (entities[i].active && entities[i].kind == 97 && player.overlaps(entities[i])) {
              // Coins add randomInt(2, 8) * 10, so every amount is a multiple of 10.
              coins += (Utils.randomInt(2, 8) * 10);
              entities[i].active = false;
          }
            
          if (entities[i].active && entities[i].kind == 96 && player.overlaps(entities[i])) {
                for (int slot = 0; slot < itemSlots.length; slot++) {
                    // An item pickup's pose names the item; the wheel slot holding that pose in
                    // itemSlots gains one.
                    if (entities[i].pose == itemSlots[slot]) {
                        itemCounts[slot]++;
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
            
          if (entities[i].active && (entities[i].kind == 10 || entities[i].kind == 11 || entities[i].kind == 12 || entities[i].kind == 13) && !entities[i].fallen) {
                checkHit(entities[i]);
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
            
          // A kind 91 object starts flying at speed 10 when a combo swing of poses 80..87 lands on
          // it. poseChanged limits this to once per pose.
          if (entities[i].active && entities[i].kind == 91) {
            if (entities[i].pose == 0) {
                if (player.poseChanged && player.facingRight && player.overlapsFrame(entities[i], 2)
                        || player.poseChanged && !player.facingRight && player.overlapsFrame(entities[i], 3)) {
                    player.poseChanged = false;
                    if (player.pose == 81 || player.pose == 80 || player.pose == 82
                            || player.pose == 83 || player.pose == 85 || player.pose == 84
                            || player.pose == 87 || player.pose == 86) {
                        if (player.facingRight) {
                            entities[i].setPose(2);
                            entities[i].facingRight = true;
                            entities[i].speedX = 10;
                        } else {
                            entities[i].setPose(3);
                            entities[i].facingRight = false;
                            entities[i].speedX = 10;
                        }

                        spawnProjectile(entities[i].x, player.y + player.frameY + player.frameHeight / 2, 0);
                    }
                }
            } else {
                if (checkEnemyHits(entities[i])) {
                    entities[i].moveForward();
                } else {
                    spawnProjectile(entities[i].x, player.y + player.frameY + player.frameHeight / 2, 0);

                    entities[i].active = false;
                }

                if (!isVisible(entities[i])) {
                    entities[i].active = false;
                }
            }
        }
            
          if (entities[i].kind == 59) {
                // Pose 2 ends in pose 4, and pose 3 ends in pose 5.
                if (entities[i].pose == 2 && entities[i].isAnimationDone()) {
                    entities[i].setPose(4);
                }
                if (entities[i].pose == 3 && entities[i].isAnimationDone()) {
                    entities[i].setPose(5);
                }
            }

          // Level-specific triggers: activate the linked kind-59 objects and focus the camera on them
          if (entities[i].kind == 61 && entities[i].pose == 0 && player.targetIndex >= 0
                            && entities[player.targetIndex].overlapsFrame(entities[i], 0)) {
                        // targetIndex is 0, the player's own slot, unless the contact loop marked
                        // a touched object. So the switch fires when the player, or the object he
                        // is touching, overlaps it.
                        panStage = 0;
                        panning = true;
                        panWaitStarted = false;
                        // The return point is stored as a positive offset, the same sign
                        // moveCameraTo expects for its targets.
                        panReturnX = -cameraX;
                        panReturnY = -cameraY;

                        // Switch and kind 59 object are paired by map number and by the exact
                        // spawn x of both. Moving either one in the scene file breaks the pairing.
                        if (mapId == 53 && entities[i].x == 152) {
                            entities[i].setPose(1);
                            for (int j = 0; j < entityCount; j++) {
                                if (entities[j].kind == 59 && entities[j].x == 383) {
                                    centerCameraOn(entities[j]);
                                    if (entities[j].pose == 0) {
                                        entities[j].setPose(2);
                                    }
                                    if (entities[j].pose == 1) {
                                        entities[j].setPose(3);
                                    }
                                }
                            }
                        }

                        if (mapId == 61 && entities[i].x == 105) {
                            entities[i].setPose(1);
                            for (int j = 0; j < entityCount; j++) {
                                if (entities[j].kind == 59 && entities[j].x == 132) {
                                    centerCameraOn(entities[j]);
                                    if (entities[j].pose == 0) {
                                        entities[j].setPose(2);
                                    }
                                    if (entities[j].pose == 1) {
                                        entities[j].setPose(3);
                                    }
                                }
                            }
                        }
                        
                        if (mapId == 9 && entities[i].x == 166) {
                            entities[i].setPose(1);
                            for (int j = 0; j < entityCount; j++) {
                                if (entities[j].kind == 59 && entities[j].x == 643) {
                                    centerCameraOn(entities[j]);
                                    if (entities[j].pose == 0) {
                                        entities[j].setPose(2);
                                    }
                                    if (entities[j].pose == 1) {
                                        entities[j].setPose(3);
                                    }
                                }
                            }
                        }

                        if (mapId == 15 && entities[i].x == 1806) {
                            entities[i].setPose(1);
                            for (int j = 0; j < entityCount; j++) {
                                if (entities[j].kind == 59 && entities[j].x == 1891) {
                                    centerCameraOn(entities[j]);
                                    if (entities[j].pose == 0) {
                                        entities[j].setPose(2);
                                    }
                                    if (entities[j].pose == 1) {
                                        entities[j].setPose(3);
                                    }
                                }
                            }
                        }
                        if (mapId == 17 && entities[i].x == 1388) {
                            entities[i].setPose(1);
                            for (int j = 0; j < entityCount; j++) {
                                if (entities[j].kind == 59 && entities[j].x == 1283) {
                                    centerCameraOn(entities[j]);
                                    if (entities[j].pose == 0) {
                                        entities[j].setPose(2);
                                    }
                                    if (entities[j].pose == 1) {
                                        entities[j].setPose(3);
                                    }
                                }
                            }
                        }

                    }

          if (entities[i].kind == 53 || entities[i].kind == 57 || entities[i].kind == 56 || entities[i].kind == 60) {
                    if (entities[i].health > 0) {
                        if (entities[i].pose == 0 && (player.poseChanged && player.facingRight
                                && player.overlapsFrame(entities[i], 2) || player.poseChanged
                                && !player.facingRight && player.overlapsFrame(entities[i], 3))) {
                            player.poseChanged = false;
                            if (player.pose == 81 || player.pose == 80) {
                                // Kind 57 takes damage only while fury is active; the other kinds
                                // lose 1 per swing.
                                if (entities[i].kind != 57 || (entities[i].kind == 57 && player.furyActive)) {
                                    entities[i].health--;
                                }
                                if (player.facingRight) {
                                    int weaponX = player.x + player.frameX + player.frameWidth;
                                    // The spark goes at the weapon's edge, but no further than the
                                    // object's near side.
                                    if (weaponX > entities[i].x + entities[i].width / 2) {
                                        spawnProjectile(entities[i].x + entities[i].width / 2, player.y + player.frameY + player.frameHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.frameY + player.frameHeight / 2, 0);
                                    }
                                } else {
                                    int weaponX = player.x + player.frameX;
                                    if (weaponX < entities[i].x - entities[i].width / 2) {
                                        spawnProjectile(entities[i].x - entities[i].width / 2, player.y + player.frameY + player.frameHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.frameY + player.frameHeight / 2, 0);
                                    }
                                }
                            }

                            if (player.pose == 82 || player.pose == 83) {
                                if (entities[i].kind != 57 || (entities[i].kind == 57 && player.furyActive)) {
                                    entities[i].health--;
                                }
                                if (player.facingRight) {
                                    int weaponX = player.x + player.frameX + player.frameWidth;
                                    if (weaponX > entities[i].x + entities[i].width / 2) {
                                        spawnProjectile(entities[i].x + entities[i].width / 2, player.y + player.frameY + player.frameHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.frameY + player.frameHeight / 2, 0);
                                    }
                                } else {
                                    int weaponX = player.x + player.frameX;

                                    if (weaponX < entities[i].x - entities[i].width / 2) {
                                        spawnProjectile(entities[i].x - entities[i].width / 2, player.y + player.frameY + player.frameHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.frameY + player.frameHeight / 2, 0);
                                    }
                                }
                            }

                            if (player.pose == 85 || player.pose == 84) {
                                if (entities[i].kind != 57 || (entities[i].kind == 57 && player.furyActive)) {
                                    entities[i].health--;
                                }
                                if (player.facingRight) {
                                    int weaponX = player.x + player.frameX + player.frameWidth;

                                    if (weaponX > entities[i].x + entities[i].width / 2) {
                                        spawnProjectile(entities[i].x + entities[i].width / 2, player.y + player.frameY + player.frameHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.frameY + player.frameHeight / 2, 0);
                                    }
                                } else {
                                    int weaponX = player.x + player.frameX;
                                    if (weaponX < entities[i].x - entities[i].width / 2) {
                                        spawnProjectile(entities[i].x - entities[i].width / 2, player.y + player.frameY + player.frameHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.frameY + player.frameHeight / 2, 0);
                                    }
                                }
                            }

                            if (player.pose == 87 || player.pose == 86) {
                                if (entities[i].kind != 57 || (entities[i].kind == 57 && player.furyActive)) {
                                    entities[i].health--;
                                }
                                if (player.facingRight) {
                                    int weaponX = player.x + player.frameX + player.frameWidth;
                                    if (weaponX > entities[i].x + entities[i].width / 2) {
                                        spawnProjectile(entities[i].x + entities[i].width / 2, player.y + player.frameY + player.frameHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.frameY + player.frameHeight / 2, 0);
                                    }
                                } else {
                                    int weaponX = player.x + player.frameX;
                                    if (weaponX < entities[i].x - entities[i].width / 2) {
                                        spawnProjectile(entities[i].x - entities[i].width / 2, player.y + player.frameY + player.frameHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.frameY + player.frameHeight / 2, 0);
                                    }
                                }
                            }

                            if (player.pose == 31 || player.pose == 32) {
                                if (entities[i].kind != 57 || (entities[i].kind == 57 && player.furyActive)) {
                                    entities[i].health--;
                                }
                                if (player.x > entities[i].x + entities[i].width / 2) {
                                    spawnProjectile(entities[i].x + entities[i].width / 2, player.y + player.frameY + player.frameHeight, 0);
                                } else if (player.x < entities[i].x - entities[i].width / 2) {
                                    spawnProjectile(entities[i].x - entities[i].width / 2, player.y + player.frameY + player.frameHeight, 0);
                                } else {
                                    spawnProjectile(player.x, player.y + player.frameY + player.frameHeight, 0);
                                }
                            }

                            if (player.pose == 35 || player.pose == 36) {
                                if (entities[i].kind != 57 || (entities[i].kind == 57 && player.furyActive)) {
                                    entities[i].health--;
                                }
                                if (player.facingRight) {
                                    int weaponX = player.x + player.frameX + player.frameWidth;
                                    if (weaponX > entities[i].x + entities[i].width / 2) {
                                        spawnProjectile(entities[i].x + entities[i].width / 2, player.y + player.frameY + player.frameHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.frameY + player.frameHeight / 2, 0);
                                    }
                                } else {
                                    int weaponX = player.x + player.frameX;
                                    if (weaponX < entities[i].x - entities[i].width / 2) {
                                        spawnProjectile(entities[i].x - entities[i].width / 2, player.y + player.frameY + player.frameHeight / 2, 0);
                                    } else {
                                        spawnProjectile(weaponX, player.y + player.frameY + player.frameHeight / 2, 0);
                                    }
                                }

                            }
                           
                        }
                    } else {
                        if (entities[i].pose == 0) {
                            entities[i].setPose(1);
                            if (entities[i].kind == 60) {
                                panStage = 0;
                                panning = true;
                                panWaitStarted = false;
                                panReturnX = -cameraX;
                                panReturnY = -cameraY;
                                // A kind 60 object at 0 health opens its paired kind 59 object the
                                // same way. The pairing is matched by map number, its own x and
                                // the other object's x.
                                if (mapId == 52) {
                                    if (entities[i].x == 1132) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 516) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) {
                                                    entities[j].setPose(2);
                                                }
                                                if (entities[j].pose == 1) {
                                                    entities[j].setPose(3);
                                                }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 52) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 62) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (mapId == 54) {
                                    if (entities[i].x == 565) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 1000) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 1078) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 37) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (mapId == 60) {
                                    if (entities[i].x == 50) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 534) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 954) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 838) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (mapId == 61) {
                                    if (entities[i].x == 1191) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 721) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 1209) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 825) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 1011) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 929) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }

                                    if (entities[i].x == 68) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 591) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 645) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 479) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (mapId == 81) {
                                    if (entities[i].x == 535) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 928) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 84) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 369) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 882) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 215) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (mapId == 9) {
                                    if (entities[i].x == 894) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 1011) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 3142) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 3252) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (mapId == 11) {
                                    if (entities[i].x == 823) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 771) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                    if (entities[i].x == 3013) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 2740) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                }
                                if (mapId == 13) {
                                    if (entities[i].x == 811) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 771) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                }                              
                                if (mapId == 15) {
                                    if (entities[i].x == 2023) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 2067) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                }

                                if (mapId == 17) {
                                    if (entities[i].x == 869) {
                                        for (int j = 0; j < entityCount; j++) {
                                            if (entities[j].kind == 59 && entities[j].x == 2707) {
                                                centerCameraOn(entities[j]);
                                                if (entities[j].pose == 0) { entities[j].setPose(2); }
                                                if (entities[j].pose == 1) { entities[j].setPose(3); }
                                            }
                                        }
                                    }
                                }
                            }
                        } 
                        // Kinds other than 60 move on from pose 1 to pose 2 when it ends.
                        if (entities[i].kind != 60 && entities[i].pose == 1 && entities[i].isAnimationDone()) {
                            entities[i].setPose(2);
                        }
                    }
                }
          
          if (entities[i].kind == 58) {
                if (entities[i].pose == 1 && entities[i].isAnimationDone()) {
                    entities[i].active = false;
                }
                if (entities[i].pose == 0) {
                    if ((player.facingRight && player.overlapsFrame(entities[i], 2)) || (!player.facingRight && player.overlapsFrame(entities[i], 3))) {
                        // Kind 58 floors break only under the dive landing poses 33/34.
                        if (player.pose == 33 || player.pose == 34) {
                            entities[i].setPose(1);
                        }
                    }
                }
            }

          if (entities[i].active
                    && (entities[i].kind == 1 || entities[i].kind == 44 || entities[i].kind == 3
                            || entities[i].kind == 4 || entities[i].kind == 5)
                    && entities[i].pose != 12 && entities[i].pose != 13 && entities[i].pose != 9
                    && entities[i].pose != 8) {

                // Melee on regular enemies. canHit limits each swing to one hit. Most stages cost
                // 1 health and the ride costs 2. Poses 31/32, 35/36 and 51/52, and pose 84/85
                // without fury on frame 7, send the enemy to poses 8/9.
                if ((entities[i].canHit && player.facingRight
                        && player.collidesAt(entities[i].x - entities[i].width / 2,
                                entities[i].y - entities[i].height, entities[i], 2))
                        || (entities[i].canHit && !player.facingRight
                                && player.collidesAt(entities[i].x - entities[i].width / 2,
                                        entities[i].y - entities[i].height, entities[i], 3))) {

                    entities[i].canHit = false;

                    if (entities[i].health > 0) {

                        if (player.pose == 81 || player.pose == 80) {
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
                            entities[i].health--;

                            if (player.facingRight) {
                                spawnProjectile(
                                        player.x + player.frameX + player.frameWidth,
                                        player.y + player.frameY + player.frameHeight / 2, 0);
                            } else {
                                spawnProjectile(player.x + player.frameX,
                                        player.y + player.frameY + player.frameHeight / 2, 0);
                            }
                        }

                        if (player.pose == 82 || player.pose == 83) {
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
                            entities[i].health--;

                            if (player.facingRight) {
                                spawnProjectile(
                                        player.x + player.frameX + player.frameWidth,
                                        player.y + player.frameY + player.frameHeight / 2, 0);
                            } else {
                                spawnProjectile(player.x + player.frameX,
                                        player.y + player.frameY + player.frameHeight / 2, 0);
                            }
                        }

                        if (player.pose == 85 || player.pose == 84) {
                            entities[i].hurt = true;
                            entities[i].hitTimer = 5;
                            setFacing(entities[i]);

                            if (player.furyActive) {
                                if (entities[i].facingRight) {
                                    entities[i].setPose(5);
                                }

                                if (!entities[i].facingRight) {
                                    entities[i].setPose(4);
                                }
                            } else {
                                if (player.animation.frame == 7) {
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

                            entities[i].hitCount++;
                            entities[i].health--;

                            if (player.facingRight) {
                                spawnProjectile(
                                        player.x + player.frameX + player.frameWidth,
                                        player.y + player.frameY + player.frameHeight / 2, 0);
                            } else {
                                spawnProjectile(player.x + player.frameX,
                                        player.y + player.frameY + player.frameHeight / 2, 0);
                            }
                        }

                        if (player.pose == 87 || player.pose == 86) {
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
                            entities[i].health--;

                            if (player.facingRight) {
                                spawnProjectile(
                                        player.x + player.frameX + player.frameWidth,
                                        player.y + player.frameY + player.frameHeight / 2, 0);
                            } else {
                                spawnProjectile(player.x + player.frameX,
                                        player.y + player.frameY + player.frameHeight / 2, 0);
                            }
                        }

                        if (player.pose == 31 || player.pose == 32) {
                            entities[i].hurt = true;
                            entities[i].hitTimer = 5;
                            setFacing(entities[i]);

                            if (entities[i].facingRight) {
                                entities[i].setPose(9);
                            }

                            if (!entities[i].facingRight) {
                                entities[i].setPose(8);
                            }

                            entities[i].hitCount++;
                            entities[i].health--;

                            boolean playerFacingRight = player.facingRight;

                            if (playerFacingRight) {
                                spawnProjectile(
                                        player.x + player.frameX + player.frameWidth / 2,
                                        player.y + player.frameY + player.frameHeight, 0);
                            } else {
                                spawnProjectile(
                                        player.x + player.frameX + player.frameWidth / 2,
                                        player.y + player.frameY + player.frameHeight, 0);
                            }
                        }

                        if (player.pose == 35 || player.pose == 36) {
                            entities[i].hurt = true;
                            entities[i].hitTimer = 5;
                            setFacing(entities[i]);

                            if (entities[i].facingRight) {
                                entities[i].setPose(9);
                            }

                            if (!entities[i].facingRight) {
                                entities[i].setPose(8);
                            }

                            entities[i].health--;
                            entities[i].hitCount++;

                            if (player.facingRight) {
                                spawnProjectile(
                                        player.x + player.frameX + player.frameWidth,
                                        player.y + player.frameY + player.frameHeight / 2, 0);
                            } else {
                                spawnProjectile(player.x + player.frameX,
                                        player.y + player.frameY + player.frameHeight / 2, 0);
                            }
                        }

                        if (player.pose == 51 || player.pose == 52) {
                            entities[i].hurt = true;
                            entities[i].hitTimer = 5;
                            setFacing(entities[i]);

                            if (entities[i].facingRight) {
                                entities[i].setPose(9);
                            }

                            if (!entities[i].facingRight) {
                                entities[i].setPose(8);
                            }

                            entities[i].health -= 2;
                            entities[i].hitCount++;

                            if (player.facingRight) {
                                spawnProjectile(
                                        player.x + player.frameX + player.frameWidth,
                                        player.y + player.frameY + player.frameHeight / 2, 0);
                            } else {
                                spawnProjectile(player.x + player.frameX,
                                        player.y + player.frameY + player.frameHeight / 2, 0);
                            }
                        }

                        if (entities[i].health <= 0) {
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
                        }

                    }
                }

            }

        }
    
    }

    /**
     * The player stays in the idle pose on frame 0 while frozen.
     */
    private void updateIceTrap()
    {
        if (player.iceTrapped)
        {
            dashing = false;
            player.speedX = player.baseSpeedY;
            player.frameCounter++;
            if (player.facingRight)
            {
                player.setPose(0);
            }
            else
            {
                player.setPose(1);
            }
            player.resetAnimation(0);
            if (freezeOverlay != null)
            {
                // The overlay switches to animation 1 after more than 10 frames. When that
                // animation ends, the player takes 1 damage and the usual hit stun.
                if (freezeOverlay.animationIndex == 0 && player.frameCounter > 10)
                {
                    freezeOverlay.setAnimation(1);
                }
                if (freezeOverlay.animationIndex == 1 && freezeOverlay.finished)
                {
                    player.iceTrapped = false;
                    player.frameCounter = 0;
                    freezeOverlay = null;
                    dashing = false;
                    player.hitStunned = true;
                    player.actionCounter = 0;
                    if (player.facingRight)
                    {
                        player.setPose(11);
                    }
                    else
                    {
                        player.setPose(12);
                    }
                    player.busy = false;
                    player.stunned = true;
                    player.movingLeft = false;
                    player.movingRight = false;
                    spawnProjectile(player.x, player.y - (player.height >> 1), 0);
                    player.hurt = true;
                    player.health--;
                    if (player.health < 0)
                    {
                        player.health = 0;
                    }
                }
            }
        }
    }

    /**
     * Sets the sprite's speeds back to base, then moves the player one step in his current
     * directions.
     */
    private void followTarget(Sprite sprite, int step)
    {
        sprite.speedX = sprite.baseSpeedX;
        sprite.speedY = sprite.baseSpeedY;
        int zero = 0;
        this.applyMove(zero, sprite.facingRight, sprite.movingUp, sprite.movingDown);
    }

    private int distToPlayerSq(Sprite sprite)
    {
        // Squared horizontal distance: an enemy 30 pixels from the player gives 900. Comparing it
        // against sightRange * sightRange avoids a square root.
        return (sprite.x - player.x) * (sprite.x - player.x);
    }

    private void setFacing(Sprite enemy)
    {
        // The hit enemy is turned against the player's facing, so it looks at an attacker standing
        // in front of it. Heading 3 goes with facing right and heading 2 with facing left.
        if (!player.facingRight)
        {
            enemy.heading = 3;
            enemy.facingRight = true;
        }
        if (player.facingRight)
        {
            enemy.heading = 2;
            enemy.facingRight = false;
        }
    }

    /**
     * Boss logic for kinds 10..13; other kinds pass through untouched. frozen picks the attack
     * phase, and the else branch runs the roaming chase.
     */
    private void updateEnemy(Sprite enemy)
    {
        // Only horizontal distance counts in the boss range checks. The regular-enemy code in
        // updateGame also requires dySq < 2500, that is, within 50 pixels vertically.
        int distSq = distToPlayerSq(enemy);
        if (enemy.kind == 10 || enemy.kind == 11 || enemy.kind == 12 || enemy.kind == 13)
        {
            if (enemy.health > 0)
            {
                if (!enemy.frozen)
                {
                    // Counting from 0, freezeTimer flips frozen every 101 frames, about 5 seconds.
                    // frozen selects the attack phase; the other phase runs the roaming AI further
                    // down.
                    enemy.freezeTimer++;
                    if (enemy.freezeTimer > 100)
                    {
                        enemy.frozen = true;
                        enemy.freezeTimer = 0;
                        enemy.hurt = false;
                        if (enemy.facingRight)
                        {
                            enemy.forcePose(15);
                        }
                        else
                        {
                            enemy.forcePose(14);
                        }
                    }
                }
                else
                {
                    enemy.freezeTimer++;
                    if (enemy.freezeTimer > 100)
                    {
                        enemy.frozen = false;
                        enemy.freezeTimer = 0;
                        enemy.speedX = enemy.baseSpeedX;
                    }
                }
            }
            if (enemy.frozen)
            {
                if (enemy.kind == 10 && (enemy.pose == 15 || enemy.pose == 14))
                {
                    // During its charge, a kind 10 boss moves at three times base speed, and only
                    // on animation frame 2.
                    enemy.speedX = enemy.baseSpeedX * 3;
                    if (!enemy.animation.finished)
                    {
                        if (enemy.animation.frame == 2 && canStepOnGround(enemy))
                        {
                            enemy.moveForward();
                        }
                        if (!landOnGround(enemy, enemy.x, enemy.y))
                        {
                            enemy.movingDown = true;
                            enemy.speedY = 0;
                        }
                    }
                    else
                    {
                        player.hurt = false;
                        enemy.faceTowards(player);
                        if (enemy.facingRight)
                        {
                            enemy.forcePose(15);
                        }
                        else
                        {
                            enemy.forcePose(14);
                        }
                    }
                    if ((enemy.facingRight && enemy.collidesAt(player.x - player.width / 2, player.y - player.height, player, 3)
                            || !enemy.facingRight && enemy.collidesAt(player.x - player.width / 2, player.y - player.height, player, 2)) && !player.hurt && !player.hitStunned
                            && !player.invincible)
                    {
                        player.hitStunned = true;
                        dashing = false;
                        player.actionCounter = 0;
                        if (enemy.x < player.x)
                        {
                            player.facingRight = false;
                        }
                        if (enemy.x >= player.x)
                        {
                            player.facingRight = true;
                        }
                        if (player.facingRight)
                        {
                            player.setPose(11);
                        }
                        else
                        {
                            player.setPose(12);
                        }
                        player.stunned = true;
                        player.busy = false;
                        spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                        player.hurt = true;
                        player.health--;
                        if (player.health < 0)
                        {
                            player.health = 0;
                        }
                    }
                }
                if (enemy.kind == 11 && (enemy.pose == 15 || enemy.pose == 14))
                {
                    if (!enemy.animation.finished)
                    {
                        if (!landOnGround(enemy, enemy.x, enemy.y))
                        {
                            enemy.movingDown = true;
                            enemy.speedY = 0;
                        }
                    }
                    else
                    {
                        player.hurt = false;
                        enemy.faceTowards(player);
                        if (enemy.facingRight)
                        {
                            enemy.forcePose(15);
                        }
                        else
                        {
                            enemy.forcePose(14);
                        }
                    }
                    // Kind 11 tests collision indexes 5, 6 and 7 when facing right and 2, 3 and 4
                    // when facing left, where the other bosses test a single index.
                    if ((enemy.facingRight && (enemy.collidesAt(player.x - player.width / 2, player.y - player.height, player, 5)
                            || enemy.collidesAt(player.x - player.width / 2, player.y - player.height, player, 6)
                            || enemy.collidesAt(player.x - player.width / 2, player.y - player.height, player, 7)) || !enemy.facingRight && (enemy.collidesAt(player.x
                            - player.width / 2, player.y - player.height, player, 2)
                            || enemy.collidesAt(player.x - player.width / 2, player.y - player.height, player, 3)
                            || enemy.collidesAt(player.x - player.width / 2, player.y - player.height, player, 4))) && !player.hurt && !player.hitStunned && !player.invincible)
                    {
                        player.hitStunned = true;
                        dashing = false;
                        player.actionCounter = 0;
                        if (enemy.x < player.x)
                        {
                            player.facingRight = false;
                        }
                        if (enemy.x >= player.x)
                        {
                            player.facingRight = true;
                        }
                        if (player.facingRight)
                        {
                            player.setPose(11);
                        }
                        else
                        {
                            player.setPose(12);
                        }
                        player.stunned = true;
                        player.busy = false;
                        spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                        player.hurt = true;
                        player.health--;
                        if (player.health < 0)
                        {
                            player.health = 0;
                        }
                    }
                }
                if (enemy.kind == 12 && (enemy.pose == 15 || enemy.pose == 14))
                {
                    if (!enemy.animation.finished)
                    {
                        if (!landOnGround(enemy, enemy.x, enemy.y))
                        {
                            enemy.movingDown = true;
                            enemy.speedY = 0;
                        }
                    }
                    else
                    {
                        player.hurt = false;
                        enemy.faceTowards(player);
                        if (enemy.facingRight)
                        {
                            enemy.forcePose(15);
                        }
                        else
                        {
                            enemy.forcePose(14);
                        }
                    }
                    if ((enemy.facingRight && enemy.collidesAt(player.x - player.width / 2, player.y - player.height, player, 3)
                            || !enemy.facingRight && enemy.collidesAt(player.x - player.width / 2, player.y - player.height, player, 2)) && !player.hurt && !player.hitStunned
                            && !player.invincible)
                    {
                        player.hitStunned = true;
                        dashing = false;
                        player.actionCounter = 0;
                        if (enemy.x < player.x)
                        {
                            player.facingRight = false;
                        }
                        if (enemy.x >= player.x)
                        {
                            player.facingRight = true;
                        }
                        if (player.facingRight)
                        {
                            player.setPose(11);
                        }
                        else
                        {
                            player.setPose(12);
                        }
                        player.stunned = true;
                        player.busy = false;
                        spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                        player.hurt = true;
                        player.health--;
                        if (player.health < 0)
                        {
                            player.health = 0;
                        }
                    }
                }
                // Kind 13 alternates two attacks. Poses 12/13 dash forward at triple speed from
                // frame 3; poses 14/15 follow. Each pair switches to the other when its animation
                // ends.
                if (enemy.kind == 13)
                {
                    if (enemy.pose == 13 || enemy.pose == 12)
                    {
                        if (!enemy.animation.finished)
                        {
                            if (enemy.animation.frame >= 3)
                            {
                                enemy.speedX = enemy.baseSpeedX * 3;
                                if (canStepOnGround(enemy))
                                {
                                    enemy.moveForward();
                                }
                            }
                            if (!landOnGround(enemy, enemy.x, enemy.y))
                            {
                                enemy.movingDown = true;
                                enemy.speedY = 0;
                            }
                        }
                        else
                        {
                            enemy.speedX = enemy.baseSpeedX;
                            player.hurt = false;
                            enemy.faceTowards(player);
                            if (enemy.facingRight)
                            {
                                enemy.setPose(15);
                            }
                            else
                            {
                                enemy.setPose(14);
                            }
                        }
                    }
                    if (enemy.pose == 15 || enemy.pose == 14)
                    {
                        if (!enemy.animation.finished)
                        {
                            if (!landOnGround(enemy, enemy.x, enemy.y))
                            {
                                enemy.movingDown = true;
                                enemy.speedY = 0;
                            }
                        }
                        else
                        {
                            player.hurt = false;
                            enemy.faceTowards(player);
                            if (enemy.facingRight)
                            {
                                enemy.setPose(13);
                            }
                            else
                            {
                                enemy.setPose(12);
                            }
                        }
                        if ((enemy.facingRight && enemy.collidesAt(player.x - player.width / 2, player.y - player.height, player, 3)
                                || !enemy.facingRight && enemy.collidesAt(player.x - player.width / 2, player.y - player.height, player, 2)) && !player.hurt && !player.hitStunned
                                && !player.invincible)
                        {
                            player.hitStunned = true;
                            dashing = false;
                            player.actionCounter = 0;
                            if (enemy.x < player.x)
                            {
                                player.facingRight = false;
                            }
                            if (enemy.x >= player.x)
                            {
                                player.facingRight = true;
                            }
                            if (player.facingRight)
                            {
                                player.setPose(11);
                            }
                            else
                            {
                                player.setPose(12);
                            }
                            player.stunned = true;
                            player.busy = false;
                            spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                            player.hurt = true;
                            player.health--;
                            if (player.health < 0)
                            {
                                player.health = 0;
                            }
                        }
                    }
                }
            }
            else
            {
                if (!enemy.hurt)
                {
                    if (enemy.blinkCount > 0)
                    {
                        enemy.blinkCount--;
                        if (enemy.facingRight)
                        {
                            enemy.setPose(17);
                        }
                        if (!enemy.facingRight)
                        {
                            enemy.setPose(16);
                        }
                        enemy.canHit = true;
                    }
                    else
                    {
                        if (!landOnGround(enemy, enemy.x, enemy.y) && !enemy.movingDown)
                        {
                            enemy.movingDown = true;
                            enemy.speedY = 0;
                        }
                        if (!enemy.waiting)
                        {
                            if (distSq < enemy.sightRange * enemy.sightRange && distSq > enemy.attackRange * enemy.attackRange)
                            {
                                enemy.attackDone = false;
                                enemy.waiting = false;
                                if (!enemy.waiting)
                                {
                                    enemy.faceTowards(player);
                                }
                                if (canStepOnGround(enemy))
                                {
                                    enemy.moveForward();
                                }
                                if (enemy.facingRight)
                                {
                                    enemy.setPose(5);
                                }
                                else
                                {
                                    enemy.setPose(4);
                                }
                                enemy.canHit = true;
                            }
                            else if (distSq <= enemy.attackRange * enemy.attackRange && player.health > 0)
                            {
                                if (enemy.idleRoll < 15)
                                {
                                    if (enemy.facingRight && player.x > enemy.x || !enemy.facingRight && player.x <= enemy.x)
                                    {
                                        if (enemy.pose != 12 && enemy.pose != 13)
                                        {
                                            player.hurt = false;
                                            if (enemy.facingRight)
                                            {
                                                enemy.setPose(13);
                                            }
                                            else
                                            {
                                                enemy.setPose(12);
                                            }
                                            enemy.canHit = true;
                                        }
                                        if (enemy.pose == 13 || enemy.pose == 12)
                                        {
                                            if (enemy.kind == 13 && enemy.animation.frame >= 3)
                                            {
                                                enemy.speedX = enemy.baseSpeedX * 3;
                                                if (canStepOnGround(enemy))
                                                {
                                                    enemy.moveForward();
                                                }
                                            }
                                            if ((enemy.facingRight && enemy.collidesAt(player.x - player.width / 2, player.y - player.height, player, 3)
                                                    || !enemy.facingRight && enemy.collidesAt(player.x - player.width / 2, player.y - player.height, player, 2))
                                                    && !player.hurt && !player.hitStunned && !player.invincible)
                                            {
                                                player.hitStunned = true;
                                                dashing = false;
                                                player.actionCounter = 0;
                                                if (enemy.x < player.x)
                                                {
                                                    player.facingRight = false;
                                                }
                                                if (enemy.x >= player.x)
                                                {
                                                    player.facingRight = true;
                                                }
                                                if (player.facingRight)
                                                {
                                                    player.setPose(11);
                                                }
                                                else
                                                {
                                                    player.setPose(12);
                                                }
                                                player.stunned = true;
                                                player.busy = false;
                                                spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                                                player.hurt = true;
                                                player.health--;
                                                if (player.health < 0)
                                                {
                                                    player.health = 0;
                                                }
                                            }
                                            if (enemy.animation.finished && !enemy.attackDone && !enemy.waiting)
                                            {
                                                enemy.attackDone = true;
                                                enemy.waiting = true;
                                                enemy.cooldown = 10;
                                                player.hurt = false;
                                                if (enemy.kind == 13)
                                                {
                                                    enemy.speedX = enemy.baseSpeedX;
                                                }
                                                enemy.toggleFacing();
                                                enemy.idleRoll = Utils.randomInt(0, 25);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        enemy.attackDone = false;
                                        enemy.waiting = false;
                                        if (!enemy.waiting)
                                        {
                                            enemy.turnTowards(player);
                                        }
                                        if (canStepOnGround(enemy))
                                        {
                                            enemy.moveForward();
                                        }
                                        if (enemy.facingRight)
                                        {
                                            enemy.setPose(5);
                                        }
                                        else
                                        {
                                            enemy.setPose(4);
                                        }
                                        enemy.canHit = true;
                                    }
                                }
                                else
                                {
                                    enemy.attackDone = true;
                                    enemy.waiting = true;
                                    enemy.cooldown = 10;
                                    player.hurt = false;
                                    enemy.toggleFacing();
                                    enemy.idleRoll = Utils.randomInt(0, 20);
                                }
                            }
                            else
                            {
                                if (enemy.facingRight)
                                {
                                    enemy.setPose(3);
                                }
                                else
                                {
                                    enemy.setPose(2);
                                }
                                enemy.canHit = true;
                            }
                        }
                        if (enemy.waiting)
                        {
                            enemy.attackDone = false;
                            if (canStepOnGround(enemy))
                            {
                                enemy.moveForward();
                            }
                            enemy.cooldown--;
                            if (enemy.cooldown < 0)
                            {
                                enemy.waiting = false;
                            }
                            if (enemy.facingRight)
                            {
                                enemy.setPose(5);
                            }
                            else
                            {
                                enemy.setPose(4);
                            }
                            enemy.canHit = true;
                        }
                    }
                }
                if (enemy.movingDown && !landOnGround(enemy, enemy.x, enemy.y))
                {
                    enemy.speedY += 2;
                    enemy.y += enemy.speedY;
                    for (int i = 0; i < enemy.speedY / tileSize + 2; i++)
                    {
                        if (landOnGround(enemy, enemy.x, enemy.y + tileSize * i))
                        {
                            if (enemy.health > 0)
                            {
                                if (enemy.facingRight)
                                {
                                    enemy.setPose(3);
                                }
                                else
                                {
                                    enemy.setPose(2);
                                }
                            }
                            else if (enemy.facingRight)
                            {
                                enemy.setPose(9);
                            }
                            else
                            {
                                enemy.setPose(8);
                            }
                            enemy.y = enemy.groundY;
                            enemy.speedX = enemy.baseSpeedX;
                            enemy.speedY = enemy.baseSpeedY;
                            enemy.landed = false;
                            enemy.direction = 0;
                            enemy.movingUp = false;
                            enemy.movingDown = false;
                            break;
                        }
                    }

                }
            }
            if (enemy.hurt)
            {
                enemy.speedX = enemy.baseSpeedX;
                if (enemy.pose == 8 || enemy.pose == 9)
                {
                    if (enemy.animation.finished)
                    {
                        if (enemy.facingRight)
                        {
                            enemy.setPose(11);
                        }
                        else
                        {
                            enemy.setPose(10);
                        }
                        bossDeathY = enemy.y;
                        hud.setState(hud.mode);
                        // When poses 8/9 end, a boss unlocks one skill flag by kind: 10 sets
                        // skills[0], 11 skills[1], 12 skills[2], 13 skills[3]. skills[4] is not
                        // set here.
                        if (enemy.kind == 10)
                        {
                            skills[0] = true;
                        }
                        if (enemy.kind == 11)
                        {
                            skills[1] = true;
                        }
                        if (enemy.kind == 12)
                        {
                            skills[2] = true;
                        }
                        if (enemy.kind == 13)
                        {
                            skills[3] = true;
                        }
                    }
                }
                if ((enemy.pose == 16 || enemy.pose == 17) && enemy.health <= 0)
                {
                    if (enemy.facingRight)
                    {
                        enemy.setPose(9);
                    }
                    else
                    {
                        enemy.setPose(8);
                    }
                }
                if (enemy.pose == 6 || enemy.pose == 7)
                {
                    if (!enemy.animation.finished)
                    {
                        if (canStepOnGround(enemy))
                        {
                            enemy.moveBackward();
                        }
                        if (!landOnGround(enemy, enemy.x, enemy.y))
                        {
                            enemy.movingDown = true;
                            enemy.speedY = 0;
                        }
                    }
                    else
                    {
                        if (enemy.health > 0)
                        {
                            if (enemy.facingRight)
                            {
                                enemy.setPose(3);
                            }
                            else
                            {
                                enemy.setPose(2);
                            }
                        }
                        else if (enemy.facingRight)
                        {
                            enemy.setPose(9);
                        }
                        else
                        {
                            enemy.setPose(8);
                        }
                        enemy.canHit = true;
                    }
                }
                if (enemy.animation.finished && enemy.health > 0)
                {
                    enemy.idleRoll = Utils.randomInt(0, 25);
                    enemy.hurt = false;
                    enemy.waiting = true;
                    enemy.cooldown = 10;
                    if (enemy.idleRoll > 18)
                    {
                        enemy.toggleFacing();
                    }
                    enemy.canHit = true;
                }
            }
        }
    }

    // Text before a '<' is kept as the map name ('*' restarts it); each '<' is followed
    // by a 5-byte event name and 12 data bytes.
    private void loadSceneFile(String path)
    {
        new StringBuffer();
        byte[] oneByte = new byte[1];
        byte[] nameBytes = new byte[5];
        byte[] dataBytes = new byte[12];
        int[] dataInts = new int[12];

        try
        {
            InputStream resourceAsStream = ((Object)this).getClass().getResourceAsStream(path);
            boolean collecting = true;
            // available() is taken as the whole file length, and pos counts bytes against it. Each
            // '<' record uses 1 + 5 + 12 = 18 of that count.
            int available = resourceAsStream.available();
            StringBuffer buffer = new StringBuffer();
            for(int pos = 0; pos < available; pos++)
            {
                resourceAsStream.read(oneByte);
                if(new String(oneByte).equals("<"))
                {
                    // Only text before the first '<' can become the map name. collecting stays
                    // false for the rest of the file once a record has been read.
                    if(collecting)
                    {
                        mapFileName = buffer.toString();
                    }
                    resourceAsStream.read(nameBytes);
                    pos += 5;
                    String name = new String(nameBytes);
                    // eventQueue and eventData grow in step, so index i in one belongs to index i
                    // in the other. loadScene reads them as pairs.
                    eventQueue.addElement(name);
                    collecting = false;
                    buffer = new StringBuffer();
                    resourceAsStream.read(dataBytes);
                    for(int idx = 0; idx < dataBytes.length; idx++)
                    {
                        // Widening keeps the byte's sign, so a stored byte of 128 or more arrives
                        // here as a negative int. The 7-bit split in loadScene works only while
                        // every data byte stays below 128.
                        dataInts[idx] = dataBytes[idx];
                    }
                    pos += 12;
                    eventData.addElement(dataInts);
                    // Fresh arrays are made for each record because eventData keeps references.
                    // Reusing dataInts would make every stored record share the values of the last
                    // one.
                    nameBytes = new byte[5];
                    dataBytes = new byte[12];
                    dataInts = new int[12];
                }
                if(collecting)
                {
                    if(new String(oneByte).equals("*"))
                    {
                        // A '*' throws away the name collected so far. Only the text after the
                        // last '*' and before the first '<' names the .map file.
                        buffer = new StringBuffer();
                    } else
                    {
                        buffer.append(new String(oneByte));
                    }
                }
            }

            resourceAsStream.close();
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a level while in state 4. Ten loadStep calls fill the bar. The scene file names the
     * .map file, so it must be read before the map.
     */
    private void initGame()
    {
        try
        {
            leftTapTimer = 0;
            rightTapTimer = 0;
            dashing = false;
            dialog = new DialogBox(this);
            currentCommand = 11;
            loadStep();
            this.images = new Image[14];
            for(int i = 0; i < this.images.length; i++)
            {
                // HUD images /ui/ui0.png to /ui/ui13.png fill images[0..13] in order.
                this.images[i] = Utils.loadImage((new StringBuffer()).append("/ui/ui").append(i).append(".png").toString());
            }

            loadStep();
            for(int i = 0; i < entities.length; i++)
            {
                entities[i] = null;
            }

            effects = null;
            loadStep();
            loadStep();
            String prefix = "/map/";
            this.mapFileName = null;
            this.eventQueue = new Vector();
            this.eventData = new Vector();
            this.loadSceneFile((new StringBuffer()).append(prefix).append("map").append(this.mapId).append(".scene").toString());
            String mapPath = (new StringBuffer()).append(prefix).append(this.mapFileName).append(".map").toString();
            this.tileMap = new TileMap(this);
            this.tileMap.loadMap(mapPath);
            this.cameraX = 0;
            this.cameraY = 0;
            loadStep();
            loadScene();
            loadStep();
            hitSprite = new Layer("/spr/hit.sprite", "/spr/hit.png");
            loadStep();
            this.handSkillSprite = new Layer("/hand/handskill.sprite", "/hand/handskill.png");
            this.arsenalWheel = new Layer("/hand/hand_ui.sprite", "/hand/hand_ui.png");
            loadStep();
            Layer layer = new Layer("/hand/hs.sprite", "/hand/hs.png");
            this.itemSprite = new Sprite(layer);
            this.itemSprite.active = true;
            this.itemAnimating = false;
            this.itemDamaging = false;
            loadStep();
            // Maps 70 and 71 are played flying.
            if(mapId == 70 || mapId == 71)
            {
                flying = true;
            } else
            {
                flying = false;
            }
            loadStep();
            paused = false;
            // setState(5) puts the command back to 11 and unpauses.
            setState(5);
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the map number and the spawn point in pixels; the spawn pose is always reset to 0.
     */
    private void setMapData(int mapNumber, int spawnX, int spawnY, int third)
    {
        mapId = mapNumber;
        savedPose = 0;
        StepTable.spawnPoint[0] = spawnX;
        StepTable.spawnPoint[1] = spawnY;
        StepTable.spawnPoint[2] = savedPose;
    }

    /**
     * Builds the level from the spawn point and the scene records. The player is created first, so
     * he is always entities[0].
     */
    private void loadScene() {
        int tileX = StepTable.spawnPoint[0] / tileSize;
        int tileY = StepTable.spawnPoint[1] / tileSize;
        this.spawnTileX = tileX;
        this.spawnTileY = tileY;
        this.player = new Sprite(0, new Layer("/spr/role.sprite", "/spr/role.png"));
        this.cameraY = 0;
        this.cameraX = 0;
        // Player and camera are walked from the origin to the spawn in steps of the player's
        // starting speed, so the camera ends up where play scrolling would put it. A new Sprite
        // must start with positive speeds, or these loops never end. Spawn tile (2, 40) walks to x
        // 40 and y 656.
        for (int i = 0; i < tileX * this.tileSize + 8; i += this.player.speedX) {
            this.applyMove(0, true, false, false);
        }
        for (int i = 0; i < tileY * this.tileSize + 16; i += this.player.speedY) {
            this.applyMove(1, false, false, true);
        }
        Sprite sprite = this.player;
        int i = this.entityCount;
        this.entityCount = i + 1;
        entities[i] = sprite;
        this.player.setPose(this.savedPose);
        this.player.initialPose = this.savedPose;
        this.player.speedX = 4;
        this.player.baseSpeedX = 4;
        this.player.baseSpeedY = 0;
        this.player.speedY = 3;
        this.player.setSizeForState(0);
        this.player.resetAnimation(0);
        // A new game starts with every skill, one of each item, 10 health, 100 courage and 100
        // coins.
        if (this.newGameRequested) {
            this.skills[0] = true;
            this.skills[1] = true;
            this.skills[2] = true;
            this.skills[3] = true;
            this.skills[4] = true;
            for (i = 0; i < this.itemCounts.length; i++) {
                this.itemCounts[i] = 1;
            }
            this.player.health = 10;
            this.player.maxHealth = 10;
            this.rememberHealth();
            this.courage = 100;
            this.coins = 100;
            this.newGameRequested = false;
        }
        if (this.continueRequested) {
            this.player.health = this.savedHealth;
            this.player.maxHealth = this.savedMaxHealth;
            this.continueRequested = false;
        }
        this.player.health = this.savedHealth;
        this.player.maxHealth = this.savedMaxHealth;
        for (i = 0; i < this.eventQueue.size(); ++i) {
            Layer layer;
            Sprite entity;
            String spriteName = (String) this.eventQueue.elementAt(i);
            int[] objectData = (int[]) this.eventData.elementAt(i);
            // Coordinates are stored as two 7-bit halves: (high << 7) + low.
            if (objectData[0] == 0) {
                // For example, bytes 3 and 20 give 3 * 128 + 20 = 404. Each half comes from a
                // signed byte, so it must stay in 0..127 for this sum to hold. That makes 16383
                // the largest coordinate a record can carry.
                tileX = (objectData[1] << 7) + objectData[2];
                tileY = (objectData[3] << 7) + objectData[4];
                int pose = objectData[5];
                layer = new Layer(new StringBuffer().append("/scene/").append(spriteName).append(".sprite").toString(), new StringBuffer().append("/scene/").append(spriteName).append(".png").toString());
                entity = new Sprite(layer);
                entity.x = tileX;
                entity.y = tileY;
                entity.forcePose(pose);
                // Frame 0 of the sprite gives the box, frame 1 the size used for visibility, and
                // frame 2 the collision bounds.
                entity.boxX = entity.animation.getFrameX(0);
                entity.boxY = entity.animation.getFrameY(0);
                entity.boxWidth = entity.animation.getFrameWidth(0);
                entity.boxHeight = entity.animation.getFrameHeight(0);
                entity.width1 = entity.animation.getFrameWidth(1);
                entity.height1 = entity.animation.getFrameHeight(1);
                entity.active = true;
                // groupId is the entity's own slot index. Collision code skips pairs with equal
                // groupId.
                entity.groupId = this.entityCount;
                tileY = this.entityCount;
                this.entityCount = tileY + 1;
                entities[tileY] = entity;
            }
            // Type 1 records become decoration effects, not entities.
            if (objectData[0] == 1) {
                tileX = (objectData[1] << 7) + objectData[2];
                tileY = (objectData[3] << 7) + objectData[4];
                this.addSceneObject(spriteName, objectData[5], tileX, tileY);
            }
            // Type 3 records are warps (kind 62). Byte 7 names the target map, and bytes 8..11
            // hold its start tile in the same 7-bit halves.
            if (objectData[0] == 3) {
                tileX = (objectData[1] << 7) + objectData[2];
                tileY = (objectData[3] << 7) + objectData[4];
                int pose = objectData[5];
                int n2 = objectData[7];
                int targetX = (objectData[8] << 7) + objectData[9];
                int targetY = (objectData[10] << 7) + objectData[11];
                layer = new Layer(new StringBuffer().append("/scene/").append(spriteName).append(".sprite").toString(), new StringBuffer().append("/scene/").append(spriteName).append(".png").toString());
                entity = new Sprite(layer);
                entity.kind = 62;
                entity.x = tileX;
                entity.y = tileY;
                entity.boxX = entity.animation.getFrameX(0);
                entity.boxY = entity.animation.getFrameY(0);
                entity.boxWidth = entity.animation.getFrameWidth(0);
                entity.boxHeight = entity.animation.getFrameHeight(0);
                entity.width1 = entity.animation.getFrameWidth(1);
                entity.height1 = entity.animation.getFrameHeight(1);
                entity.boundsX = entity.animation.getFrameX(2);
                entity.boundsY = entity.animation.getFrameY(2);
                entity.width = entity.animation.getFrameWidth(2);
                entity.height = entity.animation.getFrameHeight(2);
                entity.warpLevel = n2;
                entity.targetX = targetX;
                entity.targetY = targetY;
                entity.setPose(pose);
                entity.active = true;
                entity.groupId = this.entityCount;
                int n5 = this.entityCount;
                this.entityCount = n5 + 1;
                entities[n5] = entity;
            }
            // Type 4 records are actors. Byte 6 is the kind, and a non-zero byte 7 makes the actor
            // start inactive.
            if (objectData[0] != 4) continue;
            tileX = (objectData[1] << 7) + objectData[2];
            tileY = (objectData[3] << 7) + objectData[4];
            int pose = objectData[5];
            int kind = objectData[6];
            int n2 = objectData[7];
            // Kinds below 50 load from /spr/, with kind 3 sharing enem0; kinds 50 and up load from
            // /scene/.
            if (kind < 50) {
                if (kind == 3) {
                    layer = new Layer("/spr/enem0.sprite", "/spr/enem0.png");
                } else {
                    layer = new Layer(new StringBuffer().append("/spr/").append(spriteName).append(".sprite").toString(), new StringBuffer().append("/spr/").append(spriteName).append(".png").toString());
                }
            } else {
                layer = new Layer(new StringBuffer().append("/scene/").append(spriteName).append(".sprite").toString(), new StringBuffer().append("/scene/").append(spriteName).append(".png").toString());
            }
            entity = new Sprite(kind, layer);
            entity.x = tileX;
            entity.y = tileY;
            entity.spawnX = tileX;
            entity.spawnY = tileY;
            entity.forcePose(pose);
            entity.boxX = entity.animation.getFrameX(0);
            entity.boxY = entity.animation.getFrameY(0);
            entity.boxWidth = entity.animation.getFrameWidth(0);
            entity.boxHeight = entity.animation.getFrameHeight(0);
            entity.width1 = entity.animation.getFrameWidth(1);
            entity.height1 = entity.animation.getFrameHeight(1);
            entity.boundsX = entity.animation.getFrameX(2);
            entity.boundsY = entity.animation.getFrameY(2);
            entity.width = entity.animation.getFrameWidth(2);
            entity.height = entity.animation.getFrameHeight(2);
            if (n2 == 0) {
                entity.active = true;
            } else {
                entity.active = false;
            }
            entity.groupId = this.entityCount;
            int n6 = this.entityCount;
            this.entityCount = n6 + 1;
            entities[n6] = entity;
        }
    }

    private void spawnObject(int kind, int x, int y, int pose, boolean faceRight) {
        Layer layer = new Layer("/spr/rocket.sprite", "/spr/rocket.png");
        Sprite rocket = new Sprite(90, layer);
        rocket.x = x;
        rocket.y = y;
        rocket.spawnX = x;
        rocket.spawnY = y;
        rocket.speedX = 10;
        rocket.facingRight = faceRight;
        rocket.forcePose(pose);
        rocket.boxX = rocket.animation.getFrameX(0);
        rocket.boxY = rocket.animation.getFrameY(0);
        rocket.boxWidth = rocket.animation.getFrameWidth(0);
        rocket.boxHeight = rocket.animation.getFrameHeight(0);
        rocket.width1 = rocket.animation.getFrameWidth(1);
        rocket.height1 = rocket.animation.getFrameHeight(1);
        rocket.boundsX = rocket.animation.getFrameX(2);
        rocket.boundsY = rocket.animation.getFrameY(2);
        rocket.width = rocket.animation.getFrameWidth(2);
        rocket.height = rocket.animation.getFrameHeight(2);
        rocket.active = true;
        // Reuse the slot of an inactive rocket if there is one.
        boolean reused = false;
        for (int i = 0; i < this.entityCount; ++i) {
            Sprite sprite;
            // An inactive rocket's slot is reused before the list grows. entities has 200 slots,
            // and an appended rocket takes the next free index.
            if (this.entities[i].kind != 90 || this.entities[i].active) continue;
            this.entities[i] = rocket;
            sprite = this.entities[i];
            // groupId is only compared for inequality. entityCount is above every id handed out at
            // load, so a rocket never shares a group with a scene object.
            sprite.groupId = this.entityCount;
            reused = true;
            break;
        }
        if (!reused) {
            rocket.groupId = this.entityCount;
            this.entities[this.entityCount++] = rocket;
        }
    }

    private void addSceneObject(String spriteName, int pose, int x, int y) {
        Layer layer = new Layer(new StringBuffer().append("/scene/").append(spriteName).append(".sprite").toString(), new StringBuffer().append("/scene/").append(spriteName).append(".png").toString());
        SpriteView base = new SpriteView(layer, pose);
        base.state = -1;
        base.offsetX = x;
        base.offsetY = y;
        base.setPose(pose);
        base.active = true;
        Vector list = new Vector();
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; ++i) {
                list.addElement(this.effects[i]);
            }
        }
        list.addElement(base);
        // The array is rebuilt one slot longer for every decoration; this happens only while a
        // scene loads.
        this.effects = new SpriteView[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            this.effects[i] = (SpriteView) list.elementAt(i);
        }
    }

    /**
     * Copies slot 0, the player, into the spawn point; index 2 receives his heading.
     */
    public final void syncPlayerPosition() {
        StepTable.spawnPoint[0] = this.entities[0].x;
        StepTable.spawnPoint[1] = this.entities[0].y;
        StepTable.spawnPoint[2] = this.entities[0].heading;
    }

    /**
     * The target is given in tiles. Health is stored before the save, so the new level restores
     * it.
     */
    public final void startLevel(int mapNumber, int tileX, int tileY) {
        this.rememberHealth();
        this.startTileX = tileX;
        this.startTileY = tileY;
        this.setMapData(mapNumber, tileX * this.tileSize, tileY * this.tileSize, 0);
        this.saveProgress();
        this.setState(4);
    }

    /**
     * Each step repaints at once, so the bar moves during a blocking load; ten steps fill it.
     */
    public final int loadStep() {
        ++this.loadingProgress;
        this.repaint();
        this.serviceRepaints();
        return this.loadingProgress;
    }

    /**
     * Resets the path cache to 100 empty slots.
     */
    private static void clearImageCache() {
        cachedImageNames = null;
        cachedImages = null;
        System.gc();
        cachedImageNames = new String[100];
        cachedImages = new Image[100];
        cachedImageCount = 0;
    }

    /**
     * Paths are matched exactly. The cache holds 100 distinct paths until clearImageCache empties
     * it.
     */
    public static Image loadImage(String path) {
        int cachedIndex = -1;
        for (int i = 0; i < cachedImageCount; ++i) {
            if (path.compareTo(cachedImageNames[i]) != 0) continue;
            cachedIndex = i;
            break;
        }
        if (cachedIndex == -1) {
            cachedImageNames[cachedImageCount] = path;
            cachedImages[cachedImageCount] = Utils.loadImage(path);
            ++cachedImageCount;
            return cachedImages[cachedImageCount - 1];
        }
        return cachedImages[cachedIndex];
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
                // A finished effect of the same state is replaced in place. Only when none is free
                // does the array grow by one, so it never shrinks until the level reloads.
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

    private void spawnBomb(int x, int y) {
        Layer layer = new Layer("/spr/bomb.sprite", "/spr/bomb.png");
        SpriteView bomb = new SpriteView(layer, SpriteView.MODE_FIRST, 0);
        bomb.offsetX = x;
        bomb.offsetY = y;
        bomb.setPose(0);
        bomb.active = true;
        boolean reused = false;
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; ++i) {
                if (this.effects[i].state != SpriteView.MODE_FIRST || this.effects[i].active) continue;
                this.effects[i] = bomb;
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
            list.addElement(bomb);
            this.effects = new SpriteView[list.size()];
            for (int i = 0; i < list.size(); ++i) {
                this.effects[i] = (SpriteView) list.elementAt(i);
            }
        }
    }

    private void spawnProjectile(int projectileX, int projectileY, int projectileType) {
        SpriteView projectile = new SpriteView(this.hitSprite, 0, 0);
        projectile.offsetX = projectileX;
        projectile.offsetY = projectileY;
        projectile.setPose(0);
        projectile.active = true;
        boolean reused = false;
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; ++i) {
                if (this.effects[i].state != 0 || this.effects[i].active) continue;
                this.effects[i] = projectile;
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
            list.addElement(projectile);
            this.effects = new SpriteView[list.size()];
            for (int i = 0; i < list.size(); ++i) {
                this.effects[i] = (SpriteView) list.elementAt(i);
            }
        }
        // Type 0 sparks come from the player's hits and add 5 courage, capped at 300, which is
        // three full bar segments. Type 1 marks the player being hit and cancels his rise, dash
        // and tap timers.
        if (projectileType == 0) {
            this.courage += 5;
            if (this.courage > 300) {
                this.courage = 300;
            }
        }
        if (projectileType == 1) {
            this.player.busy = false;
            this.player.movingUp = false;
            this.dashing = false;
            this.leftTapTimer = 0;
            this.rightTapTimer = 0;
            this.player.speedX = this.player.baseSpeedX;
            this.player.speedY = this.player.baseSpeedY;
        }
    }

    /**
     * Moves right and then down through applyMove, advancing the counters by the player's speedX;
     * an amount of 0 does nothing.
     */
    public final void scrollSmooth(int amountX, int amountY) {
        for (int i = 0; i < amountX; i += this.player.speedX) {
            this.applyMove(0, true, false, false);
        }
        for (int i = 0; i < amountY; i += this.player.speedX) {
            this.applyMove(1, false, false, true);
        }
    }

    /**
     * Calls applyMove amountX times to the right and then amountY times downward.
     */
    public final void scrollExact(int amountX, int amountY) {
        for (int i = 0; i < amountX; ++i) {
            this.applyMove(0, true, false, false);
        }
        for (int i = 0; i < amountY; ++i) {
            this.applyMove(1, false, false, true);
        }
    }

    /**
     * Boss walk test. The step must stay inside the map, and the leading edge must pass canStandAt
     * at the feet and at body height. Blocks are ignored here.
     */
    private boolean canStepOnGround(Sprite sprite) {
        int footLeftX = sprite.x - (sprite.boxWidth >> 1);
        int footY = sprite.y;
        int targetX = sprite.facingRight ? (footLeftX + sprite.speedX) : (footLeftX - sprite.speedX);
        if (targetX < 0 || targetX + sprite.boxWidth >= this.tileMap.mapWidth * this.tileSize || footY >= this.tileMap.mapHeight * this.tileSize) {
            return false;
        }
        if (sprite.facingRight) {
            if (!canStandAt((targetX + sprite.boxWidth), footY - 4, true) || !canStandAt((targetX + sprite.boxWidth), footY - sprite.boxHeight - 4, true)) {
                return false;
            }
        } else if (!canStandAt(targetX, footY - 4, true) || !canStandAt(targetX, footY - sprite.boxHeight - 4, true)) {
            return false;
        }
        return true;
    }

    private boolean checkEnemyHits(Sprite sprite) {
        // Step test for rockets (kind 90) and kind 91 objects. It returns false when the next step
        // leaves the map or meets a non-empty tile. Otherwise it returns true, even when a hit has
        // just switched the projectile off. updateSprites moves the projectile on true and turns
        // false into a bomb or spark.
        int footLeftX = sprite.x - (sprite.boxWidth >> 1);
        int footY = sprite.y;
        int targetX = sprite.facingRight ? (footLeftX + sprite.speedX) : (footLeftX - sprite.speedX);
        if (targetX < 0 || targetX + sprite.boxWidth >= this.tileMap.mapWidth * this.tileSize || footY >= this.tileMap.mapHeight * this.tileSize) {
            return false;
        }
        if (sprite.facingRight) {
            if (!this.isEmptyTile((targetX), footY - 2, false) || !this.isEmptyTile((targetX), footY - sprite.boxHeight + 2, false)) {
                return false;
            }
        } else if (!this.isEmptyTile(targetX, footY - 2, false) || !this.isEmptyTile(targetX, footY - sprite.boxHeight + 2, false)) {
            return false;
        }
        for (int i = 0; i < this.entityCount; ++i) {
            if (!this.entities[i].active || !this.isVisible(this.entities[i])) continue;
            int distX = Math.abs(this.entities[i].x - sprite.x) / this.tileSize;
            int distY = Math.abs(this.entities[i].y - sprite.y) / this.tileSize;
            this.entities[i].notTouching = true;
            // Kind 51, 54 and 55 objects are skipped, as are same-group entities and anything 20
            // tiles (320 pixels) or more away. notTouching is reset on every visible entity as a
            // side effect.
            if (this.entities[i].kind <= 0 || this.entities[i].kind == 51 || this.entities[i].kind == 54 || this.entities[i].kind == 55 || this.entities[i].groupId == sprite.groupId || distX >= 20 || distY >= 20) continue;
            if (this.entities[i].overlapsFrame(sprite, 0)) {
                this.entities[i].notTouching = false;
            }
            if (this.entities[i].notTouching) continue;
            if (sprite.kind == 90) {
                if (this.entities[i].canHit && (this.entities[i].kind == 1 || this.entities[i].kind == 44 || this.entities[i].kind == 3 || this.entities[i].kind == 4 || this.entities[i].kind == 5)) {
                    this.entities[i].canHit = false;
                    if (this.entities[i].health > 0) {
                        this.entities[i].hurt = true;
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
                        this.entities[i].hurt = true;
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
                    // A fallen boss still loses canHit but takes no damage.
                    if (!this.entities[i].fallen && this.entities[i].health > 0) {
                        this.entities[i].hurt = true;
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
                        this.entities[i].hurt = true;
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
                // Kinds 53, 56, 57, 60 and 63 lose 10 health per rocket, whatever their other
                // state.
                if (this.entities[i].kind == 53 || this.entities[i].kind == 57 || this.entities[i].kind == 56 || this.entities[i].kind == 63 || this.entities[i].kind == 60 || this.entities[i].kind == 63) {
                    this.entities[i].health -= 10;
                    sprite.active = false;
                    this.spawnBomb(sprite.x, sprite.y);
                }
                // Blocks and kind 59 objects stop the rocket with a bomb but take no damage.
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
                    this.entities[i].hurt = true;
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
                    this.spawnProjectile(this.entities[i].x, sprite.y - sprite.boxHeight / 2, 0);
                }
                if (this.entities[i].health <= 0) {
                    this.entities[i].hurt = true;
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
                this.spawnProjectile(this.entities[i].x, sprite.y - sprite.boxHeight / 2, 0);
                continue;
            }
            return true;
        }
        return true;
    }

    /**
     * Walk test for the step during poses 88/89. The step goes against the facing, must stay in
     * empty tiles, and needs a tile other than type 1 or 2 under its centre.
     */
    private boolean canMoveSlowly(Sprite sprite, int dir) {
        if (!player.pushing) {
            player.canPush = false;
        }
        int frontX = sprite.x - (sprite.width >> 1);
        int feetY = sprite.y;

        int nextX;
        if (sprite.facingRight) {
            nextX = frontX - sprite.speedX;
        } else {
            nextX = frontX + sprite.speedX;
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
                    boolean onScreen = effect.offsetX + effect.cellCount / 2 > -this.cameraX && effect.offsetY + effect.cellCount / 2 > -this.cameraY
                            && effect.offsetX - effect.cellCount / 2 < -this.cameraX + screenWidth
                            && effect.offsetY - effect.cellCount / 2 < -this.cameraY + screenHeight;
                    if (!onScreen) {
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

            if (entities[i].kind > 0 && entities[i].groupId != sprite.groupId && dx < 20 && dy < 20) {
                entities[i].collidesAt(sprite.x - sprite.width / 2, sprite.y - sprite.height, sprite, 0);
            }
        }

        return true;
    }

    /**
     * Flying move test. Nine points (centre, edge midpoints and corners of the body) must all pass
     * canStandAt, and kind 59 objects in poses 0 and 1 block.
     */
    private boolean canMoveDirection(Sprite sprite) {
        int nextX = sprite.x;
        int nextY = sprite.y;

        // Calculate next position based on direction
        if (sprite.heading == 0) {
            nextY -= sprite.speedY;
        }
        if (sprite.heading == 1) {
            nextY += sprite.speedY;
        }
        if (sprite.heading == 3) {
            nextX += sprite.speedX;
        }
        if (sprite.heading == 2) {
            nextX -= sprite.speedX;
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
            entities[i].notTouching = true;

            if (entities[i].kind > 0 && entities[i].groupId != sprite.groupId && dx < 20 && dy < 20) {
                if (entities[i].collidesAt(nextX, player.y - player.height, player, 0)) {
                    entities[i].notTouching = false;
                }

                if (!entities[i].notTouching && entities[i].kind == 59 && entities[i].pose < 2) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Mode 0 is sideways, plus vertical while flying; mode 1 is vertical. Returns false at map
     * edges, walls, ceilings while rising, and kind 59 objects in poses 0 and 1. A sideways probe
     * on level ground may shift the player vertically as a side effect.
     */
    private boolean canMove(Sprite sprite, int mode) {
        // canPush is cleared first and set again only when canStandAt finds a block during this
        // probe. While pushing, the flag is kept.
        if (!player.pushing) {
            player.canPush = false;
        }

        int nextX = sprite.x - (sprite.width >> 1);
        int nextY = sprite.y;

        if (mode == 0) {
            // Calculate target position based on direction
            if (flying) {
                if (sprite.heading == 0) {
                    nextY -= sprite.speedY;
                }
                if (sprite.heading == 1) {
                    nextY += sprite.speedY;
                }
            }

            if (sprite.facingRight) {
                // stunned reverses the step, so the probe tests the side a knockback pushes
                // toward.
                if (!sprite.stunned) {
                    nextX += sprite.speedX;
                } else {
                    nextX -= sprite.speedX;
                }
            } else {
                if (sprite.stunned) {
                    nextX += sprite.speedX;
                } else {
                    nextX -= sprite.speedX;
                }
            }
        }

        // World bounds check
        if (nextX < 0 || nextX + sprite.width >= tileMap.mapWidth * tileSize
                || nextY >= tileMap.mapHeight * tileSize) {
            return false;
        }

        // Ceiling collision check
        if (mode == 1 && sprite.movingUp) {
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
                if (sprite.stunned) {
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
                    // On level ground, a type 1 or 2 tile just ahead moves the player vertically
                    // by speedX (up when facing right, down when facing left). His current y then
                    // becomes the ground line.
                    if (!sprite.movingDown && !sprite.movingUp && !isFlatTile(nextX + sprite.width / 4, nextY - 4)) {
                        player.speedY = player.speedX;
                        applyMove(1, sprite.facingRight, true, false);
                        player.groundY = sprite.y;
                    }
                }
            } else {
                if (sprite.stunned) {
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
                    if (!sprite.movingUp && !sprite.movingDown && !isFlatTile(nextX + (sprite.width << 1), nextY)) {
                        player.speedY = player.speedX;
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
            entities[i].notTouching = true;

            if (entities[i].kind > 0 && entities[i].groupId != sprite.groupId && dx < 20 && dy < 20) {
                if (entities[i].collidesAt(nextX, player.y - player.height, player, 0)) {
                    entities[i].notTouching = false;
                }

                // Kind 59 objects block only in poses 0 and 1. Trigger code moves them on to 2 or
                // 3 and then to 4 or 5, after which this test lets sprites through.
                if (!entities[i].notTouching && entities[i].kind == 59 && entities[i].pose < 2) {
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
        boolean skipEntityCheck = false;
        int playerTeam = -1;

        if (sprite.kind == 52) {
            skipEntityCheck = true;
        }
        if (sprite.kind == 0) {
            playerTeam = 0;
        }

        // Check bounds and ground collision for each tile
        if (tileLeft >= 0 && tileLeft < tileMap.mapWidth && centerTile < tileMap.mapHeight && tileRight >= 0
                && tileRight < tileMap.mapWidth) {
            // Ground tests run in this order: kind 51 platforms (both feet), kind 58 floors in
            // pose 0 (both feet), kind 52 blocks (either foot), then tile types. Platforms and
            // floors need both corners, so a sprite half off their edge falls. A block under one
            // corner is enough to stand on.
            if (isPlatform51At(leftX, y, playerTeam) && isPlatform51At(leftX + sprite.width, y, playerTeam)) {
                // groundIndex was just set by the isPlatform51At call. Calling any other
                // entity-scanning helper between these lines would overwrite it before it is read.
                sprite.groundY = entities[groundIndex].y + entities[groundIndex].boundsY;
                if (playerTeam == 0) {
                    player.groundY = entities[player.kind51Index].y + entities[player.kind51Index].boundsY;
                }
                return true;
            } else if (isFloor58At(leftX, y, playerTeam) && isFloor58At(leftX + sprite.width, y, playerTeam)) {
                sprite.groundY = entities[groundIndex].y + entities[groundIndex].boundsY;
                if (playerTeam == 0) {
                    player.groundY = entities[player.switchIndex58].y + entities[player.switchIndex58].boundsY;
                }
                return true;
            } else if (isBlock52At(leftX, y, playerTeam) || isBlock52At(leftX + sprite.width, y, playerTeam)) {

                sprite.groundY = entities[groundIndex].y + entities[groundIndex].boundsY;
                if (playerTeam == 0) {
                    player.groundY = entities[player.pushTarget].y + entities[player.pushTarget].boundsY;
                }
                return true;
            } else if (!canStandAt(leftX, y, skipEntityCheck) || !canStandAt(leftX + sprite.width, y, skipEntityCheck)) {
                // groundY is the top pixel of the tile row under the probe: y 650 gives row 40 and
                // groundY 640.
                sprite.groundY = centerTile * tileSize;
                return true;
            } else if (!isNotBlocked(leftX, y) || !isNotBlocked(leftX + sprite.width, y)) {
                sprite.groundY = centerTile * tileSize;
                return true;
            } else if ((!player.movingDown || isNotWall(leftX, y, skipEntityCheck))
                    && isNotWall(leftX + sprite.width, y, skipEntityCheck)) {
                if ((!isFlatTile(leftX, y) || !isFlatTile(leftX + sprite.width, y))) {
                    return true;
                } else {
                    return false;
                }
            } else {
                sprite.groundY = centerTile * tileSize;
                return true;
            }
        } else {
            // Outside the map, the sprite is snapped to the top of its tile row and counted as
            // landed, so nothing falls past the map.
            sprite.groundY = centerTile * tileSize;
            sprite.y = centerTile * tileSize;
            return true;
        }
    }

    /**
     * Step test for enemies and pushed blocks. It returns false at map edges, walls, missing
     * ground and kind 59 objects in poses 0 and 1.
     */
    private boolean canStep(Sprite sprite) {
        boolean continueMoving = true;
        int mode = 0;
        // Kind 52 is a pushed block. It takes the player's facing and skips the ground test; it
        // only needs a supporting tile at its leading edge.
        if (sprite.kind == 52) {
            mode = 1;
            sprite.facingRight = player.facingRight;
        }

        int spriteWidth = sprite.width;
        int spriteHeight = sprite.height;
        int nextX = sprite.x - (sprite.width >> 1);
        int nextY = sprite.y - (sprite.height >> 1);

        if (sprite.facingRight) {
            // hurt reverses the step, so a knocked-back sprite is tested toward its back.
            if (!sprite.hurt) {
                nextX += sprite.speedX;
            } else {
                nextX -= sprite.speedX;
            }
        } else {
            if (sprite.hurt) {
                nextX += sprite.speedX;
            } else {
                nextX -= sprite.speedX;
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
                        if (sprite.hurt) {
                            if (!isSupportTile(nextX, sprite.y - 5) || !isSupportTile(nextX, sprite.y - sprite.height + 5)) {
                                continueMoving = false;
                            }
                        } else if (!isSupportTile(nextX + sprite.width, sprite.y - 5)
                                || !isSupportTile(nextX + sprite.width, sprite.y - sprite.height + 5)) {
                            continueMoving = false;
                        }
                    } else {
                        if (sprite.hurt) {
                            if (!isSupportTile(nextX + sprite.width, sprite.y - 5)
                                    || !isSupportTile(nextX + sprite.width, sprite.y - sprite.height + 5)) {
                                continueMoving = false;
                            }
                        } else if (!isSupportTile(nextX, sprite.y - 5) || !isSupportTile(nextX, sprite.y - sprite.height + 5)) {
                            continueMoving = false;
                        }
                    }
                } else if (sprite.kind == 1 || sprite.kind == 44 || sprite.kind == 3 || sprite.kind == 4
                        || sprite.kind == 5 || sprite.kind == 10 || sprite.kind == 11 || sprite.kind == 12
                        || sprite.kind == 13) {
                    // Change direction if no ground
                    if (sprite.health > 0) {
                        // An enemy or boss with no ground ahead turns round and waits 10 frames
                        // instead of walking off.
                        sprite.toggleFacing();
                        sprite.idleRoll = Utils.randomInt(0, 25);
                        sprite.hurt = false;
                        sprite.waiting = true;
                        sprite.cooldown = 10;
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
                    entities[i].notTouching = true;

                    // sprite.kind != 0 keeps the player out of this check, so only enemies and
                    // blocks test against kind 59 objects here.
                    if (entities[i].groupId != sprite.groupId && sprite.kind != 0 && dx < 20 && dy < 20) {
                        Sprite entity = entities[i];
                        boolean collision = false;
                        int moverX = sprite.x;
                        int moverY = sprite.y;

                        // Kind 81 is tested at the mover's current x; for other kinds the mover is
                        // advanced one step first. Kind 81's box shifts with its heading: heading
                        // 2 puts the box right of x, any other heading except 0 and 1 puts it left
                        // of x.
                        if (entity.kind != 81) {
                            if (sprite.facingRight) {
                                moverX += sprite.speedX;
                            } else {
                                moverX -= sprite.speedX;
                            }
                        }

                        if (entity.kind >= 100) {
                            collision = Utils.rectsOverlap(entity.x - entity.width / 2, entity.y - entity.height,
                                    entity.width, entity.height, moverX - sprite.width / 2, moverY - sprite.height / 2,
                                    sprite.width, sprite.height, 0);
                        } else if (entity.kind == 81) {
                            if (entity.heading == 0 || entity.heading == 1) {
                                collision = Utils.rectsOverlap(entity.x - entity.width / 2, entity.y - entity.height / 2,
                                        entity.width, entity.height, moverX - sprite.width / 2,
                                        moverY - sprite.height / 2, sprite.width, sprite.height / 2, 0);
                            } else if (entity.heading == 2) {
                                collision = Utils.rectsOverlap(entity.x, entity.y - entity.height / 2,
                                        entity.width, entity.height, moverX - sprite.width / 2,
                                        moverY - sprite.height / 2, sprite.width, sprite.height / 2, 0);
                            } else {
                                collision = Utils.rectsOverlap(entity.x - entity.width, entity.y - entity.height / 2,
                                        entity.width, entity.height, moverX - sprite.width / 2,
                                        moverY - sprite.height / 2, sprite.width, sprite.height / 2, 0);
                            }
                        } else {
                            collision = Utils.rectsOverlap(entity.x - entity.width / 2, entity.y - entity.height / 2,
                                    entity.width, entity.height, moverX - sprite.width / 2, moverY - sprite.height / 2,
                                    sprite.width, sprite.height, 0);
                        }

                        if (collision) {
                            entities[i].notTouching = false;
                        }

                        if (!entities[i].notTouching && entities[i].kind == 59 && entities[i].pose < 2) {
                            return false;
                        }
                    }
                }
            }
        }
        return continueMoving;
    }

    /**
     * A sprite counts as visible while its frame-1 width and body height overlap the screen, with
     * height1 of extra room allowed below.
     */
    private boolean isVisible(Sprite sprite) {
        if (sprite != null
                && sprite.x + sprite.width1 / 2 > -cameraX && sprite.y + sprite.height / 2 > -cameraY
                && sprite.x - sprite.width1 / 2 < -cameraX + screenWidth
                && sprite.y - sprite.height / 2 < -cameraY + screenHeight + sprite.height1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like isVisible, but with only 10 pixels of margin sideways.
     */
    private boolean isNearScreen(Sprite sprite) {
        if (sprite != null
                && sprite.x + 10 > -cameraX && sprite.y + sprite.height / 2 > -cameraY
                && sprite.x - 10 < -cameraX + screenWidth
                && sprite.y - sprite.height / 2 < -cameraY + screenHeight + sprite.height1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets groundIndex, and with playerTeam 0 also player.pushTarget. isEmptyTile and isSolidTile
     * always pass 0.
     */
    private boolean isBlock52At(int x, int y, int playerTeam) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].kind == 52 && entities[i].containsPoint(x, y)) {
                groundIndex = i;
                if (playerTeam == 0) {
                    player.pushTarget = i;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sets groundIndex, and with playerTeam 0 also player.kind51Index.
     */
    private boolean isPlatform51At(int x, int y, int playerTeam) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].kind == 51 && entities[i].containsPoint(x, y)) {
                groundIndex = i;
                if (playerTeam == 0) {
                    player.kind51Index = i;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only kind 58 floors still in pose 0 count; sets groundIndex, and with playerTeam 0 also
     * player.switchIndex58.
     */
    private boolean isFloor58At(int x, int y, int playerTeam) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].kind == 58 && entities[i].pose == 0 && entities[i].containsPoint(x, y)) {
                groundIndex = i;
                if (playerTeam == 0) {
                    player.switchIndex58 = i;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True only for tile types below 0 with no kind 52 block at the point. Outside the map counts
     * as not empty.
     */
    private boolean isEmptyTile(int x, int y, boolean skipEntityCheck) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        if (tileX >= 0 && tileX < tileMap.mapWidth && tileY >= 0 && tileY < tileMap.mapHeight
                && tileMap.extraLayer[tileX][tileY] < 0) {
            return isBlock52At(x, y, 0) ? false : true;
        } else {
            return false;
        }
    }

    /**
     * Accepts every tile except types 1 and 2, unless a block sits 4 pixels above. Outside the map
     * gives false.
     */
    private boolean isSolidTile(int x, int y, boolean skipEntityCheck) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        if (tileX >= 0 && tileX < tileMap.mapWidth && tileY >= 0 && tileY < tileMap.mapHeight
                && tileMap.extraLayer[tileX][tileY] != 1
                && tileMap.extraLayer[tileX][tileY] != 2) {

            return isBlock52At(x, y - 4, 0) ? false : true;
        } else {
            return false;
        }
    }

    /**
     * Types 3 and 4 are not walkable. probeRow is updated on every call, even outside the map.
     */
    private boolean isWalkable(int x, int y) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        this.probeRow = tileY;
        if (tileX >= 0 && tileX < tileMap.mapWidth && tileY >= 0 && tileY < tileMap.mapHeight
                && tileMap.extraLayer[tileX][tileY] != 3
                && tileMap.extraLayer[tileX][tileY] != 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only type 3 blocks; outside the map counts as blocked.
     */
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

    /**
     * Type 0 tiles and points outside the map fail. With skipEntityCheck false, a block whose body
     * holds the point 4 pixels up fails too.
     */
    private boolean canStandAt(int x, int y, boolean skipEntityCheck) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        if (tileX >= 0 && tileX < tileMap.mapWidth && tileY >= 0 && tileY < tileMap.mapHeight
                && tileMap.extraLayer[tileX][tileY] != 0) {
            if (!skipEntityCheck) {
                int checkY = y - 4;
                boolean found = false;

                for (int i = 0; i < this.entityCount; i++) {
                    if (this.entities[i].kind == 52 && x <= this.entities[i].x + this.entities[i].width / 2
                            && x >= this.entities[i].x - this.entities[i].width / 2
                            && checkY <= this.entities[i].y
                            && checkY >= this.entities[i].y - this.entities[i].height) {
                        // Side effect: a kind 52 block whose body holds the probe point 4 pixels
                        // up becomes the push target and enables pushing. This is what lets fire
                        // start a push next to a block.
                        this.player.pushTarget = i;
                        this.player.canPush = true;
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

    /**
     * Support means a tile type below 0, or 3 and above.
     */
    private boolean isSupportTile(int x, int y) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        return tileX >= 0 && tileX < tileMap.mapWidth && tileY >= 0 && tileY < tileMap.mapHeight
                && (tileMap.extraLayer[tileX][tileY] < 0 || tileMap.extraLayer[tileX][tileY] >= 3);
    }

    /**
     * Only type 1 counts as a wall; outside the map counts as a wall.
     */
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

    /**
     * Row 0, column 0 and anything outside the map count as free of type 5.
     */
    private boolean isNotSpikes(int x, int y) {
        int tileX = x / tileSize;
        int tileY = y / tileSize;
        return tileX <= 0 || tileX >= tileMap.mapWidth || tileY <= 0 || tileY >= tileMap.mapHeight
                || tileMap.extraLayer[tileX][tileY] != 5;
    }

    // Returns false when the tile under the given pixel position is of type 1 or 2.
    private boolean isFlatTile(int x, int y) {
        int tileColumn = x / tileSize;
        int tileRow = y / tileSize;
        // Row 0 and column 0 always count as flat.
        if (tileColumn > 0 && tileColumn < tileMap.mapWidth && tileRow > 0 && tileRow < tileMap.mapHeight
                && (tileMap.extraLayer[tileColumn][tileRow] == 2 || tileMap.extraLayer[tileColumn][tileRow] == 1)) {
            return false;
        }
        return true;
    }

    // Returns false when any tile in the column under the given x is of type 1 or 2.
    private boolean isFlatColumn(int x) {
        int tileColumn = x / tileSize;
        // The whole column is scanned, so one type 1 or 2 tile anywhere in it makes the column
        // non-flat. Column 0 and outside the map count as flat.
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
    public final void move(int direction) {
        applyMove(direction, player.facingRight, player.movingUp, player.movingDown);
    }

    // Scroll the camera when the point ahead of the player has passed the screen anchor,
    // then move the player.
    private void applyMove(int direction, boolean right, boolean up, boolean down) {
        // The probe point sits 60 pixels ahead of the player on screen, in his facing direction.
        // Camera offsets are zero or negative, so screen x = world x + cameraX.
        int pointX = player.facingRight ? (player.x + cameraX) + 60 : (player.x + cameraX) - 60;
        int pointY = player.y + cameraY;
        // scrollCamera runs only when the probe has passed the anchor, because && short-circuits.
        // player.move runs in both branches.
        if (isMoveAllowed(direction, right, up, down, pointX, pointY) && !scrollCamera(direction, player.speedX, player.speedY, right, up, down)) {
            player.move(direction, right, up, down);
        } else {
            player.move(direction, right, up, down);
        }
    }

    // Check whether a screen point has passed the scroll anchor in the given direction.
    // Also sets the scroll speed from the point's distance to the screen center.
    private boolean isMoveAllowed(int direction, boolean right, boolean up, boolean down, int pointX, int pointY) {
        int centerX = screenWidth / 2;
        // The vertical anchor sits three quarters down the screen: 15 * 320 / 20 = 240.
        int anchorY = (15 * screenHeight) / 20;
        // Scroll speed grows with the probe's distance from the screen centre. With width 240 and
        // a probe at x 200, the step is (200 - 120) / 5 = 16 pixels. It never drops below 1.
        scrollStep = Math.abs(pointX - centerX) / 5;
        if (scrollStep <= 0) {
            scrollStep = 1;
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
                // cameraX runs from 0 at the left edge down to screenWidth minus the map's pixel
                // width at the right edge. A 100-tile map gives 240 - 1600 = -1360. The step is
                // clamped to that limit, and false means the camera is already there.
                if (cameraX - stepX > screenWidth - tileMap.mapWidth * tileSize - stepX) {
                    cameraX -= stepX;
                    if (cameraX < screenWidth - tileMap.mapWidth * tileSize) {
                        cameraX = screenWidth - tileMap.mapWidth * tileSize;
                    }
                } else {
                    return false;
                }
            } else if (cameraX < 0) {
                cameraX += stepX;
                if (cameraX > 0) {
                    cameraX = 0;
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
                // The same rule holds vertically: cameraY stays between 0 and screenHeight minus
                // the map's pixel height.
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
        if (pauseShown) {
            // Only key 5 (code 53) or fire (-5) leaves the pause screen; other keys are ignored
            // there.
            if (keyCode == 53 || keyCode == -5) {
                clearKeyStates();
                if (musicWasOn) {
                    musicOn = true;
                    musicWasOn = false;
                }
                pauseShown = false;
            }
            return;
        }
        // While paused or during an item animation, no key sets a flag.
        if (paused || itemAnimating) {
            return;
        }
        anyKeyHeld = true;
        // Handle the key code for movement, combat, and navigation.
        switch (keyCode) {
            default:
                break;
            
            // Negative codes are the handset's direction, fire and soft keys. Each shares a case
            // with the matching number key.
            case -1:
            case KEY_NUM2:
                if (!hud.hidden) {
                    upHeld = true;
                }
                break;
            
            case KEY_POUND:
                break;
            
            case -2:
            case KEY_NUM8:
                if (!hud.hidden) {
                    downHeld = true;
                }
                break;
            
            case KEY_STAR:
                break;
            
            case -3:
            case KEY_NUM4:
                if (!hud.hidden) {
                    leftHeld = true;
                }
                // Dash taps count only on foot during normal play (command 11), with skills[0] set
                // and no other action running.
                if (!flying && skills[0] && gameState == 5 && currentCommand == 11 && !player.movingDown && !player.movingUp && !player.sliding && !player.hurt && !player.stunned && !player.pushing && !player.chargingFury && !player.diving && player.rideTimer <= 0 && !player.iceTrapped && !player.hanging && player.pose != 11 && player.pose != 12 && !hud.hidden) {
                    if (leftTapTimer > 0) {
                        dashing = true;
                        if (player.facingRight) {
                            player.setPose(23);
                        } else {
                            player.setPose(24);
                        }
                    }
                    if (leftTapTimer <= 0 && !dashing) {
                        // A second press in the same direction within 5 frames starts a dash;
                        // updateGame counts the window down. Pressing the other direction clears
                        // the first window.
                        leftTapTimer = 5;
                        rightTapTimer = 0;
                    }
                }
                break;
            
            case -4:
            case KEY_NUM6:
                if (!hud.hidden) {
                    rightHeld = true;
                }
                if (!flying && skills[0] && gameState == 5 && currentCommand == 11 && !player.movingDown && !player.movingUp && !player.sliding && !player.hurt && !player.stunned && !player.pushing && !player.chargingFury && !player.diving && player.rideTimer <= 0 && !player.iceTrapped && !player.hanging && player.pose != 11 && player.pose != 12 && !hud.hidden) {
                    if (rightTapTimer > 0) {
                        dashing = true;
                        if (player.facingRight) {
                            player.setPose(23);
                        } else {
                            player.setPose(24);
                        }
                    }
                    if (rightTapTimer <= 0 && !dashing) {
                        rightTapTimer = 5;
                        leftTapTimer = 0;
                    }
                }
                break;
            
            case -5:
            case KEY_NUM5:
                fireHeld = true;
                break;
            
            case -6:
            case -21:
            case 21:
                leftSoftHeld = true;
                break;
            
            case -7:
            case -11:
            case -22:
            case 22:
                rightSoftHeld = true;
                break;

            case KEY_NUM0:
                key0Held = true;
                break;

            case KEY_NUM1:
                key1Held = true;
                break;

            case KEY_NUM3:
                key3Held = true;
                break;

            case KEY_NUM7:
                key7Held = true;
                break;

            case KEY_NUM9:
                key9Held = true;
                break;
        }
    }

    // Clear control flags when a key is released.
    public final void keyReleased(int keyCode) {
        // anyKeyHeld is cleared on any release, even while other keys stay down.
        anyKeyHeld = false;
        // Release input flags based on the physical key code.
        switch (keyCode) {
            default:
                break;
            
            case -1:
            case KEY_NUM2:
                upHeld = false;
                if (gameState == 5 && currentCommand == 11) {
                    return;
                }
                break;

            case -2:
            case KEY_NUM8:
                downHeld = false;
                break;
            
            case KEY_POUND:
                break;
            
            case KEY_STAR:
                break;
            
            case -3:
            case KEY_NUM4:
                leftHeld = false;
                break;
            
            case -4:
            case KEY_NUM6:
                rightHeld = false;
                break;
            
            case -5:
            case KEY_NUM5:
                fireHeld = false;
                break;
            
            case -6:
            case -21:
            case 21:
                leftSoftHeld = false;
                break;
            
            case -7:
            case -11:
            case -22:
            case 22:
                rightSoftHeld = false;
                break;

            case KEY_NUM0:
                key0Held = false;
                break;

            case KEY_NUM1:
                key1Held = false;
                break;

            case KEY_NUM3:
                key3Held = false;
                break;

            case KEY_NUM7:
                key7Held = false;
                break;

            case KEY_NUM9:
                key9Held = false;
                break;
        }
    }

    // Release every pressed key flag.
    public static void clearKeyStates() {
        // Handlers call this to consume a press. The flags stay set while a key is down, so
        // without it a held key would act again every frame.
        leftSoftHeld = false;
        rightSoftHeld = false;
        fireHeld = false;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        anyKeyHeld = false;
        key0Held = false;
        key1Held = false;
        key3Held = false;
        key7Held = false;
        key9Held = false;
    }

    // Load saved progress from the local record store.
    public final void loadProgress() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("devil", true);
            if (recordStore.getNumRecords() > 0) {
                // Fields are read in exactly the order saveProgress writes them. If a record is
                // shorter than this layout, the read throws and the catch keeps whatever fields
                // were already read.
                ByteArrayInputStream data = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream in = new DataInputStream(data);
                hud.level = in.readInt();
                mapId = in.readInt();
                skills[0] = in.readBoolean();
                skills[1] = in.readBoolean();
                skills[2] = in.readBoolean();
                skills[3] = in.readBoolean();
                skills[4] = in.readBoolean();
                savedHealth = in.readInt();
                savedMaxHealth = in.readInt();
                courage = in.readInt();
                coins = in.readInt();
                startTileX = in.readInt();
                startTileY = in.readInt();
                // The stored start tile is turned back into pixels for the spawn point. Tile (2,
                // 40) becomes (32, 640).
                StepTable.spawnPoint[0] = startTileX * tileSize;
                StepTable.spawnPoint[1] = startTileY * tileSize;
                for (int index = 0; index < itemCounts.length; index++) {
                    itemCounts[index] = in.readInt();
                }
                
                // Saves made on maps 55, 62, 72 and 82 restore hud.level 1, 3, 5 and 7, whatever
                // level was stored.
                if (mapId == 55) {
                    hud.level = 1;
                } else if (mapId == 62) {
                    hud.level = 3;
                } else if (mapId == 72) {
                    hud.level = 5;
                } else if (mapId == 82) {
                    hud.level = 7;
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
            // Record layout, in this order: level, map number, five skill flags, health, max
            // health, courage, coins, start tile x, start tile y, then one int per item slot. That
            // is 4 + 4 + 5 + 6 * 4 + 5 * 4 = 57 bytes. loadProgress reads the same order, so the
            // two methods must change together.
            out.writeInt(hud.level);
            out.writeInt(mapId);
            out.writeBoolean(skills[0]);
            out.writeBoolean(skills[1]);
            out.writeBoolean(skills[2]);
            out.writeBoolean(skills[3]);
            out.writeBoolean(skills[4]);
            out.writeInt(player.health);
            out.writeInt(player.maxHealth);
            out.writeInt(courage);
            out.writeInt(coins);
            out.writeInt(startTileX);
            out.writeInt(startTileY);
            for (int index = 0; index < itemCounts.length; index++) {
                out.writeInt(itemCounts[index]);
            }
            byte[] bytes = data.toByteArray();
            // Progress lives in record ID 1, the first ID a record store hands out. Every later
            // save overwrites it in place.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                recordStore.addRecord(bytes, 0, bytes.length);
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
        if (musicOn) {
            // Requesting the current track does nothing, so callers can ask for it every frame.
            if (currentTrack == track) {
                return;
            }
            try {
                if (musicPlayer != null && currentTrack != -1) {
                    // 400 is Player.STARTED and 300 is Player.PREFETCHED. A started player is
                    // stopped and closed; a prefetched one is deallocated and closed.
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
                        // Track 2 plays once; the others loop forever (-1).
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
                // After a failure currentTrack is -1, so the next call tries again.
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
                    musicPlayer.close();
                }
                // With the player dropped and currentTrack at -1, the next call with music on
                // starts afresh.
                currentTrack = -1;
                musicPlayer = null;
            }
        } catch (Exception exception2) {
            System.out.println("@@eee2@@");
            exception2.printStackTrace();
        }
    }

    // Draw the first characters of a text; the character after each '@' is drawn in red.
    public static void drawTextWithHighlight(Graphics g, String text, int x, int y, int startLine, int highlightColor, int charCount) {
        // charCount is clamped to 0..text.length(). Characters sit on a fixed grid, one
        // reference-glyph width each. Only drawn characters advance the grid, so an '@' takes no
        // space.
        if (charCount < 0) {
            charCount = 0;
        }
        if (charCount > text.length()) {
            charCount = text.length();
        }
        g.setFont(font);
        int originalColor = g.getColor();
        g.setColor(0);
        String drawnText = "";
        boolean highlighted = false;
        for (int i = 0; i < charCount; i++) {
            String currentChar = text.substring(i, i + 1);
            if (currentChar.equals("@")) {
                highlighted = true;
            } else {
                g.drawString(currentChar, x + drawnText.length() * font.charWidth('陶'), y, 0);
                if (highlighted) {
                    g.setColor(16711680);
                    g.drawString(currentChar, x + drawnText.length() * font.charWidth('陶'), y, 0);
                    g.setColor(0);
                    highlighted = false;
                }
                drawnText = drawnText + currentChar;
            }
        }
        g.setColor(originalColor);
    }

    // Move the camera toward the target, first horizontally and then vertically, 32 pixels
    // per call; once it arrives, advance the animation stage after a short wait.
    private void moveCameraTo(int targetX, int targetY) {
        // The camera moves horizontally first; cameraY only moves once cameraX has arrived. Each
        // call moves at most 32 pixels and never overshoots, so a 200-pixel pan takes 7 calls.
        if (cameraX != -targetX) {
            if (cameraX > -targetX) {
                cameraX = (cameraX - 32 < -targetX) ? -targetX : (cameraX - 32);
            } else {
                cameraX = (cameraX + 32 > -targetX) ? -targetX : (cameraX + 32);
            }
        } else if (cameraY != -targetY) {
            if (cameraY > -targetY) {
                cameraY = (cameraY - 32 < -targetY) ? -targetY : (cameraY - 32);
            } else {
                cameraY = (cameraY + 32 > -targetY) ? -targetY : (cameraY + 32);
            }
        }
        // Stage 0 flies to the target and becomes stage 1 on arrival. Stage 1 holds for more than
        // 20 frames, about a second at 50 ms a frame. Stage 2 flies back to panReturnX/Y and ends
        // the pan. frameTick is reset here, so any other timer reading it restarts as well.
        if (cameraX == -targetX && cameraY == -targetY) {
            if (panStage == 2) {
                panning = false;
            }
            if (panStage == 1) {
                if (!panWaitStarted) {
                    frameTick = 0;
                    panWaitStarted = true;
                }
                if (panWaitStarted && frameTick > 20) {
                    panStage = 2;
                }
            }
            if (panStage == 0) {
                frameTick = 0;
                panStage = 1;
            }
        }
    }

    // Center the camera on the current entity with map bounds applied.
    private void centerCameraOn(Sprite actor) {
        // Targets are positive world offsets, and moveCameraTo negates them. The shift by 4
        // multiplies by 16, the tile size, so the clamp keeps a full screen inside the map. An
        // actor at x 600 gives a target of 500 before clamping.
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
