/*
 * Error raised by Api for non-success replies, carrying the message shown.
 */
package uk.draranex.app.data

class ApiException(message: String) : Exception(message)
