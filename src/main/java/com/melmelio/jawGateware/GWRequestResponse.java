/*
 * Wraps one native request/response record, keeping its address in swigCPtr and routing each
 * field's getter and setter through jawGatewareJNI with that address. The no-arg constructor
 * allocates a record that this object owns, while the two-argument one wraps an existing address
 * and owns it only when cMemoryOwn is true. delete frees an owned record once and zeroes the
 * address, and finalize calls delete when the object is collected.
 */
package com.melmelio.jawGateware;

public class GWRequestResponse {
  /**
   * Native address of the record, which becomes 0 once delete has run; every accessor passes
   * whatever value this field holds at the time.
   */
  public long swigCPtr;
  /**
   * True only while this object must free the native record; delete clears it before freeing, so
   * the free happens at most once.
   */
  public boolean swigCMemOwn;
  
  public GWRequestResponse(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(GWRequestResponse obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * Synchronized so that two threads, or a thread and the finalizer, cannot both pass the checks
   * and free the record twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        jawGatewareJNI.delete_GWRequestResponse(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  @Override
  public void finalize() {
    delete();
  }
  
  public void setUriReq(String value) { 
    jawGatewareJNI.GWRequestResponse_uriReq_set(swigCPtr, this, value);
  }
  public String getUriReq() { 
    return jawGatewareJNI.GWRequestResponse_uriReq_get(swigCPtr, this);
  }
  public void setDirectiveReq(String value) { 
    jawGatewareJNI.GWRequestResponse_directiveReq_set(swigCPtr, this, value);
  }
  public String getDirectiveReq() { 
    return jawGatewareJNI.GWRequestResponse_directiveReq_get(swigCPtr, this);
  }
  public void setBodyReq(String value) { 
    jawGatewareJNI.GWRequestResponse_bodyReq_set(swigCPtr, this, value);
  }
  public String getBodyReq() { 
    return jawGatewareJNI.GWRequestResponse_bodyReq_get(swigCPtr, this);
  }
  public void setStatus(int value) { 
    jawGatewareJNI.GWRequestResponse_status_set(swigCPtr, this, value);
  }
  public int getStatus() { 
    return jawGatewareJNI.GWRequestResponse_status_get(swigCPtr, this);
  }
  public void setResultString(String value) { 
    jawGatewareJNI.GWRequestResponse_resultString_set(swigCPtr, this, value);
  }
  public String getResultString() { 
    return jawGatewareJNI.GWRequestResponse_resultString_get(swigCPtr, this);
  }
  public void setUniqueID(long value) { 
    jawGatewareJNI.GWRequestResponse_uniqueID_set(swigCPtr, this, value);
  }
  public long getUniqueID() { 
    return jawGatewareJNI.GWRequestResponse_uniqueID_get(swigCPtr, this);
  }
  public void setRequestContext(SWIGTYPE_p_GWRequestContext value) { 
    jawGatewareJNI.GWRequestResponse_requestContext_set(swigCPtr, this, SWIGTYPE_p_GWRequestContext.getCPtr(value));
  }
  public SWIGTYPE_p_GWRequestContext getRequestContext() { 
    // Each call returns a new non-owning wrapper, or null when the field holds 0; setting the
    // field to null stores 0.
    long cPtr = jawGatewareJNI.GWRequestResponse_requestContext_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_GWRequestContext(cPtr, false);
  }
  public void setHandler(SWIGTYPE_p_GWHandler value) { 
    jawGatewareJNI.GWRequestResponse_handler_set(swigCPtr, this, SWIGTYPE_p_GWHandler.getCPtr(value));
  }
  public SWIGTYPE_p_GWHandler getHandler() { 
    long cPtr = jawGatewareJNI.GWRequestResponse_handler_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_GWHandler(cPtr, false);
  }
  public GWRequestResponse() { 
    this(jawGatewareJNI.new_GWRequestResponse(), true);
  }
}
