/*
 * Static state read by the stage panel. Check hasStageData before reading
 * stageTable[currentStage], because all three fields are public and nothing here keeps them in
 * step.
 */
package app.player;

/**
 * The stage shown by the stage panel (panel 36): one row of stageTable per stage. Column 0 is the
 * stage's label index, 4 its gem count, 6/12/18 the labels, 8/14/20 the quest ids and 9/15/21 the
 * item ids of its three options, 24-26 the image modes of the option counters.
 */
public final class StageData {

	/** Whether stageTable holds a row for currentStage. */
	public static boolean hasStageData;

	/** The row of stageTable that the panel shows. */
	public static int currentStage;

	public static short[][] stageTable;
}
