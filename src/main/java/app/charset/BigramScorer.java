/*
 * Scores text by mapping each byte pair to a slot in a table loaded from an asset, and lets the
 * base feed count slots whose entry is below 512.
 */
package app.charset;

import app.catalog.AssetText;
import app.remote.ContextHolder;

public class BigramScorer extends EncodingScorer {

	public final int leadMin=0xA4;
	public final int trailBase=0x40;
	public final int trailMin=0xA1;

	public BigramScorer() {
		super();
		boolean korean=isKorean();
		if (korean) weight=(float)0.8;
		if (primaryTable==null) {
			primaryTable= AssetText.loadAssetChars(ContextHolder.getContext(),"han/cbig.ezx");
		}
	}

    // 157 trail bytes per lead byte: 63 below trailMin, 94 from trailMin
    @Override
    protected int charIndex(byte[] buffer, int pos) {
        int lead=buffer[pos]&0xff;
        if (lead>=leadMin) {
            int trail=buffer[pos+1]&0xff;
            if (trail>=trailMin)
                return ((lead-leadMin)*157) + (trail-trailMin+63);
            else
                return ((lead-leadMin)*157) + (trail - trailBase);
        }
        return -1;
    }
}
