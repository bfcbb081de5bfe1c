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

    public Hud(GameCanvas game) {
        this.game = game;
    }

    public final void tick() {
    }

    public final void refresh() {
    }

    public final void draw(Graphics g) {
    }

    public final void select(int n) {
    }

    public final void triggerEvent(int id) {
    }

    public final void setState(int m) {
    }
}
