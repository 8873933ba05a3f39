/*
 * Each getter reads one column of GameData.weaponMods for a data id, logs it through ErrorReporter
 * with a label, and returns it widened to int. No bounds check is made: an id outside the table,
 * or a row too short for the column, throws ArrayIndexOutOfBoundsException.
 */
package com.game.buff;

import app.ErrorReporter;

public final class StatQuery {
    public static int getHp(int unitId) {
        // Columns read: 0 for hp, 4 attack, 5 defense, 10 hit, 6 dodge, 7 crit and 11 dropped
        // experience.
        short hp = GameData.weaponMods[unitId][0];
        ErrorReporter.log("数据ID为" + unitId + "的生命值为" + hp);
        return hp;
    }

    public static int getAttack(int unitId) {
        short attack = GameData.weaponMods[unitId][4];
        ErrorReporter.log("数据ID为" + unitId + "的攻击力为" + attack);
        return attack;
    }

    public static int getDefense(int unitId) {
        short defense = GameData.weaponMods[unitId][5];
        ErrorReporter.log("数据ID为" + unitId + "的防御力为" + defense);
        return defense;
    }

    public static int getHit(int unitId) {
        short hit = GameData.weaponMods[unitId][10];
        ErrorReporter.log("数据ID为" + unitId + "的命中为" + hit);
        return hit;
    }

    public static int getDodge(int unitId) {
        short dodge = GameData.weaponMods[unitId][6];
        ErrorReporter.log("数据ID为" + unitId + "的闪避为" + dodge);
        return dodge;
    }

    public static int getCrit(int unitId) {
        short crit = GameData.weaponMods[unitId][7];
        ErrorReporter.log("数据ID为" + unitId + "的暴击为" + crit);
        return crit;
    }

    public static int getDropExp(int unitId) {
        short dropExp = GameData.weaponMods[unitId][11];
        ErrorReporter.log("数据ID为" + unitId + "的掉落经验值为" + dropExp);
        return dropExp;
    }
}
