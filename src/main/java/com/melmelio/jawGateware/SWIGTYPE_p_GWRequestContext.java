/*
 * Non-owning holder of a native request-context address, returned by awGWNewRequestContext and
 * awGWNewProviderContext; getCPtr maps null to 0.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_GWRequestContext {
  public long swigCPtr;
  
  public SWIGTYPE_p_GWRequestContext(long cPtr, boolean bFutureUse) {
    swigCPtr = cPtr;
  }
  
  public SWIGTYPE_p_GWRequestContext() {
    swigCPtr = 0;
  }
  
  public static long getCPtr(SWIGTYPE_p_GWRequestContext obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
