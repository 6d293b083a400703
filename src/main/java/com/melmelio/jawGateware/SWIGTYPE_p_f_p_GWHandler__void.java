/*
 * Non-owning address holder passed as the timer callback to awGWTimer; the boolean constructor
 * argument is ignored and getCPtr maps null to 0.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_f_p_GWHandler__void {
  public long swigCPtr;
  
  public SWIGTYPE_p_f_p_GWHandler__void(long cPtr, boolean bFutureUse) {
    swigCPtr = cPtr;
  }
  
  public SWIGTYPE_p_f_p_GWHandler__void() {
    swigCPtr = 0;
  }
  
  public static long getCPtr(SWIGTYPE_p_f_p_GWHandler__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
