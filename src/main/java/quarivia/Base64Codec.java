package quarivia;

/**
 * Class that offers static methods to encode to Base64 and to decode Base64 encoded data.
 */
public class Base64Codec {

  /**
   * Mapping table from 6-bit nibbles to Base64 characters.
   */
  private static char[]	encodeTable	= new char[64];

  /**
   * Mapping table from Base64 characters to 6-bit nibbles.
   */
  private static byte[]	decodeTable;

  /**
   * Static constructor that initializes base64 encoding and decoding tables.
   */
  static {
    // Section 1: initialize encoding table
    int index = 0;
    // fill 0..25 with capitals
    for (char c = 'A'; c <= 'Z'; c++) {
      encodeTable[index++] = c;
    }
    // fill 26..51 with lowercase letters
    for (char c = 'a'; c <= 'z'; c++) {
      encodeTable[index++] = c;
    }
    // fill 52..61 with digits
    for (char c = '0'; c <= '9'; c++) {
      encodeTable[index++] = c;
    }
    // 62 = '+', 63 = '/'
    encodeTable[index++] = '+';
    encodeTable[index++] = '/';

    // Section 2: build decoding table
    decodeTable = new byte[128];
    // 0xFF stored in a byte reads back as -1, so characters outside the alphabet decode to a
    // negative value that decodeChars rejects.
    for (int i = 0; i < decodeTable.length; i++) {
      decodeTable[i] = (byte) 0xFF;
    }
    for (int i = 0; i < 64; i++) {
      // All alphabet characters are below 128, so they index inside the 128-entry table.
      decodeTable[encodeTable[i]] = (byte) i;
    }
  }

  /**
   * Interprets the string according to the default character encoding (OS code page)
   * before encoding the resulting bytes to Base64 characters. The returned string's
   * content will be US-ASCII.
   *
   * @param string a String to encode as Base64.
   * @return Base64 encoded String.
   * @see #encodeToChars(byte[])
   */
  public static String encodeString(String string) {
    return new String(encodeToChars(string.getBytes()));
  }

  /**
   * Encodes the given byte array into a character array using a Base64 alphabet.
   *
   * @param bytes array of bytes to encode.
   * @return character array containing the Base64 encoded input.
   * @see #encodeChars(byte[],int)
   */
  public static char[] encodeToChars(byte[] bytes) {
    return encodeChars(bytes, bytes.length);
  }

  /**
   * Encoder that takes an array of bytes and outputs a Base64 character
   * array using characters in the Base64 alphabet. The output is
   * padded and no line breaks are inserted. The method always
   * returns an array whose contents completely fill the array (no null characters).
   *
   * @param bytes array of bytes to encode.
   * @param len number of bytes to encode (usually bytes.length)
   * @return character array containing the Base64 encoded input.
   */
  public static char[] encodeChars(byte[] bytes, int len) {
    // For len=5: rawDataChars=(20+2)/3=7 and the array holds ((5+2)/3)*4=8, so one '='. For len=4:
    // 6 data chars in 8, so two '='. len=0 gives an empty array.
    int rawDataChars = (len * 4 + 2) / 3; // without padding chars
    char[] chars = new char[((len + 2) / 3) * 4]; // includes padding chars
    int inIndex = 0;
    int outIndex = 0;
    int b0, b1, b2;
    while(inIndex < len) {
      // collect 3 bytes if available (filling with 0 as necessary)
      b0 = bytes[inIndex++] & 0xFF;
      // Missing bytes of a short last group read as zero. The chars they would produce fall at or
      // past rawDataChars and become '=' below.
      b1 = (inIndex < len) ? bytes[inIndex++] & 0xFF : 0;
      b2 = (inIndex < len) ? bytes[inIndex++] & 0xFF : 0;

      // extract the 6-bit nibbles from the 3 bytes
      int n0 = b0 >>> 2;
      int n1 = ((b0 & 0x03) << 4) | (b1 >>> 4);
      int n2 = ((b1 & 0x0f) << 2) | (b2 >>> 6);
      int n3 = b2 & 0x3f;

      // convert nibbles to chars and add to output
      chars[outIndex++] = encodeTable[n0];
      chars[outIndex++] = encodeTable[n1];
      // The index is compared before incrementing, so only the last one or two chars of the final
      // group can become padding.
      chars[outIndex] = (outIndex < rawDataChars) ? encodeTable[n2] : '=';
      outIndex++;
      chars[outIndex] = (outIndex < rawDataChars) ? encodeTable[n3] : '=';
      outIndex++;
    }
    return chars;
  }

  /**
   * Decodes a String of base64 text data into a normal java String. If the data 
   * represents a character array (i.e. was converted from a character array to
   * base64 data) then the bytes decoded will not translate directly to a java String.
   *
   * @param base64String input data consisting of a array of char values in the Base64 alphabet.
   * @return String containing the original data.
   * @see #decodeToBytes(String)
   */
  public static String decodeString(String base64String) {
    return new String(decodeToBytes(base64String));
  }
  
  /**
   * Converts String data in the Base64 alphabet to bytes.
   * 
   * @param base64String input data consisting of a array of char values in the Base64 alphabet.
   * @return byte[] containing the data from decoding the base64 text.
   * @see #decodeChars(char[])
   */
  public static byte[] decodeToBytes(String base64String) {
    return decodeChars(base64String.toCharArray());
  }
  
  /**
   * Decoder that takes Base64 char-encoded input and produces a byte array of
   * the decoded data.
   *
   * @param input array of characters in the Base64 alphabet. Its length must be
   * a multiple of 4. The array may contain pad characters ('=') at the end.
   * @return an array of bytes containing the decoded data
   * @throws IllegalArgumentException if the length is not a multiple of 4 or the
   * input contains characters outside the Base64 alphabet
   */
  public static byte[] decodeChars(char[] input) {
    int len = input.length;
    // The length is checked before padding is stripped, so unpadded input such as "QQ" is
    // rejected.
    if (len % 4 != 0) {
      throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
    }

    // ignore trailing pad characters
    while (len > 0 && input[len - 1] == '=') {
      len--;
    }

    // For 8 chars ending "==", len becomes 6 and outLen 18/4=4. With one '=', len 7 gives outLen
    // 5.
    int outLen = (len * 3) / 4;
    byte[] output = new byte[outLen];
    int inIndex = 0;
    int outIndex = 0;
    while (inIndex < len) {
      char c0 = input[inIndex++];
      char c1 = input[inIndex++];
      // Absent chars of a short final group are read as 'A' (value 0). They add only zero bits,
      // which the outLen checks below drop.
      char c2 = (inIndex < len) ? input[inIndex++] : 'A';
      char c3 = (inIndex < len) ? input[inIndex++] : 'A';
      // This is checked before the table lookup, because a char above 127 would index past the
      // 128-entry table.
      if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      }
      byte n0 = decodeTable[c0];
      byte n1 = decodeTable[c1];
      byte n2 = decodeTable[c2];
      byte n3 = decodeTable[c3];
      // A negative entry marks '=' inside the data or a character outside the alphabet.
      if (n0 < 0 || n1 < 0 || n2 < 0 || n3 < 0) {
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      }
      int b0 = (n0 << 2) | (n1 >>> 4);
      int b1 = ((n1 & 0x0f) << 4) | (n2 >>> 2);
      int b2 = ((n2 & 0x03) << 6) | n3;
      output[outIndex++] = (byte) b0;
      // The final group may yield only 1 or 2 bytes. outLen stops writes past the end of output.
      if (outIndex < outLen) {
        output[outIndex++] = (byte) b1;
      }
      if (outIndex < outLen) {
        output[outIndex++] = (byte) b2;
      }
    }

    return output;
  }

  // make ctor private to prevent accidental instantiation
  private Base64Codec() {
  }
}
