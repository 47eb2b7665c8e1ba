package compression.delta;

public class DeltaDecoder
	extends DistanceBuffer
{
	public DeltaDecoder(int distance)
	{
		super(distance);
	}

	
	/**
	 * Decodes in place. Byte addition wraps modulo 256. Example with distance 1 and fresh history:
	 * 5, 2, 3 becomes 5, 7, 10.
	 */
	public void decode(byte[] data, int dataOff, int dataLen)
	{
		int i = 0;
		int n = Math.min(dataLen, distance);

		// Stage 1, increment the first distance number of data items by the corresponding history value
		while (i < n)
		{
			data[dataOff + i] += history[i];
			++i;
		}

		// Stage 2, starting from distance, increment all items by the data from a distance earlier
		while (i < dataLen)
		{
			// This must run in ascending order, because it reads bytes that were already decoded
			// distance positions back.
			data[dataOff + i] += data[dataOff + i - distance];
			++i;
		}

		// Stage 3, Preserve the last items updating the history
		if (dataLen >= distance)
		{
			System.arraycopy(data, dataOff + dataLen - distance, history, 0, distance);
		}
		else
		{
			// A short block shifts the old history left by n. Example with distance 4 and length
			// 2: h0 h1 h2 h3 becomes h2 h3 d0 d1.
			System.arraycopy(history, n, history, 0, distance - n);
			System.arraycopy(data, dataOff, history, distance - n, dataLen);
		}
	}
}
