/**
 * Rotates a row-major int pixel image by whole degrees using 16.16 fixed-point arithmetic and a
 * sine table that the static block fills once. rotate reads that table for both sine and cosine,
 * taking cosine as the entry ninety degrees ahead. For each pixel of a square output buffer, it
 * steps through source positions by addition. It copies the source pixel when that position lies
 * inside the image, so uncovered pixels stay 0. Each call allocates its own output and writes no
 * shared state.
 */
public final class ImageRotator {
	// Sine of each whole degree, scaled to -255..255
	private static int[] SINE = new int[360];

	private static int counter = 0;
	static {

		// Indices 0 and 180 are never assigned, so they keep the array default of 0, which is
		// their sine; every index 0..359 therefore holds a value.
		SINE[1] = 4;
		SINE[2] = 8;
		SINE[3] = 13;
		SINE[4] = 17;
		SINE[5] = 22;
		SINE[6] = 26;
		SINE[7] = 31;
		SINE[8] = 35;
		SINE[9] = 39;
		SINE[10] = 44;
		SINE[11] = 48;
		SINE[12] = 53;
		SINE[13] = 57;
		SINE[14] = 61;
		SINE[15] = 65;
		SINE[16] = 70;
		SINE[17] = 74;
		SINE[18] = 78;
		SINE[19] = 83;
		SINE[20] = 87;
		SINE[21] = 91;
		SINE[22] = 95;
		SINE[23] = 99;
		SINE[24] = 103;
		SINE[25] = 107;
		SINE[26] = 111;
		SINE[27] = 115;
		SINE[28] = 119;
		SINE[29] = 123;
		SINE[30] = 127;
		SINE[31] = 131;
		SINE[32] = 135;
		SINE[33] = 138;
		SINE[34] = 142;
		SINE[35] = 146;
		SINE[36] = 149;
		SINE[37] = 153;
		SINE[38] = 156;
		SINE[39] = 160;
		SINE[40] = 163;
		SINE[41] = 167;
		SINE[42] = 170;
		SINE[43] = 173;
		SINE[44] = 177;
		SINE[45] = 180;
		SINE[46] = 183;
		SINE[47] = 186;
		SINE[48] = 189;
		SINE[49] = 192;
		SINE[50] = 195;
		SINE[51] = 198;
		SINE[52] = 200;
		SINE[53] = 203;
		SINE[54] = 206;
		SINE[55] = 208;
		SINE[56] = 211;
		SINE[57] = 213;
		SINE[58] = 216;
		SINE[59] = 218;
		SINE[60] = 220;
		SINE[61] = 223;
		SINE[62] = 225;
		SINE[63] = 227;
		SINE[64] = 229;
		SINE[65] = 231;
		SINE[66] = 232;
		SINE[67] = 234;
		SINE[68] = 236;
		SINE[69] = 238;
		SINE[70] = 239;
		SINE[71] = 241;
		SINE[72] = 242;
		SINE[73] = 243;
		SINE[74] = 245;
		SINE[75] = 246;
		SINE[76] = 247;
		SINE[77] = 248;
		SINE[78] = 249;
		SINE[79] = 250;
		SINE[80] = 251;
		SINE[81] = 251;
		SINE[82] = 252;
		SINE[83] = 253;
		SINE[84] = 253;
		SINE[85] = 254;
		SINE[86] = 254;
		SINE[87] = 254;
		SINE[88] = 254;
		SINE[89] = 254;
		// Only 90 and 270 reach the full 255. Shifted left by 8 in rotate, 255 becomes 65280, just
		// under the 65536 that means 1.0 in 16.16.
		SINE[90] = 255;
		SINE[91] = 254;
		SINE[92] = 254;
		SINE[93] = 254;
		SINE[94] = 254;
		SINE[95] = 254;
		SINE[96] = 253;
		SINE[97] = 253;
		SINE[98] = 252;
		SINE[99] = 251;
		SINE[100] = 251;
		SINE[101] = 250;
		SINE[102] = 249;
		SINE[103] = 248;
		SINE[104] = 247;
		SINE[105] = 246;
		SINE[106] = 245;
		SINE[107] = 243;
		SINE[108] = 242;
		SINE[109] = 241;
		SINE[110] = 239;
		SINE[111] = 238;
		SINE[112] = 236;
		SINE[113] = 234;
		SINE[114] = 232;
		SINE[115] = 231;
		SINE[116] = 229;
		SINE[117] = 227;
		SINE[118] = 225;
		SINE[119] = 223;
		SINE[120] = 220;
		SINE[121] = 218;
		SINE[122] = 216;
		SINE[123] = 213;
		SINE[124] = 211;
		SINE[125] = 208;
		SINE[126] = 206;
		SINE[127] = 203;
		SINE[128] = 200;
		SINE[129] = 198;
		SINE[130] = 195;
		SINE[131] = 192;
		SINE[132] = 189;
		SINE[133] = 186;
		SINE[134] = 183;
		SINE[135] = 180;
		SINE[136] = 177;
		SINE[137] = 173;
		SINE[138] = 170;
		SINE[139] = 167;
		SINE[140] = 163;
		SINE[141] = 160;
		SINE[142] = 156;
		SINE[143] = 153;
		SINE[144] = 149;
		SINE[145] = 146;
		SINE[146] = 142;
		SINE[147] = 138;
		SINE[148] = 135;
		SINE[149] = 131;
		SINE[150] = 127;
		SINE[151] = 123;
		SINE[152] = 119;
		SINE[153] = 115;
		SINE[154] = 111;
		SINE[155] = 107;
		SINE[156] = 103;
		SINE[157] = 99;
		SINE[158] = 95;
		SINE[159] = 91;
		SINE[160] = 87;
		SINE[161] = 83;
		SINE[162] = 78;
		SINE[163] = 74;
		SINE[164] = 70;
		SINE[165] = 65;
		SINE[166] = 61;
		SINE[167] = 57;
		SINE[168] = 53;
		SINE[169] = 48;
		SINE[170] = 44;
		SINE[171] = 39;
		SINE[172] = 35;
		SINE[173] = 31;
		SINE[174] = 26;
		SINE[175] = 22;
		SINE[176] = 17;
		SINE[177] = 13;
		SINE[178] = 8;
		SINE[179] = 4;

		SINE[181] = -4;
		SINE[182] = -8;
		SINE[183] = -13;
		SINE[184] = -17;
		SINE[185] = -22;
		SINE[186] = -26;
		SINE[187] = -31;
		SINE[188] = -35;
		SINE[189] = -39;
		SINE[190] = -44;
		SINE[191] = -48;
		SINE[192] = -53;
		SINE[193] = -57;
		SINE[194] = -61;
		SINE[195] = -65;
		SINE[196] = -70;
		SINE[197] = -74;
		SINE[198] = -78;
		SINE[199] = -83;
		SINE[200] = -87;
		SINE[201] = -91;
		SINE[202] = -95;
		SINE[203] = -99;
		SINE[204] = -103;
		SINE[205] = -107;
		SINE[206] = -111;
		SINE[207] = -115;
		SINE[208] = -119;
		SINE[209] = -123;
		SINE[210] = -127;
		SINE[211] = -131;
		SINE[212] = -135;
		SINE[213] = -138;
		SINE[214] = -142;
		SINE[215] = -146;
		SINE[216] = -149;
		SINE[217] = -153;
		SINE[218] = -156;
		SINE[219] = -160;
		SINE[220] = -163;
		SINE[221] = -167;
		SINE[222] = -170;
		SINE[223] = -173;
		SINE[224] = -177;
		SINE[225] = -180;
		SINE[226] = -183;
		SINE[227] = -186;
		SINE[228] = -189;
		SINE[229] = -192;
		SINE[230] = -195;
		SINE[231] = -198;
		SINE[232] = -200;
		SINE[233] = -203;
		SINE[234] = -206;
		SINE[235] = -208;
		SINE[236] = -211;
		SINE[237] = -213;
		SINE[238] = -216;
		SINE[239] = -218;
		SINE[240] = -220;
		SINE[241] = -223;
		SINE[242] = -225;
		SINE[243] = -227;
		SINE[244] = -229;
		SINE[245] = -231;
		SINE[246] = -232;
		SINE[247] = -234;
		SINE[248] = -236;
		SINE[249] = -238;
		SINE[250] = -239;
		SINE[251] = -241;
		SINE[252] = -242;
		SINE[253] = -243;
		SINE[254] = -245;
		SINE[255] = -246;
		SINE[256] = -247;
		SINE[257] = -248;
		SINE[258] = -249;
		SINE[259] = -250;
		SINE[260] = -251;
		SINE[261] = -251;
		SINE[262] = -252;
		SINE[263] = -253;
		SINE[264] = -253;
		SINE[265] = -254;
		SINE[266] = -254;
		SINE[267] = -254;
		SINE[268] = -254;
		SINE[269] = -254;
		SINE[270] = -255;
		SINE[271] = -254;
		SINE[272] = -254;
		SINE[273] = -254;
		SINE[274] = -254;
		SINE[275] = -254;
		SINE[276] = -253;
		SINE[277] = -253;
		SINE[278] = -252;
		SINE[279] = -251;
		SINE[280] = -251;
		SINE[281] = -250;
		SINE[282] = -249;
		SINE[283] = -248;
		SINE[284] = -247;
		SINE[285] = -246;
		SINE[286] = -245;
		SINE[287] = -243;
		SINE[288] = -242;
		SINE[289] = -241;
		SINE[290] = -239;
		SINE[291] = -238;
		SINE[292] = -236;
		SINE[293] = -234;
		SINE[294] = -232;
		SINE[295] = -231;
		SINE[296] = -229;
		SINE[297] = -227;
		SINE[298] = -225;
		SINE[299] = -223;
		SINE[300] = -220;
		SINE[301] = -218;
		SINE[302] = -216;
		SINE[303] = -213;
		SINE[304] = -211;
		SINE[305] = -208;
		SINE[306] = -206;
		SINE[307] = -203;
		SINE[308] = -200;
		SINE[309] = -198;
		SINE[310] = -195;
		SINE[311] = -192;
		SINE[312] = -189;
		SINE[313] = -186;
		SINE[314] = -183;
		SINE[315] = -180;
		SINE[316] = -177;
		SINE[317] = -173;
		SINE[318] = -170;
		SINE[319] = -167;
		SINE[320] = -163;
		SINE[321] = -160;
		SINE[322] = -156;
		SINE[323] = -153;
		SINE[324] = -149;
		SINE[325] = -146;
		SINE[326] = -142;
		SINE[327] = -138;
		SINE[328] = -135;
		SINE[329] = -131;
		SINE[330] = -127;
		SINE[331] = -123;
		SINE[332] = -119;
		SINE[333] = -115;
		SINE[334] = -111;
		SINE[335] = -107;
		SINE[336] = -103;
		SINE[337] = -99;
		SINE[338] = -95;
		SINE[339] = -91;
		SINE[340] = -87;
		SINE[341] = -83;
		SINE[342] = -78;
		SINE[343] = -74;
		SINE[344] = -70;
		SINE[345] = -65;
		SINE[346] = -61;
		SINE[347] = -57;
		SINE[348] = -53;
		SINE[349] = -48;
		SINE[350] = -44;
		SINE[351] = -39;
		SINE[352] = -35;
		SINE[353] = -31;
		SINE[354] = -26;
		SINE[355] = -22;
		SINE[356] = -17;
		SINE[357] = -13;
		SINE[358] = -8;
		SINE[359] = -4;
		
	}

	/**
	 * Returns a new square buffer of side newRadius in row-major order; the side is not returned,
	 * so callers recompute it from width and height. src must hold width*height pixels, and
	 * degrees must not be negative, since a negative remainder would index below the table.
	 */
	public static int[] rotate(int[] src, int width, int height, int degrees) {
		// The side is the truncated diagonal: width 30 and height 40 give sqrt(2500) = 50, so dst
		// holds 2500 ints.
		int newRadius = (int) Math.sqrt(width * width + height * height);
		int[] dst =  new int[newRadius * newRadius];

		for (int index = 0; index < dst.length; ++index)
			dst[index] = 0;

		// Half extents are in 16.16, shifted before halving so an odd size keeps its half pixel:
		// width 30 gives 983040 (15.0), and width 31 gives 1015808 (15.5).
		int halfWidth = (width << 16) / 2;
		int halfHeight = (height << 16) / 2;

		// For 30 degrees, SINE[30] = 127 becomes 32512, about 0.496 in 16.16.
		int sine = SINE[degrees % 360];
		sine <<= 8;
		// Cosine is the sine 90 degrees ahead, wrapped by % 360: for 30 degrees, SINE[120] = 220
		// becomes 56320, about 0.859.
		int cosine = SINE[(degrees + 90) % 360];
		cosine <<= 8;

		// srcStartX is the output centre; srcStartY and srcOffset are the source centre in rows
		// and columns, added back after rotation to turn offsets into indices.
		int srcStartX = newRadius / 2;
		int srcStartY = height / 2;
		int srcOffset = width / 2;

		int srcIndex = 0;

		int srcX = 0;
		int srcY = 0;

		// row is the destination row and col the column; both are measured from the buffer centre
		// newRadius / 2.
		for (int row = 0; row < newRadius; ++row) {
			// srcX and srcY hold the source x and y offsets from the source centre, in
			// 16.16, for column 0 of this row, found by rotating that pixel's offset by the angle.
			srcX = -srcStartX * cosine + (row - srcStartX) * sine;
			// At 0 degrees sine is 0, so srcY is the row's offset from the centre and srcX starts
			// at minus the output centre, giving an upright copy.
			srcY = srcStartX * sine + (row - srcStartX) * cosine;

			for (int col = 0; col < newRadius; ++col) {
				if (srcX >= -halfWidth && srcX < halfWidth) {
					if (srcY >= -halfHeight && srcY < halfHeight) {
						// Arithmetic >> 16 floors, so negative offsets land left of or above the
						// centre: with width 30, srcX from -15.0 to just under 15.0 gives columns
						// 0 to 29.
						srcIndex = ((srcY >> 16) + srcStartY) * width
								+ (srcX >> 16) + srcOffset;
						// Skips a combined index that still comes out negative, leaving that
						// destination pixel 0.
						if (srcIndex >= 0) {
							dst[row * newRadius + col] = src[srcIndex];
						}
					}
				}

				// Moving one output column moves the source point by (cosine, -sine), so each
				// pixel costs two additions rather than fresh multiplications.
				srcX += cosine;
				srcY -= sine;
			}
		}
		
		return dst;
	}
}
