/*
 * Declares a final checked exception with no fields, message or cause.
 */
package drarania.webapi.errors;

public final class RequestException extends Exception {}
