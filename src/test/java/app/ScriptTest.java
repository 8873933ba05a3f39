package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.game.dialog.QuestTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Level 37's opening script (tools/data.py script_opening): a speech, a choice, quest 1, the level end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptTest {

	Play play = new Play();

	/** Boots to the title and enters level 37 through the level loader, as a new game's hero. */
	void enter() throws Exception {
		play.start();
		play.step("wait 70");
		GameCanvas.player = null;
		GameCanvas.levelId = 37;
		GameCanvas.nextMode = 4;
		GameCanvas.gotoScreen(3);
		play.step("wait 150");
	}

	@Test
	public void theOpeningScriptSpeaksAsksAndRewardsTheQuest() throws Exception {
		enter();
		play.step("shot s_say");
		System.out.println("screen " + GameCanvas.currentScreen);
		play.step("tap 320 180");
		play.step("tap 320 180");
		play.step("wait 10");
		play.step("shot s_ask");
		System.out.println("screen " + GameCanvas.currentScreen);
		play.step("tap 240 222");
		play.step("wait 5");
		play.step("shot s_yes");
		System.out.println("screen " + GameCanvas.currentScreen + " q " + QuestTask.tasks[1].progress + " gold " + GameCanvas.player.stats[14]);
		play.step("tap 320 180");
		play.step("tap 320 180");
		play.step("wait 40");
		play.step("shot s_end");
		System.out.println("screen " + GameCanvas.currentScreen + " q " + QuestTask.tasks[1].progress + " gold " + GameCanvas.player.stats[14]);
	}
}
