/*
 * Reads an Intel HEX firmware file from the app's assets and flattens its data records into one
 * list of byte values plus a start address. parse walks the file line by line, slicing each record
 * with parseByte and checking it with verifyChecksum. The outcome is one of four Result kinds:
 * Success carrying HexData, or a format, checksum or load error. HexData wraps the list so later
 * steps can read the bytes by index.
 */
package com.ralsalix.app.updater;

import android.content.Context;
import android.util.Log;

import app.firmware.FirmwareInfo;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.CharsKt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class HexParser {
   public static final HexParser INSTANCE = new HexParser();

   private HexParser() {
   }

   // odd-length input yields 0
   private final int parseByte( String string) {
      // Even-length text is read as base 16, so "FF" gives 255 and "0000" gives 0. Non-hex text
      // throws NumberFormatException, which parse turns into FormatError.
      return string.length() % 2 == 1 ? 0 : Integer.parseInt(string, CharsKt.checkRadix(16));
   }

   // the record checksum is the two's complement of the sum of its bytes
   private final boolean verifyChecksum( String string, int expectedChecksum) {
      int length = string.length();
      int sum = 0;
      if (length % 2 == 1) {
         return false;
      } else {
         for(int i = 0; i < length; i += 2) {
            String substring = string.substring(i, i + 2);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            sum += INSTANCE.parseByte(substring);
         }

         // The masked value must equal the record's checksum. For example, ":00000001FF" passes
         // "00000001": the sum is 1, and (256-1)&0xFF = 255, which matches FF.
         return expectedChecksum == (256 - sum & 0xFF);
      }
   }

   /**
    * Reports bad input as a Result instead of throwing. An exception from closing the reader
    * escapes through rethrowUnchecked.
    */
   public final Result parse( Context context,  FirmwareInfo firmware) {
      try {
         Intrinsics.checkNotNullParameter(context, "context");
         Intrinsics.checkNotNullParameter(firmware, "firmware");
         int startAddress = 0;
         List bytes = new ArrayList();
         BufferedReader reader = null;

         try {
            // If opening the asset fails, the outer catch yields LoadError. The finally block
            // closes the reader on every path, including the early returns.
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(firmware.getPath())));
            BooleanRef isFirstData = new BooleanRef();
            isFirstData.element = true;
            Iterator<String> iterator = TextStreamsKt.lineSequence(reader).iterator();

            badChecksum: {
               while(iterator.hasNext()) {
                  String line = iterator.next();
                  try {
                     // Empty lines are skipped and leave isFirstData unchanged.
                     if (line.length() > 0) {
                        if (line.charAt(0) != ':') {
                           return Result.FormatError.INSTANCE;
                        }

                        // Fields are sliced at fixed offsets: the count is at 1-3, the address at
                        // 3-7, the type at 7-9 and the data from 9, with the checksum in the two
                        // characters after the data. A line shorter than its count implies makes
                        // substring throw, which becomes FormatError.
                        int byteCount = INSTANCE.parseByte(line.substring(1, 3));
                        int dataChars = byteCount * 2;
                        int addr = INSTANCE.parseByte(line.substring(3, 7));
                        int recordChecksum = INSTANCE.parseByte(line.substring(dataChars + 9, dataChars + 11));
                        // In every case startAddress ends up as the first non-empty record's
                        // address: it starts at 0, and isFirstData is cleared after that record.
                        if (!(byteCount == 0 && addr == 0 && INSTANCE.parseByte(line.substring(7, 8)) == 0) && isFirstData.element) {
                           startAddress = addr;
                        }

                        // The checked span covers the count, address, type and data but not the
                        // checksum. For ":02000000ABCD86" it is "02000000ABCD": the sum is 378,
                        // (256-378)&0xFF = 134 = 0x86, so the record passes and 171 and 205 are
                        // appended.
                        String dataString = line.substring(1, dataChars + 9);
                        Intrinsics.checkNotNullExpressionValue(dataString, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                        if (!INSTANCE.verifyChecksum(dataString, recordChecksum)) {
                           // Leaves the labeled block and skips the Success return, so the first
                           // bad record ends parsing with ChecksumError.
                           break badChecksum;
                        }

                        // Data bytes are appended in file order. Record addresses do not place
                        // them. Only data records (type 00) carry image bytes; extended and start
                        // address records do not.
                        if (INSTANCE.parseByte(line.substring(7, 9)) == 0) {
                           for(int j = 0; j < byteCount; ++j) {
                              bytes.add(INSTANCE.parseByte(line.substring(9 + j * 2, 11 + j * 2)));
                           }
                        }

                        // Cleared after the first non-empty record, whatever its type.
                        isFirstData.element = false;
                     }
                  } catch (Exception parseError) {
                     Log.e("HexParser", "Parsing HEX error!", parseError);
                     return Result.FormatError.INSTANCE;
                  }
               }

               HexData hexData = new HexData(startAddress, bytes);
               return new Result.Success(hexData);
            }

            // Reached only through the break on a checksum mismatch.
            return Result.ChecksumError.INSTANCE;
         } catch (Exception loadError) {
            Log.e("HexParser", "Error loading firmware file! " + firmware.getPath(), loadError);
         } finally {
            if (reader != null) {
               reader.close();
            }

         }

         // Reached only after loadError has been caught and logged.
         return Result.LoadError.INSTANCE;
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   // rethrows without declaring checked exceptions
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The unchecked cast lets a checked Throwable leave parse without a throws clause; the
      // RuntimeException return type exists only so callers can write throw.
      throw (T) thrown;
   }

   /**
    * Outcome of parse. The three error kinds are singletons, and only Success carries data.
    */
   public abstract static class Result {
      private Result() {
      }

      public Result( DefaultConstructorMarker marker) {
         this();
      }

      public static final class ChecksumError extends Result {
         public static final ChecksumError INSTANCE = new ChecksumError();

         private ChecksumError() {
            super((DefaultConstructorMarker)null);
         }
      }

      public static final class LoadError extends Result {
         public static final LoadError INSTANCE = new LoadError();

         private LoadError() {
            super((DefaultConstructorMarker)null);
         }
      }

      public static final class FormatError extends Result {
         public static final FormatError INSTANCE = new FormatError();

         private FormatError() {
            super((DefaultConstructorMarker)null);
         }
      }

      public static final class Success extends Result {
         private final HexData hex;

         public final HexData getHex() {
            return this.hex;
         }

         public Success( HexData hex) {
            super((DefaultConstructorMarker)null);
            Intrinsics.checkNotNullParameter(hex, "hex");
            this.hex = hex;
         }

         @Override
         public boolean equals(Object other) {
            if (this == other) {
               return true;
            } else if (!(other instanceof Success)) {
               return false;
            } else {
               Success that = (Success)other;
               return Intrinsics.areEqual(this.hex, that.hex);
            }
         }

         @Override
         public int hashCode() {
            return this.hex.hashCode();
         }

         @Override
         public String toString() {
            return "Ok(hex=" + this.hex + ")";
         }
      }
   }

   /**
    * size is read once, at construction. getByte unboxes the stored Integer and throws for an
    * index outside 0 to size-1.
    */
   public static final class HexData {
      private final List bytes;
      private final int size;
      private final int startAddress;

      public final int getByte( int index) {
         return (Integer)this.bytes.get(index);
      }

      public final int getSize() {
         return this.size;
      }

      public final int getStartAddress() {
         return this.startAddress;
      }

      public HexData( int startAddress,  List bytes) {
         Intrinsics.checkNotNullParameter(bytes, "bytes");
         this.startAddress = startAddress;
         this.bytes = bytes;
         this.size = bytes.size();
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof HexData)) {
            return false;
         } else {
            HexData that = (HexData)other;
            if (this.startAddress != that.startAddress) {
               return false;
            } else {
               return Intrinsics.areEqual(this.bytes, that.bytes);
            }
         }
      }

      @Override
      public int hashCode() {
         return Integer.hashCode(this.startAddress) * 31 + this.bytes.hashCode();
      }

      @Override
      public String toString() {
         return "Hex(startAddress=" + this.startAddress + ", bytes=" + this.bytes + ")";
      }
   }
}
