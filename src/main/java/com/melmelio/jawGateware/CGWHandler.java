/*
 * Java proxy for a native gateway handler. It holds the native pointer swigCPtr and the ownership
 * flag swigCMemOwn, and every method forwards to a jawGatewareJNI call with that pointer and this
 * object. The public constructor creates and owns the native handler and registers this object
 * with it through director_connect. Requests take a CGWRequest built on this handler, and Start
 * takes a CGWObserver.
 */
package com.melmelio.jawGateware;

public class CGWHandler {
  /**
   * Native address, 0 once deleted; every forwarded call passes it unchanged.
   */
  public long swigCPtr;
  /**
   * True when this wrapper must free the native object, which delete does only in that case.
   */
  public boolean swigCMemOwn;

  public CGWHandler(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CGWHandler obj) {
    // A null wrapper maps to pointer 0, so native calls receive 0 instead of a Java null.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    // The flag is cleared before the native delete and the pointer zeroed after it, so a second
    // delete, direct or from finalize, frees nothing. Because the method is synchronized, two
    // threads cannot both free the object.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        jawGatewareJNI.delete_CGWHandler(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public void swigDirectorDisconnect() {
    // Clearing ownership first makes delete only zero the pointer, without freeing the native
    // object.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    jawGatewareJNI.CGWHandler_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    jawGatewareJNI.CGWHandler_change_ownership(this, swigCPtr, true);
  }

  public CGWHandler(String language, String packageName, String target) {
    this(jawGatewareJNI.new_CGWHandler(language, packageName, target), true);
    jawGatewareJNI.CGWHandler_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public int Init() {
    return jawGatewareJNI.CGWHandler_Init(swigCPtr, this);
  }

  public boolean PreRegister(String function, SWIGTYPE_p_f___void callback) {
    return jawGatewareJNI.CGWHandler_PreRegister(swigCPtr, this, function, SWIGTYPE_p_f___void.getCPtr(callback));
  }

  public boolean Register(String function) {
    return jawGatewareJNI.CGWHandler_Register(swigCPtr, this, function);
  }

  public boolean RegisterAll() {
    return jawGatewareJNI.CGWHandler_RegisterAll(swigCPtr, this);
  }

  public int Start(CGWObserver o) {
    return jawGatewareJNI.CGWHandler_Start(swigCPtr, this, CGWObserver.getCPtr(o), o);
  }

  public void StartCallback(int error) {
    // An exact CGWHandler instance uses the plain native entry, and a subclass instance uses the
    // SwigExplicitCGWHandler variant.
    if (getClass() == CGWHandler.class) jawGatewareJNI.CGWHandler_StartCallback(swigCPtr, this, error); else jawGatewareJNI.CGWHandler_StartCallbackSwigExplicitCGWHandler(swigCPtr, this, error);
  }

  public int Stop() {
    return jawGatewareJNI.CGWHandler_Stop(swigCPtr, this);
  }

  public void StopCallback() {
    if (getClass() == CGWHandler.class) jawGatewareJNI.CGWHandler_StopCallback(swigCPtr, this); else jawGatewareJNI.CGWHandler_StopCallbackSwigExplicitCGWHandler(swigCPtr, this);
  }

  public void RequestDELETE(String deviceReference, String resourceReference, CGWRequest request) {
    jawGatewareJNI.CGWHandler_RequestDELETE(swigCPtr, this, deviceReference, resourceReference, CGWRequest.getCPtr(request), request);
  }

  public void RequestGET(String deviceReference, String resourceReference, CGWRequest request) {
    jawGatewareJNI.CGWHandler_RequestGET(swigCPtr, this, deviceReference, resourceReference, CGWRequest.getCPtr(request), request);
  }

  public void RequestObserve(String resourceReference) {
    jawGatewareJNI.CGWHandler_RequestObserve(swigCPtr, this, resourceReference);
  }

  public void RequestPOST(String deviceReference, String resourceReference, CGWRequest request) {
    jawGatewareJNI.CGWHandler_RequestPOST(swigCPtr, this, deviceReference, resourceReference, CGWRequest.getCPtr(request), request);
  }

  public void RequestPUT(String deviceReference, String resourceReference, CGWRequest request) {
    jawGatewareJNI.CGWHandler_RequestPUT(swigCPtr, this, deviceReference, resourceReference, CGWRequest.getCPtr(request), request);
  }

  public SWIGTYPE_p_GWHandler GetGWHandler() {
    long cPtr = jawGatewareJNI.CGWHandler_GetGWHandler(swigCPtr, this);
    // The returned wrapper does not own the native object, so deleting it never frees it; pointer
    // 0 gives null.
    return (cPtr == 0) ? null : new SWIGTYPE_p_GWHandler(cPtr, false);
  }

  public String GetProperty(String propertyKey) {
    return jawGatewareJNI.CGWHandler_GetProperty(swigCPtr, this, propertyKey);
  }

  public int GetState() {
    return jawGatewareJNI.CGWHandler_GetState(swigCPtr, this);
  }

  public void SetProperty(String propertyKey, String jsonProperty) {
    jawGatewareJNI.CGWHandler_SetProperty(swigCPtr, this, propertyKey, jsonProperty);
  }

}
