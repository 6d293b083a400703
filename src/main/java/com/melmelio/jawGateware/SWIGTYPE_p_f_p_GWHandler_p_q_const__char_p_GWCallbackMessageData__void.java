/*
 * Non-owning address holder passed as the callback to awGWCreate; the boolean constructor argument
 * is ignored, the no-arg constructor gives address 0, and getCPtr maps null to 0.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_f_p_GWHandler_p_q_const__char_p_GWCallbackMessageData__void {
  public long swigCPtr;
  
  public SWIGTYPE_p_f_p_GWHandler_p_q_const__char_p_GWCallbackMessageData__void(long cPtr, boolean bFutureUse) {
    swigCPtr = cPtr;
  }
  
  public SWIGTYPE_p_f_p_GWHandler_p_q_const__char_p_GWCallbackMessageData__void() {
    swigCPtr = 0;
  }
  
  public static long getCPtr(SWIGTYPE_p_f_p_GWHandler_p_q_const__char_p_GWCallbackMessageData__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
