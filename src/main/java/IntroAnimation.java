/*
 * Plays a short intro on a black screen built from 14 preloaded images, pauses for a choice
 * between two soft keys that sets the canvas music flag, then hands control to a new GameScreen.
 * The constructor loads the images and resets the counters. update is meant to be called once per
 * tick: it bumps time and moves stage forward when a stage's tick limit is reached or a key is
 * pressed. paint then draws the layout for the current stage and time. The two methods share stage
 * and time, and time goes back to 0 whenever stage advances, so every per-stage timing in paint
 * counts from the start of that stage.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroAnimation {
	/**
	 * Owning canvas, used by update to store the music choice, install the next screen and switch
	 * state.
	 */
	private GameCanvas canvas=null;
	/**
	 * Images indexed 0..13 by load order. paint picks them by fixed index, and update sets the
	 * array to null once the last stage ends.
	 */
	private Image frames[]=null;
	/**
	 * stage selects the step of the sequence, time counts update ticks since that step began, and
	 * w/h are the screen size captured once in the constructor.
	 */
	private int stage=0,time=0,w=0,h=0,mode=0;
 
	
	public IntroAnimation(GameCanvas canvas, int mode) {
		// the layout variant is fixed to 0 regardless of the argument
		this.mode=0;
		this.canvas=canvas;
		// Slot i is loaded from a resource path ending in "j"+i+".png", so the file numbers must
		// run 0..13 with no gaps.
		frames=new Image[14];
		if(this.mode==0){
			for(int i=0;i<frames.length;i++)
				frames[i]=loadImage("/j/j"+i+".png");
		} else {
			for(int i=0;i<frames.length;i++)
				frames[i]=loadImage("/jx/j"+i+".png");			
		}
		stage=0;
		time=0;
		// Screen size is copied here, so paint positions use the size at construction time. The
		// black fill in paint reads screenWidth directly instead.
		w=GameCanvas.screenWidth;
		h=GameCanvas.screenHeight;
	}
	
	static Image cachedImage;	

	/**
	 * Redraws the whole frame on every call: a black fill first, so nothing from the previous
	 * stage stays on screen, then the images for the current stage.
	 */
	public final void paint(Graphics g) {
		
		g.setColor(0);
		g.fillRect(0,0,GameCanvas.screenWidth,h);
		
		if(mode==0){
     		switch(stage){
			  case 0:
				  g.drawImage(frames[0],w/2,h/2, Graphics.HCENTER|Graphics.TOP);
				  // Puts the top edge of frames[1] above the centre by half of frames[0]'s height,
				  // plus frames[1]'s own height, plus 10. For example h=320, heights 100 and 40
				  // give 160-50-40-10 = 60.
				  g.drawImage(frames[1],w/2,(h/2)-frames[0].getHeight()/2-frames[1].getHeight()-10, Graphics.HCENTER|Graphics.TOP);
				  
			  break;
			  case 1:
				  g.drawImage(frames[0],w/2,h/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[1],w/2,(h/2)-frames[0].getHeight()/2-frames[1].getHeight()-10, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[2],w/2,h-frames[2].getHeight(), Graphics.HCENTER|Graphics.TOP);
				  // An anchor of 0 is treated as TOP|LEFT, so frames[3] and frames[4] sit flush
				  // against the bottom-left and bottom-right corners.
				  g.drawImage(frames[3],0,h-frames[3].getHeight(), 0);
				  g.drawImage(frames[4],w-frames[4].getWidth(),h-frames[4].getHeight(), 0);
			  break;
			  case 2:
				  // frames[5] is centred on both axes and forms the backdrop for stages 2 to 6.
				  // The three figures drawn over it use fixed x positions of 50, 120 and 190 that
				  // do not scale with w.
				  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  
				  // Stage 2 lasts 11 ticks (time 0..10). From time 9 on, the three figures are
				  // drawn 15 pixels lower for the last two ticks.
				  if(time<9){
				  g.drawImage(frames[0],50,h/2-frames[0].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[6],120,h/2-frames[6].getHeight()/2-4, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[7],190,h/2-frames[7].getHeight()/2-4, Graphics.HCENTER|Graphics.TOP);
				  } else {
					  
					  g.drawImage(frames[0],50,h/2-frames[0].getHeight()/2+15, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[6],120,h/2-frames[6].getHeight()/2-4+15, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[7],190,h/2-frames[7].getHeight()/2-4+15, Graphics.HCENTER|Graphics.TOP);
					  
				  }
				  				  
			  break;			  
			  case 3:
				  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  // The image index cycles through 8, 9 and 10 as time advances. For example, time
				  // 4 gives 4%3 = 1, so frames[9] is drawn. The same index is used at all three
				  // positions, so they animate in step.
				  g.drawImage(frames[8+time%3],50,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[8+time%3],120,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[8+time%3],190,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
			  break;			  
			  case 4:
				  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[8+time%3],50,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  // At time 0, the first paint after entering the stage, the middle figure sits 15
				  // pixels lower and then jumps up from tick 1. Stages 5 and 6 do the same for the
				  // left and right figures.
				  if(time>0){
				  g.drawImage(frames[0],120,h/2-frames[0].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  } else {
					  g.drawImage(frames[0],120,h/2-frames[0].getHeight()/2+15, Graphics.HCENTER|Graphics.TOP);
				  }

				  g.drawImage(frames[8+time%3],190,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);

				  
			  break;			  
			  case 5:
				  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  if(time>0){
					  // frames[12] replaces the cycling image at the left slot and stays there in
					  // stage 6.
					  g.drawImage(frames[12],50,h/2-frames[12].getHeight()/2, Graphics.HCENTER|Graphics.TOP);

				  } else {
					  
					  g.drawImage(frames[12],50,h/2-frames[12].getHeight()/2+15, Graphics.HCENTER|Graphics.TOP);

				  }
				  g.drawImage(frames[0],120,h/2-frames[0].getHeight()/2, Graphics.HCENTER|Graphics.TOP);

				  g.drawImage(frames[8+time%3],190,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
			  break;			  
			  case 6:
				  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[12],50,h/2-frames[12].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[0],120,h/2-frames[0].getHeight()/2, Graphics.HCENTER|Graphics.TOP);

				  if(time>0){
					  // frames[13] replaces the cycling image at the right slot, so by the end
					  // each slot shows a fixed image.
					  g.drawImage(frames[13],190,h/2-frames[13].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					  
				  } else {
					  g.drawImage(frames[13],190,h/2-frames[13].getHeight()/2+15, Graphics.HCENTER|Graphics.TOP);

				  }
			  break;
			  default:
			  break;
		  }
		
		}
		
			
	if(mode==1){
	     		switch(stage){
				  case 0:
					  g.drawImage(frames[0],w/2,h/2-23, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[1],w/2,0, Graphics.HCENTER|Graphics.TOP);
					  
				  break;
				  case 1:
					  g.drawImage(frames[0],w/2,h/2-23, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[1],w/2,0, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[2],w/2,h-frames[2].getHeight(), Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[3],0,h-frames[3].getHeight(), 0);
					  g.drawImage(frames[4],w-frames[4].getWidth(),h-frames[4].getHeight(), 0);
				  break;
				  case 2:
					  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					  
					  if(time<9){
					  g.drawImage(frames[0],107,h/2-frames[0].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[6],160,h/2-frames[6].getHeight()/2-4, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[7],211,h/2-frames[7].getHeight()/2-4, Graphics.HCENTER|Graphics.TOP);
					  } else {
						  
						  g.drawImage(frames[0],107,h/2-frames[0].getHeight()/2+15, Graphics.HCENTER|Graphics.TOP);
						  g.drawImage(frames[6],160,h/2-frames[6].getHeight()/2-4+15, Graphics.HCENTER|Graphics.TOP);
						  g.drawImage(frames[7],211,h/2-frames[7].getHeight()/2-4+15, Graphics.HCENTER|Graphics.TOP);
						  
					  }
					  				  
				  break;			  
				  case 3:
					  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[8+time%3],107,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[8+time%3],160,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[8+time%3],211,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  break;			  
				  case 4:
					  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[8+time%3],107,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					  if(time>0){
					  g.drawImage(frames[0],160,h/2-frames[0].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					  } else {
						  g.drawImage(frames[0],160,h/2-frames[0].getHeight()/2+15, Graphics.HCENTER|Graphics.TOP);
					  }

					  g.drawImage(frames[8+time%3],211,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);

					  
				  break;			  
				  case 5:
					  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					  if(time>0){
						  g.drawImage(frames[12],107,h/2-frames[12].getHeight()/2, Graphics.HCENTER|Graphics.TOP);

					  } else {
						  
						  g.drawImage(frames[12],107,h/2-frames[12].getHeight()/2+15, Graphics.HCENTER|Graphics.TOP);

					  }
					  g.drawImage(frames[0],160,h/2-frames[0].getHeight()/2, Graphics.HCENTER|Graphics.TOP);

					  g.drawImage(frames[8+time%3],211,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  break;			  
				  case 6:
					  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[12],107,h/2-frames[12].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[0],160,h/2-frames[0].getHeight()/2, Graphics.HCENTER|Graphics.TOP);

					  if(time>0){
						  g.drawImage(frames[13],211,h/2-frames[13].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
						  
					  } else {
						  g.drawImage(frames[13],211,h/2-frames[13].getHeight()/2+15, Graphics.HCENTER|Graphics.TOP);

					  }
				  break;
				  default:
				  break;
			  }
			
			}		
		
		if(mode==2){
     		switch(stage){
			  case 0:
				  g.drawImage(frames[0],w/2,h/2-23, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[1],w/2,0, Graphics.HCENTER|Graphics.TOP);
				  
			  break;
			  case 1:
				  g.drawImage(frames[0],w/2,h/2-23, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[1],w/2,0, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[2],w/2,h-frames[2].getHeight(), Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[3],0,h-frames[3].getHeight(), 0);
				  g.drawImage(frames[4],w-frames[4].getWidth(),h-frames[4].getHeight(), 0);
			  break;
			  case 2:
				  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  
				  if(time<9){
				  g.drawImage(frames[0],35,h/2-frames[0].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[6],88,h/2-frames[6].getHeight()/2-4, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[7],139,h/2-frames[7].getHeight()/2-4, Graphics.HCENTER|Graphics.TOP);
				  } else {
					  
					  g.drawImage(frames[0],35,h/2-frames[0].getHeight()/2+15, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[6],88,h/2-frames[6].getHeight()/2-4+15, Graphics.HCENTER|Graphics.TOP);
					  g.drawImage(frames[7],139,h/2-frames[7].getHeight()/2-4+15, Graphics.HCENTER|Graphics.TOP);
					  
				  }
				  				  
			  break;			  
			  case 3:
				  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[8+time%3],35,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[8+time%3],88,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[8+time%3],139,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
			  break;			  
			  case 4:
				  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[8+time%3],35,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  if(time>0){
				  g.drawImage(frames[0],88,h/2-frames[0].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  } else {
					  g.drawImage(frames[0],88,h/2-frames[0].getHeight()/2+15, Graphics.HCENTER|Graphics.TOP);
				  }

				  g.drawImage(frames[8+time%3],139,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);

				  
			  break;			  
			  case 5:
				  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  if(time>0){
					  g.drawImage(frames[12],35,h/2-frames[12].getHeight()/2, Graphics.HCENTER|Graphics.TOP);

				  } else {
					  
					  g.drawImage(frames[12],35,h/2-frames[12].getHeight()/2+15, Graphics.HCENTER|Graphics.TOP);

				  }
				  g.drawImage(frames[0],88,h/2-frames[0].getHeight()/2, Graphics.HCENTER|Graphics.TOP);

				  g.drawImage(frames[8+time%3],139,h/2-frames[8+time%3].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
			  break;			  
			  case 6:
				  g.drawImage(frames[5],w/2,h/2-frames[5].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[12],35,h/2-frames[12].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
				  g.drawImage(frames[0],88,h/2-frames[0].getHeight()/2, Graphics.HCENTER|Graphics.TOP);

				  if(time>0){
					  g.drawImage(frames[13],139,h/2-frames[13].getHeight()/2, Graphics.HCENTER|Graphics.TOP);
					  
				  } else {
					  g.drawImage(frames[13],139,h/2-frames[13].getHeight()/2+15, Graphics.HCENTER|Graphics.TOP);

				  }
			  break;
			  default:
			  break;
		  }
		
		}
		
		
	}
	
	/**
	 * Increments time before the checks, so a limit of N means N+1 calls. For example, stage 0
	 * advances on the eleventh call, when time reaches 11.
	 */
	public final void update(){
		time++;
		switch(stage){
		case 0:
			if(time>10){
				time=0;
				stage++;
			}
		break;
		// Stage 1 has no time limit and stays on screen until a soft key is read.
		case 1:
			// waits for one of the two choice keys before continuing
			if(GameCanvas.leftSoftHeld) {
				GameCanvas.clearKeyStates();
				canvas.musicOn=true;
				stage++;
				time=0;
			}
			if(GameCanvas.rightSoftHeld){
				GameCanvas.clearKeyStates();
				canvas.musicOn=false;
				stage++;
				time=0;
			}
		break;
		case 2:
			if(time>10){
				time=0;
				stage++;
			}
		break;
		case 3:
			// Stage 3 advances after 21 calls, enough for the cycling image in paint to loop
			// through its three frames seven times.
			if(time>20){
				time=0;
				stage++;
			}
		break;
		case 4:
			// Stages 4 and 5 each advance after 8 calls, so the 15-pixel offset at time 0 in paint
			// lasts one tick of those 8.
			if(time>7){
				time=0;
				stage++;
			}
		break;
		case 5:
			if(time>7){
				time=0;
				stage++;
			}
		break;
		case 6:
			// At the end of stage 6, stage becomes 7. paint then matches no case and draws only
			// the black fill, so releasing frames here cannot lead to a null image being drawn.
			if(time>20){
				time=0;
				stage++;
				frames=null;
				// Builds the next screen before changing the canvas state, so the screen already
				// exists when state 2 takes effect.
				canvas.menuScreen=new GameScreen(canvas);
				canvas.setState(2);
			}
		default:
		}
	}
	
	/**
	 * Loads one image from the application's resources. On an IOException it prints the resource
	 * path and returns null, and that null is stored as the slot in frames.
	 */
	private static Image loadImage(String resource) {
		Image img = null;
		try {
			img = Image.createImage(resource);
		} catch (IOException e) {
			System.out.println("createImage is failed!"+resource);
		}
		return img;
	}
}
