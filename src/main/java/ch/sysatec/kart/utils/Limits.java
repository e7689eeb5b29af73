package ch.sysatec.kart.utils;

/**
 * Clamps a value into a closed range.
 */
public final class Limits
{
	private Limits() {}

	/**
	 * @return min if value is below min, max if it is above max, otherwise value.
	 */
	public static <T extends Comparable<T>> T limit(final T value, final T min, final T max)
	{
		if (value.compareTo(min) < 0) { return min; }
		if (value.compareTo(max) > 0) { return max; }
		return value;
	}
}
