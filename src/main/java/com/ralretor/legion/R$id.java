package com.ralretor.legion;

public final class R$id {
	/**
	 * Non-final, so readers get the current values at run time instead of inlined constants.
	 */
	public static  int viewIdOne = 2131296370;

	public static  int viewIdTwo = 2131296371;

	public static  int viewIdThree = 2131297708;
}
