/*
 * Scores byte pairs by fixed code ranges only, with no table, and its weight stays 1.0.
 */
package app.charset;

public class HanjaPairScorer extends EncodingScorer {

	public HanjaPairScorer() {
		super();
	}

	@Override
	public void feed(byte buffer[], int pos) {
		if (pos<0 || pos+1>=buffer.length)
			return;
		char wc=(char)((buffer[pos]&0xff)*256+(buffer[pos+1]&0xff));
		// The first match wins: 88 9F adds 1.0, while 87 50 adds only 0.5.
		if (wc>=0x8140 && wc<=0x81FC)
			score+=1.0;
		else	if (wc>=0x829F && wc<=0x84BE)
			score+=1.0;
		else	if (wc>=0x8740 && wc<=0x8799)
			score+=0.5;
		else	if (wc>=0x889F && wc<=0x9FFC)
			score+=1.0;
		else	if (wc>=0xE040 && wc<=0xEAA4)
			score+=1.0;
		else	if (wc>=0xFA40 && wc<=0xFA49)
			score+=1.0;
		else	if (wc>=0xFB77 && wc<=0xFC4B)
			score+=1.0;
	}
}
