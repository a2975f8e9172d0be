package com.ralretor.legion;

public final class R$drawable {
	/**
	 * Non-final, so readers get the current value at run time instead of an inlined constant.
	 */
	public static  int drawableId = 2131165840;
}
