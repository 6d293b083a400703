/*
 * Non-owning holder of a native handler address; the boolean constructor argument is ignored and
 * getCPtr maps null to 0.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_GWHandler {
  public long swigCPtr;
  
  public SWIGTYPE_p_GWHandler(long cPtr, boolean bFutureUse) {
    swigCPtr = cPtr;
  }
  
  public SWIGTYPE_p_GWHandler() {
    swigCPtr = 0;
  }
  
  public static long getCPtr(SWIGTYPE_p_GWHandler obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
