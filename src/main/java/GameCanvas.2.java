import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing code of the game canvas: paint draws each game state, updateIntro steps through the
// intro text pages, and the helpers draw the health, the power bar and the bonus counter.
public final class GameCanvas extends Canvas implements Runnable
{
    private Image images[] = null;
    private Layer background = null;
    private Layer dialogOverlay = null;
    private Layer objectLayer = null;
    private Image cutsceneImages[] = null;
    Sprite player = null;
    private Sprite controlledPlayer = null;
    Sprite entities[] = new Sprite[200];
    private SpriteView effects[] = null;
    private HeroShopScreen battleHud = null;
    public int cameraX = 0;
    public int cameraY = 0;
    static int currentCommand = -1;
    public static int frameTick = 0;
    Hud hud = null;
    private iIntroAnimation logoScreen = null;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static Font font;
    public boolean showTouchControls = false;
    public static boolean paused = false;
    private static boolean confirmHeld = false;
    public static boolean paused2 = false;
    public static boolean paused3 = false;
    iApp midlet = null;
    int moveSpeed = 5;
    int entityCount;
    TileMap tileMap = null;
    private Image backgroundImage = null;
    private String messages[] = null;
    private int selectedItem = 0;
    private String dialogLines[] = null;
    private int menuPage = 0;
    private int cursorPos = 0;
    private int comboDelay = 0;
    DialogBox dialogBox = null;
    private int dragOffset = 0;
    private static int cachedImageCount = 0;
    private int moveSpeed2 = 0;
    int buttonTimers[] = {
        0, 0, 0, 0, 0
    };
    boolean levelFinished = false;
    boolean leftHeld = false;
    int bonus = 0;
    boolean flashing = false;
    private boolean active = false;
    private boolean facingRight = false;
    private int loadingProgress = -1;
    public int loadProgress = 0;
    GameScreen hud2 = null;
    public boolean cutsceneActive = false;
    public boolean drawOverlay = false;
    private int tileSize = 16;
    private static int blockSize = 16;

    protected final void paint(Graphics graphics)
    {
        graphics.setFont(font);
        if (facingRight)
        {
            Graphics g = graphics;
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.drawString("\u041f\u0430\u0443\u0437\u0430", screenWidth / 2, screenHeight / 2, 17);
            if (frameTick % 10 > 3)
            {
                g.drawString("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 5 \u0434\u043b\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f.", screenWidth / 2, screenHeight - 30, 17);
            }
            return;
        }
        switch (loadingProgress)
        {
            case 0:
                Graphics g = graphics;
                GameCanvas game1 = this;
                game1.logoScreen.paint(g);
                break;

            case 1:
                Graphics g1 = graphics;
                String s = "\u0412\u043A\u043B\u044E\u0447\u0438\u0442\u044C \u043C\u0443\u0437\u044B\u043A\u0443?";
                String s2 = "(\u041C\u0443\u0437\u044B\u043A\u0430 \u0442\u043E\u0440\u043C\u043E\u0437\u0438\u0442 \u0438\u0433\u0440\u0443!)";
                g1.setColor(0x000000);
                g1.fillRect(0, 0, screenWidth, screenHeight);
                g1.setColor(0xffffff);
                g1.drawString(s, screenWidth >> 1, (screenHeight >> 1) - 11, 17);
                g1.drawString(s2, screenWidth >> 1, (screenHeight >> 1) + 11, 17);
                g1.setColor(0xffffff);
                g1.drawString("\u0414\u0430", 0, screenHeight, 36);
                g1.drawString("\u041D\u0435\u0442", screenWidth, screenHeight, 40);
                break;

            case 2:
                GameScreen hud2_1 = hud2;
                Graphics g2 = graphics;
                GameScreen hud21 = hud2_1;
                g2.setColor(0xffffff);
                g2.fillRect(0, 0, screenWidth, screenHeight);
                g2.setColor(0x0);
                g2.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430 . . .", screenWidth >> 1, 30, 17);
                g2.setColor(0xffffff);
                g2.fillRect(0, screenHeight - 20, screenWidth, 3);
                g2.setClip(0, screenHeight - 20, screenWidth * hud21.canvas.loadProgress / 10, 3);
                g2.setColor(0x0);
                g2.fillRect(0, screenHeight - 20, screenWidth, 3);
                Utils.resetClip(g2);
                break;

            case 3:
                if (hud2 != null)
                {
                    hud2.render(graphics);
                }
                break;

            case 5:
                Graphics g3 = graphics;
                GameCanvas game2 = this;
                try
                {
                    g3.setColor(0x0);
                    g3.fillRect(0, 0, screenWidth, screenHeight);
                    Utils.resetClip(g3);
                    Graphics g4 = g3;
                    GameCanvas game3 = game2;
                    if (game2.moveSpeed >= 70 && game3.moveSpeed != 72)
                    {
                        g4.setColor(0x23b0f0);
                    } else
                    {
                        g4.setColor(0xe2e0e3);
                    }
                    g4.fillRect(0, 0, screenWidth, screenHeight);
                    if (game3.effects != null)
                    {
                        for (int i = 0; i < game3.effects.length; i++)
                        {
                            if (game3.effects[i] != null && game3.effects[i].active && game3.effects[i].state < 0)
                            {
                                game3.effects[i].draw(g4, game3.cameraX, game3.cameraY);
                            }
                        }

                    }
                    if (game3.tileMap.frameCount > 2)
                    {
                        game3.tileMap.drawMap(g4, game3.tileMap.mapImage, 2, game3.cameraX, game3.cameraY);
                    }
                    if (game3.tileMap.frameCount > 1)
                    {
                        game3.tileMap.drawMap(g4, game3.tileMap.mapImage, 1, game3.cameraX, game3.cameraY);
                    }
                    Utils.resetClip(g4);
                    Graphics g5 = g4;
                    GameCanvas game4 = game3;
                    int nVisible = 0;
                    int visibleIndex[] = new int[game4.entityCount];
                    int depthOrder[] = new int[game4.entityCount];
                    for (int i = 0; i < depthOrder.length; i++)
                    {
                        if (!game4.entities[i].active || !game4.isVisible(game4.entities[i]) || game4.entities[i].kind == 70)
                        {
                            continue;
                        }
                        depthOrder[nVisible] = game4.entities[i].y;
                        visibleIndex[nVisible] = i;
                        nVisible++;
                    }

                    // sort the visible entities by y so that lower ones are drawn later
                    for (int i = 0; i < nVisible; i++)
                    {
                        for (int j = i + 1; j < nVisible; j++)
                        {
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
                        if (game4.entities[visibleIndex[i]] != null && game4.entities[visibleIndex[i]].active && visibleIndex[i] != 0 && game4.entities[visibleIndex[i]].kind < 0 && game4.entities[visibleIndex[i]].kind != 58 && game4.entities[visibleIndex[i]].kind != 90 && game4.entities[visibleIndex[i]].kind != 91)
                        {
                            game4.entities[visibleIndex[i]].draw(g5, game4.cameraX, game4.cameraY);
                        }
                    }

                    for (int i = 0; i < nVisible; i++)
                    {
                        if (game4.entities[visibleIndex[i]] != null && game4.entities[visibleIndex[i]].active && visibleIndex[i] != 0 && game4.entities[visibleIndex[i]].kind >= 50 && game4.entities[visibleIndex[i]].kind < 95 && game4.entities[visibleIndex[i]].kind != 58 && game4.entities[visibleIndex[i]].kind != 90 && game4.entities[visibleIndex[i]].kind != 91)
                        {
                            game4.entities[visibleIndex[i]].draw(g5, game4.cameraX, game4.cameraY);
                        }
                    }

                    if (game4.dialogOverlay != null)
                    {
                        game4.dialogOverlay.draw(g5, game4.player.x + game4.cameraX, game4.player.y + game4.cameraY);
                    }
                    for (int i = 0; i < nVisible; i++)
                    {
                        if (game4.entities[visibleIndex[i]] != null && game4.entities[visibleIndex[i]].active && game4.entities[visibleIndex[i]].kind < 50 && game4.entities[visibleIndex[i]].kind >= 0)
                        {
                            if (!game4.player.hurt && visibleIndex[i] == 0 || visibleIndex[i] != 0)
                            {
                                game4.entities[visibleIndex[i]].draw(g5, game4.cameraX, game4.cameraY);
                            }
                            if (game4.player.hurt && game4.player.blinkTimer % 2 == 0 && visibleIndex[i] == 0)
                            {
                                game4.entities[visibleIndex[i]].draw(g5, game4.cameraX, game4.cameraY);
                            }
                        }
                    }

                    if (game4.objectLayer != null)
                    {
                        game4.objectLayer.draw(g5, game4.player.x + game4.cameraX, game4.player.y + game4.cameraY);
                    }
                    for (int i = 0; i < game3.entityCount; i++)
                    {
                        if (game3.isVisible(game3.entities[i]) && game3.entities[i].kind == 91)
                        {
                            game3.entities[i].draw(g4, game3.cameraX, game3.cameraY);
                        }
                        if (game3.isVisible(game3.entities[i]) && game3.entities[i].kind == 58 || game3.entities[i].kind == 90)
                        {
                            game3.entities[i].draw(g4, game3.cameraX, game3.cameraY);
                        }
                        if (game3.isVisible(game3.entities[i]) && game3.entities[i].kind >= 95)
                        {
                            game3.entities[i].draw(g4, game3.cameraX, game3.cameraY);
                        }
                    }

                    if (game3.effects != null)
                    {
                        for (int i = 0; i < game3.effects.length; i++)
                        {
                            if (game3.effects[i] != null && game3.effects[i].active && game3.effects[i].state >= 0)
                            {
                                game3.effects[i].draw(g4, game3.cameraX, game3.cameraY);
                            }
                        }

                    }
                    Graphics g6 = g3;
                    GameCanvas game5 = this;
                    if (game5.cutsceneActive)
                    {
                        if (game5.controlledPlayer.mode == 5)
                        {
                            fillBackground(g6, 0, 0, 0, screenWidth, screenHeight);
                            if (game5.controlledPlayer.animation.frame == 4 && frameTick % 2 == 0)
                            {
                                g6.setColor(0xffffff);
                                g6.fillRect(0, 0, screenWidth, screenHeight);
                            }
                        }
                        if (game5.controlledPlayer.mode == 3 && game5.controlledPlayer.animation.frame > 5 && game5.controlledPlayer.animation.frame < 8)
                        {
                            g6.drawImage(game5.cutsceneImages[0], 5, game5.controlledPlayer.y - 32 - 31 + game5.cameraY, 0);
                        }
                        game5.controlledPlayer.draw(g6, game5.cameraX, game5.cameraY);
                    }
                    Graphics g7 = g3;
                    GameCanvas game6 = this;
                    if (game6.player.hurt)
                    {
                        g7.drawImage(game6.images[3], 0, 0, 0);
                    } else
                    {
                        g7.drawImage(game6.images[2], 0, 0, 0);
                    }
                    game6.drawBonus(g7, 50, 37);
                    game6.drawHealth(g7, 50, 7);
                    game6.drawPowerBar(g7, 50, 25);
                    if (currentCommand == 12)
                    {
                        Graphics g8 = g3;
                        GameCanvas game7 = this;
                        for (int i = 0; i < Labels.entries.length; i++)
                        {
                            g8.setColor(0xffffff);
                            if (i != game7.selectedItem)
                            {
                                g8.drawString(Labels.entries[i], screenWidth / 2 + 1, (screenHeight - 128) / 2 + 4 + i * 21 + 1, 17);
                            }
                        }

                        Utils.drawOutlinedText(g8, Labels.entries[game7.selectedItem], screenWidth / 2, (screenHeight - 128) / 2 + 4 + 21 * game7.selectedItem, 0, 0xffff00, 17);
                    }
                    if (currentCommand == 14)
                    {
                        Utils.resetClip(g3);
                        if (game2.backgroundImage != null)
                        {
                            g3.drawImage(game2.backgroundImage, 0, 0, 0);
                        }
                    }
                    if (currentCommand == 15)
                    {
                        g3.setColor(0xffffff);
                        g3.drawString("\u0418\u0433\u0440\u0430 \u043F\u0440\u043E\u0439\u0434\u0435\u043D\u0430!", screenWidth / 2, screenHeight / 2 - 8, 17);
                    }
                    if (currentCommand == 13)
                    {
                        Utils.drawOutlinedText(g3, "Level-\u0434\u043E", game2.player.textX, game2.player.textY - 70, 0xff7e00, 0xffe400, 17);
                    }
                    if (currentCommand == 10)
                    {
                        Utils.resetClip(g3);
                        game2.dialogBox.render(g3, 32, 140);
                    }
                    if (currentCommand == 17)
                    {
                        Utils.resetClip(g3);
                        int near = screenHeight / 2 - 34;
                        Graphics g9 = g3;
                        GameCanvas game8 = game2;
                        g9.setColor(0xffffff);
                        for (int i = 0; i < game8.messages.length; i++)
                        {
                            g9.drawString(game8.messages[i], screenWidth / 2, near + 5 + i * 22, 17);
                        }

                    }
                    if (currentCommand == 16)
                    {
                        Graphics g10 = g3;
                        g3.setColor(0x0);
                        g10.fillRect(0, 0, screenWidth, screenHeight);
                        g10.setColor(0xffffff);
                        g10.drawString("\u0420\u0430\u0437\u0432\u0435 \u044D\u0442\u043E \u0434\u043E\u043A\u0443\u043C\u0435\u043D\u0442\u0430\u043B\u044C\u043D\u043E?", screenWidth >> 1, screenHeight >> 1, 17);
                        g10.drawString("\u0414\u0430", 10, screenHeight - 20, 20);
                        g10.drawString("\u041D\u0435\u0442", screenWidth - 10, screenHeight - 20, 24);
                    }
                    if (currentCommand == 18)
                    {
                        game2.battleHud.paint(g3, 0);
                    }
                    if (currentCommand == 19)
                    {
                        game2.battleHud.paint(g3, HeroShopScreen.TAB_HERO);
                    }
                    if (currentCommand == 20)
                    {
                        Graphics g11 = g3;
                        GameCanvas game9 = game2;
                        int halfW = screenWidth / 2;
                        int halfH = screenHeight / 2;
                        int offsetX[] = {
                            -53, -5, 43, 27, -37
                        };
                        int offsetY[] = {
                            -2, -37, -2, 54, 54
                        };
                        game9.background.draw(g11, halfW, halfH);
                        for (int i = 0; i < game9.buttonTimers.length; i++)
                        {
                            Utils.drawDigits(g11, (new StringBuffer()).append("").append(game9.buttonTimers[i]).toString(), game9.images[10], halfW + offsetX[i] - 1, halfH + offsetY[i] - 7);
                        }

                    }
                    if (game2.hud.helpVisible)
                    {
                        Utils.resetClip(g3);
                        Hud hud1 = game2.hud;
                        Graphics g12 = g3;
                        Hud hud3 = hud1;
                        g12.setColor(0x0);
                        g12.fillRect(0, 0, screenWidth, screenHeight);
                        g12.drawImage(hud3.image, screenWidth / 2, screenHeight / 2, 3);
                        Utils.drawOutlinedText(g12, "\u041F\u0440\u0430\u0432\u044B\u0439 \u0441\u043E\u0444\u0442-\u043F\u0440\u043E\u043F\u0443\u0441\u0442\u0438\u0442\u044C.", screenWidth - 5, screenHeight - 5, 0xd78a41, 0xffffff, 40);
                        paused = false;
                        if (paused3)
                        {
                            game2.clearKeyStates();
                            if (hud3.ready)
                            {
                                hud3.image = null;
                                paused = true;
                                hud3.pressCount++;
                            }
                        }
                    }
                    game2.hud.draw(g3);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                if (game2.flashing)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                break;

            case 4:
            case 6:
                Graphics g13 = graphics;
                GameCanvas game10 = this;
                g13.setColor(0xffffff);
                g13.fillRect(0, 0, screenWidth, screenHeight);
                g13.setColor(0x0);
                g13.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430 . . .", screenWidth >> 1, 30, 17);
                g13.setColor(0xffffff);
                g13.fillRect(0, screenHeight - 20, screenWidth, 3);
                g13.setClip(0, screenHeight - 20, screenWidth * game10.loadProgress / 10, 3);
                g13.setColor(0x0);
                g13.fillRect(0, screenHeight - 20, screenWidth, 3);
                Utils.resetClip(g13);
                break;

            case 7:
                Graphics g14 = graphics;
                GameCanvas game = this;
                g14.setColor(0x0);
                g14.fillRect(0, 0, screenWidth, screenHeight);
                switch (game.menuPage)
                {
                    default:
                        break;

                    case 0:
                        g14.setColor(0xffffff);
                        if (game.dialogLines != null)
                        {
                            for (int j = 0; j < game.dialogLines.length; j++)
                            {
                                g14.drawString(game.dialogLines[j], 10, 40 + j * 22, 0);
                            }

                        }
                        break;

                    case 1:
                        g14.setColor(0xffffff);
                        if (game.dialogLines != null)
                        {
                            for (int l = 0; l < game.dialogLines.length; l++)
                            {
                                g14.drawString(game.dialogLines[l], 10, 40 + l * 22, 0);
                            }

                        }
                        break;
                }
                g14.setColor(0xff0000);
                g14.drawString("\u041D\u0430\u0436\u043C\u0438\u0442\u0435 0 \u0434\u043B\u044F \u043F\u0440\u043E\u0434\u043E\u043B\u0436\u0435\u043D\u0438\u044F.", screenWidth / 2, screenHeight - 22, 17);
                break;
        }
        Utils.resetClip(graphics);
    }

    private void updateIntro()
    {
        playMusic(0);
        switch (menuPage)
        {
            default:
                break;

            case 0:
                if (confirmHeld)
                {
                    clearKeyStates();
                    menuPage++;
                    frameTick = 0;
                    dialogLines = Utils.wrapText(dialogTexts[menuPage], screenWidth - 40);
                }
                break;

            case 1:
                if (confirmHeld)
                {
                    clearKeyStates();
                    menuPage++;
                    frameTick = 0;
                    leftHeld = true;
                    levelFinished = false;
                    hud.progress = 0;
                    setMapData(50, 2 * tileSize, 40 * tileSize, 0);
                    new StepTable();
                    setState(4);
                }
                break;
        }
    }

    private void rememberHealth()
    {
        cursorPos = player.health;
        comboDelay = player.maxHealth;
    }

    public final void drawHealth(Graphics graphics, int x, int y)
    {
        for (int i = 0; i < 5; i++)
        {
            graphics.drawImage(images[4], x + i * 18, y, 0);
        }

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

        if (dragOffset >= 0 && dragOffset <= 100)
        {
            graphics.setClip(x + 3, y + 3, images[7].getWidth() * dragOffset / 100, images[7].getHeight());
            graphics.drawImage(images[7], x + 3, y + 3, 0);
        }
        if (dragOffset > 100 && dragOffset <= 200)
        {
            graphics.setClip(x + 3, y + 3, images[7].getWidth(), images[7].getHeight());
            graphics.drawImage(images[7], x + 3, y + 3, 0);
            graphics.setClip(x + 3 + 29, y + 3, images[7].getWidth() * (dragOffset - 100) / 100, images[7].getHeight());
            graphics.drawImage(images[7], x + 3 + 29, y + 3, 0);
        }
        if (dragOffset > 200)
        {
            graphics.setClip(x + 3, y + 3, images[7].getWidth(), images[7].getHeight());
            graphics.drawImage(images[7], x + 3, y + 3, 0);
            graphics.setClip(x + 3 + 29, y + 3, images[7].getWidth(), images[7].getHeight());
            graphics.drawImage(images[7], x + 3 + 29, y + 3, 0);
            graphics.setClip(x + 3 + 58, y + 3, images[7].getWidth() * (dragOffset - 200) / 100, images[7].getHeight());
            graphics.drawImage(images[7], x + 3 + 58, y + 3, 0);
        }
        Utils.resetClip(graphics);
    }

    public final void drawBonus(Graphics graphics, int x, int y)
    {
        graphics.drawImage(images[11], x, y, 0);
        graphics.drawImage(images[13], x + 15, y + 4, 0);
        Utils.drawDigits(graphics, (new StringBuffer()).append("").append(bonus).toString(), images[12], x + 15 + 8, y + 4);
    }
}
