package com.alnolix.reqresp

/**
 * The response body that a service sends back: the outcome of the call and, when it failed, the
 * error details. This is the maker's own class, which no registry serves; it is written here with
 * only what ErrorResponseBuilder uses.
 */
class BaseResponse(
  val responseStatus: ResponseStatus?,
  val clientId: String?,
  val transactionId: String?,
  val errorMessage: String?,
  val errorRootCause: String?,
) {

  /**
   * The outcome of a call.
   */
  enum class ResponseStatus {
    /**
     * The only outcome listed; every error body that ErrorResponseBuilder builds carries it.
     */
    FAILED
  }

  /**
   * Builds a [BaseResponse] one value at a time; each `with` call returns the builder.
   */
  class BaseResponseBuilder {
    /**
     * Every value starts null, so calling build() before any with call gives a response whose
     * fields are all null. A later with call replaces the value set earlier.
     */
    private var responseStatus: ResponseStatus? = null
    private var clientId: String? = null
    private var transactionId: String? = null
    private var errorMessage: String? = null
    private var errorRootCause: String? = null

    /** Sets the outcome of the call. */
    fun withResponseStatus(responseStatus: ResponseStatus?) = apply { this.responseStatus = responseStatus }

    /** Sets the id of the calling client. */
    fun withClientId(clientId: String?) = apply { this.clientId = clientId }

    /** Sets the id of the transaction. */
    fun withTransactionId(transactionId: String?) = apply { this.transactionId = transactionId }

    /** Sets the error message. */
    fun withErrorMessage(errorMessage: String?) = apply { this.errorMessage = errorMessage }

    /** Sets the text of the error's root cause. */
    fun withErrorRootCause(errorRootCause: String?) = apply { this.errorRootCause = errorRootCause }

    /** Returns a [BaseResponse] that holds the values set so far. */
    fun build() = BaseResponse(responseStatus, clientId, transactionId, errorMessage, errorRootCause)
  }
}
