package compression.delta;

public class DeltaEncoder
	extends DistanceBuffer
{
	public DeltaEncoder(int distance)
	{
		super(distance);
	}

	
	/**
	 * Output starts at out[0], not dataOff. out must not overlap data, because stage 2 reads
	 * original bytes from distance earlier.
	 */
	public void encode(byte[] data, int dataOff, int dataLen, byte[] out)
	{
		int i = 0;
		int n = Math.min(dataLen, distance);

		// Stage 1, decrement the first distance number of data items by the corresponding history value
		while (i < n)
		{
			out[i] = (byte)(data[dataOff + i] - history[i]);
			++i;
		}

		// Preserve the last items updating the history
		if (dataLen >= distance)
		{
			// History keeps raw input bytes, matching what the decoder holds after decoding, so
			// both stay in step across calls.
			System.arraycopy(data, dataOff + dataLen - distance, history, 0, distance);
		}
		else
		{
			System.arraycopy(history, n, history, 0, distance - n);
			System.arraycopy(data, dataOff, history, distance - n, dataLen);
		}

		// Stage 2, decrement all items starting from distance by the data from a distance earlier
		while (i < dataLen)
		{
			out[i] = (byte)(data[dataOff + i] - data[dataOff + i - distance]);
			++i;
		}
	}
}
