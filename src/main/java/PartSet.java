/*
 * Reads one packed animation asset into parallel arrays of bit-packed ints, then derives bounds,
 * cached Sprite2 objects, hitboxes and drawing from them. Groups list cells in cellRefs, and each
 * cell names a span. Spans list part references in partRefs and points in pointData and
 * pointFlags, with start indices and counts packed into groupHeader and spanInfo. load fills the
 * arrays, but parts comes only from setParts, which must run before any bounds, sprite or paint
 * call. The static stream and tempBounds are shared by all instances, so one load or sprite
 * creation must finish before the next starts.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class PartSet
{
	/**
	 * Indexed by the top 10 bits of each partRefs entry.
	 */
	public Part[] parts;
	/**
	 * Per group, bits 16-31 hold the first cellRefs index, bits 10-15 a 6-bit value read after the
	 * counts, and bits 0-9 the cell count.
	 */
	public int[] groupHeader;
	public byte[] cellDurations;
	public int[] cellRefs;
	/**
	 * First pointData index of each span, accumulated in load from the point counts.
	 */
	public char[] spanStart;
	/**
	 * Per span, bits 16-31 hold the first partRefs index, bits 8-15 the point count and bits 0-7
	 * the part count.
	 */
	public int[] spanInfo;
	public int[] partRefs;
	/**
	 * Per point, signed x is in bits 21-31, signed y in bits 10-20 and width in bits 0-9.
	 */
	public int[] pointData;
	/**
	 * Per point, height is stored from bit 6 up, a flag in bit 5 and the group in bits 0-4.
	 */
	public char[] pointFlags;
	public char[] extraData;
	public int index;

	public int[] groupExtra;

	private Sprite2[] sprites;
    private Sprite2[] mirroredSprites;
	

	private static int[] tempBounds = new int[4];

	private static DataInputStream stream;

    /**
     * Builds a group's sprite from its untransformed bounds on first request and caches it; the
     * index passed to Sprite2 is negated.
     */
    public Sprite2 getMirroredSprite(int groupIndex)
    {
		if (this.mirroredSprites == null) {
			this.mirroredSprites = new Sprite2[this.getGroupCount()];
		}

		Sprite2 sprite;
		if ((sprite = this.mirroredSprites[groupIndex]) == null)
		{
			this.computeBounds(groupIndex, 0, tempBounds);
			sprite = new Sprite2(this, -groupIndex, tempBounds);
			this.mirroredSprites[groupIndex] = sprite;
		}

		return sprite;
    }

	public Sprite2 getSprite(int spriteIndex)
	{
		if (this.sprites == null) {
			this.sprites = new Sprite2[this.getSpanEntryCount()];
		}

		Sprite2 sprite;
		if ((sprite = this.sprites[spriteIndex]) == null)
		{
			this.computeSpanBounds(spriteIndex, 0, tempBounds);
			sprite = new Sprite2(this, spriteIndex, tempBounds);
			this.sprites[spriteIndex] = sprite;
		}

		return sprite;
	}

	/**
	 * Unions the boxes of the group's cells, each placed at its span sprite's offset plus the cell
	 * offset, rotated when transform is nonzero. The nested getSprite calls may overwrite
	 * tempBounds. This still works when outBounds is tempBounds, because outBounds is written only
	 * after the loop.
	 */
	public void computeBounds(int groupIndex, int transform, int[] outBounds)
	{
		int cellCount = this.getCellCount(groupIndex);
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int cellStart = this.groupHeader[groupIndex] >>> 16;

		for(int i = 0; i < cellCount; ++i)
		{
			// packed cell: sprite index (10 bits), x offset (10 bits), y offset (10 bits)
			int cellData = this.cellRefs[cellStart + i];
			int spriteIndex = cellData >>> 22;
			int offsetX = (cellData << 10) >> 22;
			int offsetY = (cellData << 20) >> 22;
			Sprite2 sprite = this.getSprite(spriteIndex);
			int spriteX = sprite.getOffsetX(transform);
			int spriteY = sprite.getOffsetY(transform);
			int x, y;

			if (transform == 0)
			{
				x = spriteX + offsetX;
				y = spriteY + offsetY;
			}
			else
			{
				x = spriteX + transformX(offsetX, offsetY, 0, 0, transform);
				y = spriteY + transformY(offsetX, offsetY, 0, 0, transform);
			}

			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x + sprite.getWidth(transform));
			maxY = Math.max(maxY, y + sprite.getHeight(transform));
		}

		outBounds[0] = minX;
		outBounds[1] = minY;
		// An empty group leaves the extremes untouched, so width 0 is written instead of MIN_VALUE
		// minus MAX_VALUE, while the origin stays at Integer.MAX_VALUE.
		outBounds[2] = minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE ? 0 : maxX - minX;
		outBounds[3] = minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE ? 0 : maxY - minY;
	}

	public void computeSpanBounds(int spanIndex, int transform, int[] outBounds)
	{
		int spanData = this.spanInfo[spanIndex];
		int partStart = spanData >>> 16;
		int partEnd = partStart + (spanData & 255);
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		while(partStart < partEnd)
		{
			int packedPart = this.partRefs[partStart++];
			// A part's own two flip bits are XORed with the caller's, so a part stored mirrored
			// and drawn mirrored comes out unmirrored; bit 4 is not looked at here.
			int combinedFlags = transform ^ (packedPart & 3);
			Part part = this.parts[packedPart >>> 22];

			int partOffsetX = part.offsetX + ((packedPart << 10) >> 22);
			int partOffsetY = part.offsetY + ((packedPart << 20) >> 22);
			int x, y;

			// Mirroring maps the span [x, x+w] to [-(x+w), -x]; for example offset 5 and width 10
			// give x -15, so the box covers -15 to -5.
			if((combinedFlags & 2) != 0) x = -(partOffsetX + part.width);
			else x = partOffsetX;

			if((combinedFlags & 1) != 0) y = -(partOffsetY + part.height);
			else y = partOffsetY;

			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x + part.width);
			maxY = Math.max(maxY, y + part.height);
		}

		outBounds[0] = minX;
		outBounds[1] = minY;
		outBounds[2] = minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE ? 0 : maxX - minX;
		outBounds[3] = minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE ? 0 : maxY - minY;
	}

	public int fillFrames(int spanIndex, int transform, Hitbox[] outFrames, int groupFilter)
	{
		int startIndex = spanStart[spanIndex];
		int endIndex = startIndex + ((spanInfo[spanIndex] >> 8) & 255);
		int frameIndex = 0;
		while(startIndex < endIndex && frameIndex < outFrames.length)
		{
			int packedData = this.pointData[startIndex];
			int x = packedData >> 21;
			int y = packedData << 11 >> 21;
			int width = packedData & 1023;
			// The index moves on before the group filter, so skipped points still advance the
			// loop.
			int packedAttrs = this.pointFlags[startIndex++];
			int height = packedAttrs >> 6;
			int group = packedAttrs & 31;
			boolean flag = (packedAttrs & 32) != 0;

			// A negative groupFilter keeps every point; otherwise only points of that group fill
			// frames, and the return value counts just those.
			if (groupFilter >= 0 && group != groupFilter) {
				continue;
			}

			// Frames are written into Hitbox objects the caller has already allocated, at most
			// outFrames.length of them.
			Hitbox frame = outFrames[frameIndex];
			if (transform != 0)
			{
				// With the axis-swap bit, the box is rotated through transformX and transformY and
				// its width and height trade places.
				if ((transform & 4) != 0)
				{
					frame.x = transformX(x, y, width, height, transform);
					frame.y = transformY(x, y, width, height, transform);
					int temp = width;
					width = height;
					height = temp;
				}
				else
				{
					frame.x = (transform & 2) == 0 ? x : -(x + width);
					frame.y = (transform & 1) == 0 ? y : -(y + height);
				}
			}
			else
			{
				frame.x = x;
				frame.y = y;
			}

			frame.width = width;
			frame.height = height;
			frame.group = group;
			frame.shapeKind = flag ? 4 : 3;
			frameIndex++;
		}

		return frameIndex;
	}

	public int getSpanCount(int spanIndex) {
		return spanInfo[spanIndex] >> 8 & 255; 
	}

	public int getGroupCount() { return groupHeader.length; }
	public int getSpanEntryCount() { return spanInfo.length; }

	public int getCellCount(int groupIndex) {
		return groupHeader[groupIndex] & 1023;
	}

	public void paintSpan(Graphics g, int spanIndex, int x, int y, int transform)
	{
		int spanData = spanInfo[spanIndex];
		int partStart = spanData >>> 16;
		int partEnd = partStart + (spanData & 255);

		while(partStart < partEnd)
		{
			int partData = partRefs[partStart++];
			int deltaX = (partData << 10) >> 22;
			int deltaY = (partData << 20) >> 22;
			Part part = parts[partData >>> 22];
			// The Part is shared by every span that refers to it, so this reference's offset is
			// added only for this paint and subtracted right after.
			part.offsetX += deltaX;
			part.offsetY += deltaY;
			part.paint(g, x, y, transform ^ (partData & 3));
			part.offsetX -= deltaX;
			part.offsetY -= deltaY;
		}
	}

	public void setParts(Part[] parts) {
		this.parts = parts;
	}

	public static PartSet load(int id)
	{
		PartSet assets = new PartSet();

		try 
		{
			stream = Assets.openStream(id);
			assets.index = id;
			// The first byte is read and not used.
			stream.read();
			int totalGroups = stream.readChar();
			assets.groupHeader = new int[totalGroups];
			assets.groupExtra = new int[totalGroups];
			int totalCellRef = readPrefixSums(assets.groupHeader);

			for(int groupIndex = 0; groupIndex < totalGroups; groupIndex++) {
				// Only the low 6 bits of each signed value are kept, placed at bits 10-15 above
				// the 10-bit cell count.
				assets.groupHeader[groupIndex] |= ((63 & readSigned()) << 10);
			}

			assets.cellDurations = new byte[totalCellRef];
			assets.cellRefs = new int[totalCellRef];
			for(int cellIndex = 0; cellIndex < totalCellRef; cellIndex++)
			{
				totalGroups = readCount();
				// Each value's low byte goes to cellDurations and the rest into the cell's low bits,
				// before the packed fields are added.
				assets.cellDurations[cellIndex] = (byte) totalGroups;
				assets.cellRefs[cellIndex] = totalGroups >> 8;
			}
			readBitFields(assets.cellRefs);
			int spanCount = stream.readChar();
			assets.spanStart = new char[spanCount];
			assets.spanInfo = new int[spanCount];
			totalCellRef = readPrefixSums(assets.spanInfo);
			assets.partRefs = new int[totalCellRef];
			// transform flags are stored two bits each, four to a byte
			int cellIndex = 0;
			for(int partIndex = 0; partIndex < totalCellRef; partIndex++) 
			{
				if (cellIndex == 0)
				{
					totalGroups = readCount();
					cellIndex = 8;
				}
				cellIndex -= 2;
				// Flags are taken from the high bits down: a byte 0xE4 gives 3, 2, 1, 0 to four
				// successive parts.
				assets.partRefs[partIndex] = 3 & totalGroups >> cellIndex;
			}
			readBitFields(assets.partRefs);
			int pointIndex = 0;
			for(int spanIndex = 0; spanIndex < spanCount; spanIndex++)
			{
				totalCellRef = readCount();
				// The point count goes into bits 8-15, and the running total gives each span's
				// first point index.
				assets.spanInfo[spanIndex] |= (totalCellRef << 8);
				assets.spanStart[spanIndex] = (char) pointIndex;
				pointIndex += totalCellRef;
			}
			assets.pointData = new int[pointIndex];
			assets.pointFlags = new char[pointIndex];
			
            cellIndex = 0;
            while(cellIndex < pointIndex)
            {
			    // Each field is read for every point in turn: all x values first, then y, width,
			    // height and the flag-and-group bytes.
			    assets.pointData[cellIndex++] = readSigned() << 21;
            }
            cellIndex = 0;
            while(cellIndex < pointIndex)
            {
                assets.pointData[cellIndex++] |= (readSigned() << 21) >>> 11;
            }
            cellIndex = 0;
            while(cellIndex < pointIndex)
            {
                    assets.pointData[cellIndex++] |= readCount();
            }
            cellIndex = 0;
            while(cellIndex < pointIndex)
            {
                    assets.pointFlags[cellIndex++] = (char) (readCount() << 6);
		    }
            cellIndex = 0;
            while(cellIndex < pointIndex)
            {
                    assets.pointFlags[cellIndex++] |= (char) readCount();
            }
			pointIndex = stream.readChar();
			assets.extraData = new char[pointIndex];
			for(cellIndex = 0; cellIndex < pointIndex; cellIndex++)
			{
                		assets.extraData[cellIndex] = (char) readCount();
			}
        } 
		catch (Exception e) {
			// A read error fails the load here, where its cause is, and returns no partly filled set.
			throw new RuntimeException(e.toString());
		}
		finally {
			if (stream != null) {
				try { stream.close(); } catch (IOException e) { }
			}
			stream = null;
		}
		return assets;
	}

	private static int readCount() throws Exception
	{
		// Values 0-254 take one byte; 255 escapes to a following 16-bit unsigned value, so 255
		// itself needs three bytes.
		int firstByte = stream.read();
		if (firstByte == 255) {
			return stream.readChar();
		}
		return firstByte;
	}

	private static int readSigned() throws Exception
	{
		// Values -127 to 127 take one byte; -128 escapes to a following 16-bit signed value.
		byte firstByte = stream.readByte();
		if (firstByte == -128) {
			return stream.readShort();
		}
		return firstByte;
	}

	/**
	 * Stores, for each entry, the running total before it in bits 16-31 and its count in the low
	 * bits, then returns the sum. Counts 3 and 2 give entries 3 and (3 << 16) | 2 and return 5.
	 */
	private static int readPrefixSums(int[] data) throws Exception
	{
		int total = 0;
		int i = 0;
		while(i < data.length)
		{
			int count = readCount();
			data[i++] = (total << 16) | count;
			total += count;
		}
            return total;
	}

	/**
	 * Reads the three fields as separate runs over the whole array. The unsigned index goes into
	 * bits 22-31, then the two signed values are cut to 10 bits and placed in bits 12-21 and 2-11.
	 * The extraction shifts sign-extend those back.
	 */
	private static void readBitFields(int[] data) throws Exception
	{
		int length = data.length;
		int i = 0;
		while(i < length)
		{	
			data[i++] |= (readCount() << 22);
		}
		i = 0;
		while(i < length)
		{
			data[i++] |= (((readSigned() << 22) >>> 10));
		}
		i = 0;
		while(i < length)
		{
			data[i++] |= (((readSigned() << 22) >>> 20));
		}
	}

	/**
	 * Bit 4 swaps axes, so the new x comes from y, mirrored when bit 1 is set; otherwise bit 2
	 * mirrors x. For example x 5, width 10 and transform 2 give -15.
	 */
	public static int transformX(int x, int y, int width, int height, int transform) {
		return (transform & 4) != 0 ? ((transform & 1) == 0 ? y : -(y + height)) : ((transform & 2) == 0 ? x : -(x + width));
	}

	/**
	 * Counterpart of transformX: with bit 4 the new y comes from x, mirrored by bit 2; without it,
	 * bit 1 mirrors y.
	 */
	public static int transformY(int x, int y, int width, int height, int transform) {
		return (transform & 4) != 0 ? ((transform & 2) == 0 ? x : -(x + width)) : ((transform & 1) == 0 ? y : -(y + height));
	}
}
