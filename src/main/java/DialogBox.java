/*
 * Shows a two-line character dialog whose text appears a character at a time. open loads a
 * portrait by speaker id and the wrapped text of one entry from a .say resource, resets progress,
 * pauses the game and sets command 10. update is called once per frame: it reveals one character
 * per call, and on fire or the left soft key it either finishes the reveal or moves two lines on.
 * render draws the frame, portrait, name and the visible pair of lines. After the last pair is
 * confirmed, update resets its state and sets command 11.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {		
    GameCanvas game = null;
    /**
     * Revealed character counts: index 0 is for lines[lineIndex] and index 1 for lines[lineIndex +
     * 1]; the second only grows once the first is complete.
     */
    int[] textProgress = null;
    /**
     * Index of the top line on screen; it moves in steps of two, so lines are shown in pairs 0 and
     * 1, then 2 and 3, and so on.
     */
    public int lineIndex;
    public String[] lines = null;
    /**
     * The diaId passed to open; it picks the portrait, the side it is drawn on, the frame colour
     * and the speaker name.
     */
    private int headType = 0;
    Image headImage = null;
    /**
     * Indexed by headType, so it covers ids 0 to 4; ids 100 and 101 use a fixed label in render
     * instead.
     */
    private final String[] speakerNames = { "Тин-тин", "Повар", "Джессика", "Фантазия", "Яо" };

    public DialogBox(GameCanvas owner) {
        game = owner;
    }

    public final void open(int diaId, int lineId) {
        // open itself sets command 10, so a repeated open while that command is still current is
        // ignored and the running dialog keeps its text and progress.
        if (GameCanvas.currentCommand == 10) return;
        
        textProgress = new int[2];
        textProgress[0] = 0;
        textProgress[1] = 0;
        lines = null;
        headType = diaId;
        
        // Id 0 gets a portrait drawn on the left and ids 1 to 4 one drawn on the right (see
        // render); any other id has no portrait.
        if (headType == 0) {				
            headImage = Utils.loadImage("/ui/renwu1.png");
        } else if (headType == 1) {
            headImage = Utils.loadImage("/say/head0.png");
        } else if (headType == 2) {
            headImage = Utils.loadImage("/say/head1.png");
        } else if (headType == 3) {
            headImage = Utils.loadImage("/say/head2.png");
        } else if (headType == 4) {
            headImage = Utils.loadImage("/say/head3.png");
        } else {
            headImage = null;
        }
        
        // Text comes from the resource /say/<diaId>.say, entry lineId, split by Utils.wrapText
        // with limit 160 into the lines that are shown two at a time.
        lines = Utils.wrapText(Utils.loadString("/say/" + diaId + ".say", lineId), 160);
        GameCanvas.frameTick = 0;
        lineIndex = 0;
        // Stays true only until the next render call clears it.
        GameCanvas.paused = true;
        game.setCommand(10);
    }

    public final void update() {
        try {
            // Обновляем прогресс текста
            if (textProgress[0] < lines[lineIndex].length()) {
                // One more character per call; at the end the count is clamped to the line length,
                // and only then does the second line start to reveal.
                textProgress[0]++;
            } else {
                textProgress[0] = lines[lineIndex].length();
                
                if ((lines.length > lineIndex + 1) && 
                    (textProgress[0] == lines[lineIndex].length())) {
                    
                    // The second counter is used only when a line exists at lineIndex + 1.
                    if (textProgress[1] < lines[lineIndex + 1].length()) {
                        textProgress[1]++;
                    } else {
                        textProgress[1] = lines[lineIndex + 1].length();
                    }
                }
            }
            
            // Обработка конца диалога
            if (lineIndex + 1 >= lines.length - 1) {
                // Проверяем ввод для продолжения
                if (!GameCanvas.fireHeld && !GameCanvas.leftSoftHeld) return;
                // Clearing key states makes one press act once instead of on every frame it is
                // held. This branch handles the final page: with 4 lines, lineIndex 2 gives 3 >=
                // 3; with 5 lines, lineIndex 2 gives 3 >= 4, which is false, and lineIndex 4 gives
                // 5 >= 4.
                GameCanvas.clearKeyStates();
                
                // Если текст полностью прочитан
                if ((textProgress[0] >= lines[lineIndex].length()) && 
                    (lines.length <= lineIndex + 1 || 
                     textProgress[1] >= lines[lineIndex + 1].length())) {
                    
                    // Сбрасываем состояние
                    GameCanvas.frameTick = 0;
                    // A press after the final page is fully shown closes the dialog: progress and
                    // portrait are dropped, the HUD counter rises when countDialogs is set, and
                    // command 11 is issued.
                    lineIndex = 0;
                    textProgress[0] = 0;
                    textProgress[1] = 0;
                    headImage = null;
                    if (game.hud.countDialogs) game.hud.dialogCount++;
                    game.setCommand(11);
                } 
                // Иначе ускоряем текст
                else {
                    // A press while text is still appearing only completes it, so a second press
                    // is needed to close. When a single last line remains there is no second
                    // counter to fill.
                    textProgress[0] = lines[lineIndex].length();
                    if (lines.length <= lineIndex + 1) return;
                    textProgress[1] = lines[lineIndex + 1].length();
                }
            } 
            // Для промежуточных строк
            else {
                // Проверяем ввод для продолжения
                if (!GameCanvas.fireHeld && !GameCanvas.leftSoftHeld) return;
                GameCanvas.clearKeyStates();
                
                // Если текущие строки прочитаны
                if ((textProgress[0] >= lines[lineIndex].length()) && 
                    (lines.length <= lineIndex + 1 || 
                     textProgress[1] >= lines[lineIndex + 1].length())) {
                    
                    // Переходим к следующим 2 строкам
                    lineIndex += 2;
                    // lineIndex has already moved two ahead, so both counters restart for the new
                    // pair.
                    textProgress[0] = 0;
                    textProgress[1] = 0;
                } 
                // Иначе ускоряем текущие строки
                else {
                    textProgress[0] = lines[lineIndex].length();
                    if (lines.length <= lineIndex + 1) return;
                    textProgress[1] = lines[lineIndex + 1].length();
                }
            }
        } catch (Exception e) {
            // An exception, such as an index out of range, is printed and the rest of this frame's
            // update is skipped.
            e.printStackTrace();
        }
    }

    public final void render(Graphics g, int w, int h) {
        // Top of the 120-pixel frame, 200 pixels above the screen bottom; on a 320-pixel-high
        // screen it sits at y 120.
        int dialogHeight = GameCanvas.screenHeight - 200;
        
        // Фон для аватара слева
        if (headType == 0) {
            g.setColor(0);
            // A black outer rectangle, then a white one inset by 2 pixels on each side, forms the
            // border. The portrait is aligned to the screen bottom at x 20.
            g.fillRect(10, dialogHeight, GameCanvas.screenWidth - 20, 120);
            g.setColor(0xFFFFFF);
            g.fillRect(12, dialogHeight + 2, (GameCanvas.screenWidth - 20) - 4, 116);
            g.drawImage(headImage, 20, GameCanvas.screenHeight - headImage.getHeight(), 0);
        }
        
        // Фон для аватара справа
        if (headType == 1 || headType == 2 || headType == 3 || headType == 4) {
            g.setColor(0);
            g.fillRect(10, dialogHeight, GameCanvas.screenWidth - 20, 120);
            g.setColor(0xFFFFFF);
            g.fillRect(12, dialogHeight + 2, (GameCanvas.screenWidth - 20) - 4, 116);
            // Right-side portrait: its right edge sits 20 pixels from the right edge of the
            // screen.
            g.drawImage(headImage, GameCanvas.screenWidth - 20 - headImage.getWidth(), 
                       GameCanvas.screenHeight - headImage.getHeight(), 0);
        }
        
        // Специальные фоны для художников
        if (headType == 100 || headType == 101) {
            // Ids 100 and 101 get the same frame with a different fill colour and no portrait.
            g.setColor(0);
            g.fillRect(10, dialogHeight, GameCanvas.screenWidth - 20, 120);
            g.setColor(0xd9dbc4);
            g.fillRect(12, dialogHeight + 2, (GameCanvas.screenWidth - 20) - 4, 116);
        }
        
        // Имя говорящего
        g.setColor(0xFF0000);
        // The name is centred horizontally, 5 pixels below the top of the frame.
        if (headType == 100 || headType == 101) {
            g.drawString("Художник", GameCanvas.screenWidth / 2, dialogHeight + 5, 
                Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(speakerNames[headType], GameCanvas.screenWidth / 2, 
                dialogHeight + 5, Graphics.TOP | Graphics.HCENTER);
        }
        
        // Отрисовка текста
        if (lineIndex < lines.length - 1) {
            // Две строки
            GameCanvas.drawTextWithHighlight(g, lines[lineIndex], 32, 150, 0, 0xFF0000, textProgress[0]);
            // The second row sits 22 pixels below the first. Both y values are fixed and are not
            // taken from dialogHeight.
            GameCanvas.drawTextWithHighlight(g, lines[lineIndex + 1], 32, 172, 0, 0xFF0000, textProgress[1]);
        } else {
            // Одна строка
            GameCanvas.drawTextWithHighlight(g, lines[lineIndex], 32, 150, 0, 0xFF0000, textProgress[0]);
        }

        // Clears the pause that open set, so the game stays paused only until the first dialog
        // frame is drawn.
        GameCanvas.paused = false;
    }
}
