/*
 * Models one inventory entry and implements the rules that change it: item creation from the
 * GameData tables, enhance, star and socket upgrades, skill triggering, selling, and the tagged
 * text and colours used to display the item. Each instance keeps its kind in attrs[0], its
 * template row in attrs[1], its stack count or level in attrs[2] and its key in attrs[3], with
 * stats copied from a table row when it is created. tryUpgrade, reduceCount and tryTriggerSkill
 * change both the item and shared game state: gold, the player's stats, skill slots and stack
 * registries, and the current save slot. buildSellText fills the static effect totals, so
 * resetBonusTotals must run before each rebuild.
 */
package com.game.buff;

import app.Effects;
import app.GameCanvas;
import app.MathUtil;
import app.player.Sprite;
import app.savedata.SaveManager;
import app.screen2.SaveSlotScreen;
import platform.ui.graphics.Image;

public final class Equipment {
	
	public static Image cooldownImage;

	/**
	 * Per-effect totals shared by every instance and rebuilt by buildSellText. Indexes 0 to 4 hold
	 * gem effect types 0 to 4; indexes 5 and 6 hold effect types 19 and 20.
	 */
	public static short [] resistBonus = new short [7];
    public static short [] effectChance = new short [7];
    public static short [] effectDamage = new short [7];
    /**
     * Enhance success percentage, indexed by the item's current enhanceLevel (0 to 9). Level 9 is
     * refused before this table is read, so its trailing 0 is never used as a chance.
     */
    public static short [] enhanceChance = {100, 75, 50, 25, 20, 15, 10, 5, 3, 0};
    /**
     * Star success percentage, indexed by current starLevel. Star level 3 is refused before
     * lookup.
     */
    public static short [] starChance = {80, 30, 10, 0};
    /**
     * Percentage growth applied to stats when enhancing from the level used as the index. For
     * example, enhancing from level 8 adds 30% and from level 0 adds 5%.
     */
    public static short [] growthRate = {5, 5, 5, 5, 5, 5, 5, 10, 30, 0};
    /**
     * Bonus percentage shown for a starred item, indexed by starLevel - 1, so star levels 1 to 3
     * all show 10.
     */
    public static short [] suitBonus = {10, 10, 10, 0};
    /**
     * Socket success percentage, indexed by slots - 1. The scans that compute slots stop at the
     * first empty socket, so only index 0 is reached.
     */
    public static short [] socketChance = {90, 50, 10, 3, 0};
    /**
     * Gold cost of an enhance attempt, indexed by the current enhanceLevel. starCost and
     * socketCost are indexed the same way by starLevel and by slots - 1.
     */
    public static int [] enhanceCost = {100, 500, 1000, 2000, 3000, 4000, 5000, 7000, 10000, 0, 0, 0}; 
    public static int [] starCost = {300, 3000, 8000, 0, 0, 0};
    public static int [] socketCost = {100, 1000, 5000, 10000, 0, 0, 0};
    
    /**
     * Socket contents of a kind-10 item. -1 marks an empty socket; any other value is the template
     * id of the gem placed there. The array is null for other kinds.
     */
    public short [] gemSlots;
    /**
     * Set by the first setKey call. After that, kinds other than 9 and 10 ignore further keys.
     */
    public boolean hasKey; 
    private String name;
    private String subtitle;
    private String description;
    /**
     * Item state by index: 0 kind, 1 template row, 2 stack count or level, 3 key, 4 and 5 a value
     * from skillStats column 2, 7 equipped flag (1 when equipped), 8 a flag set to 1 at creation
     * and tested by getSetName, 9 durability.
     */
    public int [] attrs = new int [11]; 
    /**
     * A copy of the template row chosen by kind in createFromTemplate or createRandom. Upgrades
     * grow these values in place.
     */
    public short [] stats = new short [12];
    /**
     * Enhance level 0 to 9 and star level 0 to 3, each raised one step per successful tryUpgrade
     * attempt.
     */
    private byte enhanceLevel = 0; 
    private byte starLevel = 0;    

    
	/**
	 * Shows the cost stats[0] while the current level (attrs[2] - 1) is below the cap stats[3]. At
	 * or above the cap it shows the zero-cost hint.
	 */
	private String upgradeHint() 
	{
		return attrs[2] - 1 < 
			   stats[3] ? "升级所需技能点:" + stats[0] : "升级需技能点:0"  ;
	}
	
	/**
	 * Must run before buildSellText sums gem effects. Otherwise the static totals would still hold
	 * the previous item's values.
	 */
	private static void resetBonusTotals() {
		
		for (int i = 0; i < effectChance.length; i++)
		{
			resistBonus[i] = effectChance[i] = effectDamage[i] = 0;
		}
		
	}
	
	/**
	 * Text from skillTexts column 1 of the row selected by getVariant, shown only when attrs[8] is
	 * 0. Both factory methods set attrs[8] to 1, so items they build get an empty string.
	 */
	private String getSetName() 
	{
		return attrs[8] == 0 ? GameData.skillTexts[getVariant()][1] : 
		"" ;
	}
	
	/**
	 * Return codes: 0 for null inputs or an exhausted material, 9 for a kind-10 target whose
	 * stats[9] is 1000, 2 for too little gold, 1 for a gem that does not fit the slot or a pairing
	 * that is not handled, 6 at the level cap, 5 when keepLevelSame is false, 7 when there are no
	 * sockets, 8 when no socket is empty, 3 for a failed roll and 4 for success.
	 */
	public static byte tryUpgrade(Sprite sprite, Equipment target, Equipment material, boolean keepLevelSame, Equipment amulet) 
	{
		// Every outcome that spends material saves the selected slot.
		if (target == null || material == null)
			return  0;
		
		// Kind-10 items whose set value is 1000 are refused before any cost or material is
		// checked.
		if (target.attrs[0] == 10 
		   && target.stats[9] == 1000)
		   return 9;

		// The amulet's stats[9] is added to every success chance. The amulet is consumed only
		// after the roll, whatever the roll's outcome.
		int extraChance = 0;
		
        if (amulet != null)  
        	extraChance = amulet.stats[9];
        
        byte errorCode = 1;

		// Kind-10 target with kind-4 material. Column 0 of the material's equipEffects row picks
		// the path: 0 enhances, and 1 to 5 add a star.
		if (target.attrs[0] == 10 
		    && material.attrs[0] == 4)
		{
			
			short matIndex;
			int chance;
			int itemCost;
			
			matIndex = GameData.equipEffects[material.attrs[1]][0];
			
			// Passing matIndex as the subtype makes getUpgradeCost use enhanceCost when it is 0
			// and starCost otherwise. The gold check against sprite.stats[14] runs before the
			// slot-fit check.
			itemCost = getUpgradeCost(target, material.attrs[0], matIndex);
			if (sprite.stats[14] < itemCost)
				return 2; 
			
			// the gem type must fit the slot of the target, type 0 fits every slot
			switch (target.getSlotType())
			{
			case 0:
				if (matIndex != 1 && matIndex != 0)
					return 1;
				break;
			case 1:
				if (matIndex != 2 && matIndex != 0)
					return 1;
				break;
			case 2:
				if (matIndex != 4 && matIndex != 0)
					return 1;
				break;
			case 3:
				if (matIndex != 3 && matIndex != 0)
					return 1;
				break;
			case 4:
				if (matIndex != 5 && matIndex != 0)
					return 1;
				break;
			}

			// A matIndex outside 0 to 5 leaves this switch without returning, and the method then
			// ends with error code 1.
			switch (matIndex)
			{
			case 0:
				byte oldLevel = target.enhanceLevel;

				// enhanceLevel 9 is the ceiling. Stopping here also keeps enhanceChance and
				// growthRate from being read at the trailing entries.
				if (oldLevel >= 9)
					return 6;

				// All the checks above run first, so a false keepLevelSame only reports that the
				// attempt could go ahead. No gold, material or amulet is spent.
				if (!keepLevelSame)
					return 5; 

				// For example, at level 2 with an amulet whose stats[9] is 10, chance is 50 + 10 =
				// 60. The attempt succeeds when roll is at most 60.
				chance = enhanceChance[oldLevel] + extraChance;

				int roll = MathUtil.randomRange(0, 100);

                // The material count is checked after the roll is drawn, but before anything is
                // spent.
                if (material.attrs[2] <= 0)
                    return 0;
				
                material.attrs[2]--;
				
                if (material.attrs[2] == 0) 
                {
                    // An emptied stack is also removed from the count table, under the string form
                    // of its key.
                    StackCache.countTable.remove(String.valueOf(material.attrs[3]));
                }

				if (roll <= chance ) {
					
					target.enhanceLevel++;
					
					if (oldLevel + 1 == 9)
					{
						if (GameCanvas.effects != null)
						    GameCanvas.effects.play(Effects.ENHANCE_EFFECT);
					}

					// The item is unequipped before its stats change and re-equipped afterwards.
					// This way the equip calls see the old stats when it is removed and the new
					// stats when it returns.
					boolean wasEquipped = false;
					if ( target.attrs[7] == 1)
					{
						wasEquipped = true;
						SkillSlots.unequipSkillById(GameCanvas.player, target.attrs[3]);
					}

					// Growth uses integer division. At level 7 (10%), a stat of 200 becomes 220;
					// at level 0 (5%), a stat of 15 gains 15 * 5 / 100 = 0 and stays 15.
					for (int i = 3; i < 11; i++)
			            target.stats[i] += target.stats[i] * Equipment.growthRate[oldLevel] / 100;
			       
					target.stats[1] += target.stats[1] * Equipment.growthRate[oldLevel] / 100;

					if (wasEquipped)
						SkillSlots.equipSkillById(GameCanvas.player, target.attrs[3]);
			         
					// Gold is taken only once the roll is decided. Both the success and failure
					// branches spend it.
					GameCanvas.addGold(-itemCost);
					
					if (amulet != null)
					{
						amulet.attrs[2]--;
						if (amulet.attrs[2] <= 0)
							StackCache.countTable.remove(String.valueOf(amulet.attrs[3]));
					}
						
					SaveManager.saveSlot(SaveSlotScreen.selectedSlot);
					return (byte)(4); 
				} else
					if (amulet != null)
					{
						amulet.attrs[2]--;
						if (amulet.attrs[2] <= 0)
							StackCache.countTable.remove(String.valueOf(amulet.attrs[3]));
					}
			        // A failed roll still costs the gold, the material and the amulet charge, and
			        // the save slot is written.
			        GameCanvas.addGold(-itemCost);
					SaveManager.saveSlot(SaveSlotScreen.selectedSlot);
					return (byte)(3); 

			case 1:
			case 2:
			case 3:
			case 4:
			case 5:

				// Star path: the same sequence as enhancing, but with the star tables and growth
				// taken from the material's own stats.
				byte originalStarLevel = target.starLevel;

				// starLevel 3 is the ceiling, matching the last real starChance entry.
				if (originalStarLevel >= 3)
					return 6;

				if (!keepLevelSame)
					return 5; 

				// For example, at star level 1 with no amulet the chance is 30; with an amulet
				// whose stats[9] is 5 it is 35.
				chance = starChance[originalStarLevel] + extraChance;

				roll = MathUtil.randomRange(0, 100);

                if (material.attrs[2] <= 0)
                    return 0;
				
                material.attrs[2]--;
					
                if (material.attrs[2] == 0) 
                {
                    StackCache.countTable.remove(String.valueOf(material.attrs[3]));
                }

				if (roll <= chance ) {
	
					target.starLevel++;
					
					if (originalStarLevel + 1 == 3)
					{
						if (GameCanvas.effects != null)
						    GameCanvas.effects.play(Effects.UPGRADE_EFFECT);
					}


					boolean wasEquipped = false;
					if ( target.attrs[7] == 1)
					{
						wasEquipped = true;
						SkillSlots.unequipSkillById(GameCanvas.player, target.attrs[3]);
					}

					// Each non-zero material stat is a percentage for the matching target stat. A
					// target stat of 100 with material stat 20 becomes 120; material zeros leave
					// that stat untouched.
					for (int i = 3; i < 11; i++)
			        {
						if (material.stats[i] != 0)
						target.stats[i] += target.stats[i] * material.stats[i] / 100;
			        }
			       
					if (wasEquipped)
						SkillSlots.equipSkillById(GameCanvas.player, target.attrs[3]);
					
					GameCanvas.addGold(-itemCost);

					if (amulet != null)
					{
						amulet.attrs[2]--;
						if (amulet.attrs[2] <= 0)
							StackCache.countTable.remove(String.valueOf(amulet.attrs[3]));
					}
					
					SaveManager.saveSlot(SaveSlotScreen.selectedSlot);
					return (byte)(4); 
				} else
					if (amulet != null)
					{
						amulet.attrs[2]--;
						if (amulet.attrs[2] <= 0)
							StackCache.countTable.remove(String.valueOf(amulet.attrs[3]));
					}
			    
					GameCanvas.addGold(-itemCost);
					SaveManager.saveSlot(SaveSlotScreen.selectedSlot);
					return (byte)(3); 
			}
		}
		else if ((target.attrs[0] == 10) 
				&& (material.attrs[0] == 8))
		{

			// Costs for socketing come from socketCost. They do not depend on the gem, so the
			// subtype passed is 0.
			int itemCost = getUpgradeCost(target, material.attrs[0], 0);
			if (sprite.stats[14] < itemCost)
				return (byte)(2); 

			// Code 7 means the item was created with no sockets (null or zero-length gemSlots).
			if (target.gemSlots == null || target.gemSlots.length == 0)
			{
				return (byte)(7); 
			}

			
			byte emptyFound = (byte)(0);
	        byte slots = 0;
	        
			// The scan stops at the first -1, so slots is 1 whenever any socket is empty and 0
			// otherwise.
			for (int i = 0; i < target.gemSlots.length ; i++)
			{
				if (target.gemSlots[i] < 0)
				{
					slots++; 
	                emptyFound = (byte)(1);
	                break;
				}
			}
			
	        // Every socket already holds a gem, so nothing is spent.
	        if (emptyFound == 0)
	        {
	            errorCode = (byte)(8);
	            return errorCode;
	        }

			
	        if (!keepLevelSame)
            {
                return  (byte)(5);
            }
	        
            if (material.attrs[2] <= 0)
                return 0;
			
			// With slots at 1 this reads socketChance[0] = 90, plus the amulet bonus.
			final int chance = socketChance[slots - 1] + extraChance;
			
			final int roll = MathUtil.randomRange(0, 100);

			// Unlike the star and enhance paths, the amulet is consumed here before the outcome is
			// checked. Its stack entry is removed only when its count lands exactly on 0.
			if (amulet != null)
			{
				amulet.attrs[2]--;
				if (amulet.attrs[2] == 0)
					StackCache.countTable.remove(String.valueOf(amulet.attrs[3]));
			}
	        
	        material.attrs[2]--;
	        if (material.attrs[2] == 0) {
	            BuffAdder.activeBuffs.remove(String.valueOf(material.attrs[3]));
	        }
	        
	        // Gold and material are spent before the comparison, so success and failure cost the
	        // same.
	        GameCanvas.addGold(-itemCost);
	        // Success here requires the roll to be strictly below the chance. The other paths
	        // accept a roll equal to the chance.
	        if (roll < chance)
	        {
				boolean wasEquipped = false;
				if (target.attrs[7] == 1)
				{
					wasEquipped = true;
					SkillSlots.unequipSkillById(GameCanvas.player, target.attrs[3]);
				}

                // The gem's template id goes into the first empty socket, the same one the earlier
                // scan found.
                for (int i = 0; i < target.gemSlots.length; i++)
                {
                    if (target.gemSlots[i] < 0)
                    {
                		// The socket effect plays only when the empty socket found is the fourth
                		// one (index 3).
                		if (i == 3)
                		{
            	    		if (GameCanvas.effects!= null)
            	    		    GameCanvas.effects.play(Effects.SOCKET_EFFECT);
                		}
                    	
                        target.gemSlots[i] = (short)(material.attrs[1]);
                        break;
                    } 
                }

				if (wasEquipped)
					SkillSlots.equipSkillById(GameCanvas.player, target.attrs[3]);
                
                SaveManager.saveSlot(SaveSlotScreen.selectedSlot);
                return (byte)(4); 
            } else
            {
                SaveManager.saveSlot(SaveSlotScreen.selectedSlot);
                return (byte)(3); 
            } 
		}
	 
        // Reached when the target is not kind 10 or the material is neither kind 4 nor kind 8.
        // Error code 1 is returned.
        return errorCode; 
	}

	/**
	 * Maps a source table and row to an item kind. Source 0 reads skillStats column 8 and source 1
	 * reads equipStats column 7. The type then maps as 0→10, 1→1, 2→3, 3→9, 4→4 and 8→8; any other
	 * type, or a source other than 0 or 1, gives -1.
	 */
	public static int toEquipKind(byte kind, short id) 
	{
		
		short type = -1;
		switch (kind)
		{
		case 0:
			type = GameData.skillStats[id][8];
			break;
		case 1:
			type = GameData.equipStats[id][7];
			break;
		}
		
		int equipKind;
		switch (type)
		{
		case 0: 
			equipKind = 10;
			break;
		case 1:
			equipKind = 1;
			break;
		case 2: 
			equipKind = 3;
			break;
		case 3: 
			equipKind = 9;
			break;
		case 4: 
			equipKind = 4;
			break;
		case 8: 
			equipKind = 8;
			break;
		default:
			equipKind = -1;
		}
		
		return equipKind;
		
	}
	
	/**
	 * The value is read from skillAux column 2. getQualityTag and getQualityLevel also use that
	 * column as a quality grade.
	 */
	public static int getLevelReq(int id) {
		
		return  GameData.skillAux[id][2];  
		
	}	
	
	/**
	 * Kind 4 costs by the current enhanceLevel when subtype is 0 and by starLevel otherwise. For
	 * example, enhanceLevel 3 costs 2000. Kind 8 costs socketCost[0] = 100 when an empty socket
	 * exists. Every other case, and an item without sockets, costs 0.
	 */
	public static int getUpgradeCost(Equipment item, int kind, int subtype) {
		
		int itemCost = 0;

		switch (kind)
		{
		
		case 4:
			
			if (subtype == 0) 
				itemCost = enhanceCost[item.enhanceLevel];
			else
				itemCost =  starCost[item.starLevel];
			
			break;
			
		case 8:
			
			if (item.gemSlots == null || item.gemSlots.length == 0)
			{
				break;
			}
			
			byte emptyFound = (byte)(0);
	        byte slots = 0;
	        
			// The same first-empty scan as tryUpgrade, so slots is never above 1.
			for (int i = 0; i < item.gemSlots.length ; i++)
			{
				if (item.gemSlots[i] < 0)
				{
					slots++; 
	                emptyFound = (byte)(1);
	                break;
				}
			}
			
	        if (emptyFound != 0 && slots - 1 >= 0)
	        	itemCost =  socketCost[slots - 1];
		}
		
		return itemCost;
	}

	/**
	 * Uses the same kind mapping as toEquipKind, then builds the item with a fixed socket count.
	 * Returns null when the mapping gives -1.
	 */
	public static Equipment createItemByKind(byte kind, short id, short socketCount) {
		
		short type = -1;
		switch (kind)
		{
		case 0:
			type = GameData.skillStats[id][8];
			break;
		case 1:
			type = GameData.equipStats[id][7];
			break;
		}
		
		int equipKind;
		switch (type)
		{
		case 0: 
			equipKind = 10;
			break;
		case 1:
			equipKind = 1;
			break;
		case 2: 
			equipKind = 3;
			break;
		case 3: 
			equipKind = 9;
			break;
		case 4: 
			equipKind = 4;
			break;
		case 8: 
			equipKind = 8;
			break;
		default:
			equipKind = -1;
		}
		if (equipKind != -1)
		return createFromTemplate((byte)equipKind, id, socketCount);
		else
		{
			return null;
		}
		
	}

	/**
	 * Returns a colour tag for a kind and template id. Kinds 1 to 4 and 9 grade by skillAux column
	 * 1, kind 8 by column 3, and kind 10 first by set value (column 9) and then by column 2. Grade
	 * values outside a switch's cases leave null for kinds 1 to 4, 9 and 8; unlisted kinds give an
	 * empty string.
	 */
	public static String getQualityTag(int kind, int id) {
		String quality = null; 
		switch (kind) 
		{
		
		case 1:
		case 2:
		case 3:
		case 4:
		case 9:
			
			switch (GameData.skillAux[id][1])
			{
			case 0:
				quality = "#Equip_1#";
				break;
			case 1:
				quality = "#Equip_2#";
				break;
			case 2:
				quality = "#Equip_3#";
				break;
			case 3:
				quality = "#Equip_4#";
				break;
			case 4:
				quality = "#Equip_5#";
				break;
			}
			
			break;
			
		case 8:
			
			switch (GameData.skillAux[id][3])
			{
			case 0:
				quality = "#Equip_1#";
				break;
			case 1:
				quality = "#Equip_2#";
				break;
			case 2:
				quality = "#Equip_3#";
				break;
			case 3:
				quality = "#Equip_4#";
				break;
			case 4:
				quality = "#Equip_5#";
				break;
			}
			
			break;
			
		case 10:
			
	        // Set values 1 to 999 are suit items, 1000 gets its own tag and 1001 uses the top
	        // grade tag. Only other values fall through to the column-2 grade.
	        if (GameData.skillAux[id][9] > 0 && GameData.skillAux[id][9] < 1000)
	        {
	            quality = "#Equip_Suit#";
	            break;
	        }
	        if (GameData.skillAux[id][9] == 1000)
	        {
	            quality = "#Equip_Damnation#";
	            break;
	        }
	        if (GameData.skillAux[id][9] == 1001)
	        {
	            quality = "#Equip_5#";
	            break;
	        }
	        
	        switch (GameData.skillAux[id][2])
			{
			case 0:
				quality = "#Equip_1#";
				break;
			case 1:
				quality = "#Equip_2#";
				break;
			case 2:
				quality = "#Equip_3#";
				break;
			case 3:
				quality = "#Equip_4#";
				break;
			default:
				quality = "#Equip_5#";
				break;
			}
	        
			break;
		default:
			quality = "";
			break;
		}

		return quality;
		
	}
	
	/**
	 * Sells count units of an item. Kinds 1, 3, 4, 8 and 9 pay sell price × count. Kind 10 pays a
	 * single price and is unequipped first if attrs[7] is 1. Other kinds pay 0.
	 */
	public static void reduceCount(Sprite sprite, Equipment item, int count) 
	{
		
		int returnMoney = 0;
		
		if (item == null || sprite == null) return;
		 
		switch (item.attrs[0])
		{
		
		case 1: 
		case 3: 
		case 4: 
		case 8: 
		case 9: 
			returnMoney = item.getSellPrice() * count;
			break;
			
			
		// The inner kind test always holds here, since this case is only reached with kind 10.
		case 10: 
			
			if (item.attrs[7] == 1) 
			{
				if (item.attrs[0] == 10)
				SkillSlots.unequipSkillById(sprite, item.attrs[3]);
			}
			
			returnMoney = item.getSellPrice();
			break;
        }
		
		GameCanvas.addGold(returnMoney); 
		
		
		// Gold is credited before the count is checked. If count is below the stack it is
		// subtracted; if it equals the stack the item is removed from the sprite; if it is larger,
		// the stack stays as it was.
		if (count < item.attrs[2])
		{
			item.attrs[2] -= count; 
		} else
		if (count == item.attrs[2])
		{
			
			item.attrs[2] = 0;
			Sprite.removeItem(item);
			
		}
		
	}

	/**
	 * True only for a kind-10 item whose key is stored in the sprite stat for its slot, at index
	 * 20 + slot type. For example, slot type 2 compares with stats[22]. Slot types outside 0 to 4
	 * give false.
	 */
	public static boolean isEquippedIn(Sprite sprite, Equipment item) 
	{
		
		if (item.attrs[0] == 10)
		{
			int uid = item.attrs[3];

			switch (item.getSlotType())
			{
			case 0:
				if (sprite.stats[20] != uid) return false;
				break;
			case 1:
				if (sprite.stats[21] != uid) return false;  
				break;
			case 2:
				if (sprite.stats[22] != uid) return false;  
				break;
			case 3:
				if (sprite.stats[23] != uid) return false;  
				break;
			case 4:
				if (sprite.stats[24] != uid) return false;  
				break;
			default: 
				return false;
			}
			
		} else
			return false;
		
		return true;
		
	}
		
	/**
	 * Items match when their keys (attrs[3]) are equal, even if other fields differ.
	 */
	public static final boolean isSameItem(Equipment lhs, Equipment rhs)
	{
		if (lhs.attrs[3] == rhs.attrs[3])
			return true;
		
		return false;
	}
		
	/**
	 * Uses a kind-2 item. The returned code is 0 for another kind, 1 when stats[34] is below the
	 * cost stats[0], 4 when the player's stats[19] is below the required value, 5 when the
	 * prerequisite's upgrade count is below stats[8], 2 when the level cap stats[3] is reached,
	 * and 3 after paying and applying the buff.
	 */
	public static byte tryTriggerSkill(Sprite sprite, Equipment item) 
	{
		
		if (item.attrs[0] != 2)
			return (byte)(0);
		
		
		// stats[34] is the pool paid from. It is written back only after every check passes.
		int currPower = sprite.stats[34];
		if (item.stats[0] > currPower)
		{
			return (byte)(1);
		}

		
		// A requirement of 0 or less skips the check. The check reads GameCanvas.player rather
		// than the sprite argument.
		if (GameData.unitStats[item.attrs[1]][2] > 0)
		{
			if (GameCanvas.player.stats[19] < 
					GameData.unitStats[item.attrs[1]][2])
			return (byte)(4); 
		}
        
        // the prerequisite skill is looked up by its key: kind 2 << 24 | id << 8
        if (item.stats[11] >= 0) 
        {
        	int buffKey = 2 << 24;
        	buffKey |= item.stats[11] << 8;
        	Equipment referenceEquip = (Equipment) (BuffManager.activeBuffs.get(String.valueOf(buffKey)));
        	if (referenceEquip.getUpgradeCount() < item.stats[8]) 
        		return (byte)(5); 
        }
        
		
        // The current level is attrs[2] - 1. For example, with cap 5 a stack count of 6 returns 2.
        if (item.attrs[2] - 1 >= item.stats[3])
        return (byte)(2); 
		

		// Cost is deducted before the buff is applied.
		currPower -= item.stats[0];
		
		sprite.stats[34] = currPower;
		
		BuffManager.tryApplyBuff(sprite, item);
		
		return (byte)(3); 
	}
	
	/**
	 * Set values 1 to 999 rank 5, values 1000 and 1001 rank 4, and otherwise column 2 gives 0 to
	 * 4, with unknown values ranked 0.
	 */
	public static int getQualityLevel(int skillId) 
	{
		int quality;

        if (GameData.skillAux[skillId][9] > 0 && GameData.skillAux[skillId][9] < 1000)
        {
            quality = 5;
        } else
        if (GameData.skillAux[skillId][9] == 1000 || GameData.skillAux[skillId][9] == 1001)
        {
            quality = 4;
        } else
        {
        	switch (GameData.skillAux[skillId][2])
            {
        	case 0:
        		quality = 0;
        		break;
        	case 1:
        		quality = 1;
        		break;
        	case 2:
        		quality = 2;
        		break;
        	case 3:
        		quality = 3;
        		break;
        	case 4:
        		quality = 4;
        		break;
        	default:
        		quality = 0;
        	}
        }		
		
		return quality;
	}
	
	/**
	 * Same kind mapping as toEquipKind, but builds through createRandom, so the socket count
	 * depends on difficulty and slotCount.
	 */
	public static Equipment createTypedItem(byte kind, short id) 
	{
		short type = -1;
		switch (kind)
		{
		case 0:
			type = GameData.skillStats[id][8];
			break;
		case 1:
			type = GameData.equipStats[id][7];
			break;
		}
		
		int equipKind;
		switch (type)
		{
		case 0: 
			equipKind = 10;
			break;
		case 1:
			equipKind = 1;
			break;
		case 2: 
			equipKind = 3;
			break;
		case 3: 
			equipKind = 9;
			break;
		case 4: 
			equipKind = 4;
			break;
		case 8: 
			equipKind = 8;
			break;
		default:
			equipKind = -1;
		}
		if (equipKind != -1)
		return createRandom((byte)equipKind, id);
		else
		{
			return null;
		}
	}

	/**
	 * Builds a new item from a kind and template id. Returns null for a negative id or kind.
	 */
	public static Equipment createFromTemplate(byte kind, short id, short socketCount) 
	{
		
        if (id < 0 || kind < 0) 
        	return null;

        Equipment result = new Equipment();
        result.attrs[0] = kind;
        result.attrs[1] = id;
        // Marks the new item so getSetName returns an empty string for it.
        result.attrs[8] = 1;
            
		// attrs[0] and attrs[1] must be set first, since all three text lookups choose their table
		// from them.
		result.name = result.lookupName();
		result.subtitle  = result.lookupSubtitle();
		result.description = result.lookupDescription();
		
		// The key packs the kind into bits 24 and up and the id into bits 8 and up. For example,
		// kind 10 and id 3 give 167772160 + 768 = 167772928.
		result.setKey((kind << 24) | (id << 8));

		switch(result.attrs[0])
	    {
	        case 1: 
	        case 3: 
	        case 4: 
	        case 9:
	            // Copies 12 values, so the chosen table row needs at least 12 entries. Kinds not
	            // listed keep zeroed stats.
	            System.arraycopy(GameData.equipEffects[result.attrs[1]], 0, result.stats, 0, result.stats.length);
	            break;
	        case 2: 
	        case 5:  
	            System.arraycopy(GameData.unitAux[result.attrs[1]], 0, result.stats, 0, result.stats.length);
	            break;
	        case 8: 
	            System.arraycopy(GameData.skillAux[result.attrs[1]], 0, result.stats, 0, result.stats.length);
	            break;
	        case 10:   
	            // socketCount sets the number of sockets, each starting as -1 (empty). A negative
	            // count makes the array allocation throw.
	            result.gemSlots = new short [socketCount];

	            for (int i = 0; result.gemSlots != null && i < result.gemSlots.length; i++) {
	                result.gemSlots[i] = -1;
	            }
	            System.arraycopy(GameData.skillAux[result.attrs[1]], 0, result.stats, 0, result.stats.length);
                // attrs[4] is the value getHitRate returns for kind 10.
                result.attrs[4] = GameData.skillStats[result.attrs[1]][2];
	    
                result.attrs[5] = GameData.skillStats[result.attrs[1]][2];
                break;
	    }
		
        return result;
	}

	/**
	 * Same as createFromTemplate except for how many sockets a kind-10 item gets.
	 */
	public static Equipment createRandom(byte kind, short id)
	{
		
        if (id < 0 || kind < 0) 
        	return null;

        Equipment result = new Equipment();
        result.attrs[0] = kind;
        result.attrs[1] = id;
        result.attrs[8] = 1;
            
		result.name = result.lookupName();
		result.subtitle  = result.lookupSubtitle();
		result.description = result.lookupDescription();
		
		result.setKey((kind << 24) | (id << 8));

		switch(result.attrs[0])
	    {
	        case 1: 
	        case 3: 
	        case 4: 
	        case 9:
	            System.arraycopy(GameData.equipEffects[result.attrs[1]], 0, result.stats, 0, result.stats.length);
	            break;
	        case 2: 
	        case 5:  
	            System.arraycopy(GameData.unitAux[result.attrs[1]], 0, result.stats, 0, result.stats.length);
	            break;
	        case 8: 
	            System.arraycopy(GameData.skillAux[result.attrs[1]], 0, result.stats, 0, result.stats.length);
	            break;
	        case 10:   
	            
	            // Difficulty 0, 1 and 2 allow up to 2, 3 and 4 sockets, and any other difficulty
	            // allows 2.
	            int maxSockets = 2;
	            
	            switch (GameCanvas.difficulty)
	            {
	            case 0:
	            	maxSockets = 2;
	            	break;
	            case 1:
	            	maxSockets = 3;
	            	break;
	            case 2:
	            	maxSockets = 4;
	            	break;
	            default:
	            	maxSockets = 2;
	            }
	            
	            // A positive slotCount forces that count and -1 forces no sockets. Only other
	            // values pick a random count within the difficulty's range.
	            if (GameCanvas.slotCount > 0)
	            result.gemSlots = new short [GameCanvas.slotCount];
	            else
	            if (GameCanvas.slotCount == -1)
	        	result.gemSlots = new short [0];
	            else
            	result.gemSlots = new short [MathUtil.randomRange(0, maxSockets)];
            
                for (int i = 0; result.gemSlots != null && i < result.gemSlots.length; i++) {
	                result.gemSlots[i] = -1;
	            }
                
	            System.arraycopy(GameData.skillAux[result.attrs[1]], 0, result.stats, 0, result.stats.length);
                result.attrs[4] = GameData.skillStats[result.attrs[1]][2];
	    
                result.attrs[5] = GameData.skillStats[result.attrs[1]][2];
                break;
	    }
		
        return result;
	}
	
	/**
	 * Reads bits 8 to 23 of the key. For example, 167772928 & 0xffff00 is 768, and shifted right
	 * by 8 gives template id 3.
	 */
	public static int extractTemplateId(int key) 
	{
		return ((key & 0xffff00) >> 8);
	}

	/**
	 * Looks up the set value in skillAux column 9 for the template id packed in the key.
	 */
	public static int getSetId(int key) 
	{
		int templateId = extractTemplateId(key);
		return GameData.skillAux[templateId][9];
	}

    /**
     * Reads bits 12 to 15 of the key. These fall inside the template-id field that setKey fills.
     */
    public final int getTier() {
        return (this.attrs[3] & 0xf000) >> 12;
    }

    /**
     * Reads bits 8 to 11 of the key, the low four bits of the template id. A key built from id 3
     * gives 3.
     */
    public final int getVariant() {
        return (this.attrs[3] & 0xf00) >> 8;
    }

	/**
	 * The template base (unitStats column 7) plus stats[9] per upgrade beyond the first. For
	 * example, base 50, stats[9] of 4 and a stack count of 4 give 50 + 4 × 2 = 58.
	 */
	public final int getRefinedValue() 
	{
		return GameData.unitStats[this.attrs[1]][7] + 
			 stats[9] * 
			 (getUpgradeCount() - 1);
	}

	public final int getAttack() 
	{
		return stats[1]; 
	}

	public final int getSetBonus() 
	{
		return stats[9];
	}

	/**
	 * Sell price comes from column 1 of equipStats or skillStats by kind. Kinds 2, 5 and the rest
	 * sell for 0.
	 */
	public final int getSellPrice() {

        switch(this.attrs[0])
        {
		case 1: 
		case 3: 
		case 4: 
		case 9: 
			return GameData.equipStats[attrs[1]][1];
		case 8:
		case 10:
			return GameData.skillStats[attrs[1]][1];
        }

		return 0; 
	}
	
	
	/**
	 * Durability is the template value (unitStats column 8) minus stats[10] per upgrade. For
	 * example, 100 − 5 × 3 = 85.
	 */
	public final void refreshDurability() 
	{
		this.attrs[9] =
			GameData.unitStats[this.attrs[1]][8] -  
			      (stats[10] * getUpgradeCount()); 
   	}            

	/**
	 * Sets the stack count (a skill's level) back to count, as a new game does to the twelve skill
	 * templates.
	 */
	public final void refresh(int count)
	{
		this.attrs[2] = count;
	}

	/**
	 * Only an exact 0 counts as depleted, so a negative durability does not.
	 */
	public final boolean isDepleted()
    {
		return this.attrs[9] == 0; 
    }

	/**
	 * The category from unitStats column 1 selects buildDetailText's colour tag.
	 */
	public final short getCategory() {

		return GameData.unitStats[this.attrs[1]][1]; 
	}

	public final int getTemplateIndex() {

		return this.attrs[1];
	}

	/**
	 * Builds description, subtitle, upgrade hint and required level, separated by bars. A
	 * prerequisite line is added when stats[11] names one.
	 */
	public final String buildInfoText() 
	{
		StringBuffer buff = new StringBuffer();
		
		String requiredLevel = "|" + "需人物等级" + ":" + GameData.unitStats[this.attrs[1]][2] + 
		                          "级";
		
		buff.append("#Equip_Common#")
		.append(description).append("|")
		.append("#Equip_Common#")
		.append(subtitle).append("|")
		.append(upgradeHint())
		.append(requiredLevel);

		// A negative stats[11] means no prerequisite. Otherwise it is a unitStats and unitTexts
		// row, shown with the level stats[8].
		if (stats[11] >= 0)
		{
			String prereqIcon = "#2,26," + GameData.unitStats[stats[11]][0]
	        		+ "#";
			buff.append("|")
			.append("需前置技能:")
			.append(prereqIcon).append(GameData.unitTexts[stats[11]][0])
			  .append(stats[8]).append("级");
		}
		
		
		return buff.toString();
	}

	/**
	 * Copies stats, attrs and gemSlots into new arrays, so upgrading the copy leaves the source
	 * unchanged. hasKey is not copied, so the copy starts with it false while attrs[3] keeps the
	 * key.
	 */
	public final Equipment duplicate() {
        int loop;

        Equipment dst = new Equipment();
		dst.stats = new short [this.stats.length];
        for (loop = 0; loop < this.stats.length; loop++)
            dst.stats[loop] = this.stats[loop];

		dst.attrs = new int [this.attrs.length];
        for (loop = 0; loop < this.attrs.length; loop++)
            dst.attrs[loop] = this.attrs[loop];
                
		if (this.gemSlots != null)
    	{
    		dst.gemSlots = new short [this.gemSlots.length];
            for (loop = 0; loop < this.gemSlots.length; loop++)
                dst.gemSlots[loop] = this.gemSlots[loop];
    	}
        
        dst.starLevel = this.starLevel;
        dst.enhanceLevel = this.enhanceLevel;
        dst.name = this.name;
        dst.subtitle = this.subtitle;
        dst.description = this.description;
        return dst;
	}

    public final byte getEnhanceLevel() {
        return enhanceLevel;
    }

    public final void setEnhanceLevel(byte enhanceLevel) {
        this.enhanceLevel = enhanceLevel;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final byte getStarLevel() {
		return starLevel;
	}

	public final void setStarLevel(byte starLevel) 
	{
        this.starLevel = starLevel;
	}

	public final void setSubtitle(String subtitle) 
	{
		this.subtitle = subtitle;
	}

	/**
	 * Like buildInfoText, but also adds the icon, full name, current level and maximum level. The
	 * current level gets a max-level marker once attrs[2] - 1 reaches stats[3].
	 */
	public final String buildDetailText() {
		StringBuffer buff = new StringBuffer();

		String equipTag = "";
		// Categories other than 0 to 2 leave the tag empty.
		switch(this.getCategory())
        {
        case 0:
            equipTag = "#Equip_4#";
            break;
        case 1:
            equipTag = "#Equip_Green#";
            break;
        case 2:
            equipTag = "#Equip_1#";
            break;
        }
        
		// stats[3] is the same cap that upgradeHint and tryTriggerSkill test.
		String upgradable = "最大等级" + ":" + stats[3];
		
		String iconId = "#2,26," + this.getIconId() + "#";
		
		String requiredLevel = "|" + "需人物等级" + ":" + GameData.unitStats[this.attrs[1]][2] 
				       + "级";
		
		buff.append(iconId)
		.append(equipTag)
		.append(this.getFullName())
		.append("|").append("-|")
		.append("#Equip_Common#")
		.append(this.description).append("|")
		.append("#Equip_Common#")
		.append(subtitle).append("|")
		.append( (this.attrs[2] - 1 < stats[3]) ? 
				"#Equip_Common#" + 
				"当前等级" + ":" 
				             + String.valueOf(this.attrs[2] - 1)
				             
			: "#Equip_Common#" + 
			"当前等级" + ":" 
			+ String.valueOf(this.attrs[2] - 1) + "(" + "#Equip_Red#" + "满级" + "#Equip_Common#" + ")"
				           )
		.append("|")
		.append(upgradable)
		.append("|-|").append(upgradeHint())
		.append(requiredLevel);

		if (stats[11] >= 0)
		{
			String prereqIcon = "#2,26," + GameData.unitStats[stats[11]][0]
	        		+ "#";
			buff.append("|")
			.append("需前置技能:|")
			.append(prereqIcon).append(GameData.unitTexts[stats[11]][0])
			  .append(stats[8]).append("级");
		}
		
		
		return buff.toString();
	}

	public final void setLevel(int level) {

		this.attrs[2] = level;
	}

	public final void setDescription(String description) 
	{
		this.description = description;
	}

	/**
	 * Returns a deep copy made by duplicate.
	 */
	@Override
	public final Object clone() {
		return duplicate(); 
	}

	/**
	 * Builds the sell tooltip: socket lines, summed gem effects, star bonus, then description, set
	 * name, subtitle and sell price.
	 */
	public final String buildSellText() 
	{
		StringBuffer buff = new StringBuffer();
        String iconId;

	    String gemText = "";
	    String gemSetBonus = "";
	    
		// Clears the shared totals before this item's gems are summed into them.
		resetBonusTotals();

        int slotType = getSlotType();

        if (gemSlots != null && attrs[0] == 10)
    	{
    		for (int i = 0; i < gemSlots.length; i++)
    		{
    			// An empty socket shows a fixed icon and label instead of gem data.
    			if (gemSlots[i] == -1)
    			{
    				gemText += "#2,26,93#" 
    				    + "符文孔洞" + "|";
    			} else
    			{
    				gemText += "#2,26," + GameData.skillStats[gemSlots[i]][0] + "#" 
	                + GameData.skillTexts[gemSlots[i]][0] + "|" ;
    				
                    // Each gem adds its skillStats column 5 to the chance, skillAux column 1 to
                    // the damage and skillAux column 2 to the resistance of its effect type. Types
                    // other than 0 to 4, 19 and 20 add only their name line.
                    int effectType = GameData.skillStats[gemSlots[i]][6];
                    int effectRate = GameData.skillStats[gemSlots[i]][5];
                    int damageAmount = GameData.skillAux[gemSlots[i]][1];
                    int effectDegree = GameData.skillAux[gemSlots[i]][2];
                    
                    // types 0-4 are status effects, 19 and 20 map to the drop bonuses at 5 and 6
                    switch (effectType)
                    {
                    case 0:

                        effectChance[effectType] += effectRate;
                        resistBonus[effectType] += effectDegree;
                        effectDamage[effectType] += damageAmount;
                        break;
                    case 1:

                        effectChance[effectType] += effectRate;
                        resistBonus[effectType] += effectDegree;
                        effectDamage[effectType] += damageAmount;
                        break;
                    case 2:

                        effectChance[effectType] += effectRate;
                        resistBonus[effectType] += effectDegree;
                        effectDamage[effectType] += damageAmount;
                        break;
                    case 3:

                        effectChance[effectType] += effectRate;
                        resistBonus[effectType] += effectDegree;
                        effectDamage[effectType] += damageAmount;
                        break;
                    case 4:

                        effectChance[effectType] += effectRate;
                        resistBonus[effectType] += effectDegree;
                        effectDamage[effectType] += damageAmount;
                        break;
                    case 19:

                        effectChance[5] += effectRate;
                        resistBonus[5] += effectDegree;
                        effectDamage[5] += damageAmount;
                        break;
                    case 20:

                        effectChance[6] += effectRate;
                        resistBonus[6] += effectDegree;
                        effectDamage[6] += damageAmount;
                        break;
                    }
    			}
    		}
    		
            // Only totals with a positive chance are listed, in index order.
            for (int i = 0; i < effectChance.length; i++) {
                    if (effectChance[i] > 0) {
                      switch (i) {
                          case 0:
                              // An item with slot type 0 lists the effect's chance (with damage
                              // for effects 0 and 4). Other slot types list the resistance total
                              // instead.
                              if (slotType == 0) {
                                  gemSetBonus += effectChance[i] + "%触发" +
                                          effectDamage[i] + "点毒性伤害" + "|";
                              } else
                                  gemSetBonus += "增加" + resistBonus[i] +
                                          "点中毒抵抗" + "|";
                              break;
                          case 1:
                              if (slotType == 0) {
                                  gemSetBonus += effectChance[i] + 
                                          "%触发冰冻效果" + "|";
                              } else
                                  gemSetBonus += "增加" + resistBonus[i] +
                                          "点冰冻抵抗" + "|";
                              break;
                          case 2:
                              if (slotType == 0) {
                                  gemSetBonus += effectChance[i] + 
                                          "%触发眩晕效果" + "|";
                              } else
                                  gemSetBonus += "增加" + resistBonus[i] +
                                          "点眩晕抵抗" + "|";
                              break;
                          case 3:
                              if (slotType == 0) {
                                  gemSetBonus += effectChance[i] + 
                                          "%触发吸血效果" + "|";
                              } else
                                  gemSetBonus += "增加" + resistBonus[i] +
                                          "点吸血抵抗" + "|";
                              break;
                          case 4:
                              if (slotType == 0) {
                                  gemSetBonus += effectChance[i] + "%触发" +
                                          effectDamage[i] + "点灼热伤害" + "|";
                              } else
                                  gemSetBonus += "增加" + resistBonus[i] +
                                          "点灼热抵抗" + "|";
                              break;
                          // Indexes 5 and 6 list only their chance and are the same for every slot
                          // type.
                          case 5:
                              gemSetBonus += "增加掉宝几率" +
                                          effectChance[i] + "%" + "|";
                              break;
                          case 6:
                              gemSetBonus += "增加掉落金币几率" +
                                          effectChance[i] + "%" + "|";
                              break;
                      }
                  }
            }
    	}
        
        // Star bonus line: an icon chosen by slot type from equipStats rows 14 to 18 and the
        // suitBonus percentage. For example, star level 2 shows suitBonus[1] = 10.
        if (this.starLevel > 0)
        {
        	switch (getSlotType())
            {
            case 0:
                gemText += "#2,26," + GameData.equipStats[14][0] + "#"
                + this.starLevel + "级"
                + ":" + "攻击" + "+" + suitBonus[this.starLevel - 1] +
                    "%" + "|";
                break;
            case 1:
            	gemText += "#2,26," + GameData.equipStats[15][0] + "#"
            	+ this.starLevel + "级"
            	+ ":" + "防御" + "+" + suitBonus[this.starLevel - 1] +
            	"%" + "|";
                break;
            case 2:
            	gemText += "#2,26," + GameData.equipStats[17][0] + "#"
            	+ this.starLevel + "级"
            	+ ":" + "闪避" + "+" + suitBonus[this.starLevel - 1] +
            	"%" + "|";
                break;
            case 3:
            	gemText += "#2,26," + GameData.equipStats[18][0] + "#"
            	+ this.starLevel + "级"
            	+ ":" + "命中" + "+" + suitBonus[this.starLevel - 1] +
            	"%" + "|";
                break;
                
            case 4:
            	gemText += "#2,26," + GameData.equipStats[16][0] + "#"
            	+ this.starLevel + "级"
            	+ ":" + "必杀" + "+" + suitBonus[this.starLevel - 1] +
            	"%" + "|";
                break;
            }
        }
        
    	iconId = "#2,26," + this.getIconId() + "#";
	
		buff.append(iconId)
		.append(this.getDisplayName())
		.append("|").append("-|")
		.append("#Equip_Common#")
		.append(this.description).append("|")
		.append(getSetName()).append("|")
        .append(gemText).append("-|")
		.append("#Equip_3#")
		.append(subtitle).append("|");


        if (gemSetBonus.length() > 0)
        {
        	buff.append(gemSetBonus);
        }
		
	    String cost = "出售价格:" + getSellPrice();
		
		buff.append(cost);
		return buff.toString();
	}

	/**
	 * Kinds 9 and 10 accept every new key. Other kinds keep the first key they are given. The
	 * factories set attrs[0] before calling this, so the kind is known here.
	 */
	public final void setKey(int key) 
	{
		if (this.attrs[0] == 10
			|| this.attrs[0] == 9) 
		{
			this.hasKey = true;
			this.attrs[3] = key;
		}
		else
		if ( !this.hasKey )
		{
			this.hasKey = true;
			this.attrs[3] = key;
		}
	}

	/**
	 * Builds the shop tooltip: name, description, set name, star line, subtitle and buy price. Gem
	 * lines are left out.
	 */
	public final String buildBuyText() 
	{
		StringBuffer buff = new StringBuffer();

        String starText = "";
        
		if (this.starLevel > 0)
        {
        	switch (getSlotType())
            {
            case 0:
                starText += "#2,26," + GameData.equipStats[14][0] + "#"
                + this.starLevel + "级"
                + ":" + "攻击" + "+" + suitBonus[this.starLevel - 1] +
                    "%" + "|";
                break;
            case 1:
            	starText += "#2,26," + GameData.equipStats[15][0] + "#"
            	+ this.starLevel + "级"
            	+ ":" + "防御" + "+" + suitBonus[this.starLevel - 1] +
            	"%" + "|";
                break;
            case 2:
            	starText += "#2,26," + GameData.equipStats[17][0] + "#"
            	+ this.starLevel + "级"
            	+ ":" + "闪避" + "+" + suitBonus[this.starLevel - 1] +
            	"%" + "|";
                break;
            case 3:
            	starText += "#2,26," + GameData.equipStats[18][0] + "#"
            	+ this.starLevel + "级"
            	+ ":" + "命中" + "+" + suitBonus[this.starLevel - 1] +
            	"%" + "|";
                break;
            case 4:
            	starText += "#2,26," + GameData.equipStats[16][0] + "#"
            	+ this.starLevel + "级"
            	+ ":" + "必杀" + "+" + suitBonus[this.starLevel - 1] +
            	"%" + "|";
                break;
            }
        }        
		
		
		buff.append(this.getDisplayName())
		.append("|").append("#Equip_Common#")
		.append(this.description).append("|") 
		.append(getSetName()).append("|")
		
		.append(starText)
		.append("#Equip_Common#")
		.append(subtitle)
		.append("|购买价格:" + getBuyPrice());
		
		return buff.toString();
	}

	public final int getRequirement() {
		return stats[2];
	}

	/**
	 * Returns an RGB display colour. Kinds 1 to 4 and 9 grade by stats[1], falling back to
	 * stats[3] when no case matches; kind 8 uses stats[3]. Kind 10 goes by set value and then
	 * stats[2]; kind 5 and unlisted kinds get the default.
	 */
	public final int getColor() 
	{
		int topColor = 0xff8400; 
		
        switch (this.attrs[0])
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
	            	switch (this.stats[1])
					{
					case 0: 
						return 0xfffffe;
					case 1: 
						return 0x11e5e8;
					case 2: 
						return 0xc12eff;
					case 3: 
						return 0xf0a458;
					case 4: 
						return topColor;
					}
            break;
	
            case 5:
            	return 0xfffffe;
            	
            case 8:
            	break;
            	
            // Set values 1 to 999 and 1000 have their own colours, and 1001 gets the top colour.
            // Only other values grade by stats[2].
            case 10:
	        if (this.stats[9] > 0 && this.stats[9] < 1000)
	        {
	        	return 0x0cd40c;
	        }
	        if (this.stats[9] == 1000)
	        {
	        	return 0x666666;
	        }
	        if (this.stats[9] != 1001)
	        {
		        	switch (this.stats[2])
					{
					case 0: 
						return 0xfffffe;
					case 1: 
						return 0x11e5e8;
					case 2: 
						return 0xc12eff;
					case 3: 
						return 0xf0a458;
					default: 
						return topColor;
					}
	        }
	        return topColor;
	        
            default:
            	return 0xfffffe;
        }

        // kinds 1-4 and 9 without a matching color in stats[1], and kind 8, use stats[3]
        switch (this.stats[3])
        {
        case 0: 
        	return 0xfffffe;
        case 1: 
        	return 0x11e5e8;
        case 2: 
        	return 0xc12eff;
        case 3: 
        	return 0xf0a458;
        case 4: 
        	return topColor;
        }
		
		return 0xfffffe;
	}

	/**
	 * Prefixes the name with a grade tag picked the same way as getColor. Kind 10 also gets "+"
	 * and the enhance level followed by an icon line when enhanced.
	 */
	public final String getDisplayName() 
	{
		String displayName, equipTag = null;
		
        switch (this.attrs[0])
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
	            	switch (this.stats[1])
					{
					case 0: 
						equipTag = "#Equip_1#";
						break;
					case 1: 
						equipTag = "#Equip_2#";
						break;
					case 2: 
						equipTag = "#Equip_3#";
						break;
					case 3: 
						equipTag = "#Equip_4#";
						break;
					case 4: 
						equipTag = "#Equip_5#";
						break;
					}
	            
	            displayName = equipTag + name;
	            break;
            case 5:
            	displayName = "#Equip_1#" + name;
            	break;
            case 8:
	            switch (this.stats[3])
	            {
	            case 0: 
	            	equipTag = "#Equip_1#";
	            break;
	            case 1: 
	            	equipTag = "#Equip_2#";
	            break;
	            case 2: 
	            	equipTag = "#Equip_3#";
	            break;
	            case 3: 
	            	equipTag = "#Equip_4#";
	            break;
	            case 4: 
	            	equipTag = "#Equip_5#";
	            break;
	            }
	            
	            displayName = equipTag + name;
	            break;
	        case 10:
	        	if (this.stats[9] > 0 && this.stats[9] < 1000)
	        	{
	        		equipTag = "#Equip_Suit#";
	        	} else
	        	if (this.stats[9] == 1000)
	        	{
	        		equipTag = "#Equip_Damnation#";
	        	} else
	        	if (this.stats[9] != 1001)
	        	{
		            switch (this.stats[2])
		            {
		            case 0: 
		            	equipTag = "#Equip_1#";
		            break;
		            case 1: 
		                equipTag = "#Equip_2#";
		            break;
		            case 2: 
		            	equipTag = "#Equip_3#";
		            break;
		            case 3: 
		            	equipTag = "#Equip_4#";
		            break;
		            default: 
		            	equipTag = "#Equip_5#";
		            break;
		            }
	        	} else
	        	{
	        		equipTag = "#Equip_5#";
	        	}
	            
	            // Only enhanced items get the suffix. An item at level 0 shows its tag and name
	            // only.
	            if (this.enhanceLevel != 0)
	            {
	            	String enhanceIcons = "|";
	            	// This loop runs once, appending a single enhance icon from equipStats row 13
	            	// after the bar.
	            	for (int i = 0; i <= 0; i++)
	            	{
	            		enhanceIcons += "#2,26," + GameData.equipStats[13][0] + "#";
	            		if (i == 4)
	            		{
	            			enhanceIcons += "|";
	            		}
	            	}
	            	
	            	displayName = equipTag + name + "+" + String.valueOf(this.enhanceLevel) + enhanceIcons;
	            	break;
	            }
	            
	            displayName = equipTag + name;
	            break;
            default:
            	displayName = "";
            break;
        }
		
		return displayName;
	}

	/**
	 * Plain name without a tag, plus "+level" once enhanced, as in "name+3".
	 */
	public final String getFullName() 
	{
		if (this.enhanceLevel != 0)
			return name + "+" + this.enhanceLevel;
		
		return name;
	}

	public final String getSubtitle() {
		return subtitle;
	}

	public final int getKind() {

		return this.attrs[0];
	}

	public final int getTemplateId() 
	{
		return this.attrs[1];
	}

	public final int getLevel() {
		return this.attrs[2];
	}

	/**
	 * The template value (unitStats column 9) plus stats[2] per upgrade. For example, 10 + 3 × 2 =
	 * 16.
	 */
	public final int getPowerBonus() {
		return GameData.unitStats[attrs[1]][9] +
			this.getUpgradeCount() * stats[2];
	}

	/**
	 * A stack count of 1 counts as zero upgrades. Counts of 0 or below are clamped to 0 rather
	 * than going negative.
	 */
	public final int getUpgradeCount() 
	{
        int upgradeCount = this.attrs[2] - 1;
        return upgradeCount < 0 ? 0: upgradeCount; 
	}

	/**
	 * The random range grows with upgrades. With zero upgrades the limit is 0.
	 */
	public final int getRandomBonus() 
	{
		int limit = this.stats[4] * 
			this.getUpgradeCount();
		
		return MathUtil.randomUpTo(limit);
	}

	/**
	 * Picks the text table by kind: equipTexts for kinds 1, 3, 4, 6 and 9, unitTexts for 2 and 5,
	 * and skillTexts for 8 and 10. Name, subtitle and description are columns 0, 1 and 2.
	 */
	public final String lookupName() {
		String result;

        switch(this.attrs[0])
        {
        case 1:
        case 3:
        case 4:
        case 6:
        case 9:
            result = GameData.equipTexts[attrs[1]][0];
            break;
        case 2: 
        case 5: 
            result = GameData.unitTexts[attrs[1]][0];
            break;
        case 8: 
        case 10: 
            result = GameData.skillTexts[attrs[1]][0];
            break;
        default:
            result = "未命名";
        }

        return result;
	}

	public final String lookupSubtitle() {
		String result;

        switch(attrs[0])
        {
        case 1:
        case 3:
        case 4:
        case 6:
        case 9:
            result = GameData.equipTexts[attrs[1]][1];
            break;
        case 2: 
        case 5: 
            result = GameData.unitTexts[attrs[1]][1];
            break;
        case 8: 
        case 10: 
            result = GameData.skillTexts[attrs[1]][1];
            break;
        default:
            result = "";
        }
		
		return result;
	}

	/**
	 * Unlike name and subtitle, kind 6 gets an empty description here.
	 */
	public final String lookupDescription() {
		String result;

        switch (attrs[0])
        {
        case 1:
        case 3:
        case 4:
        case 9:
            result = GameData.equipTexts[attrs[1]][2];
            break;
        case 2: 
        case 5: 
            result = GameData.unitTexts[attrs[1]][2];
            break;
        case 8: 
        case 10: 
        	result = GameData.skillTexts[attrs[1]][2];
        	break;
        default:
        	result = "";
        }
		
		return result;
	}

	/**
	 * Doubles the equipStats or unitStats value for kinds 1, 3, 9 and 2 (150 becomes 300), and
	 * triples the skillStats value for kinds 8 and 10. Kinds 4 and 5 use their values unchanged,
	 * and unknown kinds return -1.
	 */
	public final int getBuyPrice() 
	{
		int itemCost ;
		
        switch(attrs[0])
        {
        case 1: 
        case 3: 
        case 9: 
            itemCost = ( GameData.equipStats[attrs[1]][1] << 1 );
            break;
        case 2: 
            itemCost = ( GameData.unitStats[attrs[1]][6] << 1 );
            break;
        case 4: 
            itemCost = ( GameData.equipEffects[attrs[1]][2] );
            break;
        case 5: 
            itemCost = ( GameData.unitStats[attrs[1]][6] );
            break;
        case 8: 
        case 10: 
            itemCost = ( GameData.skillStats[attrs[1]][1] * 3 );
            break;
        default:
            itemCost = -1;
        }
		
		return itemCost;
	}

	/**
	 * Each kind reads its slot from its own table. Kinds 8 and unlisted kinds return -1, which
	 * matches no slot case in tryUpgrade, isEquippedIn or the tooltip switches.
	 */
	public final short getSlotType() 
	{
		short resultSlot;

        switch(this.attrs[0])
        {
        case 1:
        case 3:
        case 4:
        case 9:
        	resultSlot = GameData.equipStats[this.attrs[1]][3];
            break;
	    case 2: 
	    case 5: 
	    	resultSlot = GameData.unitStats[this.attrs[1]][1];
            break;
	    case 10: 
	    	resultSlot = GameData.skillStats[this.attrs[1]][3];
            break;
        default:
        	resultSlot = -1;
        }
		
		return resultSlot;
	}

	/**
	 * Icon row from the kind's table. Kind 7 returns 0 and unlisted kinds return -1.
	 */
	public final short getIconId() 
	{
		short resultSlot = 0;

        switch(this.attrs[0])
        {
            case 1:
            case 3:
            case 4:
            case 9:
                resultSlot = ( GameData.equipStats[this.attrs[1]][0]);
                break;
            case 2: 
            case 5: 
                resultSlot = ( GameData.unitStats[this.attrs[1]][0]);
                break;
            case 7: 
                break;
            case 8: 
            case 10: 
                resultSlot = ( GameData.skillStats[this.attrs[1]][0]);
                break;
            
        default:
        	resultSlot = -1;
        }
		
		return resultSlot;
	}

	/**
	 * Kind 10 returns the attrs[4] value copied at creation instead of reading a table.
	 */
	public final short getHitRate() 
	{
		short resultSlot;
		
        switch(this.attrs[0])
        {
            case 1: 
                resultSlot = ( GameData.equipStats[this.attrs[1]][2]);
                break;
	        case 2: 
	            resultSlot = ( GameData.unitStats[this.attrs[1]][2]);
	            break;
	        case 10: 
	            resultSlot = (short) ( attrs[4]);
	            break;
        default:
        	resultSlot = -1;
        }
		
		return resultSlot;
	}

	/**
	 * Returns the item's own stats array, not a copy, for kinds 1, 2 and 10, so changes through it
	 * alter the item; other kinds get null.
	 */
	public final short[] getStats() 
	{
		short [] resultSlot;
		
        switch(this.attrs[0])
        {
        case 1: 
            resultSlot = (stats);
            break;
        case 2: 
	        resultSlot = (stats);
	        break;
        case 10: 
	        resultSlot = (stats);
	        break;
        default:
        	resultSlot = null;
        }
		
		return resultSlot;
	}

	public final int getKey() {

		return this.attrs[3];
	}

	/**
	 * Applies every remaining enhance step in order, compounding, then sets level 9 and saves. It
	 * is free, ignores equipped state and always plays the enhance effect.
	 */
	public final void upgradeToMax() 
	{
        // From level 7, a stat of 100 grows by 10% to 110 and then by 30% to 143 (110 × 30 / 100 =
        // 33).
        for (int i = enhanceLevel; i < 9; i++)
        {
            for (int j = 3; j < 11; j++)
                stats[j] += stats[j] * Equipment.growthRate[i] / 100;

            stats[1] += stats[1] * Equipment.growthRate[i] / 100;
        }
        
        if (GameCanvas.effects != null)
        GameCanvas.effects.play(Effects.ENHANCE_EFFECT);
        
        this.enhanceLevel = 9;
		
		SaveManager.saveSlot(SaveSlotScreen.selectedSlot);
	}

	
}
