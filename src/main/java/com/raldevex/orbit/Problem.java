/*
 * Carries an HTTP status code with a client-facing error message.
 */
package com.raldevex.orbit;

final class Problem extends RuntimeException{
  final int code;
  Problem(int code,String message){super(message);this.code=code;}
}
