/*
 * Rotates an ARGB pixel array by a whole-degree angle, using fixed-point maths and a sine table.
 * The output is a square whose side is the source's diagonal, so every rotation fits. Pixels the
 * source does not cover get a background made from the static alpha field.
 */
package unnamed;

// 图像旋转
public final class ImageRotator {
	public static final int[] SIN_TABLE = new int[360];

	static {
		for (int i = 0; i < SIN_TABLE.length; ++i) {
			// Sines are scaled by 255, so every entry lies in -255..255. rotateImage shifts them
			// left by 8 to get 16.16 fixed point.
			SIN_TABLE[i] = (int) (255.0d * Math.sin(2.0d * Math.PI * i / 360.0));
		}
	}

	private static int hypot(int a, int b) {
		return (int) Math.sqrt((a * a) + (b * b));
	}
	
	public static int alpha = 0x00;

	public static int[] rotateImage(int[] srcrgbData, int imageWidth,
			int imageHeight, int angle) {
		int hypotl = hypot(imageWidth, imageHeight);
		int[] rotateResult = new int[hypotl * hypotl];
		int alphBackGround = (alpha << 24);
		// 背景取透明色
		for(int k = 0, m = rotateResult.length; k < m; k++){
			rotateResult[k] = alphBackGround;
		}
		int wfix2 = (imageWidth << 16) / 2;
		int hfix2 = (imageHeight << 16) / 2;
		int sinA = SIN_TABLE[angle % 360] << 8;
		// The cosine is read as the sine 90 degrees further on. angle must be non-negative to stay
		// inside the table.
		int cosA = SIN_TABLE[(angle + 90) % 360] << 8;
		int hypotl2 = hypotl / 2;
		int imageHeight2 = imageHeight / 2;
		int imageWidth2 = imageWidth / 2;
		for (int i = 0, xBase = -hypotl2 * cosA, yBase = hypotl2 * sinA; i < hypotl; i++) {
			int x = xBase + (i - hypotl2) * sinA;
			int y = yBase + (i - hypotl2) * cosA;
			for (int j = 0; j < hypotl; j++) {
				// A pixel is copied only when its back-mapped, centred 16.16 point lies inside the
				// source rectangle. Each column steps x by cos and y by -sin.
				if (x >= -wfix2
						&& x < wfix2
						&& y >= -hfix2
						&& y < hfix2) {
					int n = (y >> 16) + imageHeight2;
					int index = n * imageWidth + (x >> 16) + imageWidth2;
					if (index >= 0) {
						rotateResult[i * hypotl + j] = srcrgbData[index];
					}
				}
				x += cosA;
				y -= sinA;
			}
		}
		return rotateResult;
	}
}// end class
