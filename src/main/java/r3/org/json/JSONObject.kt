/*
 * The project's name for org.json's JSONObject, which does the work.
 */
package r3.org.json

typealias JSONObject = org.json.JSONObject
