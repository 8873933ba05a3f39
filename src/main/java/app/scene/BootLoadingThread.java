/*
 * Runs the boot loading on its own thread. Each pass of the loop raises LoadingScene.loadStep by
 * one and runs the task for that value: the bitmap font at 1 through to pay data at 15, then empty
 * values up to 100. The scene only reads loadStep, so it sees the steps finish strictly in order.
 * Loaded data is kept in static fields of GameCanvas, FlyerData, Equipment and the loader classes.
 */
package app.scene;

import app.Assets;
import app.Effects;
import app.GameCanvas;
import app.GameUtil;
import app.sound.SoundManager;
import com.game.buff.Equipment;
import com.game.buff.GameData;
import com.game.dialog.ItemData;
import com.game.flyer.FlyerData;
import com.game.text.BitmapFont;
import com.game.resource.ResourceLoader;
import com.app.map.HudData;

import java.io.DataInputStream;

/**
 * Does the loading work, one step per value of LoadingScene.loadStep, which the scene polls to
 * decide when to leave.
 */
final class BootLoadingThread extends Thread {
	public final void run() {
		try {
			// Each pass advances the scene's step counter by one until it reaches 100.
			while (LoadingScene.loadStep < 100) {
				// Counts with no branch, such as 5 and 16 to 99, do no work. Order matters: the
				// font exists before Assets.loadFonts runs, and the sound manager is set before
				// anything plays through it.
				if (++LoadingScene.loadStep == 1) {
					// Each step first prints a label and logs memory, so each memory figure
					// reflects the step that just finished.
					System.out.println("预加载前");
					GameCanvas.instance.logMemory();
					GameCanvas.font = new BitmapFont("font.bin");
				} else if (LoadingScene.loadStep == 2) {
					System.out.println("初始化字库后");
					GameCanvas.instance.logMemory();
					Assets.loadFonts();
				} else if (LoadingScene.loadStep == 3) {
					System.out.println("初始化全局数据后");
					GameCanvas.instance.logMemory();
					GameCanvas.soundManager = SoundManager.getInstance();
					// The main-menu music starts as soon as the manager exists, while loading is
					// still going on.
					GameCanvas.soundManager.play(SoundManager.BGM_MAIN_MENU);
				} else if (LoadingScene.loadStep == 4) {
					System.out.println("初始化声音数据后");
					GameCanvas.instance.logMemory();
					GameCanvas.loadBorders();
				} else if (LoadingScene.loadStep == 6) {
					System.out.println("初始化部分图片数据后");
					GameCanvas.instance.logMemory();
					GameCanvas.loadImages();
				} else if (LoadingScene.loadStep == 7) {
					System.out.println("初始化连击图片数据后");
					GameCanvas.instance.logMemory();
					GameData.load();
					GameCanvas.effects = new Effects();
				} else if (LoadingScene.loadStep == 8) {
					System.out.println("初始化游戏数据后");
					GameCanvas.instance.logMemory();

					try {
						// flyer.bin holds five sections. Each opens with a short group count, and
						// each group opens with a short row count.
						DataInputStream in = ResourceLoader.open("flyer.bin");
						// Section one, routes: every row holds four shorts.
						short count = in.readShort();
						// A negative count or row count makes the allocation throw, and the catch
						// below reports it.
						short[][][] routes = new short[count][][];
						short i = 0;

						short rowCount;
						short j;
						short k;
						while (i < count) {
							rowCount = in.readShort();
							routes[i] = new short[rowCount][];

							for (j = 0; j < rowCount; j++) {
								routes[i][j] = new short[4];

								for (k = 0; k < 4; k++) {
									routes[i][j][k] = in.readShort();
								}
							}

							i++;
						}

						// Each section is stored in FlyerData as soon as it is complete, before
						// the next section is read.
						FlyerData.flyerRoutes = routes;
						count = in.readShort();
						short[][][] stats = new short[count][][];

						// Section two, stats: every row holds fourteen shorts.
						for (i = 0; i < count; i++) {
							rowCount = in.readShort();
							stats[i] = new short[rowCount][];

							for (j = 0; j < rowCount; j++) {
								stats[i][j] = new short[14];

								for (k = 0; k < 14; k++) {
									stats[i][j][k] = in.readShort();
								}

								// Field 4 is moved into the non-negative range, e.g. -90 becomes
								// 270.
								if (stats[i][j][4] < 0) {
									stats[i][j][4] += 360;
								}
							}
						}

						FlyerData.flyerStats = stats;
						count = in.readShort();
						short[][][] steps = new short[count][][];

						// Section three, steps: every row holds five shorts.
						for (i = 0; i < count; i++) {
							rowCount = in.readShort();
							steps[i] = new short[rowCount][];

							for (j = 0; j < rowCount; j++) {
								steps[i][j] = new short[5];

								for (k = 0; k < 5; k++) {
									steps[i][j][k] = in.readShort();
								}
							}
						}

						FlyerData.flyerSteps = steps;
						count = in.readShort();
						short[][] masks = new short[count][];

						for (i = 0; i < count; i++) {
							// The stored length counts pairs, so 3 means 6 bytes. readByte is
							// signed, so values run -128..127.
							int maskLength = in.readShort() << 1;
							short[] mask = new short[maskLength];

							// An empty mask leaves its slot null.
							for (int m = 0; m < maskLength; m++) {
								mask[m] = in.readByte();
								masks[i] = mask;
							}
						}

						FlyerData.flyerMasks = masks;
						count = in.readShort();
						short[][][] effects = new short[count][][];

						for (i = 0; i < count; i++) {
							rowCount = in.readShort();
							effects[i] = new short[rowCount][];

							for (j = 0; j < rowCount; j++) {
								effects[i][j] = new short[5];

								for (k = 0; k < 3; k++) {
									effects[i][j][k] = in.readShort();
								}
							}
						}

						FlyerData.flyerEffects = effects;
						// closeAll is reached only when all five sections have been read.
						ResourceLoader.closeAll();
					} catch (Exception e) {
						// A failure in flyer.bin is printed and loading carries on to step 9.
						// Sections already read keep their new arrays, and the later FlyerData
						// fields are left as they were.
						e.printStackTrace();
					}
				} else if (LoadingScene.loadStep == 9) {
					ItemData.load();
				} else if (LoadingScene.loadStep == 10) {
					Assets.loadSprites();
				} else if (LoadingScene.loadStep == 11) {
					Assets.loadMaps();
				} else if (LoadingScene.loadStep == 12) {
					Assets.loadText();
				} else if (LoadingScene.loadStep == 13) {
					HudData.load();
					HudData.init();
					// cooldownImage is null if skill_cold.png can't be read, because loadImage
					// returns null then.
					Equipment.cooldownImage = GameUtil.loadImage("skill_cold");
					GameCanvas.initQuickSlots();
				} else if (LoadingScene.loadStep == 14) {
					GameCanvas.initSession();
					GameCanvas.loadSettings();
				} else if (LoadingScene.loadStep == 15) {
					GameCanvas.instance.captureTime();
					GameCanvas.instance.loadPayData();
				}
			}
		} catch (Exception e) {
			// Any other exception ends the thread with loadStep below 100, so LoadingScene never
			// leaves.
			e.printStackTrace();
		}
	}
}
