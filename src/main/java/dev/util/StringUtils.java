package dev.util;

/**
 * String helpers.
 */
public final class StringUtils
{
	/**
	 * No instances.
	 */
	private StringUtils()
	{
	}

	/**
	 * Returns <i>true</i> for a <i>null</i> or empty string.
	 *
	 * @param	aString
	 *			String to check.
	 */
	public static boolean noValue(String aString)
	{
		return aString == null || aString.isEmpty();
	}
}
