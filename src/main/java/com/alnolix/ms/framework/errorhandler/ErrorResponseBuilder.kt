package com.alnolix.ms.framework.errorhandler

import com.alnolix.reqresp.BaseResponse
import com.alnolix.reqresp.BaseResponse.BaseResponseBuilder
import com.alnolix.reqresp.BaseResponse.ResponseStatus
import mu.KotlinLogging
import org.apache.commons.lang3.exception.ExceptionUtils
import org.slf4j.MDC

private val log = KotlinLogging.logger {}

/**
 * Builds [Exception]-based [BaseResponse] objects.
 *
 * @see BaseResponse
 */
class ErrorResponseBuilder {
  /**
   * Build a [BaseResponse] based on an exception.
   *
   * @param exception the [Exception] being handled
   * @return a fresh [BaseResponse] object whose fields have been filled out according to the
   *   exception details and the MDC client and transaction id attributes.
   */
  fun build(exception: Exception): BaseResponse {
    log.debug("logging [{}] message about $exception", exception.message)

    // MDC values are per thread and come back null when no filter set them, so clientId and
    // transactionId may be null. The error message may also be null, while the root-cause text
    // describes the innermost cause in the chain.
    return BaseResponseBuilder()
        .withResponseStatus(ResponseStatus.FAILED)
        .withClientId(MDC.get("clientId"))
        .withTransactionId(MDC.get("transactionId"))
        .withErrorMessage(exception.message)
        .withErrorRootCause(ExceptionUtils.getRootCauseMessage(exception))
        .build()
  }
}
