package com.ralretor.legion;

public final class R$layout {
	/**
	 * Non-final, so readers get the current values at run time instead of inlined constants.
	 */
	public static  int layoutOne = 2131492907;

	public static  int layoutTwo = 2131493156;
}
