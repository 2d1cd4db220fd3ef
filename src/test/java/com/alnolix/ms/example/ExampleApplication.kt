package com.alnolix.ms.example

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.client.RestTemplate

/**
 * The example web service: its component scan covers `com.alnolix.ms`, so it registers
 * GlobalExceptionHandler the way a service does. Start it with `mvn -B spring-boot:test-run`.
 */
@SpringBootApplication(scanBasePackages = ["com.alnolix.ms"])
open class ExampleApplication

/**
 * Relays a GET to the URL that the JSON body names, so that downstream errors come from real calls.
 */
@RestController
class RelayController {

  /**
   * GETs `url` of the body, e.g. `{"url": "http://localhost:8080/x"}`, and returns what it answers.
   */
  @PostMapping("/relay", consumes = [MediaType.APPLICATION_JSON_VALUE], produces = [MediaType.APPLICATION_JSON_VALUE])
  fun relay(@RequestBody body: Map<String, String>): String? =
    RestTemplate().getForObject(body.getValue("url"), String::class.java)
}

/**
 * Starts the example.
 */
fun main(args: Array<String>) {
  // Spreads args so Spring Boot applies command-line options such as --server.port. SpringBootTest
  // does not call main; it starts the context itself on a random port.
  runApplication<ExampleApplication>(*args)
}
