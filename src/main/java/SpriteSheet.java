import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
   /**
    * Parses one packed sheet from data at dataStart. Fields must appear in exactly the order read
    * here, and the frame, group and layer counts are unsigned bytes, so each is at most 255.
    */
   public final void load(byte[] data, int dataStart) {
      int pos = dataStart;
      m_nTotalFrames     = data[pos++] & 0xFF;
      m_nTotalGroups     = data[pos++] & 0xFF;
      m_nTotalLayers     = data[pos++] & 0xFF;
      m_frameWidths   = new byte[m_nTotalFrames];
      m_frameHeights   = new byte[m_nTotalFrames];
      System.arraycopy(data, pos, m_frameWidths, 0, m_nTotalFrames);
      pos += m_nTotalFrames;
      System.arraycopy(data, pos, m_frameHeights, 0, m_nTotalFrames);
      pos += m_nTotalFrames;
      // Total part count as an unsigned 16-bit value; when it is zero, no part arrays are
      // allocated and no part bytes are read.
      int nGroupPieces   = (GameCanvas.readShort(data, pos) & 0xFFFF); pos += 2;

      // Read in groups data (if present)
      if (m_nTotalGroups > 0) {
         m_nPartsPerGroup   = new byte[m_nTotalGroups];
         m_nGroupStartPos   = new short[m_nTotalGroups];
         System.arraycopy(data, pos, m_nPartsPerGroup, 0, m_nTotalGroups);
         pos += m_nTotalGroups;

         // Generate group table offsets
         int nTotalPieces = 0;
         // Group start positions are running sums of part counts: sizes 2, 3, 1 give starts 0, 2,
         // 5. They are read back with & 0xFFFF, which allows up to 65535.
         for (int n=0; n < m_nTotalGroups; n++) {
            m_nGroupStartPos[n] = (short) nTotalPieces;
            nTotalPieces += m_nPartsPerGroup[n] & 0xFF;
         }
      }

      // Read in parts (pieces) data (if present)
      if (nGroupPieces > 0) {
         m_nPartsFrameIndex = new byte[nGroupPieces];
         m_partsFlags   = new byte[nGroupPieces];
         m_nPartsPosX   = new short[nGroupPieces];
         m_nPartsPosY   = new short[nGroupPieces];
         // Part data is stored as all frame indexes, then interleaved x,y pairs, then all flags.
         System.arraycopy(data, pos, m_nPartsFrameIndex, 0, nGroupPieces);
         pos += nGroupPieces;

         // Read in 16 bit signed x,y part (piece) positions
         for (int n=0; n < nGroupPieces; n++) {
            m_nPartsPosX[n] = GameCanvas.readShort(data, pos);
            pos += 2;
            m_nPartsPosY[n] = GameCanvas.readShort(data, pos);
            pos += 2;
         }

         // Read in part (piece) flags data
         System.arraycopy(data, pos, m_partsFlags, 0, nGroupPieces);
         pos += nGroupPieces;
      }

      // Read in layer frames total count
      int nLayerFrames = (GameCanvas.readShort(data, pos) & 0xFFFF);
      pos += 2;

      // Read in layers data (if present)
      if (m_nTotalLayers > 0) {
         m_nLayerSize = new byte[m_nTotalLayers];
         m_nLayerStartPos = new short[m_nTotalLayers];
         System.arraycopy(data, pos, m_nLayerSize, 0, m_nTotalLayers);
         pos += m_nTotalLayers;

         // Generate layer table offsets
         int nTotalPieces = 0;
         for (int n=0; n < m_nTotalLayers; n++) {
            m_nLayerStartPos[n] = (short) nTotalPieces;
            nTotalPieces += m_nLayerSize[n] & 0xFF;
         }
      }

      // Read in sprite data (if present)
      if (nLayerFrames > 0) {
         m_FrameIndex    = new byte[nLayerFrames];
         m_FrameDurations   = new byte[nLayerFrames];
         m_FrameFlags      = new byte[nLayerFrames];
         m_xPos         = new short[nLayerFrames];
         m_yPos         = new short[nLayerFrames];
         System.arraycopy(data, pos, m_FrameIndex, 0, nLayerFrames);
         pos += nLayerFrames;

         // Read in 16 bit signed x,y positions
         for (int n=0; n < nLayerFrames; n++) {
            m_xPos[n] = GameCanvas.readShort(data, pos);
            pos += 2;
            m_yPos[n] = GameCanvas.readShort(data, pos);
            pos += 2;
         }
         System.arraycopy(data, pos, m_FrameDurations, 0, nLayerFrames);
         pos += nLayerFrames;
         System.arraycopy(data, pos, m_FrameFlags, 0, nLayerFrames);
         pos += nLayerFrames;
      }

      // Get color format + total palettes
      int nDepth   = data[pos++] & 0xFF;
      m_nColorMode   = (nDepth >> 6) & 3;
      m_nTotalPalettes = nDepth & 0x03F;

      // Get total colors in each palette
      int nTotalColors = data[pos++] & 0xFF;
      // Colours per palette is an unsigned byte, so at most 255, and every palette has the same
      // size.
      m_aColors   = new int[m_nTotalPalettes][nTotalColors];

      // Load in optional palettes data (if present)
      m_bIsTransparent = false;
      if (m_nColorMode == 0) {

         // Extract palette entries as 5551 format
         for (int v=0; v < m_nTotalPalettes; v++) {

            // Read palette entries as 5551 format
            for (int k=0; k < nTotalColors; k++) {

               // Store pallete color as ARGB format
               int nRGB = (GameCanvas.readShort(data, pos) & 0xFFFF); pos += 2;
               // In 5551 the top bit is the opaque flag; when it is clear the colour gets alpha 0
               // and the sheet is marked transparent. Channels scale by 255/31: 31 becomes 255 and
               // 16 becomes 131.
               int nARGB =   ((nRGB & 0x08000) == 0x08000) ? 0xFF000000 : 0; // Test if alpha bit set
               if (nARGB == 0)
                  m_bIsTransparent = true;

               // Extract 5 bit RGB color components and expand to 8 bits
               nARGB |= (((nRGB & 0x07C00) >> 10) * 255 / 31) << 16;   // red
               nARGB |= (((nRGB & 0x003E0) >>  5) * 255 / 31) << 8;   // green
               nARGB |= (((nRGB & 0x0001F)      ) * 255 / 31) << 0;   // blue
               m_aColors[v][k] = nARGB;
            }
         }
      }

      // Load in optional palettes data in 4444 format (if present)
      if (m_nColorMode == 1) {

         // Extract palette entries as 4444 format
         for (int v=0; v < m_nTotalPalettes; v++)
            for (int k=0; k < nTotalColors; k++) {

               // Read palette entries as 4444 format
               int nRGB = (GameCanvas.readShort(data, pos) & 0xFFFF); pos += 2;

               // Extract 4 bit RGBA color components and expand to 8 bits
               int nRA = (((nRGB & 0x0F000) >> 12) * 255 / 15);         // alpha
               // Four-bit channels are scaled by 255/15: 15 becomes 255 and 8 becomes 136.
               int nRR = (((nRGB & 0x00F00) >>  8) * 255 / 15) << 16;   // red
               int nRG = (((nRGB & 0x000F0) >>  4) * 255 / 15) << 8;   // green
               int nRB = (((nRGB & 0x0000F)      ) * 255 / 15) << 0;   // blue

               // Test if alpha channel is below 255
               if (nRA < 255)
                  m_bIsTransparent = true;
               m_aColors[v][k] = (nRA << 24) | nRR | nRG | nRB;
            }
      }

      // Load in optional palettes data in 8888 format (if present)
      if (m_nColorMode == 2) {

         // Extract palette entries as 8888 format
         for (int v=0; v < m_nTotalPalettes; v++) {
            for (int k=0; k < nTotalColors; k++) {

               // Read palette entries as 8888 format
               int nRGB = GameCanvas.readInt(data, pos);
               pos += 4;

               // Test if alpha channel is below 255
               if ((nRGB >>> 24) < 255)
                  m_bIsTransparent = true;
               m_aColors[v][k] = nRGB;
            }
         }
      }

      // Determine total bits needed to store each run length RLE color
      int nColorBits = 0, nMaxColors = nTotalColors - 1;
      // Counts the bits needed for the highest palette index: 16 colours need 4 bits (mask 15),
      // 256 need 8 (mask 255), and a single colour needs 0.
      while (nMaxColors > 0) {
         nColorBits++;
         nMaxColors >>= 1;
      }

      // Set mask to remove rle bits doing pixel scan line decompression
      m_nColorBits = nColorBits;
      m_nColorMask = (1 << m_nColorBits) - 1;

      // Load in frame offsets data
      m_nFrameOffsets = new short[m_nTotalFrames + 1];
      m_nFrameOffsets[0] = 0;
      for (int n=1; n <= m_nTotalFrames; n++) { m_nFrameOffsets[n] = GameCanvas.readShort(data, pos); pos += 2; }

      // Read in compressed pixel data
      int nPixelBytes = (m_nFrameOffsets[m_nTotalFrames] & 0xFFFF);
      m_pPixelData = new byte[nPixelBytes];
      System.arraycopy(data, pos, m_pPixelData, 0, nPixelBytes);
   }

   // Free sprite instance memory and remove references
   final void release() {

      // Free sprite palette memory and instance memory
      m_aColors       = null;   // palette data
      m_pPixelData      = null;      // sprite data
      m_nFrameOffsets   = null;      // sprite offsets
   }

   // Decompress the sprite given palette + frame index <returns>decompressed sprite pixels</returns>
   private int[] getDecompressedSprite(int nPalette, int nFrame) {
      // Decodes into the static pixels buffer shared by all sheets, so a frame decodes to at most
      // 64*64 pixels and each call overwrites the previous result.
      int nFramePixelIndex = 0;
      int nFrameOffset = (m_nFrameOffsets[nFrame] & 0xFFFF);
      int nFrameOffsetNext = (m_nFrameOffsets[nFrame + 1] & 0xFFFF);
      int pPaletteData[] = m_aColors[nPalette];

      // Decompress row - rows are run length encoded to reduce storage space
      if (m_nColorMask == 255) {
         // Full 256 colors per pixel
         while (nFrameOffset < nFrameOffsetNext) {
            pixels[nFramePixelIndex++] = pPaletteData[(m_pPixelData[nFrameOffset++] & 0xFF)];
         }
      } else if (m_nColorMask == 127) {
         // 128 colors, negative entries repeat the last color
         int nColorEntry = 0;
         int nColor = 0;
         while (nFrameOffset < nFrameOffsetNext) {
            // A non-negative byte is a palette index, and a negative byte -n repeats the last
            // colour n more times: bytes 5, -3 give four pixels of colour 5. A leading run uses
            // colour 0.
            if ((nColorEntry = m_pPixelData[nFrameOffset++]) >= 0 ) {
               pixels[nFramePixelIndex++] = (nColor = pPaletteData[nColorEntry]);
            } else {
               while (nColorEntry < 0) {
                  pixels[nFramePixelIndex] = nColor;
                  nColorEntry++;
                  nFramePixelIndex++;
               }
            }
         }
      } else {
         // Generic run-length encoding + compression routine
         while (nFrameOffset < nFrameOffsetNext) {
            // The low m_nColorBits bits pick the colour and the high bits hold the repeat count:
            // with 4 bits, 0x35 gives colour 5 for 3+1 = 4 pixels.
            int nColorEntry = m_pPixelData[nFrameOffset++] & 0xFF;
            int nColor = pPaletteData[(nColorEntry & m_nColorMask)];
            nColorEntry >>= m_nColorBits;
            nColorEntry++;
            pixels[nFramePixelIndex++] = nColor;
            while (--nColorEntry > 0) {
               pixels[nFramePixelIndex++] = nColor;
            }
         }
      }
      return pixels;
   }

   final void createImages(int nPalette, int nFirstFrame, int nLastFrame) {
      if (nFirstFrame == -1) nFirstFrame = 0;
      if (nLastFrame == -1) nLastFrame = m_nTotalFrames - 1;

      if (m_images == null)
         m_images = new Image[m_nTotalPalettes][];

      if (m_images[nPalette] == null)
         m_images[nPalette] = new Image[m_nTotalFrames];

      for (int n = nFirstFrame ; n <= nLastFrame ; n++)
         m_images[nPalette][n] = Image.createRGBImage(getDecompressedSprite(nPalette, n), m_frameWidths[n] & 0xFF, m_frameHeights[n] & 0xFF, m_bIsTransparent);
   }

   // Draw single decompressed sprite
   private void drawSolid(Graphics g, int nFrameIndex, int x, int y, int nFlags) {
      int nFrameWidth   = m_frameWidths[nFrameIndex] & 0xFF;
      int nFrameHeight   = m_frameHeights[nFrameIndex] & 0xFF;
      // The else below pairs with the inner if; when a cached image exists both are skipped and
      // the image is drawn directly.
      if (m_images == null || m_images[m_nColorPalette] == null || m_images[m_nColorPalette][nFrameIndex] == null)
         if (!m_useImages) {
            // Raw drawing happens only when the frame rectangle touches the clip, and the edge
            // tests are inclusive.
            if ((x + nFrameWidth >= g.getClipX() ) && (x <= g.getClipX() + g.getClipWidth() ) &&
                (y + nFrameHeight >= g.getClipY()) && (y <= g.getClipY() + g.getClipHeight()))
               g.drawRGB(getDecompressedSprite(m_nColorPalette, nFrameIndex), 0, nFrameWidth, x, y, nFrameWidth, nFrameHeight, m_bIsTransparent);
            return;
         } else {
            createImages(m_nColorPalette, nFrameIndex, nFrameIndex);
         }
      // Flip bits map onto MIDP Sprite transforms: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180 (a
      // vertical flip), and 3 is TRANS_ROT180.
      g.drawRegion(m_images[m_nColorPalette][nFrameIndex], 0, 0, nFrameWidth, nFrameHeight, nFlags & 7, x, y, 0);
   }

   // Draw an animation frame + it's pieces
   final void drawFrame(Graphics g, int nGroupIndex, int x, int y, int nFlags) {
      // Get first and last pieces (parts)
      int nPartIndex       = (m_nGroupStartPos[nGroupIndex] & 0xFFFF);
      int nPartEnd = nPartIndex + (m_nPartsPerGroup[nGroupIndex] & 0xFF);

      // Keep only the flip bits
      nFlags = nFlags & 7;

      // Draw all pieces (parts) in current animation frame
      for ( ; nPartIndex < nPartEnd; nPartIndex++) {
         int nPieceIndex = m_nPartsFrameIndex[nPartIndex] & 0xFF;
         // When mirrored, part offsets are negated and frame images also shift by their size: with
         // x 100, part x 10 and width 20, the image is drawn at 70..90, mirroring 110..130 about
         // 100.
         int nPieceX = m_nPartsPosX[nPartIndex];
         int nPieceY = m_nPartsPosY[nPartIndex];
         // Part flips combine with the parent's by XOR, so flipping twice cancels, and bit 8 of
         // the part's own flags marks a nested group.
         int nPieceFlags = m_partsFlags[nPartIndex] ^ nFlags;

         // Draw animation frame piece horizontally + vertically flipped
         if ((nPieceFlags & 8) != 0)
            this.drawFrame(g, nPieceIndex, (((nFlags & 2) != 0) ? x - nPieceX : nPieceX + x), (((nFlags & 1) != 0) ? y - nPieceY : nPieceY + y), nPieceFlags);
         else
            // Draw animation frame piece flipped
            drawSolid(g, nPieceIndex, (((nFlags & 2) != 0) ? x - nPieceX - (m_frameWidths[nPieceIndex] & 0xFF) : nPieceX + x), (((nFlags & 1) != 0) ? y - nPieceY - (m_frameHeights[nPieceIndex] & 0xFF) : nPieceY + y), nPieceFlags);
      }
   }

   // Draw a frame of an animation layer
   final void drawSprite(Graphics g, int nLayerIndex, int nFrameIndex, int x, int y, int nFlags) {
      // Look up the animation frame within the layer
      int nAnimationFrame = (m_nLayerStartPos[nLayerIndex] & 0xFFFF) + nFrameIndex;
      // Offsets in m_xPos and m_yPos are added to x,y and negated when the matching flip bit is
      // set; only the low three flag bits are kept.
      int nSpriteX = ((nFlags = nFlags & 7) & 2) == 2 ? x - m_xPos[nAnimationFrame] : x + m_xPos[nAnimationFrame];
      int nSpriteY = (nFlags & 1) == 1 ? y - m_yPos[nAnimationFrame] : y + m_yPos[nAnimationFrame];
      // m_FrameIndex names the group to draw, and the frame's own flip flags are XORed with the
      // caller's.
      drawFrame(g, m_FrameIndex[nAnimationFrame] & 0xFF, nSpriteX, nSpriteY, nFlags ^ m_FrameFlags[nAnimationFrame]);
   }

   // Cache decoded frames as images instead of drawing raw pixels
   boolean m_useImages = true;

   // Instance containers + vars
   int            m_nTotalFrames;      // total frames
   int            m_nTotalGroups;      // total animation groups
   int            m_nTotalLayers;      // total animation layers
   byte         m_nPartsPerGroup[];      //    Parts (pieces) per frame group
   short         m_nGroupStartPos[];      //    Frame group starting positions
   byte         m_nLayerSize[];      // frames per layer (sequence)
   short         m_nLayerStartPos[];   // array of animation layer start indexes
   byte         m_partsFlags[];      //    Part (piece) frame flip flags
   byte         m_nPartsFrameIndex[];   //    Part (piece) frame index
   short         m_nPartsPosX[];      //    X positions of parts
   short         m_nPartsPosY[];      //    Y positions of parts
   int            m_nColorMode;      // color mode
   int            m_nTotalPalettes;   // total palettes (patterns)
   int            m_nColorBits;         //    Bits per palette index
   int            m_nColorMask;      // mask to extract the palette index
   int            m_aColors[][];      //    Color palette [NUM_PALETTES][NUM_COLORS] x colors
   int            m_nColorPalette;      // color palette
   boolean         m_bIsTransparent;      // palette has alpha channel
   byte         m_pPixelData[];      // pixels data
   short         m_nFrameOffsets[];   //    frame offsets into pixel data
   // For holding decoded frame images
   Image[][] m_images;
   byte[]            m_FrameIndex;         //     Frame index
   byte         m_FrameDurations[];      //    Frame duration
   byte         m_FrameFlags[];      //    Frame flip flags
   short         m_xPos[];         //    X offset of animation frame
   short         m_yPos[];         //    Y offset of animation frame
   // Shared buffer for decompressed pixels
   static int[] pixels = new int[64*64] ;

   byte[]            m_frameWidths;      //    Width of frame
   byte[]            m_frameHeights;      //    Height of frame
}
