package com.zentatec.utils;

import java.util.logging.Logger;

/**   
 * <b>Base64Utils</b> is a utility class with static functions for 
 * base64 encoding and decoding.
 */
public class Base64Utils {

  private static Logger logger = Logger.getLogger("com.zentatec.utils.Base64Utils");

  //-----------------------------------------------------------------------------
  // private static fields
  //-----------------------------------------------------------------------------
  private static final String base64Alphabet =
   "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";


  //-----------------------------------------------------------------------------
  // private constructor. No public instances of Base64Utils allowed.
  //-----------------------------------------------------------------------------
  private Base64Utils() {
  }


  //-----------------------------------------------------------------------------
  // encodeToChars - encode input into base64 output.
  //-----------------------------------------------------------------------------
  public static char[] encodeToChars(byte[] input) {
    // Four output chars per three input bytes, rounded up to a multiple of four: 1 or 2 bytes give
    // 4 chars, 4 bytes give 16/3=5, rounded up to 8.
    int outLen = input.length * 4 / 3;
    if(outLen % 4 != 0) {
      outLen += 4 - (outLen % 4);
    }

    char[] output = new char[outLen];

    // Encode every 6 bits of input into a single base64 character of output.
    int bitOffset = 0;
    int outIndex = 0;
    // The output length, not the input, ends the loop, so groups past the input's end become '='
    // padding.
    while(outIndex < output.length) {
      // Get the next 6 bits of input.
      int bits = get6Bits(input, bitOffset);
      // Example with 1 input byte: offsets 0 and 6 give two characters, offsets 12 and 18 fall
      // past the byte and give "==".
      if(bits < 0) {
        // all of the bits remaining were at the end of the input, so pad the
        // output with an = sign.
        output[outIndex++] = '=';
      } else {
        // pull a character out of the base64 alphabet and append it to the output.
        output[outIndex++] = base64Alphabet.charAt(bits);
      }

      bitOffset += 6;
    }

    return output;
  }

  
  //---------------------------------------------------------------------------
  // encodeToString - encode input into a base64 string.
  //---------------------------------------------------------------------------
  public static String encodeToString(byte[] input) {
    return new String(encodeToChars(input));
  }

  
  //---------------------------------------------------------------------------
  // encodeToChars - encode input into base64 output.  Input is assumed to be
  //                 ASCII.
  //---------------------------------------------------------------------------
  public static char[] encodeToChars(String input) {
    // getBytes uses the platform default charset for the conversion.
    return encodeToChars(input.getBytes());
  }
  
  
  //---------------------------------------------------------------------------
  // encodeToString - encode input into a base64 string.  Input is assumed to
  //                  be ASCII.
  //---------------------------------------------------------------------------
  public static String encodeToString(String input) {
    return new String(encodeToChars(input.getBytes()));
  }

  
  //---------------------------------------------------------------------------
  // get6Bits - Return the next 6 bits starting at bitOffset, or -1 if there are
  //            no more bytes.
  //---------------------------------------------------------------------------
  private static int get6Bits(byte[] input, int bitOffset) {
    int leftIndex = bitOffset / 8;
    if(leftIndex >= input.length) {
      // All of the bits remaining were at the end of the input, so return -1
      // to indicate that '=' should be appended to output.
      return -1;
    }
    // b1 and b2 form a 16-bit window so a 6-bit group that straddles two bytes can be read in one
    // shift.
    byte b1 = input[leftIndex];
    // Past the last byte the second byte reads as zero, which zero-fills the final partial group.
    byte b2 = 0;
    if(leftIndex+1 < input.length) {
      b2 = input[leftIndex+1];
    }

    // & with 0xffff to eliminate possible 32-bit sign extensions.
    int combined = (((b1 & 0xff) << 8) & 0xff00 | (b2 & 0xff)) & 0xffff;
    // The offset within a byte is always 0, 2, 4 or 6, so the 6 bits fit in the window and the
    // shift below ranges from 4 to 10.
    int leftBitIndex = leftIndex * 8;

    // Return 6 bits, starting at bitOffset from the leftmost bit in combined.
    int shift = 16 - 6 - (bitOffset - leftBitIndex);
    
    // Eliminate any sign extensions due to the shift.    
    int result = (combined >>> shift) & 0x3f;

    return result;
  }


  //---------------------------------------------------------------------------
  // decodeToBytes - decode base64 input into bytes.  The encoding of the
  //                 result is not specified.
  //---------------------------------------------------------------------------
  public static byte[] decodeToBytes(char[] input)
                                     throws IllegalArgumentException {
    // Start with 6 bits per character of in
    int outBits = input.length * 6;

    // Subtract 6 bits for each trailing '=' padding char.
    int i=input.length-1;
    // Each trailing '=' removes 6 bits: "QQ==" gives 24-12=12 bits, so 12/8 = 1 output byte.
    while(i >= 0 && input[i] == '=') {
      outBits -= 6;
      i--;
    }

    // Integer division drops bits that do not fill a whole byte.
    byte[] output = new byte[outBits / 8];    // allocate an appropriately sized output array.

    int bitBuffer = 0;
    int bufferedBits = 0;

    i=0;
    int outIndex = 0;
    while(outIndex < output.length) {
      int newBits = 0;
      if(i < input.length) {
        char inChar = input[i++];
        // A '=' before the end contributes six zero bits.
        if(inChar == '=') {
          newBits = 0; // Ignore padding characters in the input.
        } else {
          // Any character outside the alphabet, whitespace and line breaks included, is rejected.
          newBits = base64Alphabet.indexOf(inChar);
          if(newBits < 0) {
            throw new IllegalArgumentException("Invalid character in Base64 data: '" + inChar + "'");
          }
        }
      }

      // Append 6 more bits to the bit buffer.
      bitBuffer = (bitBuffer << 6) | newBits;
      bufferedBits += 6;

      // Whenever there are 8 or more bits in the bit buffer, append a byte to
      // output.
      if(bufferedBits >= 8) {
        // Takes the 8 oldest buffered bits; older bits above them are discarded by the byte cast,
        // so overflow of the int buffer does not matter.
        output[outIndex++] = (byte) (bitBuffer >>> (bufferedBits - 8));
        bufferedBits -= 8;
      }
    }

    return output;
  }


  //---------------------------------------------------------------------------
  // decodeToString - decode base64 input into a string.  The encoding of the
  //                  result is assumed to be ASCII.
  //---------------------------------------------------------------------------
  public static String decodeToString(char[] input)
                                     throws IllegalArgumentException {
    return new String(decodeToBytes(input));
  }
  
  
  //---------------------------------------------------------------------------
  // decodeToBytes - decode base64 input into bytes.  The encoding of the result
  //                 is not specified.
  //---------------------------------------------------------------------------
  public static byte[] decodeToBytes(String input) throws IllegalArgumentException {
    return decodeToBytes(input.toCharArray());
  }


  //---------------------------------------------------------------------------
  // decodeToString - decode base64 input into a string.  The encoding of the
  //                  result is assumed to be ASCII.
  //---------------------------------------------------------------------------
  public static String decodeToString(String input) throws IllegalArgumentException {
    return new String(decodeToBytes(input.toCharArray()));
  }
}
