/*
 * Java proxy for one native request bound to a CGWHandler, and passed to that handler's
 * RequestGET, RequestPUT, RequestPOST and RequestDELETE. Its pointer, ownership flag and delete
 * follow the same rules as CGWHandler.
 */
package com.melmelio.jawGateware;

public class CGWRequest {
  public long swigCPtr;
  public boolean swigCMemOwn;

  public CGWRequest(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CGWRequest obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        jawGatewareJNI.delete_CGWRequest(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    jawGatewareJNI.CGWRequest_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    jawGatewareJNI.CGWRequest_change_ownership(this, swigCPtr, true);
  }

  public CGWRequest(CGWHandler handler) {
    // A null handler is sent as pointer 0. The new native request is owned by this wrapper and
    // connected back to it.
    this(jawGatewareJNI.new_CGWRequest(CGWHandler.getCPtr(handler), handler), true);
    jawGatewareJNI.CGWRequest_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public long GetUniqueID() {
    return jawGatewareJNI.CGWRequest_GetUniqueID(swigCPtr, this);
  }

  public void RequestCallback(GWRequestResponse response) {
    // A subclass instance takes the SwigExplicitCGWRequest entry and an exact CGWRequest instance
    // the plain one. The response is passed as both pointer and object.
    if (getClass() == CGWRequest.class) jawGatewareJNI.CGWRequest_RequestCallback(swigCPtr, this, GWRequestResponse.getCPtr(response), response); else jawGatewareJNI.CGWRequest_RequestCallbackSwigExplicitCGWRequest(swigCPtr, this, GWRequestResponse.getCPtr(response), response);
  }

}
