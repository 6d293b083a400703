/*
 * Java handle for a native structure whose state field is an s_state. It owns its memory only when
 * built with the no-argument constructor or a true flag, and delete frees it once.
 */
package com.melmelio.jawGateware;

public class u_data {
  public long swigCPtr;
  public boolean swigCMemOwn;

  public u_data(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(u_data obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        jawGatewareJNI.delete_u_data(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public void setState(s_state value) {
    jawGatewareJNI.u_data_state_set(swigCPtr, this, s_state.getCPtr(value), value);
  }

  public s_state getState() {
    long cPtr = jawGatewareJNI.u_data_state_get(swigCPtr, this);
    // The result never owns its memory, so deleting it leaves the s_state inside this u_data
    // intact.
    return (cPtr == 0) ? null : new s_state(cPtr, false);
  }

  public u_data() {
    this(jawGatewareJNI.new_u_data(), true);
  }

}
