/*
 * Cloud code of the local Parse server (stubs/parse-server).
 *
 * The app's cloud functions (Parse.Cloud.define / beforeSave / afterSave ...) are written here,
 * from what the app's callers (ParseCloud.callFunction and the classes it saves) expect of them.
 * A later issue fills them in; until then this file defines nothing.
 */
