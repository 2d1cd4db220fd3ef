/*
 * Builds error bodies straight from exceptions, with and without ids in the MDC, and checks each
 * field of the result.
 */
package com.alnolix.ms.framework.errorhandler

import com.alnolix.reqresp.BaseResponse.ResponseStatus
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.slf4j.MDC

/**
 * Tests the error body that [ErrorResponseBuilder] builds.
 */
class ErrorResponseBuilderTest {

  /**
   * Clears the MDC after each test so ids set by one test cannot reach the next, where the second
   * test expects them to be null.
   */
  @AfterEach
  fun clearMdc() = MDC.clear()

  @Test
  fun `body holds FAILED, the MDC ids, the message and the root cause`() {
    MDC.put("clientId", "client-1")
    MDC.put("transactionId", "tx-1")
    val response = ErrorResponseBuilder().build(RuntimeException("outer", IllegalStateException("inner")))
    assertEquals(ResponseStatus.FAILED, response.responseStatus)
    assertEquals("client-1", response.clientId)
    assertEquals("tx-1", response.transactionId)
    assertEquals("outer", response.errorMessage)
    // The root cause is the innermost exception, expected as its simple class name, a colon and
    // its message.
    assertEquals("IllegalStateException: inner", response.errorRootCause)
  }

  @Test
  fun `ids and message are null when neither MDC nor exception holds them`() {
    val response = ErrorResponseBuilder().build(RuntimeException())
    assertNull(response.clientId)
    assertNull(response.transactionId)
    assertNull(response.errorMessage)
  }
}
