package platform.billing;

/**
 * Stand-in for the outside billing service (the phone's SMS / store payment) that can't be had.
 * It charges nothing and answers every request unpaid; only a test's own call to setPaid(true)
 * makes it answer paid. It remembers the code of the last request.
 */
public final class Billing {

	static boolean paid;

	/** The pay code of the last request, -1 before the first. */
	public static int lastCode = -1;

	/** Asks for the payment of the given pay code; true when it was paid. */
	public static boolean pay(int code) {
		lastCode = code;
		return paid;
	}

	/** For tests only: how the following requests are answered. */
	public static void setPaid(boolean answer) {
		paid = answer;
	}
}
