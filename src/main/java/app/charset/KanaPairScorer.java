/*
 * Uses the same scheme as the Hangul scorer but with its own asset tables and a bonus range of
 * 0xD931–0xDEF1. It has no fixed penalty range, so penalties come only from the secondary table.
 */
package app.charset;

import app.catalog.AssetText;
import app.remote.ContextHolder;

public class KanaPairScorer extends EncodingScorer {

	private final double matchWeight=(double)1.5;
	private final double baseWeight=(double)1.0;
	private double ruleWeight=-1;

	public KanaPairScorer() {
		super();
		boolean korean=isKorean();
		if (korean) ruleWeight=(double)-0.5;
		if (primaryTable==null) {
			primaryTable= AssetText.loadAssetChars(ContextHolder.getContext(),"han/ckssm.ezx");
		}
		if (secondaryTable==null) {
			secondaryTable= AssetText.loadAssetChars(ContextHolder.getContext(),"han/nckssm.ezx");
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
		// Additive: a pair in both the primary table and the bonus range gains 2.5, and it may
		// still lose ruleWeight below.
		if (indexOf(wc)>=0)
			score+=matchWeight;
		if (wc>=0xD931 && wc<=0xDEF1)
			score+=baseWeight;

		// secondaryTable holds [start, end] pairs of penalised ranges
		if (secondaryTable!=null) {
			// Stops at the first matching [start, end] pair, so overlapping ranges penalise only
			// once.
			for(int i=0;i<secondaryTable.length;i+=2) {
				if (wc>=secondaryTable[i] && wc<=secondaryTable[i+1]) {
					score+=ruleWeight;
					return;
				}
			}
		}
	}
}
