/*
 * Maps integer backbone style codes to data dictionary NameIDs and back, so a style can be stored
 * by name and read back as a code. getNameID fetches or creates the name for a code, and
 * getFromNameID compares the given name against each code's name in turn.
 */
package com.dalvefen.visualization;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;

public final class BackboneStyle {
  public static final int NONE   = 0;
  public static final int THREADED_PODS  = 1;
  public static final int THREADED_SPOOLS= 2;
  public static final int SINGLE_THREAD  = 3;
  public static final int THREADS= 4;
  public static final int FLAT_RIBBON= 5;
  public static final int SOLID_RIBBON= 6;

  /**
   * Private constructor: the class only offers static members.
   */
  private BackboneStyle() {
  }

  public static NameID getNameID(int i) {
    switch (i) {
    case NONE:
        return DataDictionary.getInstance().getOrMakeNameID("none");
    case THREADED_PODS:
        return DataDictionary.getInstance().getOrMakeNameID("threadedPods");
    case THREADED_SPOOLS:
        return DataDictionary.getInstance().getOrMakeNameID("threadedSpools");
    case SINGLE_THREAD:
        return DataDictionary.getInstance().getOrMakeNameID("singleThread");
    case THREADS:
        return DataDictionary.getInstance().getOrMakeNameID("multipleThreads");
    case FLAT_RIBBON:
        return DataDictionary.getInstance().getOrMakeNameID("flatRibbon");
    case SOLID_RIBBON:
        return DataDictionary.getInstance().getOrMakeNameID("solidRibbon");
    // Codes outside 0 to 6 fall back to the none name, so getNameID(7) and getNameID(-1) return
    // the same name as NONE.
    default:
        return DataDictionary.getInstance().getOrMakeNameID("none");
    }
  }

  public static int getFromNameID(NameID nameID) {
    // The match is by reference, so it needs the very NameID instance that getNameID returns; each
    // check calls getNameID again.
    if (nameID == getNameID(NONE))
      return NONE;
    if (nameID == getNameID(THREADED_PODS))
      return THREADED_PODS;
    if (nameID == getNameID(THREADED_SPOOLS))
      return THREADED_SPOOLS;
    if (nameID == getNameID(SINGLE_THREAD))
      return SINGLE_THREAD;
    if (nameID == getNameID(THREADS))
      return THREADS;
    if (nameID == getNameID(FLAT_RIBBON))
      return FLAT_RIBBON;
    if (nameID == getNameID(SOLID_RIBBON))
      return SOLID_RIBBON;
    // A nameID that matches none of the seven names yields NONE, so unknown names read back as no
    // backbone.
    return NONE;
  }

}
