/*
 * Non-owning address holder that awGWPreRegister takes and awGWGetRegisteredFunction returns;
 * getCPtr maps null to 0.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_f___void {
  public long swigCPtr;
  
  public SWIGTYPE_p_f___void(long cPtr, boolean bFutureUse) {
    swigCPtr = cPtr;
  }
  
  public SWIGTYPE_p_f___void() {
    swigCPtr = 0;
  }
  
  public static long getCPtr(SWIGTYPE_p_f___void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
