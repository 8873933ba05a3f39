/*
 * Runs the character status screen: tab buttons, HP, MP and experience gauges, and labels for the
 * player's level, combat stats, critical rate and five debuff cooldowns, with the player sprite
 * and a particle effect drawn over them. initGame reads GameCanvas.player once, so every text
 * shows values as of that call. The gauges and labels are static, so these fields reach the
 * widgets of the most recently built StatusPanel. onTouch and update route tab taps and keys to
 * other screens, while a separate confirm button asks the menu to exit or to show why it cannot.
 */
package app.screen2;

import app.Assets;
import app.GameCanvas;
import app.GameUtil;
import app.config.Settings;
import app.input.Input;
import app.sound.SoundManager;

import com.engine.sprite.AnimationData;
import com.engine.sprite.AnimData;
import com.game.dialog.ItemData;
import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.PagedGrid;
import com.app.map.ProgressBar;
import com.app.map.TextLabel;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class StatusPanel extends BoardController {
    public static ProgressBar hpGauge;
    public static ProgressBar mpGauge;
    public static ProgressBar expGauge;
    public static TextLabel levelLabel;
    public static TextLabel hpValueLabel;
    public static TextLabel mpValueLabel;
    public static TextLabel expValueLabel;
    public static TextLabel attackLabel;
    public static TextLabel defenseLabel;
    public static TextLabel hitLabel;
    public static TextLabel dodgeLabel;
    public static TextLabel critLabel;
    HudSprite statusButton;
    HudSprite equipButton;
    HudSprite skillButton;
    HudSprite forgeButton;
    HudSprite bagButton;
    HudSprite menuButton;
    HudSprite closeButton;
    Image redTexture;
    Image blueTexture;
    Image greenTexture;
    HudSprite confirmButton;
    /**
     * Static position at which drawColumns renders the player sprite.
     */
    static int posX;
    static int posY;

    public StatusPanel() {
        this.initGame();
    }

    @Override
    public final void initGame() {
        // Textures load before the gauges that use them: red for HP, blue for MP, green for
        // experience.
        this.redTexture = GameUtil.loadImage("uihong");
        this.blueTexture = GameUtil.loadImage("uilan");
        this.greenTexture = GameUtil.loadImage("uilv");
        super.initGame();
        this.columns = new PagedGrid[1];
        this.columns[0] = new PagedGrid(0, 7, 1, 22);
        this.columns[0].addExtra(new FrameSprite(0, 1));
        this.columns[0].addExtra(new FrameSprite(1, 1));
        this.statusButton = (HudSprite)this.columns[0].addCell(new HudSprite(0, 2, (byte)0));
        // Frame 1 marks the status tab as the current screen.
        this.statusButton.setFrame(1);
        this.equipButton = (HudSprite)this.columns[0].addCell(new HudSprite(0, 3, (byte)0));
        this.skillButton = (HudSprite)this.columns[0].addCell(new HudSprite(0, 4, (byte)0));
        this.forgeButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 2, (byte)0));
        this.bagButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 3, (byte)0));
        this.menuButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 4, (byte)0));
        this.closeButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 15, (byte)0));
        this.closeButton.setPressSound(SoundManager.SFX_BUTTON);
        // Each gauge takes a current and a maximum stat: HP is stats[1] of stats[2], MP stats[3]
        // of stats[4], experience stats[7] of stats[15].
        hpGauge = (ProgressBar)this.columns[0].addExtra(new ProgressBar(0, 6,
                GameCanvas.player.stats[1], GameCanvas.player.stats[2], this.redTexture));
        mpGauge = (ProgressBar)this.columns[0].addExtra(new ProgressBar(0, 7,
                GameCanvas.player.stats[3], GameCanvas.player.stats[4], this.blueTexture));
        expGauge = (ProgressBar)this.columns[0].addExtra(new ProgressBar(0, 8,
                GameCanvas.player.stats[7], GameCanvas.player.stats[15], this.greenTexture));
        // The level is stats[19], the same value the confirm button checks against
        // Settings.requiredLevel.
        levelLabel = (TextLabel)this.columns[0].addExtra(new TextLabel(0, 5,
                GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[19]), 1));
        // Value labels show the same pairs as current/max text, for example 80/120.
        hpValueLabel = (TextLabel)this.columns[0].addExtra(new TextLabel(0, 6,
                GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[1]) + "/"
                        + Integer.toString(GameCanvas.player.stats[2]), 0));
        mpValueLabel = (TextLabel)this.columns[0].addExtra(new TextLabel(0, 7,
                GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[3]) + "/"
                        + Integer.toString(GameCanvas.player.stats[4]), 0));
        expValueLabel = (TextLabel)this.columns[0].addExtra(new TextLabel(0, 8,
                GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[7]) + "/"
                        + Integer.toString(GameCanvas.player.stats[15]), 0));
        attackLabel = (TextLabel)this.columns[0].addExtra(new TextLabel(1, 5,
                GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[5]), 0));
        defenseLabel = (TextLabel)this.columns[0].addExtra(new TextLabel(1, 6,
                GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[6]), 0));
        hitLabel = (TextLabel)this.columns[0].addExtra(new TextLabel(1, 7,
                GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[8]), 0));
        dodgeLabel = (TextLabel)this.columns[0].addExtra(new TextLabel(1, 8,
                GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[9]), 0));
        // confirmButton is kept out of the grid, so onTouch tests it and drawColumns draws it
        // directly.
        this.confirmButton = new HudSprite(0, 9, (byte)0);
        this.confirmButton.setFrame(0);
        // the stat is stored in tenths of a percent
        String rateText = Integer.toString(GameCanvas.player.stats[10]);
        // A value of 5 gives 0.5%; a value of 125 has its last digit split off to give 12.5%.
        if (rateText.length() <= 1) {
            rateText = "0." + rateText + "%";
        } else {
            rateText = rateText.substring(0, rateText.length() - 1) + "."
                    + rateText.substring(rateText.length() - 1, rateText.length()) + "%";
        }

        critLabel = (TextLabel)this.columns[0].addExtra(new TextLabel(1, 9,
                GameCanvas.numberFont, rateText, 0));
        // The five cooldowns fill rows 14 down to 10, so entry 0 sits on row 14 and entry 4 on row
        // 10.
        this.columns[0].addExtra(new TextLabel(1, 14,
                GameCanvas.numberFont, Integer.toString(GameCanvas.player.debuffCooldown[0]), 0));
        this.columns[0].addExtra(new TextLabel(1, 13,
                GameCanvas.numberFont, Integer.toString(GameCanvas.player.debuffCooldown[1]), 0));
        this.columns[0].addExtra(new TextLabel(1, 12,
                GameCanvas.numberFont, Integer.toString(GameCanvas.player.debuffCooldown[2]), 0));
        this.columns[0].addExtra(new TextLabel(1, 11,
                GameCanvas.numberFont, Integer.toString(GameCanvas.player.debuffCooldown[3]), 0));
        this.columns[0].addExtra(new TextLabel(1, 10,
                GameCanvas.numberFont, Integer.toString(GameCanvas.player.debuffCooldown[4]), 0));
        // Layout runs after every cell and extra is added; focus then starts on the first cell.
        this.columns[0].layoutCells();
        this.currentTile = this.columns[0].cells[0][0];
        // Resetting and clearing first drops any particles and settings left from earlier use
        // before this screen's values are applied.
        starEmitter.reset();
        starEmitter.clear();
        starEmitter.spawnPerFrame = 2;
        starEmitter.interval = 1;
        starEmitter.driftY = -2;
        starEmitter.driftX = 0;
        starEmitter.spawnArea.setBounds(0, 180, 320, 20);
        starEmitter.setVelocityRange(-5, 5, 0, 0);
        starEmitter.setAccelRange(0, 0);
        starEmitter.baseLife = 45;
    }

    @Override
    public final void onTouch(int x, int y, byte action) {
        // The status tab is the current screen, so its result is ignored and the chain goes on.
        this.statusButton.contains(x, y, action);
        if (this.equipButton.contains(x, y, action) && action == 1) {
            WindowManager.switchScreen(1);
        } else if (this.skillButton.contains(x, y, action) && action == 1) {
            WindowManager.switchScreen(2);
        } else if (this.forgeButton.contains(x, y, action) && action == 1) {
            WindowManager.switchScreen(4);
        } else if (this.bagButton.contains(x, y, action) && action == 1) {
            WindowManager.switchScreen(32);
        } else if (this.menuButton.contains(x, y, action) && action == 1) {
            WindowManager.switchScreen(3);
        } else if (this.closeButton.contains(x, y, action) && action == 1) {
            GameCanvas.gotoScreen(101);
        } else if (this.confirmButton.contains(x, y, action) && action == 1) {
            // Leaving requires a save and at least level Settings.requiredLevel. Otherwise the menu
            // goes to state 3, which says so.
            if (GameCanvas.hasSave && GameCanvas.player.stats[19] >= Settings.requiredLevel) {
                GameCanvas.exitPending = true;
                GameCanvas.menuState.setState((byte)1);
            } else {
                GameCanvas.menuState.setState((byte)3);
            }
        }

    }

    @Override
    public final void drawColumns(Graphics g) {
        super.drawColumns(g);
        // The active animation set is switched to Assets.shared only while the player is drawn,
        // then restored so later drawing uses the previous set.
        AnimationData[] savedFrames = AnimData.activeSet;
        AnimData.activeSet = Assets.shared;
        GameCanvas.player.renderAt(g, posX, posY);
        AnimData.activeSet = savedFrames;
        // Overlays, particles and then the confirm button are drawn after the player, so each lies
        // over what came before.
        this.drawOverlays(g);
        starEmitter.drawParticles(g);
        this.confirmButton.draw(g);
    }

    @Override
    public final void releaseColumns() {
        super.releaseColumns();
    }

    @Override
    public final void update() {
        // Particles advance before the base update every frame, whether or not column 0 has focus.
        starEmitter.update();
        super.update();
        // Key shortcuts work only while column 0 is focused. Where key 4 leads depends on
        // ItemData.firstTabEnabled.
        if (Input.isPressed(8) && this.columnIndex == 0) {
            WindowManager.switchScreen(1);
        } else if (Input.isPressed(4) && this.columnIndex == 0) {
            if (ItemData.firstTabEnabled) {
                WindowManager.switchScreen(4);
            } else {
                WindowManager.switchScreen(3);
            }
        }

    }
}
