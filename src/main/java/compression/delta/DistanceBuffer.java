/*
 * Holds the delta distance, checked to lie between 1 and 256, and a zeroed history buffer of that
 * many bytes, shared by the delta encoder and decoder.
 */
package compression.delta;

abstract class DistanceBuffer
{
	final int distance;
	final byte[] history;

	DistanceBuffer(int distance)
	{
		if (distance < 1 || distance > 256)
		{
			throw new IllegalArgumentException("Invalid distance: " + distance);
		}

		this.distance = distance;
		this.history = new byte[distance];
	}
}
