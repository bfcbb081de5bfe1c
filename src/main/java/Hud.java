import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Hud - ведёт сюжет: диалоги, сообщения, картинку обучения и главы
public final class Hud {
    GameCanvas game;
    boolean hidden;
    int level;
    boolean ready;
    boolean dirty;
    boolean pending;
    int lastCount;
    int count;
    boolean helpVisible;
    Image image;
    int pressCount;
    boolean locked;
    boolean showing;
    int timer;
    boolean countDialogs;
    int dialogCount;
    int mode;

    // Шаги сценария: выполняются по одному, пока идёт игра (команда 11)
    private static final int DIALOG = 1;   // диалог: говорящий, номер строки в /say/<говорящий>.say
    private static final int MESSAGE = 2;  // сообщение о навыке: номер навыка
    private static final int BANNER = 3;   // надпись "Level-до" над игроком (команда 13)
    private static final int WAIT = 4;     // пауза: число тиков по 100 мс
    private static final int HELP = 5;     // картинка обучения
    private static final int LEAVE = 6;    // персонаж уходит после разговора
    private static final int ENDING = 7;   // игра пройдена (команда 15)
    private static final int HEAL = 8;     // персонаж лечит игрока (позы 75/76, /spr/addhp)
    private static final int SAVE = 9;     // вопрос "сохранить?" (команда 16)

    // Названия навыков, которые дают мини-боссы (kind 10..13 -> навык kind - 10)
    private static final String[] skills = { "Спринт", "Скольжение", "Смелость", "Удар" };

    /**
     * The queue holds at most 8 steps; add silently drops any step past the eighth.
     */
    private int[] steps = new int[8];
    private int[] args = new int[8];
    private int[] args2 = new int[8];
    private int size = 0;
    private int step = 0;          // идущий шаг (0 - нет)
    private int mark = 0;          // значение счётчика в начале шага
    private int chapter = -1;      // глава, чей текст покажем на новой карте
    private Sprite player = null;  // игрок текущей карты: новый объект - новая карта
    private Sprite npc = null;     // персонаж, с которым уже поговорили
    private boolean leaving = false;
    private Sprite boss = null;    // последний побеждённый мини-босс

    public Hud(GameCanvas game) {
        this.game = game;
    }

    // Дважды за игровой тик (команды 10 и 11): здесь идёт сценарий
    public final void tick() {
        if (game.player == null) {
            // карта выгружена (startLevel в этом же тике): ждём новую
            return;
        }
        // A new player object means a new map. reset drops whatever was still queued, so the
        // chapter text or the help picture is the first step there.
        if (game.player != player) {
            // загружена новая карта: начинаем с чистого листа
            player = game.player;
            reset();
            // chapter is set only by select with codes 0, 2, 4 or 6, giving 1, 3, 5 or 7. It is
            // shown once and then cleared.
            if (chapter >= 0) {
                add(DIALOG, 0, chapter);
                chapter = -1;
            } else if (game.mapId == 50 && level == 0) {
                add(HELP, 0, 0);
            }
        }
        if (leaving && npc != null && !npc.scripted) {
            // персонаж ушёл
            npc.active = false;
            leaving = false;
        }
        // A finished step is cleared before next(), so the following step can start in the same
        // tick.
        if (step != 0 && done()) {
            step = 0;
        }
        if (step == 0) {
            next();
        }
    }

    // Пока идёт сценарий: игрок останавливается
    public final void refresh() {
        Sprite p = game.player;
        // Poses 2 and 3 are switched to the standing pose for the current facing, so the player
        // stops while the script runs.
        if (p != null && (p.pose == 2 || p.pose == 3)) {
            p.setPose(p.facingRight ? 0 : 1);
        }
        dirty = true;
    }

    // Каждый кадр игры после HUD: подсказка в открытом диалоге
    public final void draw(Graphics g) {
        try {
            // The hint is drawn only while the DIALOG step is current and command 10 is active.
            if (step == DIALOG && GameCanvas.currentCommand == 10) {
                Utils.drawOutlinedText(g, "5-далее", GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 84,
                        0xd78a41, 0xffffff, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } catch (Exception e) {
        }
    }

    // 1 - встреча с персонажем (kind 50); 0, 2, 4, 6 - переход в новую главу (перед startLevel)
    public final void select(int eventCode) {
        if (eventCode == 1) {
            Sprite s = nearestNpc();
            // ready or a non-empty queue means a script is already running. In every refused case
            // paused is cleared here, because release() only clears it after ready was set.
            if (s == null || s == npc || ready || size > 0) {
                // с этим персонажем уже поговорили (или сценарий уже идёт): игрок свободен
                GameCanvas.paused = false;
                return;
            }
            npc = s;
            leaving = false;
            // Speaker by level: 0-1 give 1, 2-3 give 2, 4-5 give 3, and 6 or more give 4.
            int speaker = level / 2 + 1;
            if (speaker > 4) {
                speaker = 4;
            }
            // Order matters: talk first, then heal, then walk away.
            add(DIALOG, speaker, 0);
            add(HEAL, 0, 0);
            add(LEAVE, 0, 0);
            // If command 11 is not active, next() does nothing and the queued steps start from
            // tick().
            next();
        } else {
            // диалог здесь открывать нельзя: карта сейчас сменится
            level = eventCode + 1;
            chapter = level;
        }
    }

    // Зоны kind 70: 100 (карта 50), 101 (карта 70), 102 (карта 80) - слова художника
    public final void triggerEvent(int id) {
        if (id == 100) {
            add(DIALOG, 100, 0);
        } else if (id == 101) {
            add(DIALOG, 101, 0);
        } else if (id == 102) {
            add(DIALOG, 101, 1);
        } else {
            return;
        }
        next();
    }

    // Сюжетный режим m; вызывается и после смерти мини-босса
    public final void setState(int newMode) {
        mode = newMode;
        // mode is stored even when no dead mini-boss is found.
        Sprite killedBoss = deadBoss();
        if (killedBoss == null) {
            return;
        }
        // Remembering the boss stops deadBoss from reporting the same body again on later calls.
        boss = killedBoss;
        boolean advanced = false;
        // Only odd levels below 7 advance, so level 7 stays 7.
        if (level % 2 == 1 && level < 7) {
            // глава 1 -> 2, 3 -> 4, 5 -> 6
            level++;
            advanced = true;
        }
        // Up to six steps are queued here: WAIT with 10 (10 x 100 ms = 1 s), banner, skill
        // message, then either the last dialog and the ending, or the save question and, after an
        // advance, the new chapter text.
        add(WAIT, 10, 0);
        add(BANNER, 0, 0);
        // Kinds 10 to 13 index skills 0 to 3.
        add(MESSAGE, killedBoss.kind - 10, 0);
        if (killedBoss.kind == 13) {
            add(DIALOG, 0, 8);
            add(ENDING, 0, 0);
        } else {
            add(SAVE, 0, 0);
            if (advanced) {
                add(DIALOG, 0, level);
            }
        }
        next();
    }

    // Сбрасывает сценарий (новая карта, конец игры)
    private void reset() {
        size = 0;
        step = 0;
        ready = false;
        hidden = false;
        dirty = false;
        countDialogs = false;
        showing = false;
        locked = false;
        helpVisible = false;
        image = null;
        pending = false;
        lastCount = 0;
        npc = null;
        leaving = false;
    }

    private void add(int kind, int a, int b) {
        if (size >= steps.length) {
            return;
        }
        steps[size] = kind;
        args[size] = a;
        args2[size] = b;
        size++;
    }

    // Запускает следующий шаг; когда шагов нет - возвращает управление игроку
    private void next() {
        // start() can leave step at 0 (LEAVE, ENDING, a failed HELP, an exception), so the loop
        // goes straight on to the next step.
        while (step == 0 && GameCanvas.currentCommand == 11) {
            if (size == 0) {
                release();
                return;
            }
            int kind = steps[0];
            int a = args[0];
            int b = args2[0];
            size--;
            for (int i = 0; i < size; i++) {
                steps[i] = steps[i + 1];
                args[i] = args[i + 1];
                args2[i] = args2[i + 1];
            }
            start(kind, a, b);
        }
    }

    // Возвращает управление игроку
    private void release() {
        // release does nothing unless a step set ready. Calling it twice therefore never unpauses
        // the game a second time.
        if (ready) {
            ready = false;
            hidden = false;
            dirty = false;
            countDialogs = false;
            showing = false;
            GameCanvas.paused = false;
        }
    }

    private void start(int kind, int a, int b) {
        if (kind == HEAL) {
            // лечение идёт в updateGame, только когда сценарий отпустил игрока
            release();
            step = HEAL;
            game.player.bonusFlag = true;
            game.player.dying = true;
            return;
        }
        // LEAVE and ENDING leave step at 0; they finish immediately.
        if (kind == LEAVE) {
            walkAway();
            return;
        }
        if (kind == ENDING) {
            // reset empties the queue before the game switches to command 15.
            reset();
            game.setCommand(15);
            return;
        }
        ready = true;
        hidden = true;
        // клавиши направлений, нажатые до сценария, больше не ведут игрока
        GameCanvas.upHeld = false;
        GameCanvas.downHeld = false;
        GameCanvas.leftHeld = false;
        GameCanvas.rightHeld = false;
        step = kind;
        try {
            if (kind == DIALOG) {
                countDialogs = true;
                // The dialog step ends once dialogCount has grown past this snapshot.
                mark = dialogCount;
                game.dialog.open(a, b);
                // If the dialog did not switch the game to command 10, the step is dropped so the
                // script does not wait on it.
                if (GameCanvas.currentCommand != 10) {
                    step = 0;
                }
            } else if (kind == MESSAGE) {
                locked = false;
                showing = true;
                mark = timer;
                game.showMessage("Новый навык: \"" + skills[a] + "\"!");
            } else if (kind == BANNER) {
                Sprite p = game.player;
                // Screen position of the player: world x plus cameraX. For example, x 1400 with
                // cameraX -1300 gives 100.
                p.offsetX = p.x + game.cameraX;
                p.offsetY = p.y + game.cameraY;
                game.setCommand(13);
            } else if (kind == WAIT) {
                // The step ends at the first increase of count past this snapshot.
                mark = count;
                game.slowTick = 0;
                lastCount = a;
                pending = true;
            } else if (kind == SAVE) {
                game.setCommand(16);
            } else if (kind == HELP) {
                image = Utils.loadImage("/ui/help.png");
                if (image == null) {
                    step = 0;
                } else {
                    mark = pressCount;
                    helpVisible = true;
                }
            }
        } catch (Exception e) {
            // Any failure ends the step so the queue keeps moving.
            step = 0;
        }
    }

    // Закончился ли идущий шаг
    private boolean done() {
        switch (step) {
            case DIALOG:
                return dialogCount > mark;
            case MESSAGE:
                if (timer > mark) {
                    showing = false;
                    return true;
                }
                return false;
            case BANNER:
            // The banner and the save question end when the game is back in command 11.
            case SAVE:
                return GameCanvas.currentCommand == 11;
            case HEAL:
                return !game.player.dying;
            case WAIT:
                return count > mark;
            case HELP:
                if (pressCount > mark) {
                    // картинку пропустили правым софтом
                    helpVisible = false;
                    image = null;
                    GameCanvas.paused = false;
                    return true;
                }
                return false;
        }
        // Step 0 and unknown kinds count as done.
        return true;
    }

    // Персонаж, которого касается игрок (kind 50, ближайший)
    private Sprite nearestNpc() {
        Sprite found = null;
        for (int i = 0; i < game.entityCount; i++) {
            Sprite s = game.entities[i];
            // Only horizontal distance counts; on a tie the earlier entity wins because the
            // comparison is strict.
            if (s != null && s.kind == 50 && s.active && (found == null
                    || Math.abs(s.x - game.player.x) < Math.abs(found.x - game.player.x))) {
                found = s;
            }
        }
        return found;
    }

    // После разговора персонаж уходит от игрока и исчезает
    private void walkAway() {
        if (npc == null || !npc.active) {
            return;
        }
        // speed is forced positive; the direction comes from scriptDirection instead.
        if (npc.speedX <= 0) {
            npc.speedX = 4;
        }
        npc.scriptStartX = npc.x;
        npc.scriptDistance = 160;
        // The direction depends only on which side of the player the character stands (3 at or
        // right of it, 2 to the left), and it walks 160 units.
        npc.scriptDirection = npc.x >= game.player.x ? 3 : 2;
        npc.scriptFast = false;
        npc.pushesPlayer = false;
        npc.scripted = true;
        leaving = true;
    }

    // Мини-босс, который только что умер (поза 10/11 на высоте bossDeathY)
    private Sprite deadBoss() {
        if (game.entities == null) {
            return null;
        }
        for (int i = 0; i < game.entityCount; i++) {
            Sprite s = game.entities[i];
            // The y coordinate must match bossDeathY exactly; a dying boss at any other height is
            // not reported.
            if (s != null && s != boss && s.kind >= 10 && s.kind <= 13 && s.health <= 0
                    && (s.pose == 10 || s.pose == 11) && s.y == game.bossDeathY) {
                return s;
            }
        }
        return null;
    }
}
