/*
 * Publishes native state codes, error codes and configuration strings as interface fields. Each
 * field is read once through a jawGatewareJNI getter when the interface is first initialized.
 * Because the initializers are method calls, none of these fields is a compile-time constant:
 * their values are not inlined into other classes and cannot serve as switch case labels, so
 * compare them with if or equals. If any getter throws, the first access fails with
 * ExceptionInInitializerError.
 */
package com.melmelio.jawGateware;

public interface jawGatewareConstants {
  /**
   * State codes are ints, the same type as the awGWGetState result.
   */
  public final static int kCGWHandlerState_Created = jawGatewareJNI.kCGWHandlerState_Created_get();
  public final static int kCGWHandlerState_Ready = jawGatewareJNI.kCGWHandlerState_Ready_get();
  public final static int kCGWHandlerState_Starting = jawGatewareJNI.kCGWHandlerState_Starting_get();
  public final static int kCGWHandlerState_Running = jawGatewareJNI.kCGWHandlerState_Running_get();
  public final static int kCGWHandlerState_Stopping = jawGatewareJNI.kCGWHandlerState_Stopping_get();
  public final static int kCGWHandlerState_Stopped = jawGatewareJNI.kCGWHandlerState_Stopped_get();
  public final static int kCGWHandlerState_Terminated = jawGatewareJNI.kCGWHandlerState_Terminated_get();
  /**
   * Mode and config names are Strings, so compare them with equals rather than ==.
   */
  public final static String kGWGatewareMode_Locator = jawGatewareJNI.kGWGatewareMode_Locator_get();
  public final static String kGWGatewareMode_Bound = jawGatewareJNI.kGWGatewareMode_Bound_get();
  public final static String kGWGatewareMode_Remote = jawGatewareJNI.kGWGatewareMode_Remote_get();
  public final static String kGWGatewareMode_Cloud = jawGatewareJNI.kGWGatewareMode_Cloud_get();
  public final static String kGWGatewareConfig_Locator = jawGatewareJNI.kGWGatewareConfig_Locator_get();
  public final static String kGWGatewareConfig_Bound = jawGatewareJNI.kGWGatewareConfig_Bound_get();
  public final static String kGWGatewareConfig_BoundAndGateware = jawGatewareJNI.kGWGatewareConfig_BoundAndGateware_get();
  public final static String kGWGatewareConfig_RemoteLocalHost = jawGatewareJNI.kGWGatewareConfig_RemoteLocalHost_get();
  public final static String kGWGatewareConfig_Cloud = jawGatewareJNI.kGWGatewareConfig_Cloud_get();
  public final static String kGWGatewareConfig_Remote = jawGatewareJNI.kGWGatewareConfig_Remote_get();
  /**
   * Error codes are ints, the same type as the results of awGWStart, awGWStop, awGWDeinit and
   * awGWTimer.
   */
  public final static int kGWError_None = jawGatewareJNI.kGWError_None_get();
  public final static int kGWError_InvalidState = jawGatewareJNI.kGWError_InvalidState_get();
  public final static int kGWError_InvalidHandler = jawGatewareJNI.kGWError_InvalidHandler_get();
  public final static int kGWError_InvalidParameter = jawGatewareJNI.kGWError_InvalidParameter_get();
  /**
   * These Strings take their values only from the native getters; nothing on the Java side sets or
   * checks them.
   */
  public final static String kGWIni_Section_SSLData = jawGatewareJNI.kGWIni_Section_SSLData_get();
  public final static String kGWIni_Key_ClientCert = jawGatewareJNI.kGWIni_Key_ClientCert_get();
  public final static String kGWIni_Key_ClientKey = jawGatewareJNI.kGWIni_Key_ClientKey_get();
  public final static String kGWIni_Key_CA = jawGatewareJNI.kGWIni_Key_CA_get();
  public final static String kGWIni_Default_ClientCert = jawGatewareJNI.kGWIni_Default_ClientCert_get();
  public final static String kGWIni_Default_ClientKey = jawGatewareJNI.kGWIni_Default_ClientKey_get();
  public final static String kGWIni_Default_CACert = jawGatewareJNI.kGWIni_Default_CACert_get();
  public final static String kGWMessage_StateChange = jawGatewareJNI.kGWMessage_StateChange_get();
  /**
   * Property names are Strings, the same type as propName in awGWGetProperty and awGWSetProperty.
   */
  public final static String kGWProperty_SSLPassPhrase = jawGatewareJNI.kGWProperty_SSLPassPhrase_get();
  public final static String kGWProperty_ConfigData = jawGatewareJNI.kGWProperty_ConfigData_get();
  public final static String kGWProperty_CollectConfigData = jawGatewareJNI.kGWProperty_CollectConfigData_get();
  public final static String kGWProperty_RunningMode = jawGatewareJNI.kGWProperty_RunningMode_get();
  public final static String kGWProperty_RunningMode_Background = jawGatewareJNI.kGWProperty_RunningMode_Background_get();
  public final static String kGWProperty_RunningMode_Foreground = jawGatewareJNI.kGWProperty_RunningMode_Foreground_get();
}
