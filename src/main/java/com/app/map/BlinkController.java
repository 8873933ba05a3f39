/*
 * Plays a two-leg move on one sprite. start snaps the sprite to its original rect, moves it to the
 * shown position and activates it. update waits duration calls once that move finishes, then snaps
 * the sprite to the hidden position and moves it back to the original rect. When that return move
 * finishes, update deactivates the sprite. The constructor captures the original rect and
 * deactivates the sprite, so nothing runs until start is called.
 */
package com.app.map;

/**
 * 闪烁控制
 */
public final class BlinkController  {
	
	/**
	 * Update calls to wait after arrival; with 0 the return leg is skipped and the sprite is
	 * deactivated as soon as the outward move ends.
	 */
	public int duration;
	
	public int shownFrames, hiddenFrames;
	
	public int frame;
	
	public boolean finished;
	
	Sprite target =null;
	
	public Rect originalPosition;
	
	public Rect shownPosition;
	
	public Rect hiddenPosition;
	
	public BlinkController(Sprite sprite, int duration, int shownX, int shownY, int hiddenX, int hiddenY) {
		
		this.shownFrames = 5;
		this.hiddenFrames = 5;
		
		this.target = sprite;
		

		if (this.shownPosition == null){
			this.shownPosition = new Rect( shownX, shownY, this.target.rect.getWidth(), this.target.rect.getHeight());
		}
		if ( this.originalPosition == null){
			this.originalPosition = new Rect(this.target.rect);
		}
		if (this.hiddenPosition == null){
			this.hiddenPosition = new Rect(hiddenX, hiddenY, this.target.rect.getWidth(), this.target.rect.getHeight());
		}
		
		this.duration = duration;
		
		if ( this.target != null) {
			this.target.setActive(false);
		}
		
	}

	public final void start() {
		
		if ( this.target != null) {
			this.frame = 0;
			this.finished = false;
			
			this.target.rect.copyFrom(this.originalPosition);
			this.target.moveTo(this.shownPosition, (short) this.shownFrames);
			this.target.setActive(true);
		}
		
	}
	
	public final boolean update() {
		
		if ( this.target != null && this.target.isActive() ) {
			if ( this.target.isFinished() && !this.finished) {
				this.finished = true;
			}
			
			if ( this.finished && this.frame != this.duration) {
				this.frame += 1;	
				if ( this.frame == this.duration) {
					this.target.rect.copyFrom(this.hiddenPosition);
					this.target.moveTo(this.originalPosition, (short) this.hiddenFrames);
				}
			}
			if ( this.frame == this.duration && this.target.isFinished() ) {
				this.target.setActive(false);
				this.target.rect.copyFrom(this.originalPosition);
			}
			
		}
		
		// Every call returns false, whether or not the sequence has ended.
		return false;
	}
}
