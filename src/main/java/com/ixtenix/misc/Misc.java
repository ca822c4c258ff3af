/*
 * Static wrappers that forward CPU family and feature queries to the native MiscJNI methods.
 */
package com.ixtenix.misc;

public class Misc {

  public static int getCPUFamily(){
    return MiscJNI.getCPUFamily();
  }

  public static int getCPUFeatures(){
    return MiscJNI.getCPUFeatures();
  }

}
