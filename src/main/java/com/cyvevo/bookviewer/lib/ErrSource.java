package com.cyvevo.bookviewer.lib;

/**
 * Sources of errors. Enum declaration order is important: each constant
 * is checked against the native declaration by name and ordinal.
 */
public enum ErrSource {
   UNKNOWN,
   OUT_OF_MEMORY,
   CPP_EXCEPTION,
   CPP_CATCH_ANY,
   DOCUMENT_ACTOR,
   ADOBE_RMSDK,
   ADOBE_RMSDK_DRM,
   DJVU_LIBRARY,
   XML_PARSER,
   NOTES_EXPORT,
   PBDRM,

   ;

   public final static ErrSource[] VALUES = values();

   /**
    * Each constant sends its name and ordinal to native code during class initialization, so a
    * reorder is caught there.
    */
   ErrSource() {
      checkDeclaration(name(), ordinal());
   }

   public static ErrSource valueOf(int src) {
      // Out-of-range codes give null instead of throwing.
      return src >= 0 && src < VALUES.length ? VALUES[src] : null;
   }

   private static native void checkDeclaration(String name, int ordinal);
}
