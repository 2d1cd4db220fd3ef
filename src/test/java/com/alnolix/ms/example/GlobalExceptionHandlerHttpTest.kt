/*
 * Starts the example application on a random port and drives it over real HTTP, checking the
 * status code, headers and JSON error body that come back for each kind of failure. Most cases
 * POST through relay and check the body with assertFailed; the 406 case checks only the status,
 * because no body is expected there.
 */
package com.alnolix.ms.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity

/**
 * Sends the example application one real HTTP request per handler of GlobalExceptionHandler.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GlobalExceptionHandlerHttpTest(
  @Autowired private val rest: TestRestTemplate,
  @LocalServerPort private val port: Int,
) {

  /**
   * POSTs body to /relay with the given Content-Type and Accept, both JSON unless a test overrides
   * one, and reads any answer as a map.
   */
  private fun relay(body: String, type: MediaType = MediaType.APPLICATION_JSON, accept: MediaType = MediaType.APPLICATION_JSON) =
    rest.exchange("/relay", HttpMethod.POST, HttpEntity(body, HttpHeaders().apply { contentType = type; setAccept(listOf(accept)) }), Map::class.java)

  /**
   * Checks the status, that responseStatus is FAILED and that errorMessage contains message; the
   * whole body is printed when the last check fails, and a missing body fails at the !! instead.
   */
  private fun assertFailed(response: ResponseEntity<Map<*, *>>, status: Int, message: String) {
    assertEquals(status, response.statusCode.value())
    assertEquals("FAILED", response.body!!["responseStatus"])
    assertTrue((response.body!!["errorMessage"] as String).contains(message), response.body.toString())
  }

  @Test
  fun `malformed JSON is 400`() = assertFailed(relay("{\"url\":"), 400, "JSON parse error")

  @Test
  fun `unknown URL is 404`() = assertFailed(rest.getForEntity("/nope", Map::class.java), 404, "No endpoint GET /nope")

  @Test
  fun `unsupported method is 405 with Allow`() {
    val response = rest.getForEntity("/relay", Map::class.java)
    assertFailed(response, 405, "Request method 'GET' is not supported")
    assertEquals("POST", response.headers.getFirst(HttpHeaders.ALLOW))
  }

  @Test
  fun `unacceptable Accept is 406 with no body`() {
    val response = relay("{}", accept = MediaType.parseMediaType("text/csv"))
    assertEquals(406, response.statusCode.value())
    assertNull(response.body)
  }

  @Test
  fun `unsupported Content-Type is 415`() =
    assertFailed(relay("hi", type = MediaType.TEXT_PLAIN), 415, "Content-Type 'text/plain")

  @Test
  fun `refused downstream connection is 503 with Retry-After`() {
    // The test relies on nothing listening on port 1, so the relayed GET is refused.
    val response = relay("{\"url\": \"http://localhost:1/\"}")
    assertFailed(response, 503, "Connection refused")
    assertEquals("120", response.headers.getFirst(HttpHeaders.RETRY_AFTER))
  }

  /**
   * Relays to this same server's /nope, so the 404 comes back from a real downstream call.
   */
  @Test
  fun `downstream 404 is passed on`() =
    assertFailed(relay("{\"url\": \"http://localhost:$port/nope\"}"), 404, "404  on GET request")

  /**
   * An empty object has no url key, so getValue throws, and its message is expected in the body.
   */
  @Test
  fun `any other exception is 500`() = assertFailed(relay("{}"), 500, "Key url is missing")
}
