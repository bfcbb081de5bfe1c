import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// GameCanvas - Main game canvas
// Contains the screen constants, fields and constructor; the game loop runs on its own thread
public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public int cameraX = 0;
    public int cameraY = 0;
    private int tileSize = 16;
    public static boolean paused = false;
    int moveSpeed = 5;
    public int scrollX = 0;
    public int scrollY = 0;
    public boolean cutsceneActive = false;
    private int comboDelay = 0;
    public int tick = 0;
    public static Font font;
    private int lastKey = -1;
    static int currentCommand = -1;
    public static int frameCount = 0;
    private static int frameDelay = 50;
    iApp app = null;
    private Thread gameThread = null;
    public static boolean soundOn = false;
    public static boolean musicOn = false;
    public static boolean vibrationOn = false;
    public static boolean upPressed = false;
    public static boolean downPressed = false;
    public static boolean leftPressed = false;
    public static boolean rightPressed = false;
    private static boolean initialized = false;
    private static boolean debugMode = false;
    private static boolean firePressed = false;
    private static boolean softLeftPressed = false;
    private static boolean softRightPressed = false;
    private static boolean anyKeyPressed = false;
    int entityCount;
    private static int cachedImageCount = 0;
    private static String[] cachedImageNames = new String[100];
    private static Image[] cachedImages = new Image[100];
    Sprite player = null;
    private Sprite activeSprite = null;
    Sprite[] entities = new Sprite[200];
    private SpriteView[] effects = null;
    TileMap tileMap = null;
    GameScreen gameScreen = null;
    Hud hud = null;
    boolean[] buttonEnabled = {true, true, true, true, true};
    DialogBox dialog = null;
    private InputHandler input = null;
    boolean levelFinished = false;
    private String[] dialogTexts = {
        "Тин-тин ищет дорогу в США, ему встретятся различные друзья и враги. Он должен пройти все преграды на пути к своей мечте!",

        "На верхнем уровне есть разные дороги, куда мне пойти? Какие там люди? Что они подумают? В конце я должен остановить дьявола и спасти США?",

        "Это только посредством аудита компании комикс \"белых воротничков эры, действительно Wohuo ах! Посмотрите на нижнюю вещи.",

        "Посмотрите на этих людей, находящихся, скучный, скучный сюжет женщин женского комические картины художника! ! !",

        "Хотя это красивый художник. Но, не может сравниться с моим ребенком граффити \"Да. Такая работа может также сжечь его.",

        "Люди не знают, что происходит!? Эй, кажется я совершенно сдался.",

        "Ну, я просто не хочу делать, просто выразить. Помочь вам \"взять изменил этот комикс, эй, посмотрите, как вы опубликовали.",
    };
    private int textIndex = 0;
    private String[] wrappedLines = null;
    private int textScroll = 0;
    private int textLine = 0;
    private int textTimer = 0;
    int loadProgress = 0;
    static int[] itemSlots = {
        6, 5, 0, 2, 3
    };
    static int mapPixelWidth = 160;
    private static int lineHeight = 16;
    private int cameraTargetX = 0;
    private int cameraTargetY = 0;
    private int baseSpeed = 0;
    boolean isMoving = false;
    private int energy = 0;
    int menuIndex = 0;
    private String[] labels = null;
    private String currentMessage = null;
    private Image[] menuImages = null;
    Layer frontLayer = null;
    private Layer backLayer = null;
    private Layer dialogLayer = null;
    private Layer effectLayer = null;
    private Image backgroundImage = null;
    private Layer overlayLayer = null;
    private int loadStep = 0;
    private boolean anyKeyHeld = false;
    private boolean confirmHeld = false;
    private boolean key1Held = false;
    int health = 0;
    private Vector messageQueue = null;
    private Vector eventQueue = null;
    private String pendingText = null;
    private int fadeY = 0;
    private int fadeTimer = 0;
    int[] buttonTimers = {
            0, 0, 0, 0, 0
    };
    private Image[] iconImages = null;
    boolean crouching = false;
    boolean inWater = false;
    static boolean bossLevel = false;
    public boolean gameOver = false;
    public boolean levelComplete = false;
    private int jumpSpeed = 2;
    private int gravity = 15;
    private IntroAnimation intro = null;
    public boolean hasSave;
    private int attackCooldown = 0;
    boolean flashing = false;
    static Player musicPlayer;
    private static int currentTrack = -1;
    private int airTime = 0;
    private int charges = 0;
    private int selectedItem = 0;
    private boolean facingRight = false;
    private boolean isReleased = false;
    private int altSkillCooldown = 0;
    private int fadeCounter = 0;

    public GameCanvas(iApp app) {
        input = new InputHandler(this, 0);
        setFullScreenMode(true);
        this.app = app;
        font = Font.getFont(0, 0, 8);
        loadStep = 0;
        dialog = new DialogBox(this);
        setState(0);
        gameThread = new Thread(this);
        gameThread.start();
    }
}
