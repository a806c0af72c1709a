/*
 * Orders sounds by artist, title or duration, chosen by the type given to the constructor.
 * isUpSort picks ascending or descending order by swapping the operands. Text fields are compared
 * ignoring case, and durations are compared as Integers.
 */
package brivadex.music.player.utils;

import java.util.Comparator;

import brivadex.music.player.db.tables.Sound;

public class SoundComparator implements Comparator<Sound> {
	public static final int ARTIST = 0;
	public static final int TITLE = 1;
	public static final int DURATION = 2;

	private final int type;
	private final boolean isUpSort;

	public SoundComparator(int type, boolean isUpSort) {
		this.type = type;
		this.isUpSort = isUpSort;
	}

	@Override
	public int compare(Sound lhs, Sound rhs) {
		int result = 0;
		// Any type other than the three constants leaves result at 0, so every pair compares equal
		// and a stable sort keeps the list order.
		switch (type) {
			case ARTIST:
				result = compare(lhs.getArtist(), rhs.getArtist());
				break;
			case TITLE:
				result = compare(lhs.getTitle(), rhs.getTitle());
				break;
			case DURATION:
				result = compare(lhs.getDuration(), rhs.getDuration());
				break;
		}
		return result;
	}

	public int compare(String strA, String strB) {
		// When isUpSort is false, the operands are swapped to reverse the order; "abba" and "ABBA"
		// compare equal either way. A null string throws a NullPointerException.
		return isUpSort ? strA.compareToIgnoreCase(strB) : strB.compareToIgnoreCase(strA);
	}

	public int compare(Integer intA, Integer intB) {
		// Durations are boxed to reach this overload, and descending order again comes from
		// swapping the operands.
		return isUpSort ? intA.compareTo(intB) : intB.compareTo(intA);
	}

	@Override
	public boolean equals(Object o) {
		return false;
	}
}
