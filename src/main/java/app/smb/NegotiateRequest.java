/*
 * Writes the body of an SMB1 negotiate request that offers SMB2 dialect names. The 2.002 name is
 * always listed, and a second name is added when the configured dialects go beyond SMB 2.0.2
 * alone.
 */
package app.smb;

import com.hierynomus.mssmb.SMB1Packet;

import com.hierynomus.mssmb2.SMB2Dialect;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.hierynomus.smb.SMBBuffer;

public class NegotiateRequest extends SMB1Packet {
    private Set dialects;

    public NegotiateRequest(Set set) {
        this.dialects = set;
    }

    @Override
    public void writeTo(SMBBuffer smbPacketWriter) {
        int marker;
        // A zero word count is written first, followed by the 16-bit byte count of the dialect
        // list.
        smbPacketWriter.putByte((byte) 0);
        List arrayList = new ArrayList();
        arrayList.add("SMB 2.002");
        // The second name is added when more than one dialect is set or when the set lacks SMB
        // 2.0.2.
        if (this.dialects.size() > 1 || !this.dialects.contains(SMB2Dialect.SMB_2_0_2)) {
            arrayList.add("SMB 2.???");
        }
        Iterator it = arrayList.iterator();
        int byteCount = 0;
        while (true) {
            marker = 2;
            if (!it.hasNext()) {
                break;
            }
            // Each entry costs its length plus two bytes, one for the marker and one for the zero
            // terminator; the two 9-character names give 22.
            byteCount += ((String) it.next()).length() + 2;
        }
        smbPacketWriter.putUInt16(byteCount);
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            // Each dialect is written as the marker byte, its ASCII name and a terminating zero,
            // which matches the count above.
            smbPacketWriter.putByte((byte) marker);
            smbPacketWriter.putString((String) it2.next(), StandardCharsets.US_ASCII);
            smbPacketWriter.putByte((byte) 0);
        }
    }

    @Override
    public String toString() {
        return "SMB_COM_NEGOTIATE";
    }
}
