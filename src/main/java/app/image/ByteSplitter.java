/*
 * Splits an int into low, middle and high bytes, so 0x123456 gives 0x56, 0x34 and 0x12.
 */
package app.image;

public class ByteSplitter {
  public int lowByte;
  public int highByte;
  public int midByte;

  public ByteSplitter(int i) {
    this.lowByte = i % 0x100 & 0xFF;
    this.midByte = (i - this.lowByte) / 0x100 % 0x100 & 0xFF;
    this.highByte = ((i - this.lowByte) / 0x100 - this.midByte) / 0x100 % 0x100 & 0xFF;
  }


}
