import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

    public static int screenWidth = 240;
    public int cameraX2 = 0;
    public int cameraY = 0;
    private int tileSize = 16;
    public static boolean paused;
    int moveSpeed = 5;
    private int rageState = 0;
    public static Font font;
    static int currentCommand = -1;
    public static boolean soundOn;
    int counter;
    Sprite player = null;
    private Sprite activePlayer = null;
    Sprite[] entities = new Sprite[200];
    private SpriteView[] effects = null;
    TileMap tileMap = null;
    DialogBox dialog = null;
    boolean[] buttonStates = new boolean[]
    {
        true, true, true, true, true
    };
    Hud hud2 = null;
    private int lives = 0;
    private int respawnTimer = 0;
    boolean eventsPaused = false;
    private Image[] images = null;
    Layer bossSprite = null;
    private Layer hudFrameLayer = null;
    private Layer effectSprite = null;
    private Layer hitSprite = null;
    private int pauseTimer = 0;
    private boolean sceneActive = false;
    private boolean facingRight = false;
    int deathTimer = 0;
    private Vector eventQueue = null;
    private Vector messageQueue = null;
    private String currentMessage = null;
    private int animTimer = 0;
    private int baseSpeed = 0;
    static boolean bossLevel = false;
    public boolean cutsceneActive = false;
    public boolean drawOverlay = false;
    private int jumpSpeed = 2;

    private void updatePlayerEnding()
    {
        if (player.endPending)
        {
            eventsPaused = false;
            player.speed = player.jumpSpeed;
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
            if (effectSprite != null)
            {
                if (effectSprite.state == 0 && player.frameCounter > 10)
                {
                    effectSprite.setState(1);
                }
                if (effectSprite.state == 1 && effectSprite.finished)
                {
                    player.endPending = false;
                    player.frameCounter = 0;
                    effectSprite = null;
                    eventsPaused = false;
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
                    player.actionDone = true;
                    player.movingLeft = false;
                    player.movingRight = false;
                    spawnProjectile(player.x, player.y - (player.height >> 1), 0);
                    player.dying = true;
                    player.health--;
                    if (player.health < 0)
                    {
                        player.health = 0;
                    }
                }
            }
        }
    }

    private void resetEntity(Sprite sprite, int step)
    {
        Sprite sprite1 = sprite;
        GameCanvas self = this;
        sprite1.speed = sprite1.baseSpeed;
        sprite1.verticalSpeed = sprite1.jumpSpeed;
        int zero = 0;
        Sprite sprite2 = sprite1;
        GameCanvas self1 = self;
        self.applyMove(zero, sprite2.facingRight, sprite2.onGround, sprite2.falling);
    }

    private int distToPlayerSq(Sprite sprite)
    {
        return (sprite.x - player.x) * (sprite.x - player.x);
    }

    private void setFacing(Sprite sprite)
    {
        if (!player.facingRight)
        {
            sprite.pendingPose = 3;
            sprite.facingRight = true;
        }
        if (player.facingRight)
        {
            sprite.pendingPose = 2;
            sprite.facingRight = false;
        }
    }

    private void updateEnemy(Sprite sprite)
    {
        int distSq = distToPlayerSq(sprite);
        if (sprite.kind == 10 || sprite.kind == 11 || sprite.kind == 12 || sprite.kind == 13)
        {
            if (sprite.health > 0)
            {
                if (!sprite.frozen)
                {
                    sprite.freezeTimer++;
                    if (sprite.freezeTimer > 100)
                    {
                        sprite.frozen = true;
                        sprite.freezeTimer = 0;
                        sprite.dying = false;
                        if (sprite.facingRight)
                        {
                            sprite.forcePose(15);
                        }
                        else
                        {
                            sprite.forcePose(14);
                        }
                    }
                }
                else
                {
                    sprite.freezeTimer++;
                    if (sprite.freezeTimer > 100)
                    {
                        sprite.frozen = false;
                        sprite.freezeTimer = 0;
                        sprite.speed = sprite.baseSpeed;
                    }
                }
            }
            if (sprite.frozen)
            {
                if (sprite.kind == 10 && (sprite.currentPose == 15 || sprite.currentPose == 14))
                {
                    sprite.speed = sprite.baseSpeed * 3;
                    Sprite sprite1 = sprite;
                    if (!sprite.animation.finished)
                    {
                        if (sprite.animation.frame == 2 && canStepOnGround(sprite))
                        {
                            sprite.moveForward();
                        }
                        if (!landOnGround(sprite, sprite.x, sprite.y))
                        {
                            sprite.falling = true;
                            sprite.verticalSpeed = 0;
                        }
                    }
                    else
                    {
                        player.dying = false;
                        sprite.faceTowards(player);
                        if (sprite.facingRight)
                        {
                            sprite.forcePose(15);
                        }
                        else
                        {
                            sprite.forcePose(14);
                        }
                    }
                    if ((sprite.facingRight && sprite.collidesAt(player.x - player.width / 2, player.y - player.height, player, 3)
                            || !sprite.facingRight && sprite.collidesAt(player.x - player.width / 2, player.y - player.height, player, 2)) && !player.dying && !player.hitStunned
                            && !player.blocked)
                    {
                        player.hitStunned = true;
                        eventsPaused = false;
                        player.actionCounter = 0;
                        if (sprite.x < player.x)
                        {
                            player.facingRight = false;
                        }
                        if (sprite.x >= player.x)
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
                        player.actionDone = true;
                        player.busy = false;
                        spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                        player.dying = true;
                        player.health--;
                        if (player.health < 0)
                        {
                            player.health = 0;
                        }
                    }
                }
                if (sprite.kind == 11 && (sprite.currentPose == 15 || sprite.currentPose == 14))
                {
                    Sprite sprite1 = sprite;
                    if (!sprite.animation.finished)
                    {
                        if (!landOnGround(sprite, sprite.x, sprite.y))
                        {
                            sprite.falling = true;
                            sprite.verticalSpeed = 0;
                        }
                    }
                    else
                    {
                        player.dying = false;
                        sprite.faceTowards(player);
                        if (sprite.facingRight)
                        {
                            sprite.forcePose(15);
                        }
                        else
                        {
                            sprite.forcePose(14);
                        }
                    }
                    if ((sprite.facingRight && (sprite.collidesAt(player.x - player.width / 2, player.y - player.height, player, 5)
                            || sprite.collidesAt(player.x - player.width / 2, player.y - player.height, player, 6)
                            || sprite.collidesAt(player.x - player.width / 2, player.y - player.height, player, 7)) || !sprite.facingRight && (sprite.collidesAt(player.x
                            - player.width / 2, player.y - player.height, player, 2)
                            || sprite.collidesAt(player.x - player.width / 2, player.y - player.height, player, 3)
                            || sprite.collidesAt(player.x - player.width / 2, player.y - player.height, player, 4))) && !player.dying && !player.hitStunned && !player.blocked)
                    {
                        player.hitStunned = true;
                        eventsPaused = false;
                        player.actionCounter = 0;
                        if (sprite.x < player.x)
                        {
                            player.facingRight = false;
                        }
                        if (sprite.x >= player.x)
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
                        player.actionDone = true;
                        player.busy = false;
                        spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                        player.dying = true;
                        player.health--;
                        if (player.health < 0)
                        {
                            player.health = 0;
                        }
                    }
                }
                if (sprite.kind == 12 && (sprite.currentPose == 15 || sprite.currentPose == 14))
                {
                    Sprite sprite1 = sprite;
                    if (!sprite.animation.finished)
                    {
                        if (!landOnGround(sprite, sprite.x, sprite.y))
                        {
                            sprite.falling = true;
                            sprite.verticalSpeed = 0;
                        }
                    }
                    else
                    {
                        player.dying = false;
                        sprite.faceTowards(player);
                        if (sprite.facingRight)
                        {
                            sprite.forcePose(15);
                        }
                        else
                        {
                            sprite.forcePose(14);
                        }
                    }
                    if ((sprite.facingRight && sprite.collidesAt(player.x - player.width / 2, player.y - player.height, player, 3)
                            || !sprite.facingRight && sprite.collidesAt(player.x - player.width / 2, player.y - player.height, player, 2)) && !player.dying && !player.hitStunned
                            && !player.blocked)
                    {
                        player.hitStunned = true;
                        eventsPaused = false;
                        player.actionCounter = 0;
                        if (sprite.x < player.x)
                        {
                            player.facingRight = false;
                        }
                        if (sprite.x >= player.x)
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
                        player.actionDone = true;
                        player.busy = false;
                        spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                        player.dying = true;
                        player.health--;
                        if (player.health < 0)
                        {
                            player.health = 0;
                        }
                    }
                }
                if (sprite.kind == 13)
                {
                    if (sprite.currentPose == 13 || sprite.currentPose == 12)
                    {
                        Sprite sprite1 = sprite;
                        if (!sprite.animation.finished)
                        {
                            if (sprite.animation.frame >= 3)
                            {
                                sprite.speed = sprite.baseSpeed * 3;
                                if (canStepOnGround(sprite))
                                {
                                    sprite.moveForward();
                                }
                            }
                            if (!landOnGround(sprite, sprite.x, sprite.y))
                            {
                                sprite.falling = true;
                                sprite.verticalSpeed = 0;
                            }
                        }
                        else
                        {
                            sprite.speed = sprite.baseSpeed;
                            player.dying = false;
                            sprite.faceTowards(player);
                            if (sprite.facingRight)
                            {
                                sprite.setPose(15);
                            }
                            else
                            {
                                sprite.setPose(14);
                            }
                        }
                    }
                    if (sprite.currentPose == 15 || sprite.currentPose == 14)
                    {
                        Sprite sprite1 = sprite;
                        if (!sprite.animation.finished)
                        {
                            if (!landOnGround(sprite, sprite.x, sprite.y))
                            {
                                sprite.falling = true;
                                sprite.verticalSpeed = 0;
                            }
                        }
                        else
                        {
                            player.dying = false;
                            sprite.faceTowards(player);
                            if (sprite.facingRight)
                            {
                                sprite.setPose(13);
                            }
                            else
                            {
                                sprite.setPose(12);
                            }
                        }
                        if ((sprite.facingRight && sprite.collidesAt(player.x - player.width / 2, player.y - player.height, player, 3)
                                || !sprite.facingRight && sprite.collidesAt(player.x - player.width / 2, player.y - player.height, player, 2)) && !player.dying && !player.hitStunned
                                && !player.blocked)
                        {
                            player.hitStunned = true;
                            eventsPaused = false;
                            player.actionCounter = 0;
                            if (sprite.x < player.x)
                            {
                                player.facingRight = false;
                            }
                            if (sprite.x >= player.x)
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
                            player.actionDone = true;
                            player.busy = false;
                            spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                            player.dying = true;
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
                if (!sprite.dying)
                {
                    if (sprite.blinkCount > 0)
                    {
                        sprite.blinkCount--;
                        if (sprite.facingRight)
                        {
                            sprite.setPose(17);
                        }
                        if (!sprite.facingRight)
                        {
                            sprite.setPose(16);
                        }
                        sprite.stateChanged = true;
                    }
                    else
                    {
                        if (!landOnGround(sprite, sprite.x, sprite.y) && !sprite.falling)
                        {
                            sprite.falling = true;
                            sprite.verticalSpeed = 0;
                        }
                        if (!sprite.attacking)
                        {
                            if (distSq < sprite.rangeMax * sprite.rangeMax && distSq > sprite.rangeMin * sprite.rangeMin)
                            {
                                sprite.chargeReady = false;
                                sprite.attacking = false;
                                if (!sprite.attacking)
                                {
                                    sprite.faceTowards(player);
                                }
                                if (canStepOnGround(sprite))
                                {
                                    sprite.moveForward();
                                }
                                if (sprite.facingRight)
                                {
                                    sprite.setPose(5);
                                }
                                else
                                {
                                    sprite.setPose(4);
                                }
                                sprite.stateChanged = true;
                            }
                            else if (distSq <= sprite.rangeMin * sprite.rangeMin && player.health > 0)
                            {
                                if (sprite.randomRoll < 15)
                                {
                                    if (sprite.facingRight && player.x > sprite.x || !sprite.facingRight && player.x <= sprite.x)
                                    {
                                        if (sprite.currentPose != 12 && sprite.currentPose != 13)
                                        {
                                            player.dying = false;
                                            if (sprite.facingRight)
                                            {
                                                sprite.setPose(13);
                                            }
                                            else
                                            {
                                                sprite.setPose(12);
                                            }
                                            sprite.stateChanged = true;
                                        }
                                        if (sprite.currentPose == 13 || sprite.currentPose == 12)
                                        {
                                            if (sprite.kind == 13 && sprite.animation.frame >= 3)
                                            {
                                                sprite.speed = sprite.baseSpeed * 3;
                                                if (canStepOnGround(sprite))
                                                {
                                                    sprite.moveForward();
                                                }
                                            }
                                            if ((sprite.facingRight && sprite.collidesAt(player.x - player.width / 2, player.y - player.height, player, 3)
                                                    || !sprite.facingRight && sprite.collidesAt(player.x - player.width / 2, player.y - player.height, player, 2))
                                                    && !player.dying && !player.hitStunned && !player.blocked)
                                            {
                                                player.hitStunned = true;
                                                eventsPaused = false;
                                                player.actionCounter = 0;
                                                if (sprite.x < player.x)
                                                {
                                                    player.facingRight = false;
                                                }
                                                if (sprite.x >= player.x)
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
                                                player.actionDone = true;
                                                player.busy = false;
                                                spawnProjectile(player.x, player.y - (player.height >> 1), 1);
                                                player.dying = true;
                                                player.health--;
                                                if (player.health < 0)
                                                {
                                                    player.health = 0;
                                                }
                                            }
                                            if (sprite.animation.finished && !sprite.chargeReady && !sprite.attacking)
                                            {
                                                sprite.chargeReady = true;
                                                sprite.attacking = true;
                                                sprite.cooldown = 10;
                                                player.dying = false;
                                                if (sprite.kind == 13)
                                                {
                                                    sprite.speed = sprite.baseSpeed;
                                                }
                                                sprite.toggleFacing();
                                                sprite.randomRoll = Utils.randomInt(0, 25);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        sprite.chargeReady = false;
                                        sprite.attacking = false;
                                        if (!sprite.attacking)
                                        {
                                            sprite.turnTowards(player);
                                        }
                                        if (canStepOnGround(sprite))
                                        {
                                            sprite.moveForward();
                                        }
                                        if (sprite.facingRight)
                                        {
                                            sprite.setPose(5);
                                        }
                                        else
                                        {
                                            sprite.setPose(4);
                                        }
                                        sprite.stateChanged = true;
                                    }
                                }
                                else
                                {
                                    sprite.chargeReady = true;
                                    sprite.attacking = true;
                                    sprite.cooldown = 10;
                                    player.dying = false;
                                    sprite.toggleFacing();
                                    sprite.randomRoll = Utils.randomInt(0, 20);
                                }
                            }
                            else
                            {
                                if (sprite.facingRight)
                                {
                                    sprite.setPose(3);
                                }
                                else
                                {
                                    sprite.setPose(2);
                                }
                                sprite.stateChanged = true;
                            }
                        }
                        if (sprite.attacking)
                        {
                            sprite.chargeReady = false;
                            if (canStepOnGround(sprite))
                            {
                                sprite.moveForward();
                            }
                            sprite.cooldown--;
                            if (sprite.cooldown < 0)
                            {
                                sprite.attacking = false;
                            }
                            if (sprite.facingRight)
                            {
                                sprite.setPose(5);
                            }
                            else
                            {
                                sprite.setPose(4);
                            }
                            sprite.stateChanged = true;
                        }
                    }
                }
                if (sprite.falling && !landOnGround(sprite, sprite.x, sprite.y))
                {
                    sprite.verticalSpeed += 2;
                    sprite.y += sprite.verticalSpeed;
                    for (int i = 0; i < sprite.verticalSpeed / tileSize + 2; i++)
                    {
                        if (landOnGround(sprite, sprite.x, sprite.y + tileSize * i))
                        {
                            if (sprite.health > 0)
                            {
                                if (sprite.facingRight)
                                {
                                    sprite.setPose(3);
                                }
                                else
                                {
                                    sprite.setPose(2);
                                }
                            }
                            else if (sprite.facingRight)
                            {
                                sprite.setPose(9);
                            }
                            else
                            {
                                sprite.setPose(8);
                            }
                            sprite.y = sprite.spawnY;
                            sprite.speed = sprite.baseSpeed;
                            sprite.verticalSpeed = sprite.jumpSpeed;
                            sprite.jumping = false;
                            sprite.direction = 0;
                            sprite.onGround = false;
                            sprite.falling = false;
                            break;
                        }
                    }

                }
            }
            if (sprite.dying)
            {
                sprite.speed = sprite.baseSpeed;
                if (sprite.currentPose == 8 || sprite.currentPose == 9)
                {
                    Sprite sprite1 = sprite;
                    if (sprite.animation.finished)
                    {
                        if (sprite.facingRight)
                        {
                            sprite.setPose(11);
                        }
                        else
                        {
                            sprite.setPose(10);
                        }
                        deathTimer = sprite.y;
                        hud2.setMode(hud2.mode);
                        if (sprite.kind == 10)
                        {
                            buttonStates[0] = true;
                        }
                        if (sprite.kind == 11)
                        {
                            buttonStates[1] = true;
                        }
                        if (sprite.kind == 12)
                        {
                            buttonStates[2] = true;
                        }
                        if (sprite.kind == 13)
                        {
                            buttonStates[3] = true;
                        }
                    }
                }
                if ((sprite.currentPose == 16 || sprite.currentPose == 17) && sprite.health <= 0)
                {
                    if (sprite.facingRight)
                    {
                        sprite.setPose(9);
                    }
                    else
                    {
                        sprite.setPose(8);
                    }
                }
                if (sprite.currentPose == 6 || sprite.currentPose == 7)
                {
                    Sprite sprite1 = sprite;
                    if (!sprite.animation.finished)
                    {
                        if (canStepOnGround(sprite))
                        {
                            sprite.moveBackward();
                        }
                        if (!landOnGround(sprite, sprite.x, sprite.y))
                        {
                            sprite.falling = true;
                            sprite.verticalSpeed = 0;
                        }
                    }
                    else
                    {
                        if (sprite.health > 0)
                        {
                            if (sprite.facingRight)
                            {
                                sprite.setPose(3);
                            }
                            else
                            {
                                sprite.setPose(2);
                            }
                        }
                        else if (sprite.facingRight)
                        {
                            sprite.setPose(9);
                        }
                        else
                        {
                            sprite.setPose(8);
                        }
                        sprite.stateChanged = true;
                    }
                }
                Sprite sprite1 = sprite;
                if (sprite.animation.finished && sprite.health > 0)
                {
                    sprite.randomRoll = Utils.randomInt(0, 25);
                    sprite.dying = false;
                    sprite.attacking = true;
                    sprite.cooldown = 10;
                    if (sprite.randomRoll > 18)
                    {
                        sprite.toggleFacing();
                    }
                    sprite.stateChanged = true;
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
            int available = resourceAsStream.available();
            StringBuffer buffer = new StringBuffer();
            for(int pos = 0; pos < available; pos++)
            {
                resourceAsStream.read(oneByte);
                if(new String(oneByte).equals("<"))
                {
                    if(collecting)
                    {
                        currentMessage = buffer.toString();
                    }
                    resourceAsStream.read(nameBytes);
                    pos += 5;
                    String name = new String(nameBytes);
                    eventQueue.addElement(name);
                    collecting = false;
                    buffer = new StringBuffer();
                    resourceAsStream.read(dataBytes);
                    for(int idx = 0; idx < dataBytes.length; idx++)
                    {
                        dataInts[idx] = dataBytes[idx];
                    }
                    pos += 12;
                    messageQueue.addElement(dataInts);
                    nameBytes = new byte[5];
                    dataBytes = new byte[12];
                    dataInts = new int[12];
                }
                if(collecting)
                {
                    if(new String(oneByte).equals("*"))
                    {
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



    private void initGame()
    {
        try
        {
            lives = 0;
            respawnTimer = 0;
            eventsPaused = false;
            dialog = new DialogBox(this);
            currentCommand = 11;
            refreshState();
            GameCanvas self = this;
            self.images = new Image[14];
            for(int i = 0; i < self.images.length; i++)
            {
                self.images[i] = Utils.loadImage((new StringBuffer()).append("/ui/ui").append(i).append(".png").toString());
            }

            refreshState();
            for(int i = 0; i < entities.length; i++)
            {
                entities[i] = null;
            }

            effects = null;
            refreshState();
            refreshState();
            String prefix = "/map/";
            GameCanvas self1 = this;
            self1.currentMessage = null;
            self1.eventQueue = new Vector();
            self1.messageQueue = new Vector();
            self1.loadSceneFile((new StringBuffer()).append(prefix).append("map").append(self1.moveSpeed).append(".scene").toString());
            String mapPath = (new StringBuffer()).append(prefix).append(self1.currentMessage).append(".map").toString();
            GameCanvas self2 = this;
            self2.tileMap = new TileMap(self2);
            self2.tileMap.loadMap(mapPath);
            self2.cameraX2 = 0;
            self2.cameraY = 0;
            refreshState();
            loadScene();
            refreshState();
            hitSprite = new Layer("/spr/hit.sprite", "/spr/hit.png");
            refreshState();
            GameCanvas self3 = this;
            self3.bossSprite = new Layer("/hand/handskill.sprite", "/hand/handskill.png");
            self3.hudFrameLayer = new Layer("/hand/hand_ui.sprite", "/hand/hand_ui.png");
            refreshState();
            GameCanvas self4 = this;
            Layer layer = new Layer("/hand/hs.sprite", "/hand/hs.png");
            self4.activePlayer = new Sprite(layer);
            self4.activePlayer.active = true;
            self4.cutsceneActive = false;
            self4.drawOverlay = false;
            refreshState();
            if(moveSpeed == 70 || moveSpeed == 71)
            {
                bossLevel = true;
            } else
            {
                bossLevel = false;
            }
            refreshState();
            paused = false;
            setState(5);
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void setMapData(int speed, int first, int second, int third)
    {
        moveSpeed = speed;
        pauseTimer = 0;
        StepTable.stepValues[0] = first;
        StepTable.stepValues[1] = second;
        StepTable.stepValues[2] = pauseTimer;
    }




}
