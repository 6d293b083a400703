/*
 * Java view of a native callback message with a u_data field and an integer error code, each read
 * and written directly through jawGatewareJNI. Unlike the handler classes, it has no ownership
 * transfer or director connection.
 */
package com.melmelio.jawGateware;

public class GWCallbackMessageData {
  public long swigCPtr;
  public boolean swigCMemOwn;

  public GWCallbackMessageData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(GWCallbackMessageData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        jawGatewareJNI.delete_GWCallbackMessageData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public void setData(u_data value) {
    jawGatewareJNI.GWCallbackMessageData_data_set(swigCPtr, this, u_data.getCPtr(value), value);
  }

  public u_data getData() {
    long cPtr = jawGatewareJNI.GWCallbackMessageData_data_get(swigCPtr, this);
    // The returned u_data does not own its native memory, so deleting it leaves this message
    // intact; pointer 0 gives null.
    return (cPtr == 0) ? null : new u_data(cPtr, false);
  }

  public void setErrorCode(int value) {
    jawGatewareJNI.GWCallbackMessageData_errorCode_set(swigCPtr, this, value);
  }

  public int getErrorCode() {
    return jawGatewareJNI.GWCallbackMessageData_errorCode_get(swigCPtr, this);
  }

  public GWCallbackMessageData() {
    this(jawGatewareJNI.new_GWCallbackMessageData(), true);
  }

}
