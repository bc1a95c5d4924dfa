/*
 * Defines another final checked exception that likewise carries no message or cause.
 */
package drarania.webapi.errors;

public final class ResponseException extends Exception {}
