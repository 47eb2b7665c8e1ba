/*
 * Storage backends with fixed numeric codes; fromCode finds the constant for a code and returns
 * FILE, not NONE, for a code that no constant has.
 */
package app.remote;

public enum StorageType {
  NONE(-1), FILE(0), FTP(1), SMB(2), GDRIVE(4), DROPBOX(5), SFTP(6), WEBDAV(7), ONEDRIVE(8), CACHE(9), ICON(10), APP(11),
  OPDS(12), FILE_OLD(98), FILE_TEMP(99), HTTP(100), HTTPS(101), ;

  private int code;
  StorageType(int value) { this.code = value; }

  public static StorageType fromCode(int code) {
    StorageType result = null;
    for (StorageType next : values()) {
      if (next.code == code) {
        result = next;
        break;
      }
    }
    return result != null ? result : FILE;
  }

  public int getCode() {
    return code;
  }
}
