package com.ralretor.legion;

public final class R {
	public static final class drawable {
		/**
		 * Non-final, so readers get the current value at run time instead of an inlined constant.
		 */
		public static int drawableId = 2131165840;
	}

	public static final class id {
		/**
		 * Non-final, so readers get the current values at run time instead of inlined constants.
		 */
		public static int viewIdOne = 2131296370;

		public static int viewIdTwo = 2131296371;

		public static int viewIdThree = 2131297708;
	}

	public static final class layout {
		/**
		 * Non-final, so readers get the current values at run time instead of inlined constants.
		 */
		public static int layoutOne = 2131492907;

		public static int layoutTwo = 2131493156;
	}

	/**
	 * Has no members, so any field reference through this class fails to compile.
	 */
	public static final class mipmap {
	}

	public static final class raw {
		/**
		 * Non-final, so readers get the current value at run time instead of an inlined constant.
		 */
		public static int rawResourceId = 2131689475;
	}

	/**
	 * Has no members, so any field reference through this class fails to compile.
	 */
	public static final class string {
	}

	/**
	 * Has no members, so any field reference through this class fails to compile.
	 */
	public static final class style {
	}

	/**
	 * Has no members, so any field reference through this class fails to compile.
	 */
	public static final class xml {
	}
}
