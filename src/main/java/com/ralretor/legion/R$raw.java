package com.ralretor.legion;

public final class R$raw {
	/**
	 * Non-final, so readers get the current value at run time instead of an inlined constant.
	 */
	public static  int rawResourceId = 2131689475;
}
