/*
 * Keeps one world object's position and per-type flags, and draws it either from a single Sprite2
 * or through an Animator over a PartSet. Types 2, 4 and 5 advance their animation in update only
 * while inside a window measured from the static camera in GameCanvas. Type 2 also adds itself
 * once to GameCanvas.walkerTracker. Other code sets touched, shovelled and open; update reacts by
 * counting or switching animations, and paint chooses what to draw from type, state and hidden.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Actor
{
	public Sprite2 sprite;
	public Hitbox frame;
	public Animator animator;
	
	public short posX, posY;
	public short timer;
	public short state;
	public short pathIndex;

	public boolean active;
	public boolean touched;
	public boolean shovelled;
	public boolean open;
	public boolean registered = false;
	public boolean start = false;

	public byte type;

	public Random random;

	public boolean hidden = false;

	/**
	 * Leaves animator null, yet update and paint use the animator for types 2, 4 and 5, so those
	 * types need the PartSet constructor.
	 */
	public Actor(byte type, Sprite2 sprite, short x, short y)
	{
		this.type = type;
		this.sprite = sprite;
		this.frame = null;
		this.random = new Random();
		this.posX = x;
		this.posY = y;
		this.hidden = false;
	}

	public Actor(byte type, PartSet partSet, short x, short y, short state, short pathIndex)
	{
		this.pathIndex = pathIndex;
		this.type = type;
		this.frame = null;
		this.animator = new Animator(partSet);
		this.posX = x;
		this.posY = y;
		this.state = state;
		this.active = false;
		this.random = new Random();
		// A type 2 actor in a state other than 0 or 1 keeps whatever animation the new Animator
		// starts with.
		if(this.type == 2)
		{
			switch(state)
			{
			case 0: this.animator.setAnimation(0); break;
			case 1: this.animator.setAnimation(1); this.open = false; break;
			}
		}
		else if(this.type == 4)
		{
			this.timer = 0;
			this.animator.setAnimation(0);
			this.touched = false;
		}
		else if(this.type == 5)
		{
			this.animator.setAnimation(2);
			this.shovelled = false;
		}
	}

	public void update(int tick)
	{
		switch(this.type)
		{
		case 2:
			// The window is relative x in (-120, 360] and relative y in (0, 320]; for example posX
			// 500 with cameraX 200 gives 300, which is inside.
			if(this.posX - GameCanvas.cameraX > -120 && this.posX - GameCanvas.cameraX <= 360
					&& this.posY - GameCanvas.cameraY > 0 && this.posY - GameCanvas.cameraY <= 320) {
				if(!(this.active = this.animator.advance(tick))) {
					this.animator.setAnimation(this.animator.getAnimation());
				}
				// register once with the walker tracker when first on screen
				if(!this.registered)
				{
					GameCanvas.walkerTracker.addWalker(this, this.pathIndex, this.pathIndex);
					this.registered = true;
				}
			}
			break;
		case 4:
			// Types 4 and 5 use a narrower window, relative x in (0, 240], and ignore y.
			if(this.posX - GameCanvas.cameraX > 0 && this.posX - GameCanvas.cameraX <= 240) {
				this.active = this.animator.advance(tick);
				// The timer counts only while touched is set and the actor is on screen; past 28
				// ticks animation 1 is set once.
				if(this.touched) {
					this.timer++;
				}
				if(this.timer > 28 && this.animator.getAnimation() != 1) {
					this.animator.setAnimation(1);
				}
			}
			break;
		case 5:
			if(this.posX - GameCanvas.cameraX > 0 && this.posX - GameCanvas.cameraX <= 240) {
				this.active = this.animator.advance(tick);
				// The animation check keeps setAnimation(3) from being called again on each later
				// tick.
				if(this.shovelled  && this.animator.getAnimation() != 3) {
					this.animator.setAnimation(3);
				}
			}
			break;
		default:
			break;
		}
	}

	public void paint(Graphics g, int cameraX, int cameraY)
	{
		if(this.type == 1) {
			this.sprite.paint(g, this.posX - cameraX, this.posY - cameraY, 0);
		}
		if(this.posX - GameCanvas.cameraX > -360 && this.posX - cameraX <= 360)
		{
			// State 1 is drawn only once open is set, and the constructor clears it for that
			// state.
			if(this.type == 2 && (this.state == 1 && this.open || this.state == 0 || this.state == 2)) {
				this.animator.paint(g, this.posX - cameraX, this.posY - cameraY, 0);
			}
			else if(this.type == 4 || this.type == 5) {
				this.animator.paint(g, this.posX - cameraX, this.posY - cameraY, 0);
			}
			else if((this.type == 0 || this.type == 6) && !this.hidden) {
				this.sprite.paint(g, this.posX - cameraX, this.posY - cameraY, 0);
			}
		}
	}
}
