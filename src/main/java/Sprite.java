/*
 * Holds the state of one game object: its position, hitbox size, stats such as health and speed,
 * many behaviour flags and counters, and an animation Layer built for it from a shared source. The
 * typed constructor fills in stats by kind. Callers then move the object with the move helpers,
 * switch animations with setPose or forcePose, advance frames with animate and draw it with a
 * camera offset. Four hit tests use different rectangles: an animation frame rectangle
 * (collidesAt, overlapsFrame), width and height around x and y (overlaps), or width and height
 * from a top-left corner (containsPoint). Every hit test returns false when this sprite is
 * inactive or an exception occurs.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    public boolean visible = false;
    public int state = 0;
    /**
     * Type id set by the constructor; it is -1 for sprites built without one. animate treats kind
     * 0 and kinds of 100 or more differently from the rest.
     */
    public int kind = 0;
    boolean enabled = true;
    public boolean alive = false;
    public int counter = 0;
    public int timer = 0;
    public int startX = 0;
    boolean started = false;
    public boolean invincible = false;
    public int startY;
    public boolean fallen = false;
    public int targetX = 0;
    public int targetY = 0;
    boolean waiting = false;
    public boolean hurt = false;
    public boolean attacking = false;
    public boolean movingRight = false;
    public boolean movingLeft = false;
    public boolean movingUp = false;
    public boolean movingDown = false;
    public boolean inside = false;
    public boolean landed = false;
    public boolean triggered = false;
    public boolean callsPlayer = false;
    public boolean callsEnemy = false;
    public boolean behind = false;
    public boolean locked = false;
    public boolean interacting = false;
    public int drawOffset = 0;
    public boolean callsKnight = false;
    public boolean hidden = false;
    public boolean stunned = false;
    public int delay = 0;
    public int accumulator = 0;
    public int linkIndex = -1;
    public int targetIndex = -1;
    public int itemIndex = -1;
    public boolean selected = false;
    public int score = 0;
    /**
     * Current animation index, changed through setPose and forcePose.
     */
    public int pose;
    public int sightRange;
    public int attackRange;
    public int cooldown;
    public int offsetX;
    public int offsetY;
    public int x;      // позиция X
    public int y;      // позиция Y
    /**
     * Where width and height are placed relative to x and y depends on the method: around the
     * position in overlaps, from the corner in containsPoint.
     */
    public int width;  // ширина хитбокса
    public int height; // высота хитбокса
    public int health;
    public int maxHealth;
    public int energy;
    /**
     * speedX and speedY are the step sizes used by the move helpers. baseSpeedX and baseSpeedY get
     * the same start values in the constructor, except for type 0, whose baseSpeedY is 0 while its
     * speedY is 3.
     */
    public int speedX;
    public int speedY;
    public int baseSpeedX;
    public int baseSpeedY;
    public int damage;
    public int defense;
    /**
     * The constructor uses 1 for type 0 and 2 for most other active types. moveBackward and
     * faceTowards set 3 when facing right and 2 when facing left.
     */
    public int heading;
    public byte direction = 0;
    public boolean active = false;
    /**
     * A new Layer is created for each sprite by the constructors, and every animation call goes
     * through it.
     */
    public Layer animation = null;
    /**
     * Set by faceTowards, turnTowards and toggleFacing, and read by moveForward and moveBackward.
     */
    public boolean facingRight = true;
    int hitCount = 0;
    int stepCount = 0;
    /**
     * boundsX and boundsY are corner offsets added to x and y in containsPoint; both start at 0.
     */
    int boundsX = 0;
    int boundsY = 0;
    public int spawnX;
    public int spawnY;
    /**
     * Box offsets and size that other sprites read as the target rectangle in overlapsFrame and
     * overlaps; all are 0 unless set elsewhere.
     */
    public int boxX = 0;
    public int boxY = 0;
    public int boxWidth = 0;
    public int boxHeight = 0;
    public int velocityX = 0;
    public int velocityY = 0;
    int frameCounter = 0;
    int lastX = 0;
    int lastY = 0;
    /**
     * frameX through frameHeight are scratch fields, overwritten by each collidesAt and
     * overlapsFrame call with the frame rectangle.
     */
    int frameX = 0;
    int frameY = 0;
    int frameWidth = 0;
    int frameHeight = 0;
    boolean canMove = true;
    int waitTicks = 0;
    int phase = 0;
    /**
     * Set true by setPose and forcePose; nothing in this class clears it.
     */
    boolean poseChanged = false;
    boolean canHit = true;
    int hitTimer = 0;
    int idleRoll = 0;
    boolean attackDone = false;
    int blinkCount = 0;
    int freezeTimer = 0;
    boolean frozen = false;
    int groundY = 0;
    boolean hitStunned = false;
    int actionCounter = 0;
    int blinkTimer = 0;
    int rideTimer = 0;
    boolean sliding = false;
    boolean diving = false;
    boolean chargingFury = false;
    boolean furyActive = false;
    boolean pushing = false;
    boolean iceTrapped = false;
    boolean hanging = false;
    boolean ladderAbove = false;
    boolean ladderBelow = false;
    boolean projectilePending = false;
    int jumpCount = 0;
    int actionCount = 0;
    boolean touching = false;
    int targetKind = 0;
    boolean canPush = false;
    int pushTarget = 0;
    int kind51Index = 0;
    int switchIndex58 = 0;
    int groupId = 0;
    boolean notTouching = false;
    boolean busy = false;
    int warpLevel = 0;
    int initialPose = 0;
    int width1 = 0;
    int height1 = 0;
    boolean dying = false;
    boolean bonusFlag = false;
    boolean scripted = false;
    int scriptDirection = 0;
    int scriptStartX = 0;
    int scriptDistance = 0;
    boolean scriptFast = false;
    boolean pushesPlayer = false;
    boolean contactActivated = false;

    /**
     * Builds an untyped sprite with kind -1 and animation 0 at frame 0, and zeroes its position.
     * Other stats stay at their field defaults and active stays false, so the hit tests fail and
     * draw does nothing until active is set.
     */
    public Sprite(Layer animSource) {
        kind = -1;
        pose = 0;
        animation = null;
        animation = new Layer(animSource);
        animation.setPosition(0, 0);
        animation.setAnimation(0);
        animation.setFrame(0);
        resetOffsets(0, 0);
    }

	/**
	 * Fills in stats by type id. Types 0, 1, 3, 4, 5, 10 to 13, 44, 80 and 81 become active with
	 * health and speeds; 53, 56, 57, 60 and 63 only get health; any other id keeps the defaults,
	 * including active false. Types 3, 4 and 5 do not set width or height, so both stay 0.
	 */
	public Sprite(int type, Layer animSource) {
        velocityX = 0;
        velocityY = 0;
        hitCount = 0;
        linkIndex = -1;
        targetIndex = -1;
        pose = 0;
        damage = 0;
        animation = null;
        animation = new Layer(animSource);
        animation.setPosition(0, 0);
        animation.setAnimation(0);
        animation.setFrame(0);
        
        this.kind = type;
        this.fallen = false;
        this.hurt = false;
        this.movingRight = false;
        this.stepCount = 0;

        switch (type) {
            // 200 health is the most of any type except 80 and 81, which have 500. This is the
            // only type that sets energy and heading 1.
            case 0:
				this.attacking = false;
				this.active = true;
				this.maxHealth = 200;
				this.health = 200;
				this.energy = 100;
				this.speedX = 4;
				this.baseSpeedX = 4;
				this.baseSpeedY = 0;
				this.speedY = 3;
				this.width = 12;
				this.height = 50;
				this.heading = 1;
				break;
            case 1:
				this.active = true;
				this.fallen = false;
				this.maxHealth = 10;
				this.health = 10;
				this.width = 30;
				this.height = 40;
				this.attackRange = 50;
				this.sightRange = 140;
				this.speedX = 3;
				this.baseSpeedX = 3;
				this.speedY = 2;
				this.baseSpeedY = 2;
				this.heading = 2;
				break;
				
            case 3:
				this.active = true;
				this.fallen = false;
				this.maxHealth = 10;
				this.health = 10;
				this.attackRange = 50;
				this.sightRange = 140;
				this.speedX = 3;
				this.baseSpeedX = 3;
				this.speedY = 2;
				this.baseSpeedY = 2;
				this.heading = 2;
				break;
            case 4:
				this.active = true;
				this.fallen = false;
				this.maxHealth = 13;
				this.health = 13;
				this.attackRange = 60;
				this.sightRange = 140;
				this.speedX = 4;
				this.baseSpeedX = 4;
				this.speedY = 2;
				this.baseSpeedY = 2;
				this.heading = 2;
				break;
            case 5:
				this.active = true;
				this.fallen = false;
				this.maxHealth = 15;
				this.health = 15;
				this.attackRange = 60;
				this.sightRange = 140;
				this.speedX = 5;
				this.baseSpeedX = 5;
				this.speedY = 2;
				this.baseSpeedY = 2;
				this.heading = 2;
				break;
		    case 10:
				this.active = true;
				this.fallen = false;
				this.maxHealth = 30;
				this.health = 30;
				this.width = 30;
				this.height = 40;
				this.attackRange = 50;
				this.sightRange = 140;
				this.speedX = 4;
				this.baseSpeedX = 4;
				this.speedY = 2;
				this.baseSpeedY = 2;
				this.heading = 2;
				break;
            case 11:
				this.active = true;
				this.fallen = false;
				this.maxHealth = 60;
				this.health = 60;
				this.width = 30;
				this.height = 40;
				this.attackRange = 50;
				this.sightRange = 140;
				this.speedX = 4;
				this.baseSpeedX = 4;
				this.speedY = 2;
				this.baseSpeedY = 2;
				this.heading = 2;
				break;
            case 12:
				this.active = true;
				this.fallen = false;
				this.maxHealth = 50;
				this.health = 50;
				this.width = 30;
				this.height = 40;
				this.attackRange = 40;
				this.sightRange = 160;
				this.speedX = 4;
				this.baseSpeedX = 4;
				this.speedY = 2;
				this.baseSpeedY = 2;
				this.heading = 2;
				break;
			case 13:
				this.active = true;
				this.fallen = false;
				this.maxHealth = 25;
				this.health = 25;
				this.width = 30;
				this.height = 40;
				this.attackRange = 40;
				this.sightRange = 160;
				this.speedX = 4;
				this.baseSpeedX = 4;
				this.speedY = 2;
				this.baseSpeedY = 2;
				this.heading = 2;
				break;
			case 53:
				this.maxHealth = 5;
				this.health = 5;
				break;
			case 56:
				this.maxHealth = 5;
				this.health = 5;
				break;
			case 57:
				this.maxHealth = 5;
				this.health = 5;
				break;
            case 60:
				this.maxHealth = 1;
				this.health = 1;
				break;
			case 63:
				this.maxHealth = 5;
				this.health = 5;
				break;
			case 80:
				this.active = true;
				this.fallen = false;
				this.maxHealth = 500;
				this.health = 500;
				this.width = 32;
				this.height = 32;
				this.attackRange = 40;
				this.sightRange = 120;
				this.speedX = 3;
				this.baseSpeedX = 3;
				this.speedY = 2;
				this.baseSpeedY = 2;
				this.heading = 2;
				break;
			case 81:
				this.active = true;
				this.fallen = false;
				this.maxHealth = 500;
				this.health = 500;
				// heading is still its default 0 at this point, because neither case 81 nor the
				// code above sets it, so the first branch applies and gives width 47 and height
				// 16.
				if (heading == 0) 
				{ 
					this.width = 47;
					this.height = 16;
				}
				else if (heading == 1) 
				{ 
					this.width = 47;
					this.height = 16;
				}
				else if (heading == 2) 
				{ 
					this.width = 16;
					this.height = 47;
				}
				else if (heading == 3) 
				{ 
					this.width = 16;
					this.height = 47;
				}

				this.attackRange = 40;
				this.sightRange = 120;
				this.speedX = 3;
				this.baseSpeedX = 3;
				this.speedY = 2;
				this.baseSpeedY = 2;
				break;
					// This type has the lowest health of the active types (3), and its sight range
					// equals its attack range at 40.
					case 44:
				this.active = true;
				this.fallen = false;
				this.maxHealth = 3;
				this.health = 3;
				this.width = 30;
				this.height = 40;
				this.attackRange = 40;
				this.sightRange = 40;
				this.speedX = 3;
				this.baseSpeedX = 3;
				this.speedY = 2;
				this.baseSpeedY = 2;
				this.heading = 2;
				break;
        }
        // Zeroes x, y, offsetX and offsetY for every type.
        resetOffsets(0, 0);
    }

    /**
     * The argument shadows the state field, which this method does not change. State 0 sets the
     * size from GameCanvas.flying: 12 by 80 on foot, 48 by 32 when flying. State 1 gives 20 by 40,
     * and any other value leaves the size as it is.
     */
    public final void setSizeForState(int state) {
    	if(state == 0)
    	{
	        if (!GameCanvas.flying)
			{	
	            this.width = 12;
	            this.height = 80;
			} 
			else 
			{
				this.width = 48;
				this.height = 32;
			}
    	}
    	
    	if(state == 1)
    	{
    		this.width = 20;
            this.height = 40;
    	}
    }

    /**
     * Tests the animation's rectangle rectIndex, offset by this sprite's x and y, against a box of
     * s.width by s.height with its corner at (px, py). The comparisons are strict, so edges that
     * only touch do not count. Example: frameX -10, frameWidth 20 and x 100 span 90 to 110, and px
     * 105 with s.width 12 spans 105 to 117, so they overlap. A zero-sized frame rectangle, an
     * inactive sprite or any exception gives false.
     */
    public final boolean collidesAt(int px, int py, Sprite s, int rectIndex) {
        try {
			frameX = animation.getFrameX(rectIndex);
			frameY = animation.getFrameY(rectIndex);
			frameWidth = animation.getFrameWidth(rectIndex);
			frameHeight = animation.getFrameHeight(rectIndex);
		
			if (frameWidth == 0) 
				return false;
			if (frameHeight == 0) 
				return false;
			if (!this.active) 
				return false;
			return ((frameX + x) < (px + s.width) 
					&& (frameX + frameWidth + x) > px 
					&& (frameY + y) < (py + s.height) 
					&& (frameY + frameHeight + y) > py) ? true : false;
		} catch (Exception e) {
			return false;
		}
    }
    
    /**
     * Same test as collidesAt, but the other rectangle is the box of s: from s.x + s.boxX and
     * boxWidth wide, and from s.y + s.boxY and boxHeight high.
     */
    public final boolean overlapsFrame(Sprite s, int rectIndex) {
		try {
			frameX = animation.getFrameX(rectIndex);
			frameY = animation.getFrameY(rectIndex);
			frameWidth = animation.getFrameWidth(rectIndex);
			frameHeight = animation.getFrameHeight(rectIndex);
		
			if (frameWidth == 0) 
				return false;
			if (frameHeight == 0) 
				return false;
			if (!this.active) 
				return false;
			return ((frameX + x) < (s.x + s.boxX + s.boxWidth) 
					&& (frameX + frameWidth + x) > (s.x + s.boxX) 
					&& (frameY + y) < (s.y + s.boxY + s.boxHeight) 
					&& (frameY + frameHeight + y) > (s.y + s.boxY)) ? true : false;
		} catch (Exception e) {
			return false;
		}
    }

    /**
     * Tests this sprite's width and height around its position against the box of s. On foot, x is
     * the horizontal centre and y the bottom: width 12 at x 100 spans 94 to 106, and height 80 at
     * y 200 spans 120 to 200. When flying, y is the vertical centre instead. Only this sprite's
     * active flag is checked, not that of s.
     */
    public final boolean overlaps(Sprite s) {
		try 
		{
            if (!GameCanvas.flying)
			{
				if(!active) return false;
				return ((x - width/2) < (s.x + s.boxX + s.boxWidth)
						&& ((width/2 + x) > (s.x + s.boxX)
						&& ((y - height) < (s.y + s.boxY + s.boxHeight) 
						&& (y > (s.y + s.boxY)))) ? true : false);
			} 
			else 
			{
				if (active == false) return false;
				return ((x - width/2) < (s.x + s.boxX + s.boxWidth) 
						&& (width/2 + x) > (s.x + s.boxX) 
						&& (y - height/2) < (s.y + s.boxY + s.boxHeight) 
						&& (y + height/2) > (s.y + s.boxY)) ? true : false;
			}
		} 
		catch (Exception e) 
		{
			return false;
		}
	}


    /**
     * The edges are inclusive, with x + boundsX as the left side and y + boundsY as the top, so a
     * point on the border counts as inside.
     */
    public final boolean containsPoint(int px, int py) {
		try 
		{
			return (this.active == false) ?  false :
					((boundsX + x) <= px 
					&& (boundsX + width + x) >= px
					&& (boundsY + y) <= py 
					&& (boundsY + height + y) >= py) ? true : false;
		} 
		catch (Exception e) 
		{
			return false;
		}
    }
    
    /**
     * Advances the frame only for active sprites with kind below 100. Kind 0 holds its frame while
     * pose is 6, and kind -1 from the untyped constructor advances like other kinds. Kinds of 100
     * or more never advance here.
     */
    public final void animate() {
		if (this.active == true) 
		{
			if (kind < 100 && kind != 0) 
			{
				animation.nextFrame();
				return;
			}
			else if (kind < 100)
			{
				if(pose == 6)
					return;
				animation.nextFrame();
			}
		}
	}
    
    public final void toggleFacing() {
        this.facingRight = !this.facingRight;
    }
    
    /**
     * Stores the byte into heading without checks; the value widens to int.
     */
    public final void setDirection(byte dir) {
        heading = dir;
    }
    
    private void resetOffsets(int px, int py) {
        x = 0;
        offsetX = 0;
        y = 0;
        offsetY = 0;
    }
    
    /**
     * Does the same as setDirection.
     */
    public final void setDirectionAlt(byte dir) {
        heading = dir;
    }
    
    /**
     * Restarts the animation only when the pose actually changes, so calling this every frame with
     * the same pose keeps the animation running; poseChanged is raised on a change.
     */
    public final void setPose(int pose) {
        if (this.pose != pose) {
            poseChanged = true;
            this.pose = pose;
            animation.setAnimation(pose);
            animation.setFrame(0);
        }
    }
    
    /**
     * Unlike setPose, this restarts from frame 0 even when the pose is unchanged.
     */
    public final void forcePose(int pose) {
            poseChanged = true;
            this.pose = pose;
            animation.setAnimation(pose);
            animation.setFrame(0);
    }
    
    /**
     * Rewinds the current animation to frame 0 without switching to another one.
     */
    public final void resetAnimation(int pose) {
        animation.setFrame(0);
    }
    
    /**
     * Reports the Layer's finished flag.
     */
    public final boolean isAnimationDone() {
        return animation.finished;
    }
    
    public final void moveForward() {
        if (this.facingRight) {
            x += speedX;
        } else {
            x -= speedX;
        }
    }
    
    /**
     * Steps opposite to the facing without turning around: facing right moves left by speedX and
     * sets heading 3, and facing left moves right and sets heading 2.
     */
    public final void moveBackward() {
        if (this.facingRight) {
            this.heading = 3;
            x -= speedX;
        } else {
            this.heading = 2;
            x += speedX;
        }
    }
    
    /**
     * Ties count as facing right: an equal x gives facingRight true and heading 3, and a target
     * further left gives false and heading 2.
     */
    public final void faceTowards(Sprite target) {
        if (x <= target.x) {
            this.facingRight = true;
        }
        if (x > target.x) {
            this.facingRight = false;
        }
        if (x <= target.x) {
            this.heading = 3;
        }
        if (x > target.x) {
            this.heading = 2;
        }
    }
    
    /**
     * Like faceTowards, but heading is left unchanged.
     */
    public final void turnTowards(Sprite target) {
        if (x <= target.x) {
            this.facingRight = true;
        }
        if (x > target.x) {
            this.facingRight = false;
        }
    }
    
    /**
     * Axis 0 moves x by speedX, toward larger x when positive is true. Axis 1 moves y by speedY,
     * and moveUp wins when both flags are set. Any other axis value does nothing.
     */
    public final void move(int axis, boolean positive, boolean moveUp, boolean moveDown) {
        if (axis == 0) {
            if (positive) {
                x += speedX;
            } else {
                x -= speedX;
            }
        }
        if (axis == 1) {
            if (moveUp) {
                y -= speedY;
                return;
            }
            if (moveDown) {
                y += speedY;
            }
        }
    }
   
    /**
     * The camera values are added to the position, so with camX -50 a sprite at x 120 is drawn at
     * screen x 70.
     */
    public final void draw(Graphics g, int camX, int camY) {
        if (active) {
            int drawX = camX + x;
            int drawY = camY + y;
            animation.draw(g, drawX, drawY);
        }
    }
}
