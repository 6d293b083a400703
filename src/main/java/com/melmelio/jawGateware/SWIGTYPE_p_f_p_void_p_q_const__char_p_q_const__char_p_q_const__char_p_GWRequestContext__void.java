/*
 * Non-owning address holder passed as providerCB to awGWNewProviderContext. The boolean
 * constructor argument is ignored, the no-arg constructor gives address 0, and getCPtr maps a null
 * wrapper to 0, so callers may pass null.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_f_p_void_p_q_const__char_p_q_const__char_p_q_const__char_p_GWRequestContext__void {
  public long swigCPtr;
  
  public SWIGTYPE_p_f_p_void_p_q_const__char_p_q_const__char_p_q_const__char_p_GWRequestContext__void(long cPtr, boolean bFutureUse) {
    swigCPtr = cPtr;
  }
  
  public SWIGTYPE_p_f_p_void_p_q_const__char_p_q_const__char_p_q_const__char_p_GWRequestContext__void() {
    swigCPtr = 0;
  }
  
  public static long getCPtr(SWIGTYPE_p_f_p_void_p_q_const__char_p_q_const__char_p_q_const__char_p_GWRequestContext__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
