/*
 * Reads resource entries grouped into banks, either from one bank file holding a size table and
 * all entry bytes or from one file per entry. An id carries the bank above its lower 10 bits and
 * the entry below, so 2053 is bank 2, entry 5. Each accessor first calls selectBank, which swaps
 * the loaded bank when needed. entryBytes and entryOffset together locate an entry: either the
 * whole bank array with a running offset, or a fresh single-entry array at offset 0.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageBank
{
   public boolean external;
   public boolean bankLoaded;
   public int[] sizes;
   public byte[] data;
   public byte[] flags;
   /**
    * Shared by every instance; -1 means nothing is loaded, so the next nonzero bank is loaded.
    */
   public static int currentBank = -1;
   private static StringBuffer pathBuffer = new StringBuffer(8);

   public Image loadImage(int id, byte[] key) {
      this.selectBank(id);
      id &= 1023;
      byte[] buf = this.entryBytes(id);
      int off = this.entryOffset(id);
      Assets.applyKey(buf, off, key);
      Image img = Assets.createImage(buf, off, this.sizes[id]);
      Assets.applyKey(buf, off, key);
      return img;
   }

   public byte[] readEntry(int id) {
      this.selectBank(id);
      id &= 1023;
      Assets.collectGarbage();
      // A new array of exactly the entry's size, copied either from the loaded bank or from the
      // entry's own resource.
      byte[] data = new byte[this.sizes[id]];
      if(this.bankLoaded) {
         System.arraycopy(this.data, this.entryOffset(id), data, 0, data.length);
      } else {
         this.readEntryInto(id, data);
      }

      return data;
   }

   public void readEntryInto(int id, byte[] buffer) {
      DataInputStream dis = this.openResource(this.resourcePath(currentBank, id));

      try {
         dis.readFully(buffer, 0, buffer.length);
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      } finally {
         try {
            dis.close();
         } catch (Exception e) {
            ;
         }

      }

   }

   public DataInputStream openEntryStream(int id) {
      this.selectBank(id);
      id &= 1023;
      byte[] buf = this.entryBytes(id);
      int off = this.entryOffset(id);
      return Assets.openStream(buf, off, this.sizes[id]);
   }

   public int entryOffset(int id) {
      this.selectBank(id);
      id &= 1023;
      int off = 0;
      if(this.bankLoaded) {
         // Sums the sizes of all earlier entries, so sizes {100, 40, 60} put entry 2 at 140.
         // Without a loaded bank the entry bytes stand alone and the offset stays 0.
         while(--id >= 0) {
            off += this.sizes[id];
         }
      }

      return off;
   }

   public byte[] entryBytes(int id) {
      this.selectBank(id);
      return this.bankLoaded?this.data:this.readEntry(id);
   }

   // the bits above the lower 10 of an id select the bank
   public void selectBank(int id) {
      int bank = id >> 10;
      // Bank 0 never loads or clears anything, and asking again for the current bank changes
      // nothing.
      if(bank != 0 && bank != currentBank) {
         this.clear();
         if(bank > 0) {
            try {
               Assets.collectGarbage();
               DataInputStream stream = this.loadBank(bank);
               if(stream != null) {
                  this.parseHeader(stream);
                  stream.close();
               }

               Assets.collectGarbage();
               Assets.collectGarbage();
            } catch (Exception e) {
               ;
            }

            // Set after parseHeader, which resets currentBank to 0, and set even when loading
            // threw, so the next call with the same bank does not load it again.
            currentBank = bank;
         }

      }
   }

   public void onReset() {
   }

   public boolean parseHeader(DataInputStream dis) {
      boolean result = true;
      this.clear();
      currentBank = 0;

      try {
         // The low bit of the first byte selects 2-byte sizes (bit 0) or 4-byte sizes (bit 1), and
         // count is an unsigned 16-bit value. Sizes are big-endian, so the 4 bytes 00 00 01 2C
         // read as 300.
         int bytesPerSize = 1 + (dis.read() & 1);
         bytesPerSize <<= 1;
         char count = dis.readChar();
         byte[] hdr = new byte[bytesPerSize * count];
         dis.readFully(hdr);
         this.sizes = new int[count];
         int totalLen = 0;
         int start = 0;

         int j;
         for(int i = 0; i < count; ++i) {
            j = bytesPerSize - 1;

            while(j >= 0) {
               this.sizes[i] |= (255 & hdr[start++]) << (j << 3);
               --j;
            }

            totalLen += this.sizes[i];
         }

         this.flags = new byte[count];
         dis.readFully(this.flags);
         if(this.external) {
            int length = dis.readInt();
            this.data = new byte[length];
            dis.readFully(this.data);
         }
      } catch (Exception e) {
         // A read failure leaves sizes, flags and data null and currentBank at -1.
         this.clear();
         result = false;
      }

      return result;
   }

   public void clear() {
      this.sizes = null;
      this.flags = null;
      this.data = null;
      currentBank = -1;
      this.onReset();
      Assets.collectGarbage();
   }

   public DataInputStream openResource(String path) {
      InputStream inputStream = this.getClass().getResourceAsStream(path);
      return inputStream != null?new DataInputStream(inputStream):null;
   }

   public DataInputStream loadBank(int bank) {
      // Both flags are set before parsing, so parseHeader also reads the length-prefixed data
      // block and later entry reads come from memory.
      this.bankLoaded = true;
      this.external = true;
      return this.openResource(this.resourcePath(bank, -1));
   }

   public String resourcePath(int bank, int entry) {
      return this.buildPath(bank, entry, null);
   }

   public String buildPath(int bank, int entry, String ext) {
      // One static buffer is reused, so each returned String must be taken before the next call;
      // entry -1 leaves out the part suffix.
      pathBuffer.setLength(0);
      pathBuffer.append('/');
      pathBuffer.append("RP");
      BaseCanvas.appendNumber(pathBuffer, bank);
      if(entry != -1) {
         pathBuffer.append("part");
         BaseCanvas.appendNumber(pathBuffer, entry);
      }

      pathBuffer.append('.');
      pathBuffer.append(ext != null?ext:"rp");
      return pathBuffer.toString();
   }
}
