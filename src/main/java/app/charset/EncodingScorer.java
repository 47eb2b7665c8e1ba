/*
 * Base for the scorers: feed is called per byte position to add to score, reset clears it, and
 * score() returns the total times weight. Subclasses either override charIndex to map a pair into
 * primaryTable, or they override feed entirely. Lookups through indexOf need primaryTable sorted
 * ascending.
 */
package app.charset;

import com.alvario.easyview.MyApp;

import java.util.Locale;

public abstract class EncodingScorer {
	protected double score=0.0f;
	protected char[] primaryTable=null;
	protected char[] secondaryTable=null;
	protected float weight=(float)1.0;

	public static boolean isKorean() {
		return matchesLanguage("ko");
	}

	private static boolean matchesLanguage(String lang) {
		boolean matches=false;
		try {
			// Either the app's language setting or the default locale can match; any exception
			// thrown here yields false.
			if (MyApp.settings.getLanguageCode().equalsIgnoreCase(lang) || Locale.getDefault().getLanguage().equalsIgnoreCase(lang)) {
				matches=true;
			}
		} catch (Exception e) {
			// treated as no match
		}
		return matches;
	}

	public EncodingScorer() {
		super();
		reset();
	}

	public int indexOf(char c) {
		if (primaryTable==null)
			return -1;
		return binarySearch(c,primaryTable,primaryTable.length);
	}

	/**
	 * Binary search over the first size entries, which must be sorted ascending; it returns the
	 * matching index or -1.
	 */
	public int binarySearch(char c, char[] array,int size) {
		int low = 0, high=size-1;
		int middle=0;
		char b=0;

		if (array==null)
			return -1;

		while (low<=high) {
			middle=(low + high) / 2;
			b=array[middle];
			int diff=c - b;
			if (diff == 0)
				return middle;
			else if (diff < 0)
				high = middle - 1;
			else
				low = middle + 1;
		}
		return -1;
	}

	public void feed(byte buffer[], int pos)
	{
	    if (primaryTable==null) {
	        return;
        }
		if (pos<0 || pos+1>=buffer.length)
			return;

		int index=charIndex(buffer,pos);
		if (index<0)
			return;
		if (index>=primaryTable.length)
			return;
		char c=primaryTable[index];
		// Only pairs whose table entry is below 512 add 1; negative indexes or indexes past the
		// table end are ignored above.
		if (c<512)
			score+=1.0;
	}

	public void reset()
	{
		score=0.0f;
	}

	public double score() {
		return score*weight;
	}

    protected int charIndex(byte buffer[], int pos) {
	    return -1;
    }
}
