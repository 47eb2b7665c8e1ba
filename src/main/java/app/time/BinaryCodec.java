/*
 * Writes 64-bit tick timestamps and UUIDs to a protocol buffer, and reads them back. Each read
 * method consumes fields in exactly the order its write method produced them, so changing one side
 * requires the same change on the other.
 */
package app.time;

import java.util.UUID;

import com.hierynomus.protocol.commons.buffer.Buffer;
import com.hierynomus.protocol.commons.buffer.Endian;

public abstract class BinaryCodec
{
    public static void writeFileTime(Timestamp timestamp, Buffer request)
    {

        long ft = timestamp.getTicks();
        // Low 32 bits first, then the high 32. The mask after the signed shift drops
        // sign-extension bits, so ticks 0x1_0000_0002 write 2 and then 1.
        request.putUInt32(ft & 0xffffffffL);
        request.putUInt32((ft >> 32) & 0xffffffffL);
    }

    public static void writeUuid(UUID uuid, Buffer request)
    {
        long leastSignificant = uuid.getLeastSignificantBits();
        long mostSignificant = uuid.getMostSignificantBits();
        // The layout is a 32-bit field, two 16-bit fields, then 8 bytes as a big-endian long;
        // readUuid must read it in exactly this order.
        request.putUInt32(mostSignificant >>> 32);
        request.putUInt16((int) ((mostSignificant >>> 16) & 0xFFFF));
        request.putUInt16((int) (mostSignificant & 0xFFFF));
        request.putLong(leastSignificant, Endian.BE);
    }

    public static Timestamp readFileTime(Buffer readStream) throws Buffer.BufferException
    {

        long fileTime = 0;
        // The first word read is the low half, matching writeFileTime.
        fileTime |= readStream.readUInt32();
        fileTime |= readStream.readUInt32() << 32;
        return new Timestamp(fileTime);
    }

    public static UUID readUuid(Buffer readStream) throws Buffer.BufferException
    {
        long mostSignificant = 0;
        mostSignificant |= readStream.readUInt32();
        // Each shift makes room for the next 16-bit field, rebuilding the most significant bits as
        // 32 + 16 + 16.
        mostSignificant <<= 16;
        mostSignificant |= readStream.readUInt16();
        mostSignificant <<= 16;
        mostSignificant |= readStream.readUInt16();
        long leastISignificant = readStream.readLong(Endian.BE);
        return new UUID(mostSignificant, leastISignificant);
    }
}
