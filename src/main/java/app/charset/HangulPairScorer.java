/*
 * Scores byte pairs in three independent ways: a bonus when the pair is found in the sorted
 * primary table, a bonus for a fixed range, and penalties for a fixed range and for ranges listed
 * in the secondary table. One pair can hit several of these. Under a Korean app language or
 * default locale, penalties are halved to -0.5.
 */
package app.charset;

import app.catalog.AssetText;
import app.remote.ContextHolder;

public class HangulPairScorer extends EncodingScorer {

	private final double matchWeight=(double)1.5;
	private final double baseWeight=(double)1.0;
	private double ruleWeight=-1;

	public HangulPairScorer() {
		super();
		boolean korean=isKorean();
		if (korean) ruleWeight=(double)-0.5;
		if (primaryTable==null) {
			primaryTable= AssetText.loadAssetChars(ContextHolder.getContext(),"han/cks.ezx");
		}
		if (secondaryTable==null) {
			secondaryTable= AssetText.loadAssetChars(ContextHolder.getContext(),"han/ncks.ezx");
		}
	}

	@Override
	public void feed(byte buffer[], int pos) {
		if (primaryTable==null) {
			return;
		}
		if (pos<0 || pos+1>=buffer.length)
			return;

		char wc=(char)((buffer[pos]&0xff)*256+(buffer[pos+1]&0xff));
		// These checks are additive, not else-if, so a pair in the primary table and in A1A1–ABF6
		// gains 2.5.
		if (indexOf(wc)>=0)
			score+=matchWeight;
		if (wc>=0xA1A1 && wc<=0xABF6)
			score+=baseWeight;
		if (wc>=0x93CF && wc<=0x93D8)
			score+=ruleWeight;

		// secondaryTable holds [start, end] pairs of penalised ranges
		if (secondaryTable!=null) {
			// Only the first matching range is penalised; the table needs an even length because
			// i+1 is read.
			for(int i=0;i<secondaryTable.length;i+=2) {
				if (wc>=secondaryTable[i] && wc<=secondaryTable[i+1]) {
					score+=ruleWeight;
					return;
				}
			}
		}
	}

}
