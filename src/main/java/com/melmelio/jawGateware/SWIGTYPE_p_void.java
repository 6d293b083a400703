/*
 * Non-owning holder of an opaque address, passed as data or userData to awGWStart and the two
 * context factories.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_void {
  public long swigCPtr;
  
  public SWIGTYPE_p_void(long cPtr, boolean bFutureUse) {
    swigCPtr = cPtr;
  }
  
  public SWIGTYPE_p_void() {
    swigCPtr = 0;
  }
  
  public static long getCPtr(SWIGTYPE_p_void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
