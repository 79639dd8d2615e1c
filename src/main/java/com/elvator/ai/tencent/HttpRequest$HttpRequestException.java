/*
 * Unchecked exception that exposes its cause as IOException through a cast.
 */
package com.elvator.ai.tencent;

import java.io.IOException;

public class HttpRequest$HttpRequestException extends RuntimeException {
   @Override
   public IOException getCause() {
	  return (IOException) super.getCause();
   }
}
