package com.alnolix.ms.framework.errorhandler

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.http.HttpHeaders
import org.springframework.mock.web.MockHttpServletResponse
import org.springframework.web.HttpRequestMethodNotSupportedException

/**
 * Tests the rules of [GlobalExceptionHandler] that the example application does not reach.
 */
class GlobalExceptionHandlerTest {

  @Test
  fun `405 Allow header lists the methods the mapping supports`() {
    val httpResponse = MockHttpServletResponse()
    val response = GlobalExceptionHandler().handleMethodNotAllowed(
        HttpRequestMethodNotSupportedException("POST", listOf("GET", "HEAD")), httpResponse)
    assertEquals(405, response.statusCode.value())
    assertEquals("GET, HEAD", httpResponse.getHeader(HttpHeaders.ALLOW))
  }
}
