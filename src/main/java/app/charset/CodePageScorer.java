/*
 * Scores text by mapping byte pairs to slots in a table loaded from an asset, and lets the base
 * feed count slots whose entry is below 512.
 */
package app.charset;

import app.catalog.AssetText;
import app.remote.ContextHolder;

public class CodePageScorer extends EncodingScorer {

	public final int leadMin=0xB0;
	public final int trailMin=0xA1;

	public CodePageScorer() {
		super();
		boolean korean=isKorean();
		if (korean) weight=(float)0.8;
		if (primaryTable==null) {
			primaryTable= AssetText.loadAssetChars(ContextHolder.getContext(),"han/cgb.ezx");
		}
	}

    @Override
    protected int charIndex(byte[] buffer, int pos) {
        int lead=buffer[pos]&0xff;
        if (lead>=leadMin) {
            int trail=buffer[pos+1]&0xff;
            if (trail>=trailMin)
                return (lead-leadMin)*(0xFF-trailMin)+(trail-trailMin);
        }
        return -1;
    }

}
