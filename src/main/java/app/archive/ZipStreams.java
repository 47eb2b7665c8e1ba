/*
 * Wraps the two-argument ZipInputStream constructor so that the ZIP handlers can choose the
 * charset used to decode entry names.
 */
package app.archive;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

/**
 * 지정한 문자셋으로 ZipInputStream을 생성합니다.
 */
public abstract class ZipStreams {

    public static ZipInputStream newZipInputStream(InputStream in, Charset charset) {
        return new ZipInputStream(in, charset);
    }

}
