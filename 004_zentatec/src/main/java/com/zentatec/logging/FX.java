/*
 * Produces ANSI terminal escape sequences for bold, underline, reverse video and eight foreground
 * colors, all gated by one static enabled flag shared by every caller. When the flag is off, the
 * style methods return empty strings and the color methods return their text unchanged, so callers
 * need not check the flag themselves. pushColor and popColor forward to SingleLineFormatter, whose
 * color stack sets the color that formatter applies to each log message.
 */
package com.zentatec.logging;

public class FX
{
	/**
	 * Off by default. setEnabled switches every method at once, but strings already returned keep
	 * whatever codes they hold.
	 */
	private static boolean enabled = false;

	/**
	 * Color numbers 0 to 7 follow the order of the ANSI foreground codes 30 to 37 in the FG_
	 * constants below. These are the values that color() and the formatter's color stack accept.
	 */
	public static final int BLACK   = 0;
	public static final int RED     = 1;
	public static final int GREEN   = 2;
	public static final int YELLOW  = 3;
	public static final int BLUE    = 4;
	public static final int MAGENTA = 5;
	public static final int CYAN    = 6;
	public static final int WHITE   = 7;

	private static final String ESC          = "\033";
	private static final String CSI          = ESC + "[";
	private static final String RESET        = CSI + "0m";
	private static final String BOLD         = CSI + "1m";
	private static final String B_NONE       = CSI + "22m";
	private static final String UNDERLINE    = CSI + "4m";
	private static final String U_NONE       = CSI + "24m";
	private static final String NEGATIVE     = CSI + "7m";
	private static final String POSITIVE     = CSI + "27m";
	private static final String FG_BLACK     = CSI + "30m";
	private static final String FG_RED       = CSI + "31m";
	private static final String FG_GREEN     = CSI + "32m";
	private static final String FG_YELLOW    = CSI + "33m";
	private static final String FG_BLUE      = CSI + "34m";
	private static final String FG_MAGENTA   = CSI + "35m";
	private static final String FG_CYAN      = CSI + "36m";
	private static final String FG_WHITE     = CSI + "37m";

	// Enable and disable
	public static void setEnabled(boolean b)
	{
		enabled = b;
	}
	
	public static boolean getEnabled()
	{
		return enabled;
	}

	// Set the style
	public static String bold()
	{
		return enabled ? BOLD : "";
	}

	public static String boldOff()
	{
		return enabled ? B_NONE : "";
	}

	/**
	 * Ends with code 22, which turns off only bold rather than resetting everything, so any color
	 * around s stays active.
	 */
	public static String bold(String s)
	{
		return bold() + s + boldOff();
	}

	public static String underline()
	{
		return enabled ? UNDERLINE : "";
	}

	public static String underlineOff()
	{
		return enabled ? U_NONE : "";
	}

	public static String underline(String s)
	{
		return underline() + s + underlineOff();
	}

	public static String reverse()
	{
		return enabled ? NEGATIVE : "";
	}

	public static String reverseOff()
	{
		return enabled ? POSITIVE : "";
	}

	public static String reverse(String s)
	{
		return reverse() + s + reverseOff();
	}

	// Set the color
	public static final String black(String s)
	{
		// Each color wrapper ends with a full reset (0), which also clears any bold, underline or
		// reverse set earlier.
		return enabled ? FG_BLACK + s + RESET : s;
	}

	public static final String red(String s)
	{
		return enabled ? FG_RED + s + RESET : s;
	}

	public static final String green(String s)
	{
		return enabled ? FG_GREEN + s + RESET : s;
	}

	public static final String yellow(String s)
	{
		return enabled? FG_YELLOW + s + RESET : s;
	}

	public static final String blue(String s)
	{
		return enabled ? FG_BLUE + s + RESET : s;
	}

	public static final String magenta(String s)
	{
		return enabled ? FG_MAGENTA + s + RESET : s;
	}

	public static final String cyan(String s)
	{
		return enabled ? FG_CYAN + s + RESET : s;
	}

	public static final String white(String s)
	{
		return enabled ? FG_WHITE + s + RESET : s;
	}

	/**
	 * Unlike the single-color wrappers, this adds bold before the color. A value outside 0 to 7,
	 * such as the formatter's -1 for no color, returns s unchanged.
	 */
	public static final String color(String s, int color)
	{
		if(enabled)
		{
			switch(color)
			{
				case BLACK  : return BOLD + FG_BLACK  + s + RESET;
				case RED    : return BOLD + FG_RED    + s + RESET;
				case GREEN  : return BOLD + FG_GREEN  + s + RESET;
				case YELLOW : return BOLD + FG_YELLOW + s + RESET;
				case BLUE   : return BOLD + FG_BLUE   + s + RESET;
				case MAGENTA: return BOLD + FG_MAGENTA+ s + RESET;
				case CYAN   : return BOLD + FG_CYAN   + s + RESET;
				case WHITE  : return BOLD + FG_WHITE  + s + RESET;
				default     : return s;
			}
		}

		return s;
	}

	public static void pushColor(int color)
	{
		SingleLineFormatter.pushColor(color);
	}

	/**
	 * Pushes the color that follows the current one; SingleLineFormatter.pushColor holds the
	 * cycle.
	 */
	public static void pushColor()
	{
		SingleLineFormatter.pushColor();
	}

	public static void popColor()
	{
		SingleLineFormatter.popColor();
	}
}
