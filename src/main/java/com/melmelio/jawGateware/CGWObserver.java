/*
 * Java proxy for a native observer passed to CGWHandler.Start. It holds a native pointer and an
 * ownership flag, and delete frees the native object only while that flag is set.
 */
package com.melmelio.jawGateware;

public class CGWObserver {
  public long swigCPtr;
  public boolean swigCMemOwn;

  public CGWObserver(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CGWObserver obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        jawGatewareJNI.delete_CGWObserver(swigCPtr);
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
    jawGatewareJNI.CGWObserver_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    jawGatewareJNI.CGWObserver_change_ownership(this, swigCPtr, true);
  }

  public CGWObserver() {
    this(jawGatewareJNI.new_CGWObserver(), true);
    // Creates and owns the native observer, then connects it back to this Java object.
    jawGatewareJNI.CGWObserver_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void ObserveCallback(GWRequestResponse response) {
    // An exact CGWObserver instance uses the plain native entry and a subclass instance the
    // SwigExplicitCGWObserver one. The response is passed both as its native pointer and as the
    // Java object.
    if (getClass() == CGWObserver.class) jawGatewareJNI.CGWObserver_ObserveCallback(swigCPtr, this, GWRequestResponse.getCPtr(response), response); else jawGatewareJNI.CGWObserver_ObserveCallbackSwigExplicitCGWObserver(swigCPtr, this, GWRequestResponse.getCPtr(response), response);
  }

}
