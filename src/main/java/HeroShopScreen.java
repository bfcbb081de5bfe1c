/*
 * Runs two screens on one centered panel: a shop where coins buy extra uses of items (mode 0), and
 * a hero screen (mode 1). The hero screen has four tabs: character info, skills, the item arsenal,
 * and a pause menu with help, music, main-menu and quit entries. The constructor loads only the
 * images for the mode it is given, so handleKeys and paint must be called with that same mode.
 * handleKeys reads the held-key flags on the shared GameCanvas, clears them, and moves the state,
 * tab, cursor and scroll fields. paint draws from those fields each frame, and it also advances
 * the scrolling description text and ends the no-money notice.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeroShopScreen {
   /**
    * Shared game object that supplies key flags, coins, item slots and counts, skills and screen
    * size, and takes the calls that change the app state.
    */
   private GameCanvas game = null;
   /**
    * Sprite sheets used by both modes. paint uses index 0 as the panel whose size centers the
    * layout, 4 as the row pointer and 3 as the digit strip passed to Utils.drawDigits.
    */
   private Image[] icons = null;
   /**
    * Loaded only in mode 0; stays null in mode 1.
    */
   private Image[] shopImages = null;
   /**
    * This array and the four below are loaded only in mode 1 and stay null in mode 0.
    */
   private Image[] normalImages = null;
   private Image[] characterImages = null;
   private Image[] itemImages = null;
   private Image[] summonImages = null;
   private Image[] archiveImages = null;
   /**
    * Current description, already wrapped by Utils.wrapText, which paint draws at 22 pixels per
    * line. It is set to null when a panel or dialog closes, so tabs that read its length directly
    * need it to have been set when the list was entered.
    */
   private String[] textLines = null;
   private String introText = "Новый герой по имени Тин-тин, встал из под волшебного карандаша художника. Если вам становится трудно, вы можете позвать его на  помощь.";
   /**
    * Indexed by the skill cursor, which ranges over game.skills, so it needs at least as many
    * entries as that array.
    */
   private String[] skillTexts = new String[]{
      "\"Спринт\"\nДважды нажмите на 4 или 6 для того, чтобы ускориться. Используйте, чтобы избегать атаки противника.",
      "\"Скольжение\"\nНажмите дважды 8, чтобы проскользить.",
      "\"Смелость\"\nНажмите 7, чтобы увеличить силу атаки.",
      "\"Удар\"\nПрыгните вверх и нажмите 8 чтобы сокрушить противника или трещины.",
      " \"Двойной прыжок\"\nВ воздухе нажмите дважды 1 или 2 или 3, чтобы прыгнуть два раза.",
      "Жизнь 100%"
   };
   /**
    * Indexed by item id. Both itemIndexes and the values stored in game.itemSlots select entries
    * here, so ids must stay below seven.
    */
   private String[] itemDescriptions = new String[]{
      "Можно нанести врагу большой урон.",
      "[Используйте ловушки.]",
      "Враг будет пригвожден к экрану.",
      "Разрезает врагов, большой урон.",
      "[Может управлять противником магической кистью.]",
      "Поражение врагов током на всем экране.",
      "Задавите врагов с помощью велосипеда."
   };
   /**
    * Help pages, chosen by subCursor in the help panel. The up/down wrap uses this array's length.
    */
   private String[] helpTexts = new String[]{
      "4/6: Перемещение \n2: Прыжок \n1/3: Высокий прыжок \n8: Спуститься по лестнице.",
      "5: Атака \n7: Включить смелость",
      "Когда у главного героя есть некоторый характер добродетели, вы можете использовать специальные действия, которые могут помочь в решении особых препятствий.",
      "Вам помогает художник! Нажмите 0, чтобы открыть арсенал, для выбора нажмите 5. Обратите внимание, что количество ограничено. Собирайте бонусы на уровнях!"
   };
   /**
    * These are values of the mode argument, not of the tab field, which runs 0 to 3.
    */
   static int TAB_SHOP = 0;
   static int TAB_HERO = 1;
   /**
    * State 0 has no name. In the shop it is plain browsing, and on the hero screen it is the tab
    * column. STATE_LIST is the buy prompt in the shop and the open tab content on the hero screen.
    */
   private static int STATE_LIST = 2;
   private static int STATE_PANEL = 3;
   private static int STATE_DIALOG = 4;
   private static int STATE_NO_MONEY = 5;
   private int state = 0;
   private int tab = 0;
   private int cursor = 0;
   private int scrollOffset = 0;
   private int subCursor = 0;
   private int textScroll = -30;
   /**
    * Set when the quit entry is chosen. While it is true, a full-screen confirmation covers the
    * menu and the next confirm quits.
    */
   private boolean confirmExit = false;
   /**
    * Parallel to prices: row n sells item id itemIndexes[n] for prices[n] coins. The length of 5
    * also bounds the shop cursor and the scroll range.
    */
   private int[] itemIndexes = new int[]{0, 2, 3, 5, 6};
   private int[] prices = new int[]{200, 300, 350, 400, 450};
   /**
    * Loaded by paint the first time the quit confirmation shows, and set back to null whenever a
    * menu entry is confirmed while the confirmation is closed.
    */
   private Image exitImage;

   /**
    * Loads the nine shared icons, then only the sheets for the given mode. A mode other than 0 or
    * 1 leaves every mode sheet null.
    */
   public HeroShopScreen(GameCanvas game, int mode) {
      this.game = game;
      this.icons = new Image[9];

      for (int i = 0; i < this.icons.length; i++) {
         this.icons[i] = Utils.loadImage("/ui/mu" + i + ".png");
      }

      if (mode == 0) {
         // itemIndexes[0] is 0, so this is the description the first shop row selects, and the
         // text area has content before any key is pressed.
         this.textLines = Utils.wrapText(this.itemDescriptions[0], 120);
         this.state = 0;
         this.cursor = 0;
         this.scrollOffset = 0;
         this.shopImages = new Image[4];
         this.shopImages[0] = Utils.loadImage("/ui/shop0.png");
         this.shopImages[1] = Utils.loadImage("/ui/renwu2.png");
         this.shopImages[2] = Utils.loadImage("/ui/zhaohuan0.png");
         this.shopImages[3] = Utils.loadImage("/ui/shop1.png");
      }

      if (mode == TAB_HERO) {
         this.normalImages = new Image[2];

         for (int i = 0; i < this.normalImages.length; i++) {
            this.normalImages[i] = Utils.loadImage("/ui/normal" + i + ".png");
         }

         this.characterImages = new Image[4];

         for (int i = 0; i < this.characterImages.length; i++) {
            this.characterImages[i] = Utils.loadImage("/ui/renwu" + i + ".png");
         }

         this.itemImages = new Image[1];

         for (int i = 0; i < this.itemImages.length; i++) {
            this.itemImages[i] = Utils.loadImage("/ui/renpin" + i + ".png");
         }

         this.summonImages = new Image[1];

         for (int i = 0; i < this.summonImages.length; i++) {
            this.summonImages[i] = Utils.loadImage("/ui/zhaohuan" + i + ".png");
         }

         this.archiveImages = new Image[5];

         for (int i = 0; i < this.archiveImages.length; i++) {
            this.archiveImages[i] = Utils.loadImage("/ui/dangan" + i + ".png");
         }

         this.tab = 0;
      }
   }

   /**
    * Each branch acts on one held flag: it calls clearKeyStates first and then changes fields. The
    * state tests are plain ifs rather than else-if chains, so a transition made in one block can
    * be followed by a later block in the same call.
    */
   public final void handleKeys(int mode) {
      if (mode == 0) {
         // In the shop, right soft from browsing hands command 11 to the game; from the buy prompt
         // it cancels back to browsing.
         if (this.game.rightSoftHeld) {
            this.game.clearKeyStates();
            if (this.state == 0) {
               this.game.setCommand(11);
            }

            if (this.state == STATE_LIST) {
               this.state = 0;
            }
         }

         // Confirm while browsing opens the buy prompt, and confirm on the prompt buys. With 250
         // coins on the second row (price 300), the check fails and the no-money notice starts,
         // with frameTick zeroed so paint can time it.
         if (this.game.leftSoftHeld || this.game.fireHeld) {
            this.game.clearKeyStates();
            if (this.state == STATE_LIST) {
               if (this.game.coins >= this.prices[this.cursor]) {
                  this.game.coins -= this.prices[this.cursor];

                  // Every slot whose stored id equals the bought item's id gets one more use.
                  for (int slot = 0; slot < this.game.itemSlots.length; slot++) {
                     if (this.itemIndexes[this.cursor] == this.game.itemSlots[slot]) {
                        this.game.itemCounts[slot]++;
                     }
                  }

                  this.state = 0;
                  // Returning skips the cursor keys for this call, after both a purchase and a
                  // failed one.
                  return;
               }

               this.state = STATE_NO_MONEY;
               this.game.frameTick = 0;
               return;
            } else if (this.state == 0) {
               this.state = STATE_LIST;
            }
         }

         // Cursor keys here are not gated by state. Down starts scrolling once the cursor passes
         // the third row. With five items, cursor 4 and offset 2 become cursor 5 and offset 3, and
         // both wrap to 0, which returns the list to the top.
         if (this.game.downHeld) {
            this.game.clearKeyStates();
            this.cursor++;
            if (this.cursor > 2) {
               this.scrollOffset++;
            }

            if (this.scrollOffset > this.itemIndexes.length - 1 - 2) {
               this.scrollOffset = 0;
            }

            if (this.cursor > this.itemIndexes.length - 1) {
               this.cursor = 0;
            }

            // The description follows the item id of the new row, and textScroll restarts so the
            // text scrolls in from below again.
            this.textLines = Utils.wrapText(this.itemDescriptions[this.itemIndexes[this.cursor]], 120);
            this.textScroll = -30;
         }

         // Up lowers the offset on every press while the offset is above zero. Wrapping from the
         // first row jumps to cursor 4 with offset 2, so rows 2 to 4 show and the last row is
         // selected.
         if (this.game.upHeld) {
            this.game.clearKeyStates();
            this.cursor--;
            if (this.scrollOffset > 0) {
               this.scrollOffset--;
            }

            if (this.cursor < 0) {
               this.cursor = this.itemIndexes.length - 1;
               this.scrollOffset = this.itemIndexes.length - 1 - 2;
            }

            this.textLines = Utils.wrapText(this.itemDescriptions[this.itemIndexes[this.cursor]], 120);
            this.textScroll = -30;
         }
      }

      if (mode == TAB_HERO) {
         // State 0 on the hero screen is the tab column. Up and down cycle tab through 0 to 3, and
         // confirm opens the tab's content with the cursor and scroll reset to 0.
         if (this.state == 0) {
            if (this.game.rightSoftHeld) {
               this.game.clearKeyStates();
               this.game.setCommand(11);
            }

            if (this.game.leftSoftHeld || this.game.fireHeld) {
               this.game.clearKeyStates();
               this.state = STATE_LIST;
               this.cursor = 0;
               this.scrollOffset = 0;
               // Each tab loads the text for cursor 0: the intro, the first skill, or the item in
               // slot 0. Tab 3 loads nothing because its menu draws no description.
               if (this.tab == 0) {
                  this.textLines = Utils.wrapText(this.introText, 120);
               }

               if (this.tab == 1) {
                  this.textLines = Utils.wrapText(this.skillTexts[0], 120);
               }

               if (this.tab == 2) {
                  this.textLines = Utils.wrapText(this.itemDescriptions[this.game.itemSlots[0]], 120);
               }
            }

            if (this.game.downHeld) {
               this.game.clearKeyStates();
               this.tab++;
               if (this.tab > 3) {
                  this.tab = 0;
               }

               this.textScroll = -30;
            }

            if (this.game.upHeld) {
               this.game.clearKeyStates();
               this.tab--;
               if (this.tab < 0) {
                  this.tab = 3;
               }

               this.textScroll = -30;
            }
         }

         // Closing a help page returns to the help list in the panel.
         if (this.state == STATE_DIALOG && this.game.rightSoftHeld) {
            this.game.clearKeyStates();
            this.textLines = null;
            this.state = STATE_PANEL;
         }

         // STATE_PANEL serves three menu entries, told apart by cursor, which still holds the menu
         // row that opened the panel: 1 is the help list, 2 the music toggle, 3 the main-menu
         // prompt. Right soft returns to the menu.
         if (this.state == STATE_PANEL) {
            if (this.game.rightSoftHeld) {
               this.game.clearKeyStates();
               this.textLines = null;
               this.state = STATE_LIST;
               this.confirmExit = false;
            }

            if (this.game.leftSoftHeld || this.game.fireHeld) {
               this.game.clearKeyStates();
               // Confirm on a help row opens that page, wrapped at 150 pixels rather than the 120
               // used elsewhere.
               if (this.cursor == 1) {
                  this.state = STATE_DIALOG;
                  this.textLines = null;
                  this.textLines = Utils.wrapText(this.helpTexts[this.subCursor], 150);
                  this.textScroll = -30;
               }

               // subCursor 0 turns music on and 1 turns it off. playMusic is called in both cases,
               // and then the menu is shown again.
               if (this.cursor == 2) {
                  if (this.subCursor == 0) {
                     this.game.musicOn = true;
                  }

                  if (this.subCursor == 1) {
                     this.game.musicOn = false;
                  }

                  this.game.playMusic(1);
                  this.textLines = null;
                  this.state = STATE_LIST;
                  this.confirmExit = false;
                  System.out.println("Музыка");
               }

               // Progress is saved before a new GameScreen is stored as menuScreen and the game
               // switches to state 2.
               if (this.cursor == 3) {
                  this.textLines = null;
                  this.state = STATE_LIST;
                  this.confirmExit = false;
                  System.out.println("В меню");
                  this.game.saveProgress();
                  this.game.menuScreen = new GameScreen(this.game);
                  this.game.setState(2);
               }
            }

            // Help rows cycle with up/down over every help text. The music choice cycles with
            // left/right between its two buttons, 0 and 1, which are the only indexes in paint's
            // button array.
            if (this.cursor == 1) {
               if (this.game.downHeld) {
                  this.game.clearKeyStates();
                  this.subCursor++;
                  if (this.subCursor > this.helpTexts.length - 1) {
                     this.subCursor = 0;
                  }
               }

               if (this.game.upHeld) {
                  this.game.clearKeyStates();
                  this.subCursor--;
                  if (this.subCursor < 0) {
                     this.subCursor = this.helpTexts.length - 1;
                  }
               }
            }

            if (this.cursor == 2) {
               if (this.game.leftHeld) {
                  this.game.clearKeyStates();
                  this.subCursor--;
                  if (this.subCursor < 0) {
                     this.subCursor = 1;
                  }
               }

               if (this.game.rightHeld) {
                  this.game.clearKeyStates();
                  this.subCursor++;
                  if (this.subCursor > 1) {
                     this.subCursor = 0;
                  }
               }
            }
         }

         // Right soft first cancels a pending quit confirmation. If no confirmation is open, it
         // returns to the tab column and drops the text.
         if (this.state == STATE_LIST) {
            if (this.game.rightSoftHeld) {
               this.game.clearKeyStates();
               if (!this.confirmExit) {
                  this.state = 0;
                  this.textLines = null;
               } else {
                  this.confirmExit = false;
               }
            }

            if (this.game.leftSoftHeld || this.game.fireHeld) {
               this.game.clearKeyStates();
               // Only the pause menu tab reacts to confirm. Entry 0 sends command 11 to the game,
               // entries 1 to 3 open the panel with its sub-selection at 0, and entry 4 asks for
               // quit confirmation.
               if (this.tab == 3) {
                  if (!this.confirmExit) {
                     if (this.cursor == 0) {
                        this.game.setCommand(11);
                     }

                     if (this.cursor == 1) {
                        this.state = STATE_PANEL;
                        this.subCursor = 0;
                     }

                     if (this.cursor == 2) {
                        this.state = STATE_PANEL;
                        this.subCursor = 0;
                     }

                     if (this.cursor == 3) {
                        this.state = STATE_PANEL;
                        this.subCursor = 0;
                     }

                     if (this.cursor == 4) {
                        this.confirmExit = true;
                     }

                     this.exitImage = null;
                  }
                  else {
                     // Confirm while the quit prompt is open sets the quit flag and calls
                     // destroyApp(false) on the game's app. Any exception from that call is
                     // swallowed.
                     this.game.quitRequested = true;

                     try {
                        this.game.app.destroyApp(false);
                     } catch (Exception ignored) {
                     }
                  }
               }
            }

            // Skills form a two-column grid with index = row * 2 + column, so up/down move by 2
            // and left/right by 1. Wrapping lands on 0 or the last index and does not keep the
            // column: with six skills, up from 0 gives -2 and then 5.
            if (this.tab == 1) {
               if (this.game.downHeld) {
                  this.game.clearKeyStates();
                  this.cursor += 2;
                  if (this.cursor > this.game.skills.length - 1) {
                     this.cursor = 0;
                  }

                  this.textLines = Utils.wrapText(this.skillTexts[this.cursor], 120);
                  this.textScroll = -30;
               }

               if (this.game.upHeld) {
                  this.game.clearKeyStates();
                  this.cursor -= 2;
                  if (this.cursor < 0) {
                     this.cursor = this.game.skills.length - 1;
                  }

                  this.textLines = Utils.wrapText(this.skillTexts[this.cursor], 120);
                  this.textScroll = -30;
               }

               if (this.game.leftHeld) {
                  this.game.clearKeyStates();
                  this.cursor--;
                  if (this.cursor < 0) {
                     this.cursor = this.game.skills.length - 1;
                  }

                  this.textLines = Utils.wrapText(this.skillTexts[this.cursor], 120);
                  this.textScroll = -30;
               }

               if (this.game.rightHeld) {
                  this.game.clearKeyStates();
                  this.cursor++;
                  if (this.cursor > this.game.skills.length - 1) {
                     this.cursor = 0;
                  }

                  this.textLines = Utils.wrapText(this.skillTexts[this.cursor], 120);
                  this.textScroll = -30;
               }
            }

            // Arsenal list of five slots with three visible rows. It follows the shop list's
            // cursor and offset rules, with the bounds fixed at 4 and 2, so game.itemSlots must
            // hold at least five entries. The description follows the id stored in the selected
            // slot.
            if (this.tab == 2) {
               if (this.game.downHeld) {
                  this.game.clearKeyStates();
                  this.cursor++;
                  if (this.cursor > 2) {
                     this.scrollOffset++;
                  }

                  if (this.scrollOffset > 2) {
                     this.scrollOffset = 0;
                  }

                  if (this.cursor > 4) {
                     this.cursor = 0;
                  }

                  this.textLines = Utils.wrapText(this.itemDescriptions[this.game.itemSlots[this.cursor]], 120);
                  this.textScroll = -30;
               }

               if (this.game.upHeld) {
                  this.game.clearKeyStates();
                  this.cursor--;
                  if (this.scrollOffset > 0) {
                     this.scrollOffset--;
                  }

                  if (this.cursor < 0) {
                     this.cursor = 4;
                     this.scrollOffset = 2;
                  }

                  this.textLines = Utils.wrapText(this.itemDescriptions[this.game.itemSlots[this.cursor]], 120);
                  this.textScroll = -30;
               }
            }

            // Pause menu entries 0 to 4 wrap at both ends.
            if (this.tab == 3) {
               if (this.game.downHeld) {
                  this.game.clearKeyStates();
                  this.cursor++;
                  if (this.cursor > 4) {
                     this.cursor = 0;
                  }
               }

               if (this.game.upHeld) {
                  this.game.clearKeyStates();
                  this.cursor--;
                  if (this.cursor < 0) {
                     this.cursor = 4;
                  }
               }
            }
         }
      }
   }

   /**
    * Draws one 22 by 25 cell of the icons[6] sheet by clipping to the cell and offsetting the
    * whole sheet. frame picks the column, and the disabled look is the second row: frame 1
    * disabled draws the sheet at (x - 22, y - 25).
    */
   private void drawArrow(Graphics g, int x, int y, int frame, boolean enabled) {
      g.setClip(x, y, 22, 25);
      if (enabled) {
         g.drawImage(this.icons[6], x - frame * 22, y, 0);
      } else {
         g.drawImage(this.icons[6], x - frame * 22, y - 25, 0);
      }

      Utils.resetClip(g);
   }

   /**
    * Draws the icons[1] plate, then over it one 27 by 14 cell of icons[2], placed 9 pixels right
    * and 3 down. Frame 0 shows the first column and frame 1 the second; any other frame shows only
    * the plate.
    */
   private void drawBadge(Graphics g, int x, int y, int frame) {
      g.drawImage(this.icons[1], x, y, 0);
      if (frame == 0) {
         g.setClip(x + 9, y + 3, 27, 14);
         g.drawImage(this.icons[2], x + 9, y + 3, 0);
         Utils.resetClip(g);
      }

      if (frame == 1) {
         g.setClip(x + 9, y + 3, 27, 14);
         g.drawImage(this.icons[2], x + 9 - 27, y + 3, 0);
         Utils.resetClip(g);
      }
   }

   /**
    * Uses 17 by 35 cells of normalImages[0]. frame selects the row; selected uses the first
    * column, while unselected shifts the sheet left to show the second.
    */
   private void drawSlotMarker(Graphics g, int x, int y, int frame, boolean selected) {
      g.setClip(x, y, 17, 35);
      if (selected) {
         g.drawImage(this.normalImages[0], x, y - frame * 35, 0);
      } else {
         g.drawImage(this.normalImages[0], x - 17, y - frame * 35, 0);
      }

      Utils.resetClip(g);
   }

   /**
    * Uses 28 by 14 cells of itemImages[0]. frame selects the column, and the selected look is the
    * second row.
    */
   private void drawItemMarker(Graphics g, int x, int y, int frame, boolean selected) {
      g.setClip(x, y, 28, 14);
      if (selected) {
         g.drawImage(this.itemImages[0], x - frame * 28, y - 14, 0);
      } else {
         g.drawImage(this.itemImages[0], x - frame * 28, y, 0);
      }

      Utils.resetClip(g);
   }

   /**
    * Same layout as drawItemMarker, with 27-pixel columns taken from archiveImages[3].
    */
   private void drawArchiveMarker(Graphics g, int x, int y, int frame, boolean selected) {
      g.setClip(x, y, 27, 14);
      if (selected) {
         g.drawImage(this.archiveImages[3], x - frame * 27, y - 14, 0);
      } else {
         g.drawImage(this.archiveImages[3], x - frame * 27, y, 0);
      }

      Utils.resetClip(g);
   }

   /**
    * Generic 42 by 14 cell picker: frame is the row, and selected picks column 0 over column 1.
    * For example, frame 3 unselected draws the sheet at (x - 42, y - 42).
    */
   private static void drawCardSlot(Graphics g, Image image, int x, int y, int frame, boolean selected) {
      g.setClip(x, y, 42, 14);
      if (selected) {
         g.drawImage(image, x, y - frame * 14, 0);
      } else {
         g.drawImage(image, x - 42, y - frame * 14, 0);
      }

      Utils.resetClip(g);
   }

   /**
    * Same as drawCardSlot, but with 56-pixel columns.
    */
   private static void drawWideCardSlot(Graphics g, Image image, int x, int y, int frame, boolean selected) {
      g.setClip(x, y, 56, 14);
      if (selected) {
         g.drawImage(image, x, y - frame * 14, 0);
      } else {
         g.drawImage(image, x - 56, y - frame * 14, 0);
      }

      Utils.resetClip(g);
   }

   /**
    * Centers the icons[0] panel on screen, then draws the mode's layout over it. paint also
    * changes state: it advances textScroll each frame and ends the no-money notice, so text speed
    * and notice length are counted in paint calls.
    */
   public final void paint(Graphics g, int mode) {
      int left = (this.game.screenWidth - this.icons[0].getWidth()) / 2;
      int top = (this.game.screenHeight - this.icons[0].getHeight()) / 2;
      this.game.drawBackground(g, 0, 0, 0, this.game.screenWidth, this.game.screenHeight);
      g.drawImage(this.icons[0], left, top, 0);
      if (mode == 0) {
         this.drawBadge(g, left + 13, top + 220, 0);
         this.drawBadge(g, left + 128, top + 220, 1);
         // The header sheet holds two 14-pixel rows. The first row is shown at left+45, and the
         // second, shifted up 14 pixels, at left+115.
         g.setClip(left + 45, top + 25, this.shopImages[0].getWidth(), 14);
         g.drawImage(this.shopImages[0], left + 45, top + 25, 0);
         Utils.resetClip(g);
         g.setClip(left + 115, top + 25, this.shopImages[0].getWidth(), 14);
         g.drawImage(this.shopImages[0], left + 115, top + 25 - 14, 0);
         Utils.resetClip(g);
         this.game.drawCoinCounter(g, left + 13 + 57, top + 225);

         // Draws three rows, from scrollOffset to scrollOffset+2, 30 pixels apart. scrollOffset
         // tops out at 2, so the last row read is index 4. Each card uses the row's item id as the
         // frame row of shopImages[2], and its price comes from the same row of prices.
         for (int row = this.scrollOffset; row < 3 + this.scrollOffset; row++) {
            g.drawImage(this.icons[8], left + 30, top + 40 + (row - this.scrollOffset) * 30 + 4, 0);
            drawCardSlot(
               g,
               this.shopImages[2],
               left + 30 + 18,
               top + 40 + (row - this.scrollOffset) * 30 + 4 + 2,
               this.itemIndexes[row],
               this.cursor == row
            );
            g.drawImage(this.icons[1], left + 30 + 77, top + 40 + (row - this.scrollOffset) * 30 + 4, 0);
            Utils.drawDigits(g, "" + this.prices[row], this.icons[3], left + 30 + 77 + 15, top + 40 + (row - this.scrollOffset) * 30 + 4 + 5);
         }

         // The pointer sits at the cursor's position within the visible window. The key handling
         // keeps cursor between scrollOffset and scrollOffset+2.
         g.drawImage(this.icons[4], left + 30 - 20, top + 40 + 5 + (this.cursor - this.scrollOffset) * 30, 0);
         // The arrows dim at the ends: the first is enabled once the list has scrolled, and the
         // second until the last item is selected.
         this.drawArrow(g, left + 160, top + 40 + 4, 0, this.scrollOffset != 0);
         this.drawArrow(g, left + 160, top + 40 + 90 - 25, 1, this.cursor != this.itemIndexes.length - 1);
         g.drawImage(this.shopImages[1], left + 20, top + 125 + 10, 0);
         g.setColor(0);
         g.drawString("Товар", left + 97, top + 130 + 10, Graphics.HCENTER | Graphics.TOP);
         g.drawLine(left + 45, top + 152 + 10, left + 153, top + 152 + 10);
         // The description window is 133 by 44 pixels, which fits two 22-pixel lines; longer text
         // scrolls through it.
         g.setClip(left + 31, top + 157 + 10, 133, 44);

         for (int line = 0; line < this.textLines.length; line++) {
            g.drawString(this.textLines[line], left + 35, top + 160 + 10 + line * 22 - this.textScroll, 0);
         }

         // Text scrolls only while browsing, one pixel per paint, and restarts at -30 once past
         // its full height. Two lines restart when textScroll passes 44, which is 75 frames after
         // a reset.
         if (this.state == 0) {
            this.textScroll++;
            if (this.textScroll > this.textLines.length * 22) {
               this.textScroll = -30;
            }
         }

         // The buy prompt is drawn after the list so it covers it, with the background drawn
         // before the box.
         if (this.state == STATE_LIST) {
            Utils.resetClip(g);
            this.game.drawBackground(g, 0, 0, 0, this.game.screenWidth, this.game.screenHeight);
            this.game.drawBackground(g, 0, 0, 0, this.game.screenWidth, this.game.screenHeight);
            g.drawImage(this.shopImages[3], this.game.screenWidth / 2, this.game.screenHeight / 2 - 29, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0);
            g.drawString("Купить?", this.game.screenWidth / 2, this.game.screenHeight / 2 - 29 + 10, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Да", this.game.screenWidth / 2 - 70, this.game.screenHeight / 2 - 29 + 10 + 22, 0);
            g.drawString("Нет", this.game.screenWidth / 2 + 50, this.game.screenHeight / 2 - 29 + 10 + 22, 0);
         }

         if (this.state == STATE_NO_MONEY) {
            Utils.resetClip(g);
            this.game.drawBackground(g, 0, 0, 0, this.game.screenWidth, this.game.screenHeight);
            this.game.drawBackground(g, 0, 0, 0, this.game.screenWidth, this.game.screenHeight);
            g.drawImage(this.shopImages[3], this.game.screenWidth / 2, this.game.screenHeight / 2 - 29, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0);
            g.drawString("Не хватает денег!", this.game.screenWidth / 2, this.game.screenHeight / 2 - 29 + 10, Graphics.HCENTER | Graphics.TOP);
            // Once frameTick, zeroed when the shortfall was found, passes 20, the notice gives way
            // to the buy prompt again rather than to browsing.
            if (this.game.frameTick > 20) {
               this.state = STATE_LIST;
            }
         }
      }

      // Draws four tab markers 54 pixels apart. Each uses its tab index as the marker row and is
      // highlighted when it is the current tab.
      if (mode == TAB_HERO) {
         g.drawImage(this.normalImages[1], left + 190, top + 20, 0);
         this.drawSlotMarker(g, left + 190 + 3, top + 20 + 3, 0, this.tab == 0);
         g.drawImage(this.normalImages[1], left + 190, top + 20 + 54, 0);
         this.drawSlotMarker(g, left + 190 + 3, top + 20 + 54 + 3, 1, this.tab == 1);
         g.drawImage(this.normalImages[1], left + 190, top + 20 + 108, 0);
         this.drawSlotMarker(g, left + 190 + 3, top + 20 + 108 + 3, 2, this.tab == 2);
         g.drawImage(this.normalImages[1], left + 190, top + 20 + 162, 0);
         this.drawSlotMarker(g, left + 190 + 3, top + 20 + 162 + 3, 3, this.tab == 3);
         // The tab column draws the icons[5] overlay and both badges; inner screens draw only the
         // badges they use.
         if (this.state == 0) {
            g.drawImage(this.icons[5], left, top, 0);
            this.drawBadge(g, left + 13, top + 220, 0);
            this.drawBadge(g, left + 128, top + 220, 1);
         }

         // Help page lines are drawn at 22-pixel spacing, with no clip and no scrolling.
         if (this.state == STATE_DIALOG) {
            this.drawBadge(g, left + 128, top + 220, 1);
            if (this.textLines != null) {
               g.setColor(0);

               for (int line = 0; line < this.textLines.length; line++) {
                  g.drawString(this.textLines[line], left + 20, top + 30 + line * 22, 0);
               }
            }
         }

         // Panel contents follow the menu entry held in cursor.
         if (this.state == STATE_PANEL) {
            if (this.cursor == 1) {
               this.drawBadge(g, left + 13, top + 220, 0);
               this.drawBadge(g, left + 128, top + 220, 1);
               g.drawImage(this.icons[8], left + 60, top + 40, 0);
               g.drawImage(this.icons[8], left + 60, top + 40 + 30, 0);
               g.drawImage(this.icons[8], left + 60, top + 40 + 60, 0);
               g.drawImage(this.icons[8], left + 60, top + 40 + 90, 0);
               // The pointer steps 30 pixels per help row. The four rows show frames 0, 1, 2 and 4
               // of archiveImages[2].
               g.drawImage(this.icons[4], left + 60 - 12 - 20, top + 40 + this.subCursor * 30, 0);
               drawWideCardSlot(g, this.archiveImages[2], left + 60 + 9, top + 40 + 3, 0, this.subCursor == 0);
               drawWideCardSlot(g, this.archiveImages[2], left + 60 + 9, top + 40 + 3 + 30, 1, this.subCursor == 1);
               drawWideCardSlot(g, this.archiveImages[2], left + 60 + 9, top + 40 + 3 + 60, 2, this.subCursor == 2);
               drawWideCardSlot(g, this.archiveImages[2], left + 60 + 9, top + 40 + 3 + 90, 4, this.subCursor == 3);
            }

            if (this.cursor == 2) {
               this.drawBadge(g, left + 13, top + 220, 0);
               this.drawBadge(g, left + 128, top + 220, 1);
               g.drawImage(this.icons[8], left + 60, top + 40 + 30, 0);
               g.drawImage(this.archiveImages[4], left + 60 + 9, top + 40 + 30 + 3, 0);
               // Button positions are indexed by subCursor, which the left/right handling keeps at
               // 0 or 1.
               int[] buttonX = new int[]{left + 30, left + 110};
               g.drawImage(this.icons[1], buttonX[0], top + 120, 0);
               g.drawImage(this.icons[1], buttonX[1], top + 120, 0);
               g.drawImage(this.icons[4], buttonX[this.subCursor] - 20, top + 120, 0);
               this.drawArchiveMarker(g, buttonX[0] + 9, top + 120 + 3, 0, this.subCursor == 0);
               this.drawArchiveMarker(g, buttonX[1] + 9, top + 120 + 3, 1, this.subCursor == 1);
            }

            // setColor takes 0xRRGGBB, so -1 is white, 16711680 red and 65280 green. The yes and
            // no labels sit at the bottom left and bottom right.
            if (this.cursor == 3) {
               Utils.resetClip(g);
               g.setColor(0);
               g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
               g.setColor(-1);
               g.drawString("Перейти в главное меню?", this.game.screenWidth / 2, this.game.screenHeight / 2 - 29 + 10, Graphics.HCENTER | Graphics.TOP);
               g.setColor(16711680);
               g.drawString("Да", 0, this.game.screenHeight - 22, 0);
               g.setColor(65280);
               g.drawString("Нет", this.game.screenWidth - 20, this.game.screenHeight - 22, 0);
            }
         }

         // Draws the open tab's content with only the second badge; the pause menu tab adds the
         // first.
         if (this.state == STATE_LIST) {
            this.drawBadge(g, left + 128, top + 220, 1);
            if (this.tab == 0) {
               g.drawImage(this.characterImages[0], left + 20, top + 33, 0);
               g.drawImage(this.characterImages[1], left + 20 + 6, top + 33 + 9, 0);
               g.drawImage(this.characterImages[2], left + 20, top + 125, 0);
               g.setColor(0);
               g.drawString("Тин-тин", left + 92, top + 35, 0);
               g.drawImage(this.characterImages[3], left + 92, top + 60, 0);
               g.drawImage(this.icons[7], left + 92 + 24, top + 60 + 3, 0);
               Utils.drawDigits(g, "" + this.game.player.health, this.icons[3], left + 92 + 30, top + 60 + 3);
               this.game.drawPlayerStats(g, left + 92, top + 80);
               this.game.drawPowerBar(g, left + 92, top + 80 + 18);
               g.setColor(0);
               g.drawString("Описание", left + 97, top + 130, Graphics.HCENTER | Graphics.TOP);
               g.drawLine(left + 45, top + 152, left + 153, top + 152);
               g.setClip(left + 31, top + 157, 133, 44);
               // The scroll advances only while text is present.
               if (this.textLines != null) {
                  for (int line = 0; line < this.textLines.length; line++) {
                     g.drawString(this.textLines[line], left + 35, top + 160 + line * 22 - this.textScroll, 0);
                  }

                  this.textScroll++;
                  if (this.textScroll > this.textLines.length * 22) {
                     this.textScroll = -30;
                  }
               }
            }

            if (this.tab == 1) {
               g.drawImage(this.characterImages[2], left + 20, top + 125, 0);
               int[] columns = new int[]{30, 110};
               int[] rows = new int[]{30, 60, 90};

               // Skill i sits at column i % 2 and row i / 2. rows has three entries, so the grid
               // has room for six skills. Owned skills show marker frame i, and the others a
               // struck line.
               for (int skill = 0; skill < this.game.skills.length; skill++) {
                  g.drawImage(this.icons[1], left + columns[skill % 2], top + rows[skill / 2], 0);
                  if (this.game.skills[skill]) {
                     this.drawItemMarker(g, left + columns[skill % 2] + 9, top + rows[skill / 2] + 2, skill, false);
                  } else {
                     g.setColor(0);
                     g.drawLine(left + columns[skill % 2] + 5, top + rows[skill / 2] + 9, left + columns[skill % 2] + 40, top + rows[skill / 2] + 9);
                  }
               }

               // The selected skill is redrawn highlighted, and its description shown, only when
               // it is owned; the scroll keeps running either way.
               if (this.game.skills[this.cursor]) {
                  this.drawItemMarker(g, left + columns[this.cursor % 2] + 9, top + rows[this.cursor / 2] + 2, this.cursor, true);
               }

               g.drawImage(this.icons[4], left + columns[this.cursor % 2] - 21, top + rows[this.cursor / 2] + 2, 0);
               g.setColor(0);
               g.drawString("Навык", left + 97, top + 130, Graphics.HCENTER | Graphics.TOP);
               g.drawLine(left + 45, top + 152, left + 153, top + 152);
               g.setClip(left + 31, top + 157, 133, 44);
               if (this.game.skills[this.cursor]) {
                  for (int line = 0; line < this.textLines.length; line++) {
                     g.drawString(this.textLines[line], left + 35, top + 160 + line * 22 - this.textScroll, 0);
                  }
               }

               this.textScroll++;
               if (this.textScroll > this.textLines.length * 22) {
                  this.textScroll = -30;
               }
            }

            if (this.tab == 2) {
               // Uses the shop's three-row window, with rows 35 pixels apart. Each row shows the
               // slot's item sprite via handSkillSprite, its remaining count, and a card whose
               // frame row is the item id.
               for (int row = this.scrollOffset; row < 3 + this.scrollOffset; row++) {
                  g.drawImage(this.icons[8], left + 30 + 20, top + 30 + (row - this.scrollOffset) * 35 + 4, 0);
                  this.game.handSkillSprite.drawSkill(this.game.itemSlots[row], g, left + 30, top + 30 + (row - this.scrollOffset) * 35);
                  g.drawImage(this.icons[7], left + 30 + 20 + 78, top + 30 + (row - this.scrollOffset) * 35 + 4 + 10, 0);
                  Utils.drawDigits(
                     g,
                     "" + this.game.itemCounts[row],
                     this.icons[3],
                     left + 30 + 20 + 78 + 7,
                     top + 30 + (row - this.scrollOffset) * 35 + 4 + 10
                  );
                  drawCardSlot(
                     g,
                     this.summonImages[0],
                     left + 30 + 20 + 18,
                     top + 30 + (row - this.scrollOffset) * 35 + 4 + 2,
                     this.game.itemSlots[row],
                     this.cursor == row
                  );
               }

               g.drawImage(this.icons[4], left + 30 - 20, top + 35 + (this.cursor - this.scrollOffset) * 35, 0);
               this.drawArrow(g, left + 155, top + 30, 0, this.scrollOffset != 0);
               // The second arrow stays enabled until slot 4, the last slot, is selected.
               this.drawArrow(g, left + 155, top + 30 + 105 - 25, 1, this.cursor != 4);
               g.drawImage(this.characterImages[2], left + 20, top + 125 + 10, 0);
               g.setColor(0);
               g.drawString("Арсенал", left + 97, top + 130 + 10, Graphics.HCENTER | Graphics.TOP);
               g.drawLine(left + 45, top + 152 + 10, left + 153, top + 152 + 10);
               g.setClip(left + 31, top + 157 + 10, 133, 44);

               for (int line = 0; line < this.textLines.length; line++) {
                  g.drawString(this.textLines[line], left + 35, top + 160 + 10 + line * 22 - this.textScroll, 0);
               }

               this.textScroll++;
               if (this.textScroll > this.textLines.length * 22) {
                  this.textScroll = -30;
               }
            }

            if (this.tab == 3) {
               this.drawBadge(g, left + 13, top + 220, 0);
               // The pointer steps 35 pixels per menu entry, matching the spacing of the five
               // labels.
               g.drawImage(this.icons[4], left + 60 - 12 - 20, top + 40 + this.cursor * 35, 0);
               g.setColor(0);
               g.drawString("Продолжить", left + 60 + 2, top + 40 + 3, 0);
               g.drawString("Помощь", left + 60 + 2, top + 40 + 3 + 35, 0);
               g.drawString("Музыка", left + 60 + 2, top + 40 + 3 + 70, 0);
               g.drawString("В главное меню", left + 60 + 2, top + 40 + 3 + 105, 0);
               g.drawString("Выйти из игры", left + 60 + 2, top + 40 + 3 + 140, 0);
               // The quit prompt blacks out the whole screen. /last.png is loaded on first need,
               // kept until the menu drops it, and drawn centered vertically.
               if (this.confirmExit) {
                  Utils.resetClip(g);
                  g.setColor(0);
                  g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                  if (this.exitImage == null) {
                     this.exitImage = Utils.loadImage("/last.png");
                  }

                  g.drawImage(this.exitImage, this.game.screenWidth / 2, this.game.screenHeight / 2 - this.exitImage.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                  g.setColor(-1);
                  g.drawString("Выйти из игры?", this.game.screenWidth / 2, this.game.screenHeight / 2 - 29 + 10, Graphics.HCENTER | Graphics.TOP);
                  g.setColor(16711680);
                  g.drawString("Да", 0, this.game.screenHeight - 22, 0);
                  g.setColor(65280);
                  g.drawString("Нет", this.game.screenWidth - 20, this.game.screenHeight - 22, 0);
               }
            }
         }
      }
   }
}
