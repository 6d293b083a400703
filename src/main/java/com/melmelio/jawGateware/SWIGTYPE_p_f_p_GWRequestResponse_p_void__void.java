/*
 * Non-owning address holder passed as the completion callback to awGWStart and as the callback to
 * awGWNewRequestContext; getCPtr maps null to 0.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_f_p_GWRequestResponse_p_void__void {
  public long swigCPtr;
  
  public SWIGTYPE_p_f_p_GWRequestResponse_p_void__void(long cPtr, boolean bFutureUse) {
    swigCPtr = cPtr;
  }
  
  public SWIGTYPE_p_f_p_GWRequestResponse_p_void__void() {
    swigCPtr = 0;
  }
  
  public static long getCPtr(SWIGTYPE_p_f_p_GWRequestResponse_p_void__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
