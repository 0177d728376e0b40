/*
 * A closed set of firmware-update states. Most states are stateless singletons, while Progress
 * carries a percentage and Failure an error code, so callers branch on the type with instanceof
 * and read those values. The private constructor confines subclasses to this file.
 */
package com.ralsalix.app.updater;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class DfuState {
   private DfuState() {
   }

   public DfuState(DefaultConstructorMarker marker) {
      this();
   }

   /**
    * Each stateless state has exactly one INSTANCE, so comparing by identity works for them.
    * Progress and Failure are new objects on each use and define no equals.
    */
   public static final class Idle extends DfuState {
      public static final Idle INSTANCE = new Idle();

      private Idle() {
         super((DefaultConstructorMarker)null);
      }
   }

   public static final class Connecting extends DfuState {
      public static final Connecting INSTANCE = new Connecting();

      private Connecting() {
         super((DefaultConstructorMarker)null);
      }
   }

   public static final class Transferring extends DfuState {
      public static final Transferring INSTANCE = new Transferring();

      private Transferring() {
         super((DefaultConstructorMarker)null);
      }
   }

   public static final class Validating extends DfuState {
      public static final Validating INSTANCE = new Validating();

      private Validating() {
         super((DefaultConstructorMarker)null);
      }
   }

   public static final class Rebooting extends DfuState {
      public static final Rebooting INSTANCE = new Rebooting();

      private Rebooting() {
         super((DefaultConstructorMarker)null);
      }
   }

   public static final class Completed extends DfuState {
      public static final Completed INSTANCE = new Completed();

      private Completed() {
         super((DefaultConstructorMarker)null);
      }
   }

   public static final class Aborted extends DfuState {
      public static final Aborted INSTANCE = new Aborted();

      private Aborted() {
         super((DefaultConstructorMarker)null);
      }
   }

   public static final class Preparing extends DfuState {
      public static final Preparing INSTANCE = new Preparing();

      private Preparing() {
         super((DefaultConstructorMarker)null);
      }
   }

   public static final class Progress extends DfuState {
      /**
       * Stored as given; the constructor applies no range check.
       */
      private final int percent;

      public final int getPercent() {
         return this.percent;
      }

      public Progress( int percent) {
         super((DefaultConstructorMarker)null);
         this.percent = percent;
      }
   }

   public static final class Cancelled extends DfuState {
      public static final Cancelled INSTANCE = new Cancelled();

      private Cancelled() {
         super((DefaultConstructorMarker)null);
      }
   }

   public static final class Failure extends DfuState {
      /**
       * Stored as given, with no mapping or validation.
       */
      private final int code;

      public final int getCode() {
         return this.code;
      }

      public Failure( int code) {
         super((DefaultConstructorMarker)null);
         this.code = code;
      }
   }

   public static final class Paused extends DfuState {
      public static final Paused INSTANCE = new Paused();

      private Paused() {
         super((DefaultConstructorMarker)null);
      }
   }

   public static final class Resuming extends DfuState {
      public static final Resuming INSTANCE = new Resuming();

      private Resuming() {
         super((DefaultConstructorMarker)null);
      }
   }
}
