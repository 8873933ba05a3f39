package app.screen2;

/**
 * The stand-in behind the paid actions (gift packs, unlocks, gold; the byte codes of the shop,
 * suit and upgrade panels). Nothing here talks to a billing service: every request is answered
 * unpaid, so no flag changes and nothing is granted. It only remembers the last code asked for.
 */
public class PayHandler {

	/** The code of the last request, -1 before the first. */
	public int lastCode = -1;

	/** Requests the paid action with this code; returns whether it was paid (never, here). */
	public boolean dispatch(byte code) {
		lastCode = code;
		return false;
	}

	/** The same request, as the suit panel sends it. */
	public boolean onKey(byte code) {
		return dispatch(code);
	}
}
