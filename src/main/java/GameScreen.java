/*
 * Runs the title menu as a small state machine. update reads the key flags held on GameCanvas once
 * per tick and changes screenState, dialogState, selectedItem and the page counters; render draws
 * whatever those fields describe. screenState 0 is the menu, which shows one Labels.items entry at
 * a time. States 1 and 2 are paged text screens, wrapped by Utils.wrapText when they are opened,
 * and state 3 is the music toggle. A non-zero dialogState draws a full-screen dialog over all of
 * them, so images must hold at least four entries before the first render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Класс GameScreen управляет главным меню и навигацией
public final class GameScreen {

    GameCanvas canvas = null;
    /**
     * Text rows per page. Rows are drawn 22 px apart from y 32, with soft-key labels in the bottom
     * 22 px; for example, a 320 px screen gives 320 / 22 - 3 = 14 - 3 = 11. It is read once, from
     * the static screenHeight, when the object is built.
     */
    private int linesPerPage = (GameCanvas.screenHeight / 22) - 3;

    /**
     * Set when the wrapped text needs more than one page; only then does the left soft key page
     * forward and render show the next-page label.
     */
    private boolean hasMoreHelp = false;
    private boolean hasMoreAbout = false;

    /**
     * Zero-based page indexes into aboutLines and helpLines, reset each time the matching screen
     * is opened.
     */
    private int aboutPage = 0;
    private int helpPage = 0;

    /**
     * Filled by Utils.wrapText when the screen is opened from the menu and null until then, which
     * render checks.
     */
    private String[] helpLines = null;
    private String[] aboutLines = null;
    //Elements in menu
    Image[] images = null;
    /**
     * Drawn centred while dialogState is 2, so it must be loaded before that state can be shown.
     */
    Image dialogImage = null;
    //Item selected in menu
    int selectedItem = 0;
    //state of menu
    int screenState = 0;

    int pendingCounter = 0;
    /**
     * 0 means no dialog, 1 the exit confirmation and 2 the image dialog; render paints it over
     * every screen state.
     */
    int dialogState = 0;

    /**
     * Starts on the menu with no dialog; images, dialogImage and the help and about text are all
     * filled in later.
     */
    public GameScreen(GameCanvas iCanvas) {
        canvas = iCanvas;
        screenState = 0;
        pendingCounter = 0;
        dialogState = 0;
    }

    /**
     * Called once per tick; canvas.playMusic(0) is requested on every call, whatever the screen
     * state.
     */
    public final void update() {
        canvas.playMusic(0);
        switch (screenState) {
            case 0:
                // Right soft confirms either dialog and ends the application through
                // destroyApp(false); with no dialog open it only consumes the key.
                if (GameCanvas.rightSoftHeld) {
                    GameCanvas.clearKeyStates();

                    if (dialogState == 2) {
                        try {
                            canvas.app.destroyApp(false);
                        } catch (Exception e) {
                        }
                    }
                    if (dialogState == 1) {
                        try {
                            canvas.app.destroyApp(false);
                        } catch (Exception e) {
                        }
                    }
                }
                // Left and right cycle selectedItem through Labels.items and wrap around, e.g.
                // with seven items, left from 0 gives 6; both keys are ignored while a dialog is
                // open.
                if (GameCanvas.leftHeld && dialogState == 0) {
                    GameCanvas.clearKeyStates();

                    //move up
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem =
                                Labels.items.length - 1;
                    }
                }
                if (GameCanvas.rightHeld && dialogState == 0) {
                    GameCanvas.clearKeyStates();

                    //move down
                    selectedItem++;
                    if (selectedItem > Labels.items.length - 1) {
                        selectedItem =
                                0;
                    }
                }
                if (GameCanvas.fireHeld || GameCanvas.leftSoftHeld) {
                    GameCanvas.clearKeyStates();

                    // While the exit confirmation is open, fire and left soft go to case 6
                    // whatever item is selected, which closes the dialog; otherwise the selected
                    // item decides.
                    switch (dialogState == 1 ? 6 : selectedItem) {
                        case 0:
                            canvas.setState(6);
                            break;
                        case 1:
                            //Если сохранение, можно загрузить уровень
                            if (canvas.hasSave) {
                                // Continue acts only when a save exists. The flags ask for a
                                // continued game rather than a new one, and the map checks below
                                // run after loadProgress so they see the loaded mapId.
                                canvas.newGameRequested = false;
                                canvas.continueRequested = true;
                                canvas.loadProgress();
                                if (canvas.mapId == 50) {
                                    // Map 50 overrides the spawn point with the fixed coordinates
                                    // (32, 640).
                                    StepTable.spawnPoint[0] = 32;
                                    StepTable.spawnPoint[1] = 640;
                                }
                                // On these four maps the HUD is set again to its current mode
                                // after loading.
                                if (canvas.mapId == 3 || canvas.mapId == 7 || canvas.mapId == 12 || canvas.mapId == 18) {
                                    canvas.hud.setState(canvas.hud.mode);
                                }
                                // The spawn tile is fixed at (10, 10) before the canvas switches
                                // to state 4.
                                canvas.spawnTileX = 10;
                                canvas.spawnTileY = 10;
                                canvas.setState(4);
                            }
                            break;
                        case 2:
                            //Показать помощь
                            hasMoreHelp = false;
                            helpPage = 0;
                            // Wrapped to the screen width less 48 px; each \n also starts a new
                            // line.
                            helpLines = Utils.wrapText("4/6: Перемещение \n2: Прыжок \n1/3: Прыжок в сторону \n8: Спуститься по лестнице \n5: Атака \n7: Смелость \n0: Арсенал",
                                    GameCanvas.screenWidth - 48);
                            // (length - 1) / linesPerPage is the last page index, so there is more
                            // than one page only when it is above zero. For example, 7 lines at 11
                            // per page give 6 / 11 = 0 (one page), while 12 lines give 11 / 11 =
                            // 1.
                            if ((helpLines.length - 1) / linesPerPage > 0) {
                                hasMoreHelp = true;
                            } else {
                                hasMoreHelp = false;
                            }
                            screenState = 1;
                            break;
                        case 3:
                            //Показать "Об игре"
                            hasMoreAbout = false;
                            // Same wrapping and page test as help; aboutPage is reset on both
                            // branches.
                            aboutLines = Utils.wrapText("Перевод: translator \nРазработчик: GameStudio \nТелефон:\n00-000-000-000 \nEmail:\nsupport@studio.example", GameCanvas.screenWidth - 48);
                            if ((aboutLines.length - 1) / linesPerPage > 0) {
                                hasMoreAbout = true;
                                aboutPage = 0;
                            } else {
                                hasMoreAbout = false;
                                aboutPage = 0;
                            }
                            screenState = 2;
                            break;
                        case 4:
                            //Показать настройки музыки
                            screenState = 3;
                            break;
                        case 5:
                            // Asks the platform to open a web address; any failure is ignored and
                            // the menu stays as it is.
                            try {
                                //Подключиться к URL
                                ((MIDlet) canvas.app).platformRequest(
                                        "http://wap.portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
                            } catch (Exception e) {
                            }
                            break;
                        // Toggles the exit confirmation on and off. In dialogState 2 it instead
                        // stops, deallocates and closes the shared music player when music is on,
                        // ignores any error, and leaves dialogState unchanged.
                        case 6:
                            //Диалог выхода
                            if (dialogState == 0) {
                                dialogState = 1;
                            } else if (dialogState == 1) {
                                dialogState = 0;
                            } else if (dialogState == 2) {
                                try {
                                    if (canvas.musicOn) {
                                        GameCanvas.musicPlayer.stop();
                                        GameCanvas.musicPlayer.deallocate();
                                        GameCanvas.musicPlayer.close();
                                    }
                                } catch (Exception e) {
                                }
                            }
                            break;
                    }
                }
                break;
            case 1:
                //Обновить экран "Помощь"
                if (hasMoreHelp) {
                    // Left soft pages forward only when there is more than one page, then wraps
                    // from the last index (length - 1) / linesPerPage back to 0; e.g. 25 lines at
                    // 11 per page cycle through 0, 1, 2, 0.
                    if (GameCanvas.leftSoftHeld) {
                        GameCanvas.clearKeyStates();

                        helpPage++;
                        if (helpPage > (helpLines.length - 1) / linesPerPage) {
                            helpPage =
                                    0;
                        }
                    }
                }
                // Right soft returns to the menu; the lines are wrapped again on the next visit.
                if (GameCanvas.rightSoftHeld) {
                    GameCanvas.clearKeyStates();

                    screenState = 0;
                }
                break;
            case 2:
                //Обновить экран "Об игре"
                if (hasMoreAbout) {
                    // Same paging as help, applied to aboutLines.
                    if (GameCanvas.leftSoftHeld) {
                        GameCanvas.clearKeyStates();

                        aboutPage++;
                        if (aboutPage > (aboutLines.length - 1) / linesPerPage) {
                            aboutPage =
                                    0;
                        }
                    }
                }
                if (GameCanvas.rightSoftHeld) {
                    GameCanvas.clearKeyStates();

                    screenState = 0;
                }
                break;
            case 3:
                //Обновить экран "Музыка"
                canvas.playMusic(0);

                // Right soft leaves the music screen and keeps the current setting.
                if (GameCanvas.rightSoftHeld) {
                    GameCanvas.clearKeyStates();

                    screenState = 0;
                }
                // Fire or left soft flips musicOn; the break after turning it on leaves the
                // switch, so the line below cannot turn it straight back off.
                if (GameCanvas.leftSoftHeld || GameCanvas.fireHeld) {
                    GameCanvas.clearKeyStates();

                    if (!canvas.musicOn) {
                        canvas.musicOn = true;
                        break;
                    }
                    canvas.musicOn = false;

                }
                break;
        }
    }

    /**
     * Draws the menu background and current item first. States 1 to 3 and any dialog each fill the
     * whole screen over it, so later blocks hide earlier ones.
     */
    public final void render(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // images[1] is the centred background; images[3] is a strip anchored 61 px above the
        // bottom, under the item label.
        g
                .drawImage(images[1], GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, Graphics.HCENTER
                        | Graphics.VCENTER);

        g.drawImage(images[3], GameCanvas.screenWidth >> 1,
                GameCanvas.screenHeight - 61, Graphics.HCENTER
                | Graphics.TOP);

        //---- Анимированные стрелки по бокам пункта меню
        int arrowX = (GameCanvas.screenWidth / 2 - 100 / 2 + (GameCanvas.frameTick / 5) % 2);
        // Both arrows are 13x11 cells of images[2] (source x 0 and 13), placed 100 px apart around
        // the centre. (frameTick / 5) % 2 alternates 0 and 1 every five frames, nudging each arrow
        // one pixel inward and back.
        GameCanvas.drawImageRegion(g, images[2], arrowX, GameCanvas.screenHeight - 40 + 5, 13, 11, 0, 0, Graphics.TOP
                | Graphics.LEFT);

        arrowX = (GameCanvas.screenWidth / 2 + 100 / 2 - 13 - (GameCanvas.frameTick / 5) % 2);
        GameCanvas.drawImageRegion(g, images[2], arrowX, GameCanvas.screenHeight - 40 + 5, 13, 11, 13, 0, Graphics.TOP
                | Graphics.LEFT);
        //---------

        Utils.resetClip(g);
        // The label of item 1 is rewritten every frame from hasSave, so it matches whether
        // Continue will act in update.
        if (!canvas.hasSave) {
            Labels.items[1] = "Нет сохр!";
        } else {
            Labels.items[1] = "Продолжить";
        }
        g.setColor(0x000000);
        g.drawString(Labels.items[selectedItem], (GameCanvas.screenWidth >> 1),
                GameCanvas.screenHeight - 40, Graphics.TOP | Graphics.HCENTER);

        // Item 5 is drawn a second time, in red, over the black text at the same spot.
        if (selectedItem == 5) {
            g.setColor(0xff0000);
            g.drawString(Labels.items[selectedItem], (GameCanvas.screenWidth >> 1),
                    GameCanvas.screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
        }

        if (screenState == 1) {
            /*
             * Экран помощи, постранично.
             */
            g.setColor(0x000000);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xffffff);
            g.drawString("Помощь", (GameCanvas.screenWidth >> 1), 10,
                    Graphics.TOP | Graphics.HCENTER);
            // helpLines stays null until help is opened from the menu.
            if (helpLines != null) {
                // Pages before helpLines.length / linesPerPage are full; the last page draws only
                // length % linesPerPage rows. For example, 25 lines at 11 per page draw 11, 11,
                // then 3 rows (indices 22 to 24). Each row sits at y = 32 + row * 22.
                if (helpPage < (helpLines.length / linesPerPage)) {
                    for (int i = 0 + (helpPage * linesPerPage);
                            i < 0 + (helpPage * linesPerPage) + linesPerPage; i++) {
                        g.drawString(helpLines[i], 0 + 16, 32 + (i - (helpPage * linesPerPage)) * 22,
                                Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    for (int i = 0 + (helpPage * linesPerPage);
                            i < 0 + (helpPage * linesPerPage) + helpLines.length % linesPerPage; i++) {
                        g.drawString(helpLines[i], 0 + 16, 32 + (i - (helpPage * linesPerPage)) * 22,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            // The next-page label for the left soft key appears only when paging is possible.
            if (hasMoreHelp) {
                g.setColor(0xffffff);
                g.drawString("Далее", 0, GameCanvas.screenHeight - 22, Graphics.LEFT |
                        Graphics.TOP);
            }
            g.setColor(0xffffff);
            g.drawString("Назад", GameCanvas.screenWidth, GameCanvas.screenHeight - 22,
                    Graphics.RIGHT | Graphics.TOP);
        }
        if (screenState == 2) {
            /*
             * Экран "Об игре", постранично.
             */
            g.setColor(0x000000);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xffffff);
            g.drawString("Об игре",
                    (GameCanvas.screenWidth >> 1), 10,
                    Graphics.TOP | Graphics.HCENTER);
            if (aboutLines != null) {
                // Same full-page and remainder rule as the help screen.
                if (aboutPage < (aboutLines.length / linesPerPage)) {
                    for (int i = 0 + (aboutPage * linesPerPage);
                            i < 0 + (aboutPage * linesPerPage) + linesPerPage; i++) {
                        g.drawString(aboutLines[i], 0 + 16, 32 + (i - (aboutPage * linesPerPage)) * 22,
                                Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    for (int i = 0 + (aboutPage * linesPerPage);
                            i < 0 + (aboutPage * linesPerPage) + aboutLines.length % linesPerPage; i++) {
                        g.drawString(aboutLines[i], 0 + 16, 32 + (i - (aboutPage * linesPerPage)) * 22,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            if (hasMoreAbout) {
                g.setColor(0xffffff);
                g.drawString("Далее", 0, GameCanvas.screenHeight - 22, Graphics.LEFT |
                        Graphics.TOP);
            }
            g.setColor(0xffffff);
            g.drawString("Назад",
                    GameCanvas.screenWidth, GameCanvas.screenHeight - 22,
                    Graphics.RIGHT | Graphics.TOP);
        }
        if (screenState == 3) {
            /*
             * Настройки музыки.
             */
            g.setColor(0x000000);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xffffff);
            // The centre line shows the current setting, while the left soft label names the
            // setting a press would switch to.
            if (canvas.musicOn) {
                g.drawString("Музыка: Вкл", GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2 - 11, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("Музыка: Выкл", GameCanvas.screenWidth /
                        2, GameCanvas.screenHeight / 2 - 11, Graphics.TOP | Graphics.HCENTER);
            }
            g.drawString("Назад", GameCanvas.screenWidth, GameCanvas.screenHeight - 22,
                    Graphics.RIGHT | Graphics.TOP);
            if (canvas.musicOn) {
                g.drawString("Выкл", 0, GameCanvas.screenHeight - 22, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString("Вкл", 0, GameCanvas.screenHeight - 22, Graphics.LEFT | Graphics.TOP);
            }
        }
        /*
         * Диалоговое окно: подтверждение выхода или окно с картинкой.
         */
        if (dialogState > 0) {
            // Maps dialogState 1 and 2 to 0 and 1.
            int state = dialogState - 1;
            g.setColor(0x000000);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (state == 0) {
                g.setColor(0xffffff);
                //---- Exit popup
                if (IntroAnimation.cachedImage == null) {
                    IntroAnimation.cachedImage = Utils.loadImage("/last.png");
                }
                g.drawImage(IntroAnimation.cachedImage,
                        GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2
                        - IntroAnimation.cachedImage.getHeight() / 2,
                        Graphics.HCENTER | Graphics.TOP);
                //----
                g.drawString("Выйти?",
                        GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2 - 11, Graphics.TOP | Graphics.HCENTER);
                // The left label answers to fire or left soft, which close the dialog; the right
                // label answers to right soft, which ends the application.
                g.setColor(0xff0000);
                g.drawString("Нет", 0, GameCanvas.screenHeight - 22,
                        Graphics.LEFT | Graphics.TOP);
                g.setColor(0x00ff00);
                g.drawString("Да", GameCanvas.screenWidth - 20,
                        GameCanvas.screenHeight - 22, Graphics.LEFT |
                        Graphics.TOP);
            }
            if (state == 1) {
                // Needs dialogImage loaded; the labels sit at the bottom left and 40 px in from
                // the right edge.
                g.drawImage(dialogImage, GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2 - dialogImage.getHeight() / 2,
                        Graphics.HCENTER | Graphics.TOP);
                g.setColor(0x00ff00);
                g.drawString("Выбор", 0, GameCanvas.screenHeight - 22,
                        Graphics.LEFT | Graphics.TOP);
                g.setColor(0xff0000);
                g.drawString("Выход",
                        GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 22,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
