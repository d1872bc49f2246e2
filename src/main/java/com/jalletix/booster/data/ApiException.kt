/*
 * Exception that carries a message and a code, which defaults to API_ERROR.
 */
package com.jalletix.booster.data

class ApiException(message: String, val code: String = "API_ERROR") : Exception(message)
