package com.aldelix.crypto;

import com.dalvinia.util.ByteArrayBuffer;

public class Base64 {

	
	/**
	 * Encodes an array of bytes in Base64.
	 */
	public static String encode(byte[] bytes) {
		// Each 3-byte group becomes 4 characters; for example, 5 input bytes give 8 characters,
		// the last one '='.
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i += 3)
			stringBuffer.append(encodeBlock(bytes, i));

		return stringBuffer.toString();
	}

	/**
	 * Encodes an array of bytes in Base64.
	 */
	public static byte[] encodeBytes(byte[] bytes) {
		// use buffer so that a pre-determined size for buffer isn't required
		ByteArrayBuffer b = new ByteArrayBuffer();
		for (int i = 0; i < bytes.length; i += 3) {
			char[] arrChars =  encodeBlock(bytes, i);
			for (int j = 0; j < arrChars.length; j++) {
				// The characters are all ASCII, so the cast to byte keeps them unchanged.
				b.addByte((byte) arrChars[j]);
			}
			
		}

		return b.getByteArrayCopy();
	}
	
	/**
	 * Encodes 3 bytes at a time, starting at start (first byte is
	 * at index start).
	 */
	protected static char[] encodeBlock(byte[] bytes, int start) {
		int block = 0;
		
		// because of blocks, could be less than 3 bytes
		int max=(bytes.length-start-1>=2)?2:bytes.length-start-1;
		for (int i=0;i<=max;i++) {
			// if the byte was negative, add 256 to the value
			// to ensure it is positive; the shifts need the unsigned value
			byte byteStore = bytes[start+i];
			int iTempStore = ((byteStore<0)?byteStore+256:byteStore);

			// shift 8 is equal to multiplying the value by 256
			int shift=8*(2-i);
			// Packs the bytes big-endian into 24 bits; missing tail bytes stay zero.
			block+=iTempStore<<shift;
		}
		
		char[] chars = new char[4];
		for (int i = 0; i < 4; i++) {
			// 6 bits at a time
			// first 6 bits is 00111111 hex 3f
			int value = (block >>> 6*(3-i)) & 0x03f;
			chars[i] = getChar(value);
		}
		
		// take care of padding the block if necessary
		if (max < 1) {
			// only one input byte: the last two chars are padding
			chars[2] = '=';
		}

		if (max < 2) {
			// fewer than three input bytes: the last char is padding
			chars[3]='=';	
		}
		
		return chars;
	}
	
	protected static char getChar(int bits) {
		// alphabets
		if (0 <= bits && bits <= 25) {
			// ascii value of 'A' = 65
			return (char) (65+bits);
		} else if (26 <= bits && bits <= 51) {
			// ascii value of 'a' = 97
			return (char) (97 + (bits-26));
		} else if (52 <= bits && bits <= 61) {
			// ascii value of '0' = 48
			return (char) (48 + (bits-52));
		} else if (bits == 62) {
			return '+';
		} else if (bits == 63) {
			return '/';
		} else {
			// Unreachable for 6-bit input, since the value is masked to 0..63.
			return '?';
		}
	}
	
	
	public static byte[] decode(String encoded) {
		// count to find padding
		int last = encoded.length()-1;
		int nPad = 0;
		
		// A string of only '=' makes the array size below negative, and the
		// allocation then throws NegativeArraySizeException.
		while(last>=0 && encoded.charAt(last)=='=') {
			nPad++;
			last--;
		}
		
		// create byte array without the padding bits
		// 6 bits per char		
		byte[] decoded = new byte[(encoded.length()*6/8)-nPad];
		
		// output position
		int count=0;
		
		// The length must be a multiple of 4, or charAt runs past the end; characters outside the
		// alphabet give -1 and corrupt the group.
		for(int i=0;i<encoded.length();i+=4) {
			// store 4 * 6 bits = 24 bits of data
			int data = 0;
			
			// 6 bits
			data+=(getValue(encoded.charAt(i))<<18);
			data+=(getValue(encoded.charAt(i+1))<<12);
			data+=(getValue(encoded.charAt(i+2))<<6);
			data+=(getValue(encoded.charAt(i+3)));
			
			for (int j=0;j<3;j++) {
				// Skips the bytes that come from padding in the final group.
				if (count+j<decoded.length) {
					// take the bytes from left to right
					int shift = 8*(2-j);
					decoded[count + j] = (byte) ((data >> shift) & 0xff);
				}
			}
			
			// the start point of the next byte
			// in the decoded byte array
			count+=3;
			
		}
		
		return decoded;
		
	}
	
	protected static int getValue(char c) {
		int val = -1;
		
		if (65 <= c && c <= 90) {
			// ascii 'A' = 65
			val = c-65;
		} else if (97 <= c && c <= 122) {
			// ascii 'a' = 97
			val = c-97+26;
		} else if (48 <= c && c <= 57) {
			// ascii '0' = 48
			val = (c-48)+52;
		} else if (c=='+') {
			val=62;
		} else if (c=='/') {
			val=63;
		} else if (c=='=') {
			// Padding counts as zero bits; decode leaves those bytes out by length.
			val=0;
		}
		
		return val;
	}	
}
