import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public int paletteCount;
	public boolean singleImage;
	public Image[] images;
	public int width;
	public int height;
	public int paletteChunkSize;
	public byte type;
	public int[][] colors;
	public byte[] bitmapData;
	public byte[][] paletteChunks;
	public int dataSize;
	public int bitmapLength;
	public int colorCount;
	public int currentPalette = -1;
	public boolean runLengthEncoded;
	public int indexBits;
	public int runCount;
	public int indexMask;
	public int bitmapOffset;
	public boolean keepBuffers;
	public static int[] pixelBuffer;
	public static int pixelBufferSize;
	public static void allocPixelBuffer(int size) {
		pixelBuffer = new int[size];
		pixelBufferSize = size;
	}
	
	/**
	 * Reads an in-memory sprite record: 1-byte color count (0 means 256), four little-endian ARGB
	 * bytes per color per palette, then 16-bit width and height, then pixel bytes.
	 */
	private void loadBitmap(byte[] data, int offset, boolean packed) {
		colorCount = data[offset] & 0xFF;
		if (colorCount == 0) {
			colorCount = 256;
		}
		offset++;
		colors = new int[paletteCount][colorCount];
		for (int i = 0; i < paletteCount; i++) {
			for (int j = 0; j < colorCount; j++) {
				colors[i][j] =
					(data[offset] & 0xFF) | ((data[offset+1] & 0xFF) << 8)
						| ((data[offset+2] & 0xFF) << 16)
						| ((data[offset+3] & 0xFF) << 24);
				offset += 4;
			}
		}
		width =  (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
		height = (data[offset + 2] & 0xFF) | ((data[offset + 3] & 0xFF) << 8);
		offset += 4;
		runLengthEncoded = packed;
		int size = width * height;
		if (packed) {
			size = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
			offset += 2;
			runCount = size;
			// number of bits needed for a palette index
			int bits = colorCount - 1;
			indexBits = 0;
			while (bits != 0) {
				indexBits++;
				bits >>= 1;
			}
			indexMask = 0;
			for (int i = indexBits; i != 0; i--) {
				indexMask = (indexMask << 1) + 1;
			}
		}
		// Up to 16 colors are stored two per byte with each row rounded up, so a 5x3 image takes
		// 3*3 = 9 bytes.
		if (!packed && colorCount <= 16) {
			size = height * ((width + 1) / 2);
		}
		bitmapData = new byte[size];
		for (int i = 0; i < size; i++) {
			bitmapData[i] = data[offset];
			offset++;
		}
	}

	/**
	 * Same layout as loadBitmap but read from the Game stream; with keepBuffers the existing
	 * colors and bitmapData arrays are reused and must already be large enough.
	 */
	private void readBitmap(boolean packed) {
		colorCount = Resources.readUnsignedByte();
		if (colorCount == 0) {
			colorCount = 256;
		}
		if (!keepBuffers) {
			colors = new int[paletteCount][colorCount];
		}
		for (int i = 0; i < paletteCount; i++) {
			for (int j = 0; j < colorCount; j++) {
				colors[i][j] = Resources.readInt();
			}
		}
		
		width = Resources.readUnsignedShort();
		height = Resources.readUnsignedShort();
		runLengthEncoded = packed;
		bitmapLength = width * height;
		if (packed) {
			bitmapLength = Resources.readUnsignedShort();
			runCount = bitmapLength;
			// number of bits needed for a palette index
			int bits = colorCount - 1;
			indexBits = 0;
			while (bits != 0) {
				indexBits++;
				bits >>= 1;
			}
			indexMask = 0;
			for (int i = indexBits; i != 0; i--) {
				indexMask = (indexMask << 1) + 1;
			}
		}
		if (!packed && colorCount <= 16) {
			bitmapLength = height * ((width + 1) / 2);
		}
		if (!keepBuffers) {
			bitmapData = new byte[bitmapLength];
		}
		for (int i = 0; i < bitmapLength; i++) {
			// bitmapOffset offsets the write into a reused bitmapData buffer; decodePixels reads from
			// the same offset.
			bitmapData[bitmapOffset + i] = Resources.readByte();
		}
	}

	private void rebuildImage(int paletteIndex) {
		int[] rgb = decodePixels(0, 0, width, height, 0, colors[paletteIndex]);
		if (singleImage) {
			images[0] = Image.createRGBImage(rgb, width, height, true);
		} else {
			images[paletteIndex] = Image.createRGBImage(rgb, width, height, true);
		}
		System.gc();
	}

	/**
	 * Decodes a width x height region into the shared pixelBuffer as ARGB using the given
	 * palette; bit 1 of transform mirrors horizontally and bit 2 vertically. The returned array is
	 * shared and overwritten by the next call.
	 */
	private int[] decodePixels(int x, int y, int width, int height, int transform, int[] palette) {
		int totalSize = width * height;
		// The cache only grows, so a later smaller decode leaves stale pixels after the area it
		// fills.
		if (pixelBufferSize < totalSize) {
			pixelBufferSize = totalSize;
			pixelBuffer = new int[totalSize];
			System.gc();
		}
		int[] pixels = pixelBuffer;
		int scanlineIndex = y * this.width + x;
		int runStart = 0;
		int rowStride = this.width;
		int writeIndex = 0;
		if (!runLengthEncoded) {
			if (colorCount <= 16) {
				// two 4-bit palette indices per byte, rows padded to an even width
				int scanlinePitch = (this.width + 1) & 0xFFFE;
				scanlineIndex = y * scanlinePitch + x;
				if ((transform & 2) != 0) {
					scanlineIndex += scanlinePitch * (height - 1);
					scanlinePitch = -scanlinePitch;
				}
				// The nibble choice follows the first source column read; when mirrored that is
				// the rightmost column, x + width - 1.
				boolean lowNibbleFirst = (transform & 1) == 0 ? (x & 1) == 1 : ((x + width - 1) & 1) == 1;
				for (int row = 0; row < height; row++) {
					boolean lowNibble = lowNibbleFirst;
					for (int col = 0; col < width; col++) {
						int byteIndex = ((transform & 1) == 0 ? (scanlineIndex + col) : (scanlineIndex + width - col - 1)) / 2;
						if (lowNibble) {
							pixels[writeIndex++] = palette[(this.bitmapData[bitmapOffset + byteIndex]) & 0x0F];
						} else {
							pixels[writeIndex++] = palette[(this.bitmapData[bitmapOffset + byteIndex] >> 4) & 0x0F];
						}
						lowNibble = !lowNibble;
					}
					scanlineIndex += scanlinePitch;
				}
			} else {
				if ((transform & 2) != 0) {
					scanlineIndex += rowStride * (height - 1);
					rowStride = -rowStride;
				}
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int paletteIndex = (transform & 1) == 0
							? this.bitmapData[bitmapOffset + scanlineIndex + col] & 0xFF
							: this.bitmapData[bitmapOffset + scanlineIndex + width - col - 1] & 0xFF;
						pixels[writeIndex++] = palette[paletteIndex];
					}
					scanlineIndex += rowStride;
				}
			}
		} else {
			// run-length data: upper bits hold run length - 1, lower bits the palette index
			while (runStart >= scanlineIndex + width) {
				scanlineIndex += rowStride;
			}
			// Runs are walked from the start of the image; only pixels that land inside the
			// requested row window are written, so decoding a later region still pays for every
			// run before it.
			for (int i = 0; i < runCount; i++) {
				int runLength = ((bitmapData[bitmapOffset + i] & 0xFF) >> indexBits) + 1;
				int paletteIndex = bitmapData[bitmapOffset + i] & indexMask;
				// A run is expanded only if it reaches the current window; with a window starting
				// at 10, a run covering 4..7 is skipped.
				if (runStart + runLength >= scanlineIndex) {
					for (int j = 0; j < runLength; j++) {
						int pixelIndex;
						if ((pixelIndex = runStart + j) == scanlineIndex + width) {
							scanlineIndex += rowStride;
						}
						if (pixelIndex >= scanlineIndex && pixelIndex < scanlineIndex + width) {
							pixels[writeIndex++] = palette[paletteIndex];
						}
					}
				}
				runStart += runLength;
			}
		}
		return pixels;
	}
	
	private void drawRegion(Graphics g, int xSrc, int ySrc, int sWidth, int sHeight, int transform, int xDest, int yDest, int anchor) {
		int imageIndex = currentPalette;
		if (singleImage) {
			imageIndex = 0;
		}
		// Maps this class's transform bits onto Graphics.drawRegion values: horizontal mirror
		// becomes 2, vertical mirror 1, and both together 3.
		int manipulation = 0;
		if ((transform & 1) != 0) {
			manipulation = 2;
		}
		if ((transform & 2) != 0) {
			manipulation |= 1;
		}
		g.drawRegion(images[imageIndex], xSrc, ySrc, sWidth, sHeight, manipulation, xDest, yDest, anchor);
	}
	
	/**
	 * Changes one palette entry and rebuilds that palette's image; a colorIndex of -1 does nothing.
	 */
	public final void setPaletteColor(int paletteIndex, int colorIndex, int color) {
		if (colorIndex == -1) {
			return;
		}
		releasePaletteImage(paletteIndex);
		colors[paletteIndex][colorIndex] = color;
		rebuildImage(paletteIndex);
		if (singleImage) {
			currentPalette = paletteIndex;
		}
	}

	/**
	 * Shifts a channel by threshold*delta*maxDelta and clamps it to 0..255; for example 200 +
	 * 1*10*10 gives 255.
	 */
	public static int clampChannel(int original, int threshold, int delta, int maxDelta) {
		int channel;
		if ((channel = original + threshold * delta * maxDelta) > 255) return 255;
		if (channel < 0) return 0;
		return channel;
	}

	/**
	 * Builds a shifted palette in a temporary array so colors keeps the original values; only the
	 * rendered image is tinted. An out-of-range palette index is ignored.
	 */
	public final void tint(int r, int g, int b, int paletteIndex, boolean redOnly) {
		if (paletteIndex < 0 || paletteIndex >= paletteCount) return;
		releasePaletteImage(paletteIndex);
		int tintedColors[] = new int[colorCount];
		for (int i = 0; i < colorCount; i++) {
			int red = clampChannel((colors[paletteIndex][i] & 0xFF0000) >> 16, r, g, b);
			if (redOnly) tintedColors[i] = (colors[paletteIndex][i] & 0xFF00FFFF) + (red << 16);
			else {
				int green = clampChannel((colors[paletteIndex][i] & 0xFF00) >> 8, r, g, b);
				int blue = clampChannel((colors[paletteIndex][i] & 0xFF), r, g, b);
				tintedColors[i] = (colors[paletteIndex][i] & 0xFF000000) + (red << 16) + (green << 8) + blue;
			}
		}
		int rgb[] = decodePixels(0, 0, width, height, 0, tintedColors);
		if (singleImage) {
			images[0] = Image.createRGBImage(rgb, width, height, true);
		} else {
			images[paletteIndex] = Image.createRGBImage(rgb, width, height, true);
		}
		System.gc();
		if (singleImage) {
			currentPalette = paletteIndex;
		}
	}
	
	/**
	 * Inverts the RGB bits while keeping alpha, renders that palette's image, then restores the stored
	 * palette, so only the image stays inverted.
	 */
	public final void invertPalette(int paletteIndex) {
		releasePaletteImage(paletteIndex);
		int savedColors[] = new int[colorCount];
		for (int i = 0; i < colorCount; i++) {
			savedColors[i] = colors[paletteIndex][i];
			colors[paletteIndex][i] ^= 0xFFFFFF;
		}
		rebuildImage(paletteIndex);
		for (int i = 0; i < colorCount; i++) {
			colors[paletteIndex][i] = savedColors[i];
		}
		if (singleImage) {
			currentPalette = paletteIndex;
		}
	}
	
	public final void load(byte[] data, int offset) {
		int index = offset;
		// The low 4 bits of the header give paletteCount, at most 15; bits 4 to 6 give the type,
		// where 0x30 is packed and then stored as 0x20.
		paletteCount = (byte) (data[index++] & 0xF);
		type = (byte) (data[index - 1] & 0x70);
		if (type == 0x20) {
			loadBitmap(data, index, false);
		} else if (type == 0x30) {
			type = 0x20;
			loadBitmap(data, index, true);
		}
		images = singleImage ? new Image[1] : new Image[paletteCount];
		if (type == 0) {
			dataSize = (data[index++] & 0xFF)
				| ((data[index++] & 0xFF) << 8)
					| ((data[index++] & 0xFF) << 16)
						| ((data[index++] & 0xFF) << 24);
			paletteChunkSize =	(data[index++] & 0xFF)
					| ((data[index++] & 0xFF) << 8);
			bitmapData = new byte[dataSize];
			for (int i = 0; i < dataSize; i++) {
				bitmapData[i] = data[index++];
			}
			// For type 0 the dimensions are read big-endian from fixed positions inside the
			// encoded image.
			width =  ((bitmapData[18] & 0xFF) << 8) | (bitmapData[19] & 0xFF);
			height = ((bitmapData[22] & 0xFF) << 8) | (bitmapData[23] & 0xFF);
			if (paletteCount > 1) {
				// Each palette keeps its own copy of paletteChunkSize bytes, which are copied to
				// position 0x21 before decoding; palette 0 takes its copy from the image itself.
				paletteChunks = new byte[paletteCount][paletteChunkSize];
				for (int i = 0; i < paletteChunkSize; i++) {
					paletteChunks[0][i] = bitmapData[0x21 + i];
				}
				for (int j = 1; j < paletteCount; j++) {
					for (int k = 0; k < paletteChunkSize; k++) {
						paletteChunks[j][k] = data[index++];
					}
				}
			}
		}
		if (paletteCount == 1) {
			selectPalette(0);
		}
	}
	
	public final void loadFromStream() {
		byte header = Resources.readByte();
		paletteCount = (byte) (header & 0xF);
		type = (byte) (header & 0x70);
		if (keepBuffers) {
			currentPalette = -1;
		}
		if (type == 0x20) {
			readBitmap(false);
		} else if (type == 0x30) {
			type = 0x20;
			readBitmap(true);
		}
		images = singleImage ? new Image[1] : new Image[paletteCount];
		if (type == 0) {
			dataSize = Resources.readInt();
			paletteChunkSize =	Resources.readUnsignedShort();
			bitmapData = Resources.readBytes(dataSize);
			width = ((bitmapData[18] & 0xFF) << 8) | (bitmapData[19] & 0xFF);
			height = ((bitmapData[22] & 0xFF) << 8) | (bitmapData[23] & 0xFF);
			if (paletteCount > 1) {
				paletteChunks = new byte[paletteCount][];
				paletteChunks[0] = new byte[paletteChunkSize];
				for (int i = 0; i < paletteChunkSize; i++) {
					paletteChunks[0][i] = bitmapData[0x21 + i];
				}
				for (int j = 1; j < paletteCount; j++) {
					paletteChunks[j] = Resources.readBytes(paletteChunkSize);
				}
			}
		}
		if (paletteCount == 1) {
			selectPalette(0);
		}
	}
	
	public final void selectPalette(int paletteIndex) {
		if (paletteIndex >= paletteCount) {
			return;
		}
		// In single-image mode only one decoded image exists, so any palette change rebuilds it;
		// otherwise each palette's image is decoded once and cached.
		if (singleImage ? (currentPalette != paletteIndex)
				: (images[paletteIndex] == null)) {
			ensurePaletteImage(paletteIndex);
		}
		currentPalette = paletteIndex;
	}
	
	private void ensurePaletteImage(int paletteIndex) {
		if (paletteIndex >= paletteCount) {
			return;
		}
		if (type == 32) {
			if (singleImage ? currentPalette != paletteIndex
					: images[paletteIndex] == null) {
				rebuildImage(paletteIndex);
			}
		} else {
			// patch this palette's bytes into the encoded image data
			if (paletteCount > 1) {
				for (int i = 0; i < paletteChunkSize; i++) {
					bitmapData[0x21 + i] = paletteChunks[paletteIndex][i];
				}
			}
			if (singleImage) {
				images[0] = Image.createImage(bitmapData, 0, dataSize);
			} else {
				images[paletteIndex] = Image.createImage(bitmapData, 0, dataSize);
			}
		}
	}
	
	public final void draw(Graphics g, int x, int y, int anchor) {
		if (currentPalette == -1) {
			selectPalette(0);
		}
		g.drawImage(singleImage ? images[0] : images[currentPalette], x, y,
				anchor);
	}

	public final void drawClipped(Graphics g, int xSrc, int ySrc, int sWidth, int sHeight,
			int transform, int xDest, int yDest, int anchor) {
		if (currentPalette == -1) {
			selectPalette(0);
		}
		// Clips the source rectangle to the image; a rectangle that lies entirely outside draws
		// nothing.
		if (xSrc >= width || ySrc >= height) {
			return;
		}
		if (xSrc + sWidth <= 0 || ySrc + sHeight <= 0) {
			return;
		}
		if (xSrc < 0) {
			sWidth += xSrc;
			xSrc = 0;
		}
		if (ySrc < 0) {
			sHeight += ySrc;
			ySrc = 0;
		}
		if (xSrc + sWidth >= width) {
			sWidth = width - xSrc;
		}
		if (ySrc + sHeight >= height) {
			sHeight = height - ySrc;
		}
		if (type == 32) {
			drawRegion(g, xSrc, ySrc, sWidth, sHeight, transform, xDest, yDest, anchor);
		} else {
			g.setClip(xDest, yDest, sWidth, sHeight);
			// Type 0 images cannot be mirrored here, so a horizontally mirrored request draws
			// nothing, yet the clip set just above stays in place.
			if ((transform & 1) != 0) {
				return;
			}
			g.drawImage(singleImage ? images[0] : images[currentPalette],
						xDest - xSrc, yDest - ySrc, anchor);
		}
	}
	
	/**
	 * Drops a palette's image so it is rebuilt on the next use; resetting currentPalette forces that
	 * rebuild in single-image mode.
	 */
	public final void releasePaletteImage(int paletteIndex) {
		if (paletteIndex >= paletteCount) {
			return;
		}
		if (singleImage) {
			if (currentPalette == paletteIndex) {
				images[0] = null;
			}
		} else {
			images[paletteIndex] = null;
		}
		if (singleImage && currentPalette == paletteIndex) {
			currentPalette = -1;
		}
	}
	
	/**
	 * With keepBuffers the buffers stay for reuse by the next loadFromStream.
	 */
	public final void dispose() {
		if (keepBuffers) {
			return;
		}
		colors = null;
		paletteChunks = null;
		bitmapData = null;
		System.gc();
	}
}
