/*
 * Streams numbered data blocks out of a packed resource split into parts, unpacking
 * LZMA-compressed blocks when needed, and wraps MIDP drawing calls so that a screen turned by 90
 * degrees can be drawn with unrotated coordinates. setResource must run first: it reads the header
 * and part 0's offset table. After that, every read goes through seekToBlock, which picks the
 * part, reopens or skips forward on the one shared inputStream, and consumes the block's flag
 * byte. All stream state lives in static fields, and bytesRead tracks the position so that forward
 * seeks can skip rather than reopen.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable	{
	private static int[] intTable;
	static int subCount;
	// currentGraphics is screenGraphics, declared in Game.java
	/**
	 * Height used when rotating drawRect, drawRoundRect and fillRoundRect; the other rotating
	 * helpers use TileMap.screenHeight instead.
	 */
	static int canvasHeight = Config.screenHeight;
	private static boolean ready = true;
	private static boolean streamFlag;

	/**
	 * Mode 1 is always chosen, so the stream comes from the class path. The header is read only
	 * when the name differs from the open one; the same name keeps the current stream and
	 * position. The header is little-endian shorts: fadeAmount, the part count, then the first
	 * block number of each part, followed by part 0's offset table.
	 */
	static final void setResource(String fileName) {
		resourceLength = 1;
		String string = fileName;
		if (resourceName == null || string == null || string.compareTo(resourceName) != 0) {
		    resetStream();
		    resourceName = string;
		    data = null;
		    dataOffset = 0;
		    inputStream = openResource(resourceName);
		    fadeAmount = (short) readShort();
		    blockStarts = new short[lastCheck = (short) readShort()];
		    for (int k = 0; k < lastCheck; k++)
			blockStarts[k] = (short) readShort();
		    checkIndex = 0;
		    loadLevelIndexes();
		}
    }

    /**
     * Reads part checkIndex's offset table at the current stream position: one little-endian
     * 32-bit offset per block plus a closing one, so block k spans levelIndexes[k] to
     * levelIndexes[k+1]. The last part runs up to fadeAmount. Example: blockStarts {0, 40} with
     * fadeAmount 55 gives 41 offsets for part 0 and 16 for part 1.
     */
    private static void loadLevelIndexes() {
	int count;
		if (checkIndex == lastCheck - 1) count = fadeAmount - blockStarts[checkIndex];
		else count = blockStarts[checkIndex + 1] - blockStarts[checkIndex];
		levelIndexes = new int[count + 1];
		for (int k = 0; k < count + 1; k++)
		    levelIndexes[k] = (readByte() & 0xff | (readByte() & 0xff) << 8
			  | ((readByte() & 0xff) << 16
			     | (readByte() & 0xff) << 24));
    }

	/**
	 * In byte-array mode (3) the buffered data is also dropped.
	 */
	private static void resetStream() {
		closeStream();
		if (resourceLength == 3) {
			data = null;
		}
		if (Config.gcAfterLoad) System.gc();
	}
	
	/**
	 * Resetting bytesRead keeps it in step with a stream that will be reopened at its start.
	 */
	private static final void closeStream()	{
		if(inputStream != null){
			try{
				inputStream.close();
			}
			catch(Exception ex){}
			inputStream = null;
		}
		bytesRead = 0;
	}

	/**
	 * resourceLength 3 wraps data from dataOffset to its end, 1 loads a class-path resource, and
	 * any other value returns null.
	 */
	private static InputStream openResource(String name) {
			InputStream in=null;
			if (resourceLength == 3)
				in = new ByteArrayInputStream(data, dataOffset, data.length - dataOffset);
			else if (resourceLength == 2);
			else if (resourceLength == 1) in = Game.class.getResourceAsStream(name);
	 	return in;
	}
	
	// resourceName, inputStream, resourceLength, data and dataOffset: declared in Game.java
	//現在ストリームを開いているリソース名
	
	//読み込みに使うストリーム
	//リソースの起動元
	//リソースが置いてある場所がメモリなどの場合に備えて起動し直せる状態を残しておく
	
	static private int[] levelIndexes;
	
	//bytesRead (declared in Game.java): ストリーム内の現在の読み込み位置
	/**
	 * Block number just past the final part's last block.
	 */
	private static short fadeAmount;
	private static short[] blockStarts;	//分割ファイル.nごとの先頭ブロック番号
	private static short lastCheck;
	/**
	 * Part whose stream and offset table are loaded.
	 */
	private static int checkIndex;
	// currentFlag: declared in Game.3.java
	/**
	 * Flag byte of the last block sought, less 127 when that block is compressed.
	 */
	private static boolean compressed;
	
	/**
	 * Scratch buffer for skipBytes, allocated once at Config.skipBufferSize.
	 */
	private static byte[] headerBytes;
	/**
	 * Reset before parseObject reads straight from inputStream, then added to bytesRead.
	 */
	private static int readCount;
	
	/**
	*これでブロックを読み込むとその旨のフラグもセットする
	*/
	static final byte[] readBlock(int index) {
		return readCompressedBlock(index);
	}
	
	//cachedData[]に文字を文字列の配列から読み込む
	private static byte[][] cachedData;
	/**
	 * Compressed block being decoded, with one extra trailing byte.
	 */
	private static byte[] chunkBytes;
	private static int chunkIndex;
	/**
	 * chunkStart and chunkEnd hold the range decoder's range and code as unsigned 32-bit values.
	 */
	private static long chunkEnd;
	// chunkStart: declared in Game.10.java; outputBuffer, rangeInputPos and probs: declared in Game.java
	/**
	 * Adaptive 11-bit probabilities, where 1024 means even odds, at the fixed offsets used in
	 * readCompressedBlock.
	 */

	//圧縮されたブロックはLZMAで展開する
	private static byte[] readCompressedBlock(int index) {
		// length counts the bytes after the flag byte, and the stream sits on the first of them.
		int length = seekToBlock(index);
		byte[] result = null;
		if (Config.compressionEnabled && compressed) {
		    try {
			InputStream in = inputStream;
			// The byte past length is set to 0xFF below so that normalisation can read one byte
			// beyond the data.
			byte[] tempBuffer = new byte[length + 1];
			readFully(in, tempBuffer, 0, length);
			int outSize = 0;
			// Bytes 5 to 8 hold the low 32 bits of the unpacked size, little-endian; the
			// dictionary size in bytes 1 to 4 is unused because matches index the whole output
			// directly.
			for (int k = 0; k < 4; k++)
			    outSize += (tempBuffer[5 + k] & 0xff) << (k << 3);
			// The properties byte packs (pb * 5 + lp) * 9 + lc; the common value 93 gives pb 2, lp
			// 0, lc 3.
			int tmp = tempBuffer[0] & 0xff;
			int posBits = tmp / 45;	// PB
			tmp = tmp % 45;
			int literalPosBits = tmp / 9;	// LP
			int literalContextBits = tmp % 9;	// LC
			// 1846 probabilities cover the match, length and distance models, plus 768 per literal
			// coder; lc 3, lp 0 gives 1846 + 6144 = 7990.
			int bufferSize = 1846 + (768 << (literalContextBits + literalPosBits));
			outputBuffer = new byte[outSize];
			probs = new short[bufferSize];
			int probCapacity = bufferSize << 1;
			int probCount = 1846 + (768 << literalContextBits + literalPosBits);

				short[] probTable = probs;
				int state = 0;
				int matched = 0;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int pos = 0;
				int posMask = (1 << posBits) - 1;
				int literalPosMask = (1 << literalPosBits) - 1;
				if (probCapacity >= probCount << 1) 
					{
					for (int k = 0; k < probCount; k++)
					    probTable[k] = (short) 1024;
					int bufferLength = tempBuffer.length;
					chunkBytes = tempBuffer;
					chunkIndex = bufferLength;
					// Range data starts after the 13-byte header (properties, dictionary size,
					// 8-byte size); range starts at 0xFFFFFFFF, and code takes the next 5 bytes.
					rangeInputPos = 13;
					chunkEnd = 0L;
					chunkStart = 4294967295L;
					tempBuffer[chunkIndex - 1] = (byte) -1;
					for (int k = 0; k < 5; k++)
					    chunkEnd = (chunkEnd << 8 | (chunkBytes[rangeInputPos++] & 0xff));
					// Each pass decodes one literal or one match; state (0 to 11) records the
					// recent mix of literals and matches and selects probability sets.
					while (pos < outSize) 
						{
						int posState = pos & posMask;
						if (decodeBit((state << 4) + posState) == 0) 
							{
							// The literal coder comes from the low lp bits of pos and the top lc
							// bits of the previous byte; with lc 3, lp 0 and prevByte 0xA5 it is
							// 1846 + 768 * 5.
							int probBase = 1846 + 768
								      * (((pos & literalPosMask) << literalContextBits) + ((prevByte & 0xff) >> (8 - literalContextBits)));
							if (state < 4) state = 0;
							else if (state < 10) state -= 3;
							else state -= 6;
							// After a match, the literal is decoded against the byte at distance
							// rep0 until a bit differs, then finished as a plain tree.
							if (matched != 0) 
								{
								byte matchByte = outputBuffer[pos - rep0];
								int symbol = 1;
								do {
									int matchBit = matchByte >> 7 & 0x1;
									matchByte <<= 1;
									int bit = decodeBit(probBase + ((matchBit + 1) << 8) + symbol);
									symbol = symbol << 1 | bit;
									if (matchBit != bit) 
										{
										while (symbol < 256) 
											symbol = symbol << 1 | decodeBit(probBase + symbol);
										break;
										}
								} while (symbol < 256);
								prevByte = symbol & 0xff;
								matched = 0;
								} 
							else {
								int symbol = 1;
								while ((symbol = symbol << 1 | decodeBit(probBase + symbol)) < 256) {}
								prevByte = symbol & 0xff;
							    }
							outputBuffer[pos++] = (byte) prevByte;
							continue;
							} 
						// matched stays set after every match kind, so the next literal uses the
						// match byte.
						matched = 1;
						int matchLength;
						// 192 + state is isRep: 0 means a new distance follows, and 1 reuses rep0
						// to rep3.
						if (decodeBit(192 + state) == 1) 
							{
							if (decodeBit(204 + state) == 0) 
								{
								// A zero here is a one-byte copy from rep0, with no length
								// decoded.
								if (decodeBit(240 + (state << 4) + posState) == 0) 
									{
									state = state < 7 ? 9 : 11;
									prevByte = outputBuffer[pos - rep0] & 0xff;
									outputBuffer[pos++] = (byte) prevByte;
									continue;
									}
							       } 
							else 
								{
								int distance;
								// The chosen distance moves to the front and those ahead of it
								// shift back, keeping the four most recent distances in order.
								if (decodeBit(216 + state) == 0) 
									{
									distance = rep1;
									} 
								else 
									{
									if (decodeBit(228 + state) == 0) distance = rep2;
									else {
									    distance = rep3;
									    rep3 = rep2;
									}
									rep2 = rep1;
								    }
								rep1 = rep0;
								rep0 = distance;
							    }
							// Rep lengths use the length model at 1332; new matches use the one at
							// 818.
							matchLength = decodeLength(1332, posState);
							state = state < 7 ? 8 : 11;
							} 
						else 
							{
							// A new distance pushes rep0 to rep2 down, and rep3's old value is
							// lost.
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							state = state < 7 ? 7 : 10;
							matchLength = decodeLength(818, posState);
							// The 6-bit slot model is chosen by decoded length capped at 3, taken
							// before the +2 below.
							int posSlot = decodeBits(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6);
							if (posSlot >= 4) 
								{
								// Slots 4 and up are a prefix of 2 or 3 followed by directBits
								// bits; slot 9 gives directBits 3 and base 24.
								int directBits = (posSlot >> 1) - 1;
								int base = (2 | posSlot & 0x1) << directBits;
								if (posSlot < 14) 
								    rep0 = base + decodeReverseBits(base + 688 - posSlot - 1,
											       directBits);
								else {
								    // All but the low four extra bits are read without
								    // probabilities by halving the range; the low four come from
								    // the align model at 802.
								    int directCount = directBits - 4;
								    long range = chunkStart;
								    long code = chunkEnd;
								    int direct = 0;
								    for (int k = directCount; k > 0; k--) {
									range >>= 1;
									direct <<= 1;
									if (code >= range) {
									    code -= range;
									    direct |= 1;
									}
									if (range < 16777216L) {
									    range <<= 8;
									    code = (code << 8
										     | (chunkBytes[rangeInputPos++]
											& 0xff));
									}
								    }
								    chunkStart = range;
								    chunkEnd = code;
								    rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
								}
							    }
							else rep0 = posSlot;
							// Distances are stored minus one.
							rep0++;
						    }
						// Lengths decode as 0 to 271, so copies run 2 to 273 bytes, cut short at
						// outSize.
						matchLength += 2;
						do {
						    prevByte = outputBuffer[pos - rep0] & 0xff;
						    outputBuffer[pos++] = (byte) prevByte;
						} while (--matchLength > 0 && pos < outSize);
					    }
				    }
				probs = null;
			chunkBytes = null;
				
			if(Config.gcAfterLoad) System.gc();
			// readFully above has already advanced the tracked position by length.
			result = outputBuffer;
			outputBuffer = null;
			}
		    catch (Exception ex) {
			}
			}
			else
				{
				result = new byte [length];
				readFully(result, 0, result.length);
				}
 		return result;
	}// end of readCompressedBlock

	/**
	 * Scans blockStarts from the last part down to find index's part, reopens when the part
	 * changes or the stream is closed, then moves to the block's offset. Returns the size less the
	 * flag byte (0 for an empty block), leaving the stream just past that byte.
	 */
	private static int seekToBlock(int index) {
			int i = lastCheck - 1;
			while (i >= 0 && blockStarts[i] > index)
			    i--;
			if (checkIndex != i) {
			    checkIndex = i;
			    resetStream();
			    // Part 0 is reopened through setResource with resourceName cleared so its header
			    // is re-read; later parts open as name.N, where the offset table comes first.
			    if (checkIndex == 0) {
				String string = resourceName;
				resourceName = null;
				setResource(string);
			    } else {
				inputStream = (openResource
					       (new StringBuffer().append(resourceName).append(".").append(checkIndex).toString()));
				loadLevelIndexes();
			    }
			} else if (inputStream == null) {
			    if (checkIndex == 0) {
				String string = resourceName;
				resourceName = null;
				setResource(string);
			    } else
				inputStream = (openResource
					       (new StringBuffer().append(resourceName).append(".").append(checkIndex).toString()));
			}
			     i = index - blockStarts[checkIndex];
			     int offset = levelIndexes[i];
			     int size = levelIndexes[i + 1] - levelIndexes[i];
			     // Streams only move forward, so a target behind the position reopens the part and
			     // skips from its start; otherwise only the gap is skipped.
			     if (bytesRead != offset) {
				if (bytesRead > offset) {
				    closeStream();
				    if (checkIndex == 0)
					inputStream = openResource(resourceName);
				    else
					inputStream = (openResource
						       (new StringBuffer().append(resourceName).append(".").append(checkIndex).toString()));
				} else
				    offset -= bytesRead;
				skipBytes(offset);
			    }
			     compressed = false;
			     if (size > 0) {
				// Flag 130 marks a compressed block with currentFlag 3; flag 5 stays 5 and is read
				// raw. With compression disabled, 130 stays 130.
				currentFlag = readByte() & 0xff;
				if (Config.compressionEnabled && currentFlag >= 127) 
					{
					currentFlag -= 127;
					compressed = true;
					}
				size--;
			    }
			     return size;
	}// end of seekToBlock
	
	/**
	 * With a scratch buffer configured and no data-backed stream, skipping reads into headerBytes
	 * in chunks of at most Config.skipBufferSize; otherwise skip is called until length is used
	 * up. Both paths add length to bytesRead.
	 */
	private static void skipBytes(int length) {
	    if (length == 0);
	    else if (Config.skipBufferSize != 0
		     && resourceLength != 3) {
		if (headerBytes == null)
		    headerBytes = new byte[Config.skipBufferSize];
		while (length > Config.skipBufferSize) {
		    length -= readFully(headerBytes, 0, Config.skipBufferSize);
		}

		// Now what's left...
		if (length > 0)
		    readFully(headerBytes, 0, length);
	    } else {
		bytesRead += length;
		try {
		    while (length > 0)
			length -= inputStream.skip(length);
		} catch (Exception e) {
		}
	    }
	}

	/**
	 * Loops because one read may return fewer bytes; bytesRead grows by len, and len is returned
	 * even if an exception ended the loop.
	 */
	private static int readFully(byte[] buffer, int off, int len) {
	    try {
		int pos = off;
		int count = len;
		while (count > 0) {
		    int i = inputStream.read(buffer, pos, count);
		    count -= i;
		    pos += i;
		}
	    } catch (Exception ex) {
	    }
	    bytesRead += len;
	    return len;
	}
	
	/**
	 * Returns read's value (-1 at end of stream), or 0 after an exception; bytesRead always grows
	 * by one.
	 */
	private static int readByte() {
		int ret=0;
		try{
			ret=inputStream.read();
		}catch(Exception ex){
		}
		bytesRead++;
		return ret;
	}
	/**
	 * Bytes 0x34 then 0x12 give 0x1234.
	 */
	private static int readShort() {
		return readByte()&0xFF|(readByte()&0xFF)<<8;
	}

	/**
	 * Compressed blocks are unpacked by readCompressedBlock, which seeks again itself, and are
	 * parsed from memory; raw blocks are parsed from inputStream in place.
	 */
	private static Object readObject(int index) {
 	    seekToBlock(index);
 	    readCount = 0;
 	    Object object;
 	    if (Config.compressionEnabled && compressed) {
 		byte[] is = readCompressedBlock(index);
 		object = (readObject
 			  (new ByteArrayInputStream(is)));
 	    } else {
 		object = readObject(inputStream);
 		bytesRead += readCount;
 	    }
 	    return object;
 	}
	
	//これを用いたリソースIDはすべてローディング時に文字列をテーブルから抽出してキャッシュしておく
	static private void loadStringTable(String resName){
		// Loads only once, so later calls keep the first table whatever resName is. inputStream is
		// swapped and restored so that an open block stream survives. Counts and lengths are one
		// byte each.
		if(cachedData==null){
			InputStream backup_in=inputStream;
			inputStream=openResource(resName);
			int strCount = readByte();
			cachedData= new byte[strCount][];
			for(int i=0;i<strCount;i++){
				int length=readByte();
				cachedData[i] = new byte[length];
				readFully(cachedData[i], 0, length);
			}
			try{
				inputStream.close();
			}catch(Exception ex){}
			inputStream=backup_in;
		}
	}
	//ローディングに使った文字テーブルからキャッシュしたデータを用いて文字を生成
	static String getString(int id){
		// cachedData must be loaded first; a negative id also yields "" through the catch.
		if(id>=cachedData.length){
			return "";
		}
		try{
			return new String(cachedData[id],"UTF-8");
		}catch(Exception ex){
			return "";
		}
	}

	//レンジデコーダで1ビットを復号し、確率を更新する
	private static int decodeBit(int index) {
		// bound splits the range by the probability of a 0. With range 0xFFFFFFFF and probability
		// 1024, bound is 0x7FFFFC00: a code below it gives 0 and raises the probability to 1056;
		// otherwise it drops to 992. Bytes are refilled below 2^24.
		long bound = (chunkStart >> 11) * probs[index];
		if (chunkEnd < bound) {
			chunkStart = bound;
			probs[index] += 2048 - probs[index] >> 5;
			if (chunkStart < 16777216L) {
				chunkEnd = chunkEnd << 8 | chunkBytes[rangeInputPos++] & 0xff;
				chunkStart <<= 8;
			}
			return 0;
		}
		chunkStart -= bound;
		chunkEnd -= bound;
		probs[index] -= probs[index] >> 5;
		if (chunkStart < 16777216L) {
			chunkEnd = chunkEnd << 8 | chunkBytes[rangeInputPos++] & 0xff;
			chunkStart <<= 8;
		}
		return 1;
	}

	/**
	 * Bits go most significant first: for 3 bits 1, 0, 1 the symbol runs 1, 3, 6, 13, and 13 - 8 =
	 * 5 is returned.
	 */
	private static int decodeBits(int base, int bitCount) {
		int symbol = 1;
		for (int k = bitCount; k > 0; k--) {
			symbol = (symbol << 1) + decodeBit(base + symbol);
		}
		return symbol - (1 << bitCount);
	}

	/**
	 * Choice bits select low (0 to 7, per posState), mid (8 to 15, per posState) or high (16 to
	 * 271) lengths; each model spans 514 probabilities from base.
	 */
	private static int decodeLength(int base, int posState) {
		if (decodeBit(base) == 0) {
			return decodeBits(base + 2 + (posState << 3), 3);
		}
		if (decodeBit(base + 1) == 0) {
			return 8 + decodeBits(base + 130 + (posState << 3), 3);
		}
		return 16 + decodeBits(base + 258, 8);
	}

	/**
	 * Bits fill the result from the least significant end: 1, 1, 0, 0 gives 3.
	 */
	private static int decodeReverseBits(int base, int bitCount) {
		int symbol = 1;
		int result = 0;
		for (int k = 0; k < bitCount; k++) {
			int bit = decodeBit(base + symbol);
			symbol = (symbol << 1) + bit;
			result |= bit << k;
		}
		return result;
	}

	/**
	 * When rotating, the clip getters invert the drawing helpers' mapping to give logical
	 * coordinates.
	 */
	static final int getOrientedClipX(Graphics g, boolean rotate) {
		if (Config.rotateScreen && rotate)
			return g.getClipY();
		return g.getClipX();
	}

	/**
	 * With screenHeight 240, a device clip at x 40 and width 100 has logical y 240 - 40 - 100 =
	 * 100.
	 */
	static final int getOrientedClipY(Graphics g, boolean rotate) {
		if (Config.rotateScreen && rotate)
			return TileMap.screenHeight - g.getClipX() - g.getClipWidth();
		return g.getClipY();
	}

	static final int getOrientedClipWidth(Graphics g, boolean rotate) {
		if (Config.rotateScreen && rotate)
			return g.getClipHeight();
		return g.getClipWidth();
	}

	static final int getOrientedClipHeight(Graphics g, boolean rotate) {
		if (Config.rotateScreen && rotate)
			return g.getClipWidth();
		return g.getClipHeight();
	}

	//画面を回転している場合は座標を90度回して描画する
	static final void clipRect(Graphics g, int x, int y, int width, int height, boolean rotate) {
		// The rotation applies whenever Config.rotateScreen is set, whatever rotate says: logical
		// (x, y, w, h) becomes device (screenHeight - y - h, x, h, w).
		if (Config.rotateScreen) {
			int oldX = x;
			x = TileMap.screenHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
		}
		g.clipRect(x, y, width, height);
	}

	static final void setClip(Graphics g, int x, int y, int width, int height, boolean rotate) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = TileMap.screenHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
		}
		g.setClip(x, y, width, height);
	}

	/**
	 * Points map to (screenHeight - y - 1, x), so logical row 0 lands on device column
	 * screenHeight - 1.
	 */
	static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		if (Config.rotateScreen) {
			int oldX1 = x1;
			x1 = TileMap.screenHeight - y1 - 1;
			y1 = oldX1;
			int oldX2 = x2;
			x2 = TileMap.screenHeight - y2 - 1;
			y2 = oldX2;
		}
		g.drawLine(x1, y1, x2, y2);
	}

	static final void fillRect(Graphics g, int x, int y, int width, int height) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = TileMap.screenHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
		}
		g.fillRect(x, y, width, height);
	}

	/**
	 * An outline covers width + 1 pixels, hence the extra -1.
	 */
	static final void drawRect(Graphics g, int x, int y, int width, int height) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = canvasHeight - y - height - 1;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
		}
		g.drawRect(x, y, width, height);
	}

	/**
	 * When rotating, the caller's arc sizes are replaced by 15 and 20.
	 */
	static final void drawRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = canvasHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
			arcWidth = 15;
			arcHeight = 20;
		}
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	static final void fillRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = canvasHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
			arcWidth = 15;
			arcHeight = 20;
		}
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/**
	 * MIDP angles run counterclockwise from 3 o'clock; the turn sends logical right to device
	 * down, so 90 is subtracted.
	 */
	static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = TileMap.screenHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
			startAngle -= 90;
		}
		g.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = TileMap.screenHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
			startAngle -= 90;
		}
		g.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	//文字列ではVCENTERが使えないのでBASELINEに置き換える
	static final void drawString(String text, int x, int y, int anchor) {
		int newAnchor = anchor;
		// VCENTER (2) is not allowed for text, so it becomes BASELINE (0x40); no rotation is
		// applied.
		if ((anchor & 2) != 0) {
			newAnchor = anchor & ~2 | 0x40;
		}
		try {
			screenGraphics.drawString(text, x, y, newAnchor);
		} catch (Exception ex) {
		}
	}

	//文字は常に'*'で描画する
	private static void drawChar(char c, int x, int y, int anchor) {
		int newAnchor = anchor;
		if ((anchor & 2) != 0) {
			newAnchor = anchor & ~2 | 0x40;
		}
		try {
			screenGraphics.drawChar('*', x, y, newAnchor);
		} catch (Exception ex) {
		}
	}

	/**
	 * The anchor argument is ignored in favour of TOP | LEFT (20); rotated images go through
	 * drawRegion, which draws on currentGraphics.
	 */
	static final void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean rotate) {
		try {
			if (Config.rotateScreen && rotate) {
				drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, 20);
				return;
			}
			g.drawImage(image, x, y, 20);
		} catch (Exception ex) {
		}
	}

	static final void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
		if (Config.rotateScreen) {
			//アンカーと変換を90度回転した向きに合わせる
			int rotatedAnchor = 0;
			// Edges turn a quarter: LEFT to TOP, TOP to RIGHT, RIGHT to BOTTOM, BOTTOM to LEFT,
			// and the centres swap, so 20 becomes 24.
			if ((anchor & 4) != 0) {
				rotatedAnchor = 16;
			}
			if ((anchor & 8) != 0) {
				rotatedAnchor |= 0x20;
			}
			if ((anchor & 0x10) != 0) {
				rotatedAnchor |= 8;
			}
			if ((anchor & 0x20) != 0) {
				rotatedAnchor |= 4;
			}
			if ((anchor & 1) != 0) {
				rotatedAnchor |= 2;
			}
			if ((anchor & 2) != 0) {
				rotatedAnchor |= 1;
			}
			// Transforms 0, 5, 3 and 6 step one quarter turn further, MIRROR (2) becomes 7, and
			// other values pass through unchanged.
			if (transform == 0) {
				transform = 5;
			} else if (transform == 5) {
				transform = 3;
			} else if (transform == 3) {
				transform = 6;
			} else if (transform == 6) {
				transform = 0;
			} else if (transform == 2) {
				transform = 7;
				// The mirrored turns step the same way: 1 becomes 4, 4 becomes 2, 7 becomes 1.
			} else if (transform == 1) {
				transform = 4;
			} else if (transform == 4) {
				transform = 2;
			} else if (transform == 7) {
				transform = 1;
			}
			int oldX = destX;
			destX = TileMap.screenHeight - destY;
			destY = oldX;
			anchor = rotatedAnchor;
		}
		if (Config.clampRegions) {
			//画像の範囲外を切り詰める
			if (srcX < 0) {
				// For a 32-pixel-wide image, srcX -4 with width 16 becomes srcX 0 with width 12,
				// and srcX 24 with width 16 is cut to width 8.
				width += srcX;
				srcX = 0;
			}
			if (srcX + width >= image.getWidth()) {
				width += image.getWidth() - (srcX + width);
			}
			if (srcY < 0) {
				height += srcY;
				srcY = 0;
			}
			if (srcY + height >= image.getHeight()) {
				height += image.getHeight() - (srcY + height);
			}
			if (height <= 0 || width <= 0) {
				return;
			}
		}
		try {
			screenGraphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
		} catch (Exception ex) {
		}
	}

	/**
	 * The outline goes through drawLine, which rotates its own points, so it uses the unrotated
	 * coordinates.
	 */
	static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		if (Config.outlineTriangles) {
			drawLine(g, x1, y1, x2, y2);
			drawLine(g, x1, y1, x3, y3);
			drawLine(g, x3, y3, x2, y2);
		}
		if (Config.rotateScreen) {
			int oldX1 = x1;
			x1 = TileMap.screenHeight - y1 - 1;
			y1 = oldX1;
			int oldX2 = x2;
			x2 = TileMap.screenHeight - y2 - 1;
			y2 = oldX2;
			int oldX3 = x3;
			x3 = TileMap.screenHeight - y3 - 1;
			y3 = oldX3;
		}
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
}
