/*
 * MIDlet entry point: the constructor keeps itself in instance and builds one GameCanvas, startApp
 * shows it, pauseApp forwards to its hideNotify, and destroyApp ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Класс iApp отвечает за управление жизненным циклом приложения
public class iApp extends MIDlet {

    public static GameCanvas gameCanvas;
    static iApp instance;

    public iApp() {
        instance = this;
        Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
    }

    protected void pauseApp() {
        gameCanvas.hideNotify();
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
