/*
 * Runs the title menu: a background with rising flame particles, a title fire animation, and five
 * buttons activated one after another that open other screens or an exit dialog. Images and the
 * particle emitter are static and loaded only while null, so they persist across visits and
 * drawTitle can serve another screen, as GameInfoScreen does; onEnter must run once before it.
 * Buttons are rebuilt on every entry, and an optional overlay holds back the button chain until
 * tapped.
 */
package app.scene;

import app.GameCanvas;
import app.GameUtil;
import app.input.Input;
import app.screen.ScreenEffects;
import app.sound.SoundManager;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

import com.app.map.DialogBox;
import com.app.map.HudData;
import com.app.map.HudSprite;
import com.app.map.Rect;
import com.game.sprite.EmitterConfig;
import com.game.sprite.ParticleEmitter;

public final class TitleScreen implements Screen {

	public static Image titleImage;
	
	/**
	 * Created on the first onEnter with six frames and fireTable; later entries keep its particles
	 * and drift.
	 */
	public static ParticleEmitter fireEffect;
	public static Image[] fireFrames;
	
	public static int tick = 0;
	
	public static int[] fireTable = new int[] { 0, 1, 2, 3, 4, 5, 4, 3, 2, 1 };
	
	// movement index
	public static int fireIndex = 0;
	
	/**
	 * Sideways drift values; the index moves one step at random moments and wraps from the last to
	 * the first.
	 */
	public static int[] fireSteps = new int[] { -2, -1, 0, 1, 2, 1, 0, -1 };
	
	static Image menuBackground;
	static Image titleBanner;
	static Image[] titleFireFrames;
	static Rect titleBounds;
	/**
	 * Advanced only by onDraw, cycling 0 to 22; drawTitle picks the title fire image by animFrame
	 * % 3 and onDraw darkens the overlay strip more while it is 5 or less.
	 */
	static int animFrame = 0;
	
	public static void updateFire(){
		fireEffect.update();
		// occasionally change the flames' drift direction
		if (GameUtil.randomInt(0, 100) <= 2)
		{
			fireIndex++;
			if (fireIndex > fireSteps.length - 1)
			{
				fireIndex = 0;
			}

			fireEffect.driftX = fireSteps[fireIndex];
		}
	}
	
	public static void drawTitle(Graphics g){
		g.drawImage(menuBackground, 0, 0, 0);
		// Centres the frame on titleBounds as left + width / 2 (left 100, width 200 gives 200),
		// and likewise for y.
		g.drawImage(titleFireFrames[animFrame % 3], 
				titleBounds.getLeft() + (titleBounds.getWidth() >> 1), 
				(titleBounds.getTop() + (titleBounds.getHeight() >> 1)), 
				3);
		fireEffect.drawParticles(g);
	}
	
	@Override
	public void onTouch(int x, int y, byte action){
		// The overlay is tested first, so while active it takes touches in its area; otherwise the
		// first button containing the point wins and only action 1 acts. Tapping the overlay hides
		// it and activates startButton, which starts the chain in onUpdate.
		if(overlayButton.isActive() && overlayButton.contains(x, y, action)){
			if(action == 1){	
				overlayButton.setActive(false);
				startButton.setActive(true);
				GameCanvas.soundManager.play(SoundManager.SFX_HERO_CRY);
			}	
		}else if(optionsButton.contains(x, y, action)){
			if(action == 1) GameCanvas.gotoScreen(21);
		}else if(startButton.contains(x, y, action)){
			if(action == 1) GameCanvas.gotoScreen(16);
		}else if(helpButton.contains(x, y, action)){
			if(action == 1) GameCanvas.gotoScreen(9);
		}else if(aboutButton.contains(x, y, action)){
			if(action == 1) GameCanvas.gotoScreen(10);
		}else if(exitButton.contains(x, y, action)){
			if(action == 1)
			{
				// Confirming saves and closes the app, through ExitDialogListener. Cancel uses
				// CancelDialogListener.
				DialogBox dialog = new DialogBox();
				dialog.setTitle("是否确定退出游戏?");
				dialog.setButton("确定", 0, new ExitDialogListener());
				dialog.setButton("取消", 2, new CancelDialogListener());
				dialog.show();
			}
		}
	}

	
	@Override
	public void onDraw(Graphics g){
		
		// Pre-increment plus the reset at 23 give 23 values, 0 to 22.
		if(++animFrame >= 24 - 1) animFrame = 0;
		
		g.drawImage(menuBackground, 0, 0, 0);
		fireEffect.drawParticles(g);
		
		startButton.draw(g);
		optionsButton.draw(g);
		helpButton.draw(g);
		aboutButton.draw(g);
		exitButton.draw(g);
		
		if(overlayButton.isActive()){
			// 6 of every 23 frames use alpha 0x9F instead of 0x7F, so the strip behind the overlay
			// pulses darker.
			if (animFrame <= 5)
			{
				g.fillRect(0, overlayButton.rect.getTop(), 640, overlayButton.rect.getHeight(), 0x9F000000);
			}
			else
			{
				g.fillRect(0, overlayButton.rect.getTop(), 640, overlayButton.rect.getHeight(), 0x7F000000);
			}
		}
		overlayButton.draw(g);
	}
	
	HudSprite startButton;
	HudSprite optionsButton;
	HudSprite helpButton;
	HudSprite aboutButton;
	HudSprite exitButton;
	HudSprite dialogButton;
	HudSprite overlayButton;
	
	@Override
	public void onUpdate(){
		
		// The back key asks whether to quit (MainMenuScreen, id 25).
		if(Input.isPressed(0x2000)){
			GameCanvas.gotoScreen(25);
			return;
		}
		fireEffect.update();
		// occasionally change the flames' drift direction
		if (GameUtil.randomInt(0, 100) <= 2)
		{
			fireIndex++;
			if (fireIndex > fireSteps.length - 1)
			{
				fireIndex = 0;
			}

			fireEffect.driftX = fireSteps[fireIndex];
		}
		
		// Options waits for start to be active and finished, then help, about and exit each wait
		// for the previous one to report finished; the isActive guards make each setActive run
		// once.
		if(startButton.isActive() && startButton.isFinished() && !optionsButton.isActive()){
			optionsButton.setActive(true);
		}
		if(optionsButton.isFinished() && !helpButton.isActive()){
			helpButton.setActive(true);
		}
		if(helpButton.isFinished() && !aboutButton.isActive()){
			aboutButton.setActive(true);
		}
		if(aboutButton.isFinished() && !exitButton.isActive()){
			exitButton.setActive(true);
		}
		if(exitButton.isFinished()){
			dialogButton.isActive();
		}
	}
	
	
	@Override
	public void onExit(){
		ScreenEffects.clearFlag15();
		titleImage = null;
	}
	
	@Override
	public void onEnter(){
		
		System.gc();
		GameCanvas.titleState = 0;
		
		GameCanvas.soundManager.play(SoundManager.BGM_MAIN_MENU);
		// Static images load only while null, so later entries reuse those of the first.
		if(titleBanner == null)
		titleBanner = GameUtil.loadImage("title");
		
		if(titleBounds == null)
			titleBounds = new Rect(HudData.getRect(24, 5));
		
		if(titleFireFrames == null){
			titleFireFrames = new Image[3];
			titleFireFrames[0] = GameUtil.loadImage("t_fire0");
			titleFireFrames[1] = GameUtil.loadImage("t_fire1");
			titleFireFrames[2] = GameUtil.loadImage("t_fire2");
		}
		
		if(menuBackground == null)
		menuBackground = GameUtil.loadImage("mainmenu");
	
		
		GameCanvas.gameView.selection = 0;
		Input.clear();
		
		if(fireFrames == null)
		{
			fireFrames = new Image[6];
			for(int i = 0; i < 6; i++)
			{
				fireFrames[i] = GameUtil.loadImage("fire"+(i));
			}
		}
		
		if(fireEffect == null)
		{
			fireEffect = new ParticleEmitter(50, 20, 1, 150);
			fireEffect.config = new EmitterConfig(fireFrames, fireTable);
			fireEffect.spawnArea = new Rect(0, 360, 640, 0);
			fireEffect.driftY = -2; // Drift velocity vertical offset
			
			fireIndex = GameUtil.randomInt(0, fireSteps.length - 1);
			fireEffect.driftX = fireSteps[fireIndex]; // Drift velocity horizontal offset
				
		}
		
		// Each button starts inactive and gets moveToRect with x = -width, just left of 0, or 640,
		// the right edge, keeping its top and size; help, about and exit use 640, the others
		// -width.
		startButton = new HudSprite(24, 1, (byte) 0);
		startButton.setPressSound(SoundManager.SFX_BUTTON);
		startButton.setActive(false);
		startButton.moveToRect((short) -startButton.rect.getWidth(), startButton.rect.getTop(), startButton.rect.getWidth(), startButton.rect.getHeight(), 3);

		optionsButton = new HudSprite(24, 2, (byte) 0);
		optionsButton.setPressSound(SoundManager.SFX_BUTTON);
		optionsButton.setActive(false);
		optionsButton.moveToRect((short) -optionsButton.rect.getWidth(), optionsButton.rect.getTop(), optionsButton.rect.getWidth(), optionsButton.rect.getHeight(), 3);

		helpButton = new HudSprite(43, 3, (byte) 0);
		helpButton.setPressSound(SoundManager.SFX_BUTTON);
		helpButton.setActive(false);
		helpButton.moveToRect((short) 640, helpButton.rect.getTop(), helpButton.rect.getWidth(), helpButton.rect.getHeight(), 3);

		aboutButton = new HudSprite(43, 1, (byte) 0);
		aboutButton.setPressSound(SoundManager.SFX_BUTTON);
		aboutButton.setActive(false);
		aboutButton.moveToRect((short) 640, aboutButton.rect.getTop(), aboutButton.rect.getWidth(), aboutButton.rect.getHeight(), 3);
		
		exitButton = new HudSprite(43, 2, (byte) 0);
		exitButton.setPressSound(SoundManager.SFX_BUTTON);
		exitButton.setActive(false);
		exitButton.moveToRect((short) 640, exitButton.rect.getTop(), exitButton.rect.getWidth(), exitButton.rect.getHeight(), 3);
		
		dialogButton = new HudSprite(24, 3, (byte) 0);
		dialogButton.setPressSound(SoundManager.SFX_BUTTON);
		dialogButton.setActive(false);
		dialogButton.moveToRect((short) -dialogButton.rect.getWidth(), dialogButton.rect.getTop(), dialogButton.rect.getWidth(), dialogButton.rect.getHeight(), 3);

		overlayButton = new HudSprite(24, 4, (byte) 0);
		// When LoadingScene.enabled is false the overlay is skipped and the chain starts at once;
		// clearing the flag afterwards makes later entries take this path until it is set again.
		if (!LoadingScene.enabled)
		{
			overlayButton.setActive(false);
			startButton.setActive(true);
		}

		LoadingScene.enabled = false;
	}
	
}
