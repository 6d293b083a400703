/*
 * Java handle for a native structure with two int fields, new and previous state, read and written
 * through JNI field accessors. Its native memory is freed on delete or finalization only while
 * this wrapper owns it.
 */
package com.melmelio.jawGateware;

/**
 * Structure holding the new and previous Gateware state
 */
public class s_state {
  public long swigCPtr;
  public boolean swigCMemOwn;

  public s_state(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(s_state obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Frees at most once: ownership is cleared before the native call and the address is then
   * zeroed, so repeated calls, including the one from finalize, do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        jawGatewareJNI.delete_s_state(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public void setNewState(int value) {
    jawGatewareJNI.s_state_newState_set(swigCPtr, this, value);
  }

  public int getNewState() {
    return jawGatewareJNI.s_state_newState_get(swigCPtr, this);
  }

  public void setPreviousState(int value) {
    jawGatewareJNI.s_state_previousState_set(swigCPtr, this, value);
  }

  public int getPreviousState() {
    return jawGatewareJNI.s_state_previousState_get(swigCPtr, this);
  }

  public s_state() {
    this(jawGatewareJNI.new_s_state(), true);
  }

}
