package com.alnolix.ms.framework.errorhandler

import com.alnolix.reqresp.BaseResponse
import jakarta.servlet.http.HttpServletResponse
import jakarta.validation.ValidationException
import java.io.FileNotFoundException
import java.sql.SQLException
import mu.KotlinLogging
import org.springframework.beans.ConversionNotSupportedException
import org.springframework.beans.TypeMismatchException
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.http.converter.HttpMessageNotReadableException
import org.springframework.http.converter.HttpMessageNotWritableException
import org.springframework.validation.BindException
import org.springframework.web.HttpMediaTypeNotAcceptableException
import org.springframework.web.HttpMediaTypeNotSupportedException
import org.springframework.web.HttpRequestMethodNotSupportedException
import org.springframework.web.bind.MethodArgumentNotValidException
import org.springframework.web.bind.MissingPathVariableException
import org.springframework.web.bind.MissingServletRequestParameterException
import org.springframework.web.bind.ServletRequestBindingException
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestControllerAdvice
import org.springframework.web.client.HttpServerErrorException
import org.springframework.web.client.ResourceAccessException
import org.springframework.web.client.RestClientResponseException
import org.springframework.web.context.request.async.AsyncRequestTimeoutException
import org.springframework.web.multipart.support.MissingServletRequestPartException
import org.springframework.web.servlet.NoHandlerFoundException

private val log = KotlinLogging.logger {}

/**
 * Spring picks the handler whose listed exception type is closest to the thrown one in the class
 * hierarchy. The catch-all 500 handler therefore only receives exceptions that no narrower handler
 * lists.
 */
@RestControllerAdvice
class GlobalExceptionHandler {

  /**
   * Handles HTTP 400 Bad Request validation errors. This exception is thrown when the client
   * sends an invalid request that fails validation checks.
   *
   * @param ex the validation exception containing constraint violation information
   * @return ResponseEntity with detailed error response and HTTP 400 status
   */
  @ExceptionHandler(
      BindException::class,
      HttpMessageNotReadableException::class,
      MethodArgumentNotValidException::class,
      MissingServletRequestPartException::class,
      MissingServletRequestParameterException::class,
      ServletRequestBindingException::class,
      TypeMismatchException::class,
      ValidationException::class,
  )
  /**
   * The status given to ResponseEntity repeats this annotation's code. When one of them changes,
   * change the other too.
   */
  @ResponseStatus(code = HttpStatus.BAD_REQUEST)
  fun handleBadRequest(ex: Exception): ResponseEntity<BaseResponse> {
    log.trace("handleBadRequest exception [{}]", ex::class.qualifiedName)
    return ResponseEntity(ErrorResponseBuilder().build(ex), HttpStatus.BAD_REQUEST)
  }

  /**
   * Handles HTTP 404 Not Found errors. This exception is thrown by Spring Web when DispatcherServlet
   * does not find a handler for the requested URL.
   *
   * <p>This exception is raised by the DispatcherServlet when no handler mapping
   * can be found for the incoming request.
   *
   * @param ex the no handler found exception
   * @return ResponseEntity with error response indicating the resource was not found and HTTP 404 status
   * @see NoHandlerFoundException
   */
  @ExceptionHandler(NoHandlerFoundException::class)
  @ResponseStatus(code = HttpStatus.NOT_FOUND)
  fun handleNotFound(ex: Exception): ResponseEntity<BaseResponse> {
    log.trace("handleNotFound exception [{}]", ex::class.qualifiedName)
    return ResponseEntity(ErrorResponseBuilder().build(ex), HttpStatus.NOT_FOUND)
  }

  /**
   * Handles HTTP 405 Method Not Allowed errors. This exception occurs when a client sends a request
   * with an HTTP method (e.g., POST, PUT) that is not supported for the requested resource.
   *
   * @param ex the method not supported exception
   * @param httpResponse the HTTP servlet response
   * @return ResponseEntity with error response indicating the method is not allowed and HTTP 405 status
   * @see HttpRequestMethodNotSupportedException
   */
  @ExceptionHandler(HttpRequestMethodNotSupportedException::class)
  @ResponseStatus(code = HttpStatus.METHOD_NOT_ALLOWED)
  fun handleMethodNotAllowed(ex: Exception, httpResponse: HttpServletResponse): ResponseEntity<BaseResponse> {
    val supportedMethods = (ex as HttpRequestMethodNotSupportedException).supportedMethods
    httpResponse.setHeader(HttpHeaders.ALLOW, supportedMethods?.joinToString(", "))
    log.trace("handleMethodNotAllowed exception [{}]", ex::class.qualifiedName)
    return ResponseEntity(ErrorResponseBuilder().build(ex), HttpStatus.METHOD_NOT_ALLOWED)
  }

  /**
   * Handles HTTP 406 Not Acceptable errors. This exception is thrown when the server cannot produce
   * a response matching the media types specified in the request's Accept header.
   *
   * @param ex the media type not acceptable exception
   * @return ResponseEntity with HTTP 406 status (no body)
   * @see HttpMediaTypeNotAcceptableException
   */
  @ExceptionHandler(HttpMediaTypeNotAcceptableException::class)
  @ResponseStatus(code = HttpStatus.NOT_ACCEPTABLE)
  fun handleNotAcceptable(ex: Exception): ResponseEntity<Unit> {
    log.trace("handleNotAcceptable exception [{}]", ex::class.qualifiedName)
    // No body is sent because the Accept header matched no media type the server can produce, so a
    // BaseResponse body could not be written in an acceptable format either.
    return ResponseEntity(HttpStatus.NOT_ACCEPTABLE)
  }

  /**
   * Handles HTTP 415 Unsupported Media Type errors. This exception is thrown when the client
   * sends a request with a Content-Type that the server cannot process.
   *
   * @param ex the media type not supported exception
   * @return ResponseEntity with error response and HTTP 415 status
   * @see HttpMediaTypeNotSupportedException
   */
  @ExceptionHandler(HttpMediaTypeNotSupportedException::class)
  @ResponseStatus(code = HttpStatus.UNSUPPORTED_MEDIA_TYPE)
  fun handleUnsupportedMediaType(ex: Exception): ResponseEntity<BaseResponse> {
    log.trace("handleUnsupportedMediaType exception [{}]", ex::class.qualifiedName)
    return ResponseEntity(ErrorResponseBuilder().build(ex), HttpStatus.UNSUPPORTED_MEDIA_TYPE)
  }

  /**
   * Handles HTTP 503 Service Unavailable errors related to resource access or async timeout
   * exceptions. This response includes a Retry-After header indicating when the client
   * should retry the request.
   *
   * @param ex the exception (either ResourceAccessException or AsyncRequestTimeoutException)
   * @param httpResponse the HTTP servlet response to set retry information
   * @return ResponseEntity with HTTP 503 status and Retry-After header
   */
  @ExceptionHandler(
      AsyncRequestTimeoutException::class,
      ResourceAccessException::class)
  @ResponseStatus(code = HttpStatus.SERVICE_UNAVAILABLE)
  fun handleServiceUnavailable(ex: Exception, httpResponse: HttpServletResponse): ResponseEntity<BaseResponse> {
    // Retry-After is given in delta-seconds, so "120" asks the client to wait two minutes before
    // retrying.
    httpResponse.setHeader(HttpHeaders.RETRY_AFTER, Constants.RETRY_AFTER_SECS)
    log.trace("handleServiceUnavailable exception [{}]", ex::class.qualifiedName)
    return ResponseEntity(ErrorResponseBuilder().build(ex), HttpStatus.SERVICE_UNAVAILABLE)
  }

  /**
   * Handles errors from RestClientResponseException instances. Extracts the HTTP status code from
   * the exception and returns it to the client.
   *
   * @param ex the REST client response exception
   * @return ResponseEntity with the HTTP status code from the exception
   */
  @ExceptionHandler(RestClientResponseException::class)
  fun handleDynamicServerError(ex: Exception): ResponseEntity<BaseResponse> {
    log.trace("handleDynamicServerError exception [{}]", ex::class.qualifiedName)
    // The cast holds because only RestClientResponseException and its subclasses are routed here.
    // The downstream call's status is passed on, so a downstream 404 reaches the client as 404.
    // HttpServerErrorException is a subclass, but because it is listed by exact type in the 500
    // handler, it ends there instead.
    return ResponseEntity(ErrorResponseBuilder().build(ex), (ex as RestClientResponseException).statusCode)
  }

  /**
   * Handles HTTP 500 Internal Server Error for various technical exceptions that don't match
   * more specific handlers. This catches system errors, database issues, and configuration problems.
   *
   * @param ex the exception that caused the server error
   * @return ResponseEntity with error response and HTTP 500 status
   */
  @ExceptionHandler(
      ConversionNotSupportedException::class,
      FileNotFoundException::class,
      HttpMessageNotWritableException::class,
      HttpServerErrorException::class,
      MissingPathVariableException::class,
      NoSuchElementException::class,
      SQLException::class,
      IllegalArgumentException::class,
      NullPointerException::class,
      RuntimeException::class,
      Exception::class)
  /**
   * Listing Exception makes this the fallback for every exception not matched more closely
   * elsewhere. Subclasses listed by exact type here, such as HttpServerErrorException and
   * MissingPathVariableException, win over their broader parents in the other handlers.
   */
  @ResponseStatus(code = HttpStatus.INTERNAL_SERVER_ERROR)
  fun handleInternalServerError(ex: Exception): ResponseEntity<BaseResponse> {
    log.trace("handleInternalServerError exception [{}]", ex::class.qualifiedName)
    return ResponseEntity(
        ErrorResponseBuilder().build(ex), HttpStatus.INTERNAL_SERVER_ERROR)
  }


  /**
   * Constants used by [GlobalExceptionHandler].
   */
  object Constants {
    /**
     * The value is kept as a String because HttpServletResponse.setHeader takes a String value.
     */
    const val RETRY_AFTER_SECS = "120"
  }
}
