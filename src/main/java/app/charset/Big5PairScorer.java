/*
 * Scores how well a stream of two-byte pairs fits Big5 by adding fixed weights for pairs in chosen
 * code ranges. The total is later scaled by the weight set in the constructor.
 */
package app.charset;

public class Big5PairScorer extends EncodingScorer {

	public final int leadMin=0xA4;
	public final int trailMin=0xA1;
	public final int trailMax=0xF3;

	public final int extLead=0x8E;
	public final int extLeadEnd=0x8F;
	public final int extTrailMin=0xA1;
	public final int extTrailMax=0xFE;

	private final double wideWeight=(double)1.5;
	private final double baseWeight=(double)1.0;
	private final double rareWeight=(double)0.4f;
	private final double penalty=-1;

	public Big5PairScorer() {
		super();
		boolean korean=isKorean();
		// Under a Korean app language or default locale, the final score is scaled to 80 percent.
		if (korean) weight=(float)0.8;
	}

	@Override
	public void feed(byte buffer[], int pos) {
		if (pos<0 || pos+1>=buffer.length)
			return;

		char wc=(char)((buffer[pos]&0xff)*256+(buffer[pos+1]&0xff));
		// Only the first matching range counts. For example, bytes A4 A1 give 0xA4A1 and add 1.5,
		// while a pair outside every range adds nothing.
		if (wc>=0xA1A1 && wc<=0xA1CD)
			score+=baseWeight;
		else	if (wc>=0xA4A1 && wc<=0xA5F6)
			score+=wideWeight;
		else	if (wc>=0xADA1 && wc<=0xADF9)
			score+=baseWeight;
		else	if (wc>=0xFCF1 && wc<=0xFCFA)
			score+=baseWeight;
		else	if (wc>=0xDFA1 && wc<=0xF4A6)
			score+=rareWeight;
		else	if (wc>=0xFBBC && wc<=0xFCEE)
			score+=rareWeight;
		else	if (wc>=0xB0A1 && wc<=0xD0B9)
			score+=rareWeight;
	}

    @Override
    protected int charIndex(byte[] buffer, int pos) {
        // Returns the trail offset within one lead row, so A4 C0 gives 0x1F; this class's feed
        // does not call it.
        int lead=buffer[pos]&0xff;
        if (lead>=leadMin) {
            int trail=buffer[pos+1]&0xff;
            if (trail>=trailMin && trail<=trailMax)
                return trail-trailMin;
        }
        return -1;
    }

}
