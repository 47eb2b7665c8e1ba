/*
 * Lists the text encodings the app can pick, with ttAuto meaning no fixed choice. Converts them to
 * and from charset names and integer codes. fromName and toName invert each other for every
 * constant, and unknown names or codes fall back to ttAuto.
 */
package app.charset;

public enum TextEncoding {
    ttAuto,
    ttUTF8,
    ttUNICODE,
    ttUNICODE_BE,
    ttKS,
    ttKSSM,
    ttEUCJP,
    ttSJIS,
    ttISO8859,
    ttGB18030,
    ttGB2312,
    ttGBK,
    ttBIG5,
    ttBIG5_HK;

    public static TextEncoding fromName(String name) {
        TextEncoding enc=ttAuto;

        // Matching ignores case; a null name throws NullPointerException because equalsIgnoreCase
        // is called on it.
        if (name.equalsIgnoreCase("UTF-8"))
            enc=ttUTF8;
        else if (name.equalsIgnoreCase("UTF-16LE"))
            enc=ttUNICODE;
        else if (name.equalsIgnoreCase("UTF-16BE"))
            enc=ttUNICODE_BE;
        else if (name.equalsIgnoreCase("EUC-KR"))
            enc=ttKS;
        else if (name.equalsIgnoreCase("KSSM"))
            enc=ttKSSM;
        else if (name.equalsIgnoreCase("EUC-JP"))
            enc=ttEUCJP;
        else if (name.equalsIgnoreCase("SHIFT_JIS"))
            enc=ttSJIS;
        else if (name.equalsIgnoreCase("ISO-8859-1"))
            enc=ttISO8859;
        else if (name.equalsIgnoreCase("GB18030"))
            enc=ttGB18030;
        else if (name.equalsIgnoreCase("GB2312"))
            enc=ttGB2312;
        else if (name.equalsIgnoreCase("GBK"))
            enc=ttGBK;
        else if (name.equalsIgnoreCase("Big5"))
            enc=ttBIG5;
        else if (name.equalsIgnoreCase("Big5-HKSCS"))
            enc=ttBIG5_HK;
        return enc;
    }

    public static String toName(TextEncoding encoding) {
        // ttAuto gets the empty string, which fromName maps back to ttAuto.
        return encoding==ttUTF8?"UTF-8":
                encoding==ttUNICODE?"UTF-16LE":
                encoding==ttUNICODE_BE?"UTF-16BE":
                encoding==ttKS?"EUC-KR":
                encoding==ttKSSM?"KSSM":
                encoding==ttEUCJP?"EUC-JP":
                encoding==ttSJIS?"SHIFT_JIS":
                encoding==ttISO8859?"ISO-8859-1":
                encoding==ttGB18030?"GB18030":
                encoding==ttGB2312?"GB2312":
                encoding==ttGBK?"GBK":
                encoding==ttBIG5?"Big5":
                encoding==ttBIG5_HK?"Big5-HKSCS":"";
    }

    public static TextEncoding fromCode(int code) {
        TextEncoding encoding=null;
        // Linear scan over values(): code 4 gives ttKS, and a negative or too-large code gives
        // ttAuto.
        for(TextEncoding e:TextEncoding.values()) {
            if (code==e.getCode()) {
                encoding=e;
                break;
            }
        }
        if (encoding==null)
            encoding=ttAuto;
        return encoding;
    }

    public int getCode() {
        // Codes are declaration positions, so inserting or reordering constants changes the
        // meaning of any stored code.
        return ordinal();
    }
}
