package com.app.map;

import app.screen2.BoardController;
import com.game.buff.Equipment;

/** A board screen that shows one item; tooltips without an item of their own read its equipment. */
public class ItemScreen extends BoardController {

	/** The item this screen shows. */
	public Equipment equipment;
}
