/*
 * Drives the playable character. The constructor loads a PartSet and its parts for character 0 or
 * 1. Each tick, update maps the numeric state to an animation and advances it; when a one-shot
 * animation ends, it resets the state and several flags on GameCanvas. paint draws relative to the
 * tile map camera. The class reads and writes GameCanvas statics such as subState, deathTextIndex,
 * hero, trackers and cameraX, as well as the game's instance flags, so those must be set up before
 * update runs.
 */
import javax.microedition.lcdui.Graphics;

public class Player
{
	public int screenX, screenY;
	public int prevFrame = 0, currFrame = 0;
	public boolean facingRight;
	public byte state, subState;
	public byte layer, stamina, health;
	public PartSet partSet;
	public Animator animator;
	public GameCanvas game;

	/**
	 * Only character 0 or 1 loads assets; any other index leaves partSet and animator null.
	 */
	public Player(GameCanvas game, byte characterIndex)
	{
		this.game = game;
		switch(characterIndex)
		{
		case 0:
			this.screenX = 120;
			this.screenY = 260;
			this.facingRight = true;
			this.state = 0;
			this.subState = 0;
			this.layer = 1;
			this.health = 20;
			this.stamina = 20;
			this.partSet = PartSet.load(7168);
			this.partSet.setParts(Assets.loadData(7170));
			this.animator = new Animator(this.partSet);
			this.animator.setAnimation(12);
			break;
		case 1:
			this.screenX = 120;
			this.screenY = 260;
			this.facingRight = true;
			this.state = 0;
			this.subState = 0;
			this.layer = 1;
			this.health = 20;
			this.stamina = 20;
			this.partSet = PartSet.load(7169);
			this.partSet.setParts(Assets.loadData(7171));
			this.animator = new Animator(this.partSet);
			this.animator.setAnimation(12);
			break;
		default:
			break;
		}
	}

	public void update(int tick)
	{
		// State 15 skips all animation work here, and paint draws nothing for it.
		if(this.state == 15) {
			return;
		}
		boolean animationComplete = true;
		// Animations 6 and 7 advance here and again further down, so they step twice per call; if
		// one ends here, the death sub-state is set.
		if(this.animator.getAnimation() == 6 || this.animator.getAnimation() == 7)
		{
			animationComplete = this.animator.advance(tick);
			if(!animationComplete)
			{
				this.health = 0;
				GameCanvas.subState = 4;
				GameCanvas.deathTextIndex = 42;
				GameCanvas.clearTransient();
			}
		}

		// Only the first matching branch runs, and each switches only when the target animation is
		// not already current, so an ongoing animation is not restarted.
		if(this.state == 0 && this.animator.getAnimation() != 12) {
			this.animator.setAnimation(12);
		}
		else if((this.state == 2 || this.state == 1) && (this.animator.getAnimation() != 0 || this.animator.getAnimation() == 0 && !animationComplete)) {
			this.animator.setAnimation(0);
		}
		else if((this.state == 5 || this.state == 3) && (this.animator.getAnimation() != 1 || this.animator.getAnimation() == 1 && !animationComplete)) {
			this.animator.setAnimation(1);
		}
		else if((this.state == 6 || this.state == 4) && (this.animator.getAnimation() != 0 || this.animator.getAnimation() == 0 && !animationComplete)) {
			this.animator.setAnimation(0);
		}
		else if(this.state == 17 && (this.animator.getAnimation() != 10 || this.animator.getAnimation() == 10 && !animationComplete)) {
			this.animator.setAnimation(10);
		}
		else if(this.state == 18 && (this.animator.getAnimation() != 11 || this.animator.getAnimation() == 11 && !animationComplete)) {
			this.animator.setAnimation(11);
		}
		else if(this.state == 7 && this.animator.getAnimation() != 4)
		{
			this.animator.setAnimation(4);
			// Stamina is spent once, when the animation is switched in: character 0 pays 2 here and
			// 3 in state 8, the other character one more.
			this.stamina -= this.game.characterIndex == 0 ? 2 : 3;
		}
		else if(this.state == 8 && this.animator.getAnimation() != 5)
		{
			this.animator.setAnimation(5);
			this.stamina -= this.game.characterIndex == 0 ? 3 : 4;
		}
		else if(this.state == 9 && this.animator.getAnimation() != 8) {
			this.animator.setAnimation(8);
		}
		else if(this.state == 10 && this.animator.getAnimation() != 3)
		{
			this.animator.setAnimation(3);
			// Coming from state 16 starts animation 3 at frame 2, and the reverse case below
			// starts animation 9 at frame 3.
			if(this.game.prevState == 16) {
				this.animator.setFrame(2);
			}
		}
		else if(this.state == 11 && this.animator.getAnimation() != 6) {
			this.animator.setAnimation(6);
		}
		else if(this.state == 12 && this.animator.getAnimation() != 7) {
			this.animator.setAnimation(7);
		}
		else if(this.state == 16 && this.animator.getAnimation() != 9)
		{
			this.animator.setAnimation(9);
			if(this.game.prevState == 10) {
				this.animator.setFrame(3);
			}
		}
		// prevFrame and currFrame bracket the advance so later code can tell when a new frame was
		// reached.
		this.prevFrame = this.animator.getFrame();
		boolean running = this.animator.advance(tick);
		this.currFrame = this.animator.getFrame();
		// When one of these one-shot animations finishes, the player returns to state 0 and the
		// dig and attack flags clear.
		if ((this.animator.getAnimation() == 4 || this.animator.getAnimation() == 5 || this.animator.getAnimation() == 8 || this.animator.getAnimation() == 3 || this.animator.getAnimation() == 6 || this.animator.getAnimation() == 7 || this.animator.getAnimation() == 9) && !running)
		{
			// Finishing animation 6 or 7 while still in state 11 or 12 kills the player and
			// returns before the state reset below.
			if (this.state == 11 && this.animator.getAnimation() == 6 || this.state == 12 && this.animator.getAnimation() == 7)
			{
				GameCanvas.subState = 4;
				GameCanvas.deathTextIndex = 42;
				this.health = 0;
				GameCanvas.clearTransient();
				return;
			}
			// Stamina refills to 20 only here, when animation 3 ends with stamina at or below 0.
			if (this.animator.getAnimation() == 3 && this.stamina <= 0) {
				this.stamina = 20;
			}
			else if (this.animator.getAnimation() == 5 && this.state == 8) {
				this.game.shovelPending = false;
			}
			else if (this.animator.getAnimation() == 9 && this.state == 16)
			{
				this.game.hitMarked = false;
				this.game.flagA = false;
				this.game.fallY = 0;
			}
			// Every finished one-shot animation other than the death case ends here, so state 0 is
			// the common exit.
			this.state = 0;
			this.game.wasDigging = false;
			this.game.wasAttacking = false;
		}

		// Falls back to idle animation 12 when no movement flag is set and hero's state
		// lies outside 7-16.
		if(!this.game.wasRunningBack && !this.game.wasRunningOn && !this.game.wasLaneUp && !this.game.wasLaneDown && (GameCanvas.hero.state < 7 || GameCanvas.hero.state > 16) && this.animator.getAnimation() != 12) {
			this.animator.setAnimation(12);
		}
		if(this.animator.getAnimation() == 9 && !running) {
			this.state = 0;
		}
		// Runs only when animation 4 moves to a new frame; trackers must hold a Tracker
		// at index 0.
		if(running && this.animator.getAnimation() == 4 && this.currFrame != this.prevFrame) {
			// The camera test is made again before each of the nine passes.
			for(int j = 0; j < 9; ++j) {
				if(this.screenX - GameCanvas.cameraX <= 210)
				{
					this.game.checkCollisions();
					((Tracker) GameCanvas.trackers.elementAt(0)).updateSpeed();
				}
			}
		}
	}

	public void paint(Graphics g)
	{
		if(this.state == 15) {
			return;
		}
		// Animation 5 is always drawn unmirrored; other animations use transform 2, a horizontal
		// mirror, when facing left.
		if(this.animator.getAnimation() == 5) {
			this.animator.paint(g, this.screenX - this.game.tileMap.getCameraX(), this.screenY - this.game.tileMap.getCameraY(), 0);
		}
		else {
			this.animator.paint(g, this.screenX - this.game.tileMap.getCameraX(), this.screenY - this.game.tileMap.getCameraY(), this.facingRight ? 0 : 2);
		}
	}
}
