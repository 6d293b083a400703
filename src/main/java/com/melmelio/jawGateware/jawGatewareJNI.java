/*
 * Declares the static native entry points that the Java wrapper classes call into the native
 * gateway library, plus the static up-call methods through which native code reaches Java subclass
 * overrides. Native objects cross the boundary as raw long addresses, and most struct and class
 * calls also pass the Java wrapper alongside its address. The static block runs swig_module_init
 * once, when the class is initialized, so it precedes any native call made through this class.
 * Handler, observer and request callbacks come back through the SwigDirector methods at the end,
 * which turn a response address into a GWRequestResponse wrapper or null.
 */
package com.melmelio.jawGateware;

/**
 * Bridge between Java and JNI, provide static method which perform actions at a low level
 */
public class jawGatewareJNI {
  static {
    // Class initialization runs this exactly once, so module setup always happens before the first
    // native method here can be used.
    swig_module_init();
  }

  public final native static int awGWSamePath(String jarg1, String jarg2);
  /**
   * Unlike the wrapper-based accessors further down, these awGW functions take only raw long
   * values and strings, with no Java object passed along.
   */
  public final native static String awGWGetName(long jarg1);
  public final native static long awGWCreate(String jarg1, long jarg2, String jarg3, String jarg4);
  public final native static long awGWGetRegisteredFunction(long jarg1, String jarg2);
  public final native static boolean awGWPreRegister(long jarg1, String jarg2, long jarg3);
  public final native static boolean GWPreRegister(long jarg1);

  /**
   * Register all on the C side
   */
  public final native static boolean awGWRegisterAll(long jarg1);
  public final native static boolean awGWRegister(long jarg1, String jarg2);
  public final native static int awGWInit(long jarg1);
  public final native static int awGWTimer(long jarg1, long jarg2, long jarg3);
  public final native static int awGWStart(long jarg1, long jarg2, long jarg3);
  public final native static int awGWStop(long jarg1);
  public final native static int awGWDeinit(long jarg1);
  public final native static int awGWGetState(long jarg1);
  public final native static void awGWRequestPUT(long jarg1, String jarg2, String jarg3, long jarg4);
  public final native static void awGWRequestGET(long jarg1, String jarg2, String jarg3, long jarg4);
  public final native static void awGWRequestPOST(long jarg1, String jarg2, String jarg3, long jarg4);
  public final native static void awGWRequestUPDATE(long jarg1, String jarg2, String jarg3, long jarg4);
  public final native static void awGWRequestDELETE(long jarg1, String jarg2, String jarg3, long jarg4);
  public final native static void awGWStartObserve(long jarg1, String jarg2);
  public final native static void awGWStopObserve(long jarg1, String jarg2);
  /**
   * Here jarg1 and jarg1_ are the same response given as address and wrapper, the pairing used by
   * every declaration below that takes both a long and a Java object.
   */
  public final native static int awGWMatchPathAndAction(long jarg1, GWRequestResponse jarg1_, String jarg2, String jarg3);
  public final native static int awGWMatchAction(long jarg1, GWRequestResponse jarg1_, String jarg2);
  public final native static long awGWNewRequestContext(long jarg1, long jarg2, long jarg3);
  public final native static long awGWNewProviderContext(long jarg1, long jarg2, long jarg3);
  /**
   * These free functions take only an address, so they release native memory without touching any
   * Java wrapper's ownership flag or stored address.
   */
  public final native static void awGWFreeRequestContext(long jarg1);
  public final native static void awGWProviderResponse(String jarg1, String jarg2, String jarg3, long jarg4, int jarg5, String jarg6);
  public final native static void awGWFreeResponse(long jarg1, GWRequestResponse jarg1_);
  public final native static String awGWGetProperty(long jarg1, String jarg2);
  public final native static void awGWSetProperty(long jarg1, String jarg2, String jarg3);
  /**
   * Each _get here takes no argument and reads a native constant, so Java always sees whatever
   * value the native library defines rather than a copy kept in Java.
   */
  public final native static String kGWIni_Section_SSLData_get();
  public final native static String kGWIni_Key_CA_get();
  public final native static String kGWIni_Key_ClientCert_get();
  public final native static String kGWIni_Key_ClientKey_get();
  public final native static String kGWIni_Default_CACert_get();
  public final native static String kGWIni_Default_ClientCert_get();
  public final native static String kGWIni_Default_ClientKey_get();
  public final native static String kGWGatewareConfig_Remote_get();
  public final native static String kGWGatewareConfig_RemoteLocalHost_get();
  public final native static String kGWGatewareConfig_Bound_get();
  public final native static String kGWGatewareConfig_Cloud_get();
  public final native static String kGWGatewareConfig_BoundAndGateware_get();
  public final native static String kGWGatewareConfig_Locator_get();
  public final native static String kGWGatewareMode_Remote_get();
  public final native static String kGWGatewareMode_Bound_get();
  public final native static String kGWGatewareMode_Cloud_get();
  public final native static String kGWGatewareMode_Locator_get();
  public final native static String kGWProperty_RunningMode_Foreground_get();
  public final native static String kGWProperty_RunningMode_Background_get();
  public final native static String kGWProperty_RunningMode_get();
  public final native static String kGWProperty_CollectConfigData_get();
  public final native static String kGWProperty_ConfigData_get();
  public final native static String kGWProperty_SSLPassPhrase_get();
  public final native static String kGWMessage_StateChange_get();
  /**
   * Error codes are read from native code as ints in the same way as the string constants above.
   */
  public final native static int kGWError_None_get();
  public final native static int kGWError_InvalidParameter_get();
  public final native static int kGWError_InvalidHandler_get();
  public final native static int kGWError_InvalidState_get();
  /**
   * Struct fields are reached through get and set pairs named struct_field_get and
   * struct_field_set; s_state and u_data call exactly these from their property methods.
   */
  public final native static int s_state_newState_get(long jarg1, s_state jarg1_);
  public final native static void s_state_newState_set(long jarg1, s_state jarg1_, int jarg2);
  public final native static int s_state_previousState_get(long jarg1, s_state jarg1_);
  public final native static void s_state_previousState_set(long jarg1, s_state jarg1_, int jarg2);
  /**
   * The address returned here is what the no-argument s_state constructor stores with ownership
   * true; delete_s_state is called only from s_state.delete, and only while that wrapper still
   * owns it.
   */
  public final native static long new_s_state();
  public final native static void delete_s_state(long jarg1);
  /**
   * u_data.getState wraps this address with ownership false, and turns zero into null.
   */
  public final native static long u_data_state_get(long jarg1, u_data jarg1_);
  /**
   * Both the u_data and the s_state value travel as address plus wrapper; u_data.setState maps a
   * null s_state to address zero.
   */
  public final native static void u_data_state_set(long jarg1, u_data jarg1_, long jarg2, s_state jarg2_);
  public final native static long new_u_data();
  public final native static void delete_u_data(long jarg1);
  public final native static String GWRequestResponse_uriReq_get(long jarg1, GWRequestResponse jarg1_);
  public final native static void GWRequestResponse_uriReq_set(long jarg1, GWRequestResponse jarg1_, String jarg2);
  public final native static String GWRequestResponse_directiveReq_get(long jarg1, GWRequestResponse jarg1_);
  public final native static void GWRequestResponse_directiveReq_set(long jarg1, GWRequestResponse jarg1_, String jarg2);
  public final native static long GWRequestResponse_handler_get(long jarg1, GWRequestResponse jarg1_);
  public final native static void GWRequestResponse_handler_set(long jarg1, GWRequestResponse jarg1_, long jarg2);
  public final native static String GWRequestResponse_bodyReq_get(long jarg1, GWRequestResponse jarg1_);
  public final native static void GWRequestResponse_bodyReq_set(long jarg1, GWRequestResponse jarg1_, String jarg2);
  public final native static long GWRequestResponse_requestContext_get(long jarg1, GWRequestResponse jarg1_);
  public final native static void GWRequestResponse_requestContext_set(long jarg1, GWRequestResponse jarg1_, long jarg2);
  public final native static int GWRequestResponse_status_get(long jarg1, GWRequestResponse jarg1_);
  public final native static void GWRequestResponse_status_set(long jarg1, GWRequestResponse jarg1_, int jarg2);
  public final native static String GWRequestResponse_resultString_get(long jarg1, GWRequestResponse jarg1_);
  public final native static void GWRequestResponse_resultString_set(long jarg1, GWRequestResponse jarg1_, String jarg2);
  public final native static long GWRequestResponse_uniqueID_get(long jarg1, GWRequestResponse jarg1_);
  public final native static void GWRequestResponse_uniqueID_set(long jarg1, GWRequestResponse jarg1_, long jarg2);
  public final native static long new_GWRequestResponse();
  public final native static void delete_GWRequestResponse(long jarg1);
  public final native static int GWCallbackMessageData_errorCode_get(long jarg1, GWCallbackMessageData jarg1_);
  public final native static void GWCallbackMessageData_errorCode_set(long jarg1, GWCallbackMessageData jarg1_, int jarg2);
  public final native static long GWCallbackMessageData_data_get(long jarg1, GWCallbackMessageData jarg1_);
  /**
   * The data field holds a u_data, so setting it takes that value's address and wrapper in the
   * same way as u_data_state_set.
   */
  public final native static void GWCallbackMessageData_data_set(long jarg1, GWCallbackMessageData jarg1_, long jarg2, u_data jarg2_);
  public final native static long new_GWCallbackMessageData();
  public final native static void delete_GWCallbackMessageData(long jarg1);
  /**
   * Links a Java subclass instance to its native counterpart so native virtual calls reach the
   * Java overrides; mem_ownA tells whether the Java side owns the native memory and weakRefA
   * whether the native side holds the Java object only weakly.
   */
  public final native static void CGWHandler_director_connect(CGWHandler obj, long cptr, boolean mem_ownA, boolean weakRefA);
  /**
   * Switches which side owns the native object after creation, according to take_or_release.
   */
  public final native static void CGWHandler_change_ownership(CGWHandler obj, long cptr, boolean take_or_release);
  /**
   * Start takes two address and wrapper pairs, one for the handler and one for the observer.
   */
  public final native static int CGWHandler_Start(long jarg1, CGWHandler jarg1_, long jarg2, CGWObserver jarg2_);
  public final native static int CGWHandler_GetState(long jarg1, CGWHandler jarg1_);
  public final native static boolean CGWHandler_PreRegister(long jarg1, CGWHandler jarg1_, String jarg2, long jarg3);
  public final native static boolean CGWHandler_Register(long jarg1, CGWHandler jarg1_, String jarg2);
  public final native static boolean CGWHandler_RegisterAll(long jarg1, CGWHandler jarg1_);
  public final native static int CGWHandler_Init(long jarg1, CGWHandler jarg1_);
  public final native static int CGWHandler_Stop(long jarg1, CGWHandler jarg1_);
  public final native static void CGWHandler_SetProperty(long jarg1, CGWHandler jarg1_, String jarg2, String jarg3);
  public final native static String CGWHandler_GetProperty(long jarg1, CGWHandler jarg1_, String jarg2);
  public final native static long CGWHandler_GetGWHandler(long jarg1, CGWHandler jarg1_);
  public final native static void CGWHandler_RequestObserve(long jarg1, CGWHandler jarg1_, String jarg2);
  /**
   * The trailing CGWRequest is passed as a Java object only, with no separate address, unlike the
   * handler pair in front of it.
   */
  public final native static void CGWHandler_RequestGET(long jarg1, CGWHandler jarg1_, String jarg2, String jarg3, long jarg4, CGWRequest jarg5);
  public final native static void CGWHandler_RequestDELETE(long jarg1, CGWHandler jarg1_, String jarg2, String jarg3, long jarg4, CGWRequest jarg5);
  public final native static void CGWHandler_RequestPOST(long jarg1, CGWHandler jarg1_, String jarg2, String jarg3, long jarg4, CGWRequest jarg5);
  public final native static void CGWHandler_RequestPUT(long jarg1, CGWHandler jarg1_, String jarg2, String jarg3, long jarg4, CGWRequest jarg5);
  public final native static void CGWHandler_StartCallback(long jarg1, CGWHandler jarg1_, int jarg2);
  public final native static void CGWHandler_StopCallback(long jarg1, CGWHandler jarg1_);
  /**
   * The SwigExplicit variants run the base implementation directly, so a Java override can fall
   * back to the default behavior without being dispatched back into itself through the director.
   */
  public final native static void CGWHandler_StartCallbackSwigExplicitCGWHandler(long jarg1, CGWHandler jarg1_, int jarg2);
  public final native static void CGWHandler_StopCallbackSwigExplicitCGWHandler(long jarg1, CGWHandler jarg1_);
  public final native static long new_CGWHandler(String jarg1, String jarg2, String jarg3);
  public final native static void delete_CGWHandler(long jarg1);
  public final native static void CGWObserver_director_connect(CGWObserver obj, long cptr, boolean mem_ownA, boolean weakRefA);
  public final native static void CGWObserver_change_ownership(CGWObserver obj, long cptr, boolean take_or_release);
  public final native static void CGWObserver_ObserveCallback(long jarg1, CGWObserver jarg1_, long jarg2, GWRequestResponse jarg2_);
  public final native static void CGWObserver_ObserveCallbackSwigExplicitCGWObserver(long jarg1, CGWObserver jarg1_, long jarg2, GWRequestResponse jarg2_);
  public final native static long new_CGWObserver();
  public final native static void delete_CGWObserver(long jarg1);
  public final native static void CGWRequest_director_connect(CGWRequest obj, long cptr, boolean mem_ownA, boolean weakRefA);
  public final native static void CGWRequest_change_ownership(CGWRequest obj, long cptr, boolean take_or_release);
  public final native static long CGWRequest_GetUniqueID(long jarg1, CGWRequest jarg1_);
  public final native static void CGWRequest_RequestCallback(long jarg1, CGWRequest jarg1_, long jarg2, GWRequestResponse jarg2_);
  public final native static void CGWRequest_RequestCallbackSwigExplicitCGWRequest(long jarg1, CGWRequest jarg1_, long jarg2, GWRequestResponse jarg2_);
  /**
   * A request is built from an existing handler, given as address and wrapper.
   */
  public final native static long new_CGWRequest(long jarg1, CGWHandler jarg1_);
  public final native static void delete_CGWRequest(long jarg1);
  /**
   * Handler lifecycle state values are read from native code, so comparisons against GetState
   * results must use these getters rather than fixed numbers.
   */
  public final native static int kCGWHandlerState_Created_get();
  public final native static int kCGWHandlerState_Ready_get();
  public final native static int kCGWHandlerState_Starting_get();
  public final native static int kCGWHandlerState_Running_get();
  public final native static int kCGWHandlerState_Stopping_get();
  public final native static int kCGWHandlerState_Stopped_get();
  public final native static int kCGWHandlerState_Terminated_get();
  /**
   * Declared last but invoked first, from the static block above.
   */
  public final native static void swig_module_init();

  /**
   * Native code calls this static method to dispatch its StartCallback to the Java object, passing
   * the state value through unchanged.
   */
  public static void SwigDirector_CGWHandler_StartCallback(CGWHandler obj, int state) {
    obj.StartCallback(state);
  }

  public static void SwigDirector_CGWHandler_StopCallback(CGWHandler obj) {
    obj.StopCallback();
  }

  /**
   * Native code calls this with a raw response address when an observed resource reports back to
   * the Java observer.
   */
  public static void SwigDirector_CGWObserver_ObserveCallback(CGWObserver obj, long response) {
    // A zero address becomes null; any other address is wrapped with the ownership flag false, the
    // same flag that in s_state keeps delete from freeing native memory the wrapper does not own.
    obj.ObserveCallback((response == 0) ? null : new GWRequestResponse(response, false));
  }

  public static void SwigDirector_CGWRequest_RequestCallback(CGWRequest obj, long response) {
    // Same zero-to-null mapping and non-owning wrap as ObserveCallback above, delivered to the
    // request object instead.
    obj.RequestCallback((response == 0) ? null : new GWRequestResponse(response, false));
  }

}
