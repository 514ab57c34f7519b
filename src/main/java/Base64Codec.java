/*
 * Converts bytes to text and back using a 65-character alphabet, three bytes per four characters,
 * with the alphabet's last entry as the pad mark. Decode inverts encode through a 128-entry lookup
 * table. A separate pair of methods XORs bytes with a four-byte key that is stored in front of the
 * masked output.
 */
import java.util.Random;

public final class Base64Codec
{
	private static final char[] ALPHABET =
	{
		'A','5','R','C','U','6','V','I','a','t','T','s','-','f','o','p',
		'Q','w','Y','3','X','*','E','G','M','r','n','W','d','l','7','j',
		'4','O','S','9','h','m','v','e','x','L','8','Z','0','D','q','B',
		'k','u','N','F','1','P','g','i','b','2','_','H','c','K','z','y','J'
	};

	private static final byte[] DECODE_TABLE =
	{
		-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
		-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
		-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,21,-1,-1,12,-1,-1,
		44,52,57,19,32,1,5,30,42,35,-1,-1,-1,-1,-1,-1,
		-1,0,47,3,45,22,51,23,59,7,64,61,41,24,50,33,
		53,16,2,34,10,4,6,27,20,18,43,-1,-1,-1,-1,58,
		-1,8,56,60,28,39,13,54,36,55,31,48,29,37,26,14,
		15,46,25,11,9,49,38,17,40,63,62,-1,-1,-1,-1,-1
	};

	/**
	 * Emits four characters for every three input bytes, one per 6-bit slice: 0x4D 0x61 0x6E gives
	 * indices 19, 22, 5, 46. An empty array yields an empty string.
	 */
	public static String encode(byte[] data)
	{
		int length = data.length;
		int index = 0;

		StringBuffer buffer = new StringBuffer();
		int pos = 0;
		int end = length + index;

		while (pos < end)
		{
			int b0 = data[pos++] & 0xff;

			// With one byte left, this emits its top six bits, then its low two bits shifted up,
			// then the pad mark.
			if (pos == end)
			{
				buffer.append(ALPHABET[b0 >> 2]);
				buffer.append(ALPHABET[(b0 & 3) << 4]);
				buffer.append(ALPHABET[64]);
				// the last character is filler chosen from the clock, not padding
				buffer.append(ALPHABET[(int)(System.currentTimeMillis() % 65L)]);
				break;
			}

			int b1 = data[pos++] & 0xff;

			if (pos != end)
			{
				int b2 = data[pos++] & 0xff;
				buffer.append(ALPHABET[b0 >> 2]);
				buffer.append(ALPHABET[((b0 & 3) << 4) | ((b1 & 240) >> 4)]);
				buffer.append(ALPHABET[((b1 & 15) << 2) | ((b2 & 192) >> 6)]);
				buffer.append(ALPHABET[b2 & 63]);
			}
			else
			{
				buffer.append(ALPHABET[b0 >> 2]);
				buffer.append(ALPHABET[((b0 & 3) << 4) | ((b1 & 240) >> 4)]);
				buffer.append(ALPHABET[(b1 & 15) << 2]);
				buffer.append(ALPHABET[64]);
				break;
			}
		}

		return buffer.toString();
	}

	/**
	 * Encodes length bytes of data, starting at index.
	 */
	public static String encode(byte[] data, int index, int length)
	{
		// The range is copied first, so an out-of-bounds index or length makes arraycopy throw.
		byte[] part = new byte[length];
		System.arraycopy(data, index, part, 0, length);
		return encode(part);
	}

	public static byte[] decode(String data)
	{
		// All exceptions are swallowed. A string under two characters returns null, while a
		// character above 127 overruns the table inside the loop and returns a partly filled
		// array.
		byte[] result = null;

		try
		{
			// A pad mark in the second-to-last position drops two bytes, and one in the last
			// position drops one: 8 characters with the mark second-to-last give 6 - 2 = 4 bytes.
			int decodedLength = data.length() / 4 * 3;

			if (data.charAt(data.length() - 2) == ALPHABET[64])
			{
				decodedLength -= 2;
			}
			else if (data.charAt(data.length() - 1) == ALPHABET[64])
			{
				decodedLength--;
			}

			result = new byte[decodedLength];

			for (int chunk = 0; chunk < data.length() / 4; chunk++)
			{
				int value =
					(DECODE_TABLE[data.charAt((chunk << 2)) & 0xff] << 0x12)
					| (DECODE_TABLE[data.charAt((chunk << 2) + 1) & 0xff] << 0x0c)
					| (DECODE_TABLE[data.charAt((chunk << 2) + 2) & 0xff] << 0x06)
					| (DECODE_TABLE[data.charAt((chunk << 2) + 3) & 0xff]);

				if (data.charAt((chunk << 2) + 2) == ALPHABET[64])
				{
					result[chunk * 3] = (byte) (value >> 0x10);
				}
				else if (data.charAt((chunk << 2) + 3) == ALPHABET[64])
				{
					result[chunk * 3] = (byte) (value >> 0x10);
					result[chunk * 3 + 1] = (byte) (value >> 0x08);
				}
				else
				{
					result[chunk * 3] = (byte) (value >> 0x10);
					result[chunk * 3 + 1] = (byte) (value >> 0x08);
					result[chunk * 3 + 2] = (byte) (value);
				}
			}
		}
		catch (Exception e) {}

		return result;
	}

	/**
	 * XORs the caller's array in place, then returns the 4 key bytes followed by the masked bytes.
	 * The key comes from a Random seeded with the clock.
	 */
	public static byte[] maskWithRandomKey(byte[] data)
	{
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());

		byte[] key = new byte[4];
		for (int keyIndex = 0; keyIndex < 4; keyIndex++)
		{
			key[keyIndex] = (byte) random.nextInt(0x100);
		}

		for (int i = 0; i < data.length; i++)
		{
			data[i] ^= key[i % 4];
		}

		byte[] masked = new byte[4 + data.length];
		System.arraycopy(key, 0, masked, 0, key.length);
		System.arraycopy(data, 0, masked, 4, data.length);

		return masked;
	}

	/**
	 * Takes the first four bytes as the key and XORs a copy of the rest. With fewer than four
	 * bytes the payload length is negative and the allocation throws.
	 */
	public static byte[] unmask(byte[] data)
	{
		byte[] key = new byte[4];
		System.arraycopy(data, 0, key, 0, key.length);

		byte[] payload = new byte[data.length - 4];
		System.arraycopy(data, 4, payload, 0, payload.length);

		for (int i = 0; i < payload.length; i++)
		{
			payload[i] ^= key[i % 4];
		}

		return payload;
	}
}
