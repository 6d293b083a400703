/*
 * Static front end over jawGatewareJNI: each method turns wrapper arguments into raw addresses
 * with getCPtr, where null becomes 0, passes strings and numbers along unchanged, and returns the
 * native result as is. Returned addresses are wrapped in fresh non-owning wrappers, and a 0 result
 * becomes null, so callers must check for null. The handler from awGWCreate is the first argument
 * of most other calls, and contexts from awGWNewRequestContext or awGWNewProviderContext go to the
 * request, provider-response and free calls. Implementing jawGatewareConstants lets the constants
 * be used here without qualification.
 */
package com.melmelio.jawGateware;

public class jawGateware implements jawGatewareConstants {
  /**
   * The result is wrapped as a non-owning handler, so no Java code frees it; a 0 from the native
   * side yields null.
   */
  public static SWIGTYPE_p_GWHandler awGWCreate(String ipAddress, SWIGTYPE_p_f_p_GWHandler_p_q_const__char_p_GWCallbackMessageData__void callback, String directive, String bodyReq) {
    long cPtr = jawGatewareJNI.awGWCreate(ipAddress, SWIGTYPE_p_f_p_GWHandler_p_q_const__char_p_GWCallbackMessageData__void.getCPtr(callback), directive, bodyReq);
    return (cPtr == 0) ? null : new SWIGTYPE_p_GWHandler(cPtr, false);
  }
  
  /**
   * A null handler, callback or data reaches the native call as 0, and the int result is passed
   * through without any check.
   */
  public static int awGWStart(SWIGTYPE_p_GWHandler handler, SWIGTYPE_p_f_p_GWRequestResponse_p_void__void completionCallback, SWIGTYPE_p_void data) {
    return jawGatewareJNI.awGWStart(SWIGTYPE_p_GWHandler.getCPtr(handler), SWIGTYPE_p_f_p_GWRequestResponse_p_void__void.getCPtr(completionCallback), SWIGTYPE_p_void.getCPtr(data));
  }
  
  public static int awGWStop(SWIGTYPE_p_GWHandler handler) {
    return jawGatewareJNI.awGWStop(SWIGTYPE_p_GWHandler.getCPtr(handler));
  }
  
  public static int awGWDeinit(SWIGTYPE_p_GWHandler handler) {
    return jawGatewareJNI.awGWDeinit(SWIGTYPE_p_GWHandler.getCPtr(handler));
  }
  
  /**
   * GET, POST, UPDATE, DELETE and PUT differ only in the JNI entry they call. All five return
   * nothing, so no outcome is reported to the caller here.
   */
  public static void awGWRequestGET(SWIGTYPE_p_GWHandler handler, String directive, String bodyReq, SWIGTYPE_p_GWRequestContext requestContext) {
    jawGatewareJNI.awGWRequestGET(SWIGTYPE_p_GWHandler.getCPtr(handler), directive, bodyReq, SWIGTYPE_p_GWRequestContext.getCPtr(requestContext));
  }
  
  public static void awGWRequestPOST(SWIGTYPE_p_GWHandler handler, String directive, String bodyReq, SWIGTYPE_p_GWRequestContext requestContext) {
    jawGatewareJNI.awGWRequestPOST(SWIGTYPE_p_GWHandler.getCPtr(handler), directive, bodyReq, SWIGTYPE_p_GWRequestContext.getCPtr(requestContext));
  }
  
  public static void awGWRequestUPDATE(SWIGTYPE_p_GWHandler handler, String directive, String bodyReq, SWIGTYPE_p_GWRequestContext requestContext) {
    jawGatewareJNI.awGWRequestUPDATE(SWIGTYPE_p_GWHandler.getCPtr(handler), directive, bodyReq, SWIGTYPE_p_GWRequestContext.getCPtr(requestContext));
  }
  
  public static void awGWRequestDELETE(SWIGTYPE_p_GWHandler handler, String directive, String bodyReq, SWIGTYPE_p_GWRequestContext requestContext) {
    jawGatewareJNI.awGWRequestDELETE(SWIGTYPE_p_GWHandler.getCPtr(handler), directive, bodyReq, SWIGTYPE_p_GWRequestContext.getCPtr(requestContext));
  }
  
  public static void awGWRequestPUT(SWIGTYPE_p_GWHandler handler, String directive, String bodyReq, SWIGTYPE_p_GWRequestContext requestContext) {
    jawGatewareJNI.awGWRequestPUT(SWIGTYPE_p_GWHandler.getCPtr(handler), directive, bodyReq, SWIGTYPE_p_GWRequestContext.getCPtr(requestContext));
  }
  
  /**
   * Each call wraps the address in a new wrapper, so two wrappers may hold the same address; the
   * wrappers do not override equals, so they compare by identity and not by address.
   */
  public static SWIGTYPE_p_GWRequestContext awGWNewRequestContext(SWIGTYPE_p_GWHandler handler, SWIGTYPE_p_f_p_GWRequestResponse_p_void__void callback, SWIGTYPE_p_void userData) {
    long cPtr = jawGatewareJNI.awGWNewRequestContext(SWIGTYPE_p_GWHandler.getCPtr(handler), SWIGTYPE_p_f_p_GWRequestResponse_p_void__void.getCPtr(callback), SWIGTYPE_p_void.getCPtr(userData));
    return (cPtr == 0) ? null : new SWIGTYPE_p_GWRequestContext(cPtr, false);
  }
  
  /**
   * Only the address is passed; the wrapper's swigCPtr is left unchanged and still holds the old
   * value after the call.
   */
  public static void awGWFreeRequestContext(SWIGTYPE_p_GWRequestContext context) {
    jawGatewareJNI.awGWFreeRequestContext(SWIGTYPE_p_GWRequestContext.getCPtr(context));
  }
  
  public static SWIGTYPE_p_GWRequestContext awGWNewProviderContext(SWIGTYPE_p_GWRequestContext requestContext, SWIGTYPE_p_f_p_void_p_q_const__char_p_q_const__char_p_q_const__char_p_GWRequestContext__void providerCB, SWIGTYPE_p_void userData) {
    long cPtr = jawGatewareJNI.awGWNewProviderContext(SWIGTYPE_p_GWRequestContext.getCPtr(requestContext), SWIGTYPE_p_f_p_void_p_q_const__char_p_q_const__char_p_q_const__char_p_GWRequestContext__void.getCPtr(providerCB), SWIGTYPE_p_void.getCPtr(userData));
    return (cPtr == 0) ? null : new SWIGTYPE_p_GWRequestContext(cPtr, false);
  }
  
  /**
   * Takes the response fields as separate arguments instead of a GWRequestResponse; a null
   * requestContext is sent as 0.
   */
  public static void awGWProviderResponse(String uriReq, String directiveReq, String bodyReq, SWIGTYPE_p_GWRequestContext requestContext, int status, String resultString) {
    jawGatewareJNI.awGWProviderResponse(uriReq, directiveReq, bodyReq, SWIGTYPE_p_GWRequestContext.getCPtr(requestContext), status, resultString);
  }
  
  /**
   * Passes both the address (0 for null) and the object itself; the object's swigCPtr and
   * swigCMemOwn fields are not changed here.
   */
  public static void awGWFreeResponse(GWRequestResponse reqRep) {
    jawGatewareJNI.awGWFreeResponse(GWRequestResponse.getCPtr(reqRep), reqRep);
  }
  
  public static int awGWMatchAction(GWRequestResponse message, String strToMatch) {
    return jawGatewareJNI.awGWMatchAction(GWRequestResponse.getCPtr(message), message, strToMatch);
  }
  
  public static int awGWMatchPathAndAction(GWRequestResponse message, String pathToMatch, String actionToMatch) {
    return jawGatewareJNI.awGWMatchPathAndAction(GWRequestResponse.getCPtr(message), message, pathToMatch, actionToMatch);
  }
  
  /**
   * The only call here that takes no wrapper, just two strings; the int result is returned
   * unchanged.
   */
  public static int awGWSamePath(String pathReq, String path) {
    return jawGatewareJNI.awGWSamePath(pathReq, path);
  }
  
  public static void awGWStartObserve(SWIGTYPE_p_GWHandler handler, String directive) {
    jawGatewareJNI.awGWStartObserve(SWIGTYPE_p_GWHandler.getCPtr(handler), directive);
  }
  
  public static void awGWStopObserve(SWIGTYPE_p_GWHandler handler, String directiveStop) {
    jawGatewareJNI.awGWStopObserve(SWIGTYPE_p_GWHandler.getCPtr(handler), directiveStop);
  }
  
  public static int awGWGetState(SWIGTYPE_p_GWHandler handler) {
    return jawGatewareJNI.awGWGetState(SWIGTYPE_p_GWHandler.getCPtr(handler));
  }
  
  /**
   * timerInMilliseconds is a Java long passed through without a range check; a null callbackTimer
   * is sent as 0.
   */
  public static int awGWTimer(SWIGTYPE_p_GWHandler handler, long timerInMilliseconds, SWIGTYPE_p_f_p_GWHandler__void callbackTimer) {
    return jawGatewareJNI.awGWTimer(SWIGTYPE_p_GWHandler.getCPtr(handler), timerInMilliseconds, SWIGTYPE_p_f_p_GWHandler__void.getCPtr(callbackTimer));
  }
  
  public static String awGWGetProperty(SWIGTYPE_p_GWHandler handler, String propName) {
    return jawGatewareJNI.awGWGetProperty(SWIGTYPE_p_GWHandler.getCPtr(handler), propName);
  }
  
  public static void awGWSetProperty(SWIGTYPE_p_GWHandler handler, String propName, String propValue) {
    jawGatewareJNI.awGWSetProperty(SWIGTYPE_p_GWHandler.getCPtr(handler), propName, propValue);
  }
  
  public static String awGWGetName(SWIGTYPE_p_GWHandler handler) {
    return jawGatewareJNI.awGWGetName(SWIGTYPE_p_GWHandler.getCPtr(handler));
  }
  
  public static boolean awGWRegister(SWIGTYPE_p_GWHandler handler, String regName) {
    return jawGatewareJNI.awGWRegister(SWIGTYPE_p_GWHandler.getCPtr(handler), regName);
  }
  
  public static boolean awGWRegisterAll(SWIGTYPE_p_GWHandler handler) {
    return jawGatewareJNI.awGWRegisterAll(SWIGTYPE_p_GWHandler.getCPtr(handler));
  }
  
  public static boolean awGWPreRegister(SWIGTYPE_p_GWHandler handler, String regName, SWIGTYPE_p_f___void callbackF) {
    return jawGatewareJNI.awGWPreRegister(SWIGTYPE_p_GWHandler.getCPtr(handler), regName, SWIGTYPE_p_f___void.getCPtr(callbackF));
  }
  
  /**
   * Returns the same wrapper type that awGWPreRegister accepts, as a fresh non-owning wrapper, or
   * null for 0.
   */
  public static SWIGTYPE_p_f___void awGWGetRegisteredFunction(SWIGTYPE_p_GWHandler handler, String path) {
    long cPtr = jawGatewareJNI.awGWGetRegisteredFunction(SWIGTYPE_p_GWHandler.getCPtr(handler), path);
    return (cPtr == 0) ? null : new SWIGTYPE_p_f___void(cPtr, false);
  }
  
  /**
   * Unlike awGWPreRegister, this takes only the handler, with no name or callback.
   */
  public static boolean GWPreRegister(SWIGTYPE_p_GWHandler handler) {
    return jawGatewareJNI.GWPreRegister(SWIGTYPE_p_GWHandler.getCPtr(handler));
  }
  
}
