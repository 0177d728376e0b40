/*
 * Describes the fixed parameters of a firmware-update protocol: frame and end codes, header size,
 * poll count, payload limit, software version and a three-byte signature. The private constructor
 * confines subclasses to this file, and Default is the one implementation shown, a singleton that
 * returns constants. matches tests three received bytes against the signature. The signature
 * itself stays protected, so callers can only test bytes against it and never read it.
 */
package com.ralsalix.app.updater;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class DfuProtocol {
   private DfuProtocol() {
   }

   /**
    * True only when all three bytes equal the signature's prefix, polling and suffix. Argument
    * order matters because each byte is compared with its own field.
    */
   public final boolean matches(byte prefix, byte polling, byte suffix) {
      return prefix == this.getSignature().getPrefix() && polling == this.getSignature().getPolling() && suffix == this.getSignature().getSuffix();
   }

   public DfuProtocol(DefaultConstructorMarker marker) {
      this();
   }

   public abstract int getFrameCode();

   public abstract int getPollCount();

   public abstract int getHeaderSize();

   public abstract int getSwMajorVersion();

   public abstract int getSwMinorVersion();

   public abstract int getMaxPayload();

   public abstract int getEndCode();

   protected abstract Signature getSignature();

   public static final class Default extends DfuProtocol {
      public static final Default INSTANCE = new Default();
      private static final int headerSize = 32;
      private static final int pollCount = 4;
      /**
       * 0x4000 is 16384.
       */
      private static final int maxPayload = 0x4000;
      private static final int endCode = 215;
      private static final int frameCode = 194;
      private static final int swMajorVersion = 6;
      private static final int swMinorVersion = 2;
      /**
       * The constructor takes the bytes in the order prefix, polling, suffix, while the fields are
       * declared polling first; the constructor assigns them by name.
       */
      private static final DfuProtocol.Signature signature = new Signature((byte)30, (byte)-108, (byte)18);

      @Override
      public int getFrameCode() {
         return frameCode;
      }

      @Override
      public int getPollCount() {
         return pollCount;
      }

      @Override
      public int getHeaderSize() {
         return headerSize;
      }

      @Override
      public int getSwMajorVersion() {
         return swMajorVersion;
      }

      @Override
      public int getSwMinorVersion() {
         return swMinorVersion;
      }

      @Override
      public int getMaxPayload() {
         return maxPayload;
      }

      @Override
      public int getEndCode() {
         return endCode;
      }

      @Override
      protected DfuProtocol.Signature getSignature() {
         return signature;
      }

      private Default() {
         super((DefaultConstructorMarker)null);
      }
   }

   /**
    * Immutable value holding the three signature bytes, with equality and hashing over all three.
    */
   protected static final class Signature {
      private final byte polling;
      private final byte prefix;
      private final byte suffix;

      public final byte getPolling() {
         return this.polling;
      }

      public final byte getPrefix() {
         return this.prefix;
      }

      public final byte getSuffix() {
         return this.suffix;
      }

      public Signature(byte prefix, byte polling, byte suffix) {
         this.prefix = prefix;
         this.polling = polling;
         this.suffix = suffix;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof DfuProtocol.Signature)) {
            return false;
         } else {
            DfuProtocol.Signature that = (DfuProtocol.Signature)other;
            if (this.prefix != that.prefix) {
               return false;
            } else if (this.polling != that.polling) {
               return false;
            } else {
               return this.suffix == that.suffix;
            }
         }
      }

      @Override
      public int hashCode() {
         // Uses the usual multiply-by-31 combination; for bytes (1, 2, 3) it gives (1*31+2)*31+3 =
         // 1026.
         return (Byte.hashCode(this.prefix) * 31 + Byte.hashCode(this.polling)) * 31 + Byte.hashCode(this.suffix);
      }

      @Override
      public String toString() {
         return "Signature(prefix=" + this.prefix + ", polling=" + this.polling + ", suffix=" + this.suffix + ")";
      }
   }
}
