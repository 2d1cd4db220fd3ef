/*
 * Calls GlobalExceptionHandler directly, without a server. One test checks the 405 Allow header
 * that the handler writes to a mock servlet response. The other asks Spring's resolver which
 * handler method each exception type reaches.
 */
package com.alnolix.ms.framework.errorhandler

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.core.MethodParameter
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.mock.web.MockHttpServletResponse
import org.springframework.web.HttpRequestMethodNotSupportedException
import org.springframework.web.bind.MissingPathVariableException
import org.springframework.web.bind.MissingRequestHeaderException
import org.springframework.web.bind.MissingServletRequestParameterException
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.HttpServerErrorException
import org.springframework.web.method.annotation.ExceptionHandlerMethodResolver

/**
 * Tests the rules of [GlobalExceptionHandler] that the example application does not reach.
 */
class GlobalExceptionHandlerTest {

  @Test
  fun `405 Allow header lists the methods the mapping supports`() {
    // The handler writes the Allow header to this response, where the test reads it back; the
    // supported methods GET and HEAD are expected joined as "GET, HEAD".
    val httpResponse = MockHttpServletResponse()
    val response = GlobalExceptionHandler().handleMethodNotAllowed(
        HttpRequestMethodNotSupportedException("POST", listOf("GET", "HEAD")), httpResponse)
    assertEquals(405, response.statusCode.value())
    assertEquals("GET, HEAD", httpResponse.getHeader(HttpHeaders.ALLOW))
  }

  @Test
  fun `each exception goes to the handler whose listed type is closest`() {
    // Collects the class's exception handler methods; for each exception, resolveMethod picks the
    // method whose handled type is nearest in its class hierarchy.
    val resolver = ExceptionHandlerMethodResolver(GlobalExceptionHandler::class.java)
    // Any real method parameter will do, since the header and path variable exceptions only need
    // one in order to be built.
    val parameter = MethodParameter(String::class.java.getMethod("charAt", Int::class.java), 0)
    // A null from resolveMethod also fails the check, and the exception's class name labels any
    // failure.
    mapOf(
        MissingRequestHeaderException("X-Client", parameter) to "handleBadRequest",
        MissingServletRequestParameterException("id", "String") to "handleBadRequest",
        MissingPathVariableException("id", parameter) to "handleInternalServerError",
        HttpServerErrorException(HttpStatus.BAD_GATEWAY) to "handleInternalServerError",
        HttpClientErrorException(HttpStatus.NOT_FOUND) to "handleDynamicServerError",
        IllegalStateException() to "handleInternalServerError",
    ).forEach { (ex, handler) -> assertEquals(handler, resolver.resolveMethod(ex)?.name, ex::class.simpleName) }
  }
}
