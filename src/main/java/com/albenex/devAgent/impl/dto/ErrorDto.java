package com.albenex.devAgent.impl.dto;

import java.util.Arrays;
import java.util.Objects;

/**
 * An error an agent reports for a device: a code, a message key and the message arguments.
 */
public class ErrorDto {
   /** The error codes. */
   public enum Code {
      MUTUAL_AUTH_FAILED
   }

   public Code errorCode;
   public String errorKey;
   public String[] args;

   public ErrorDto(Code errorCode, String errorKey, String... args) {
      this.errorCode = errorCode;
      this.errorKey = errorKey;
      this.args = args;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof ErrorDto))
         return false;
      ErrorDto that = (ErrorDto) o;
      return errorCode == that.errorCode && Objects.equals(errorKey, that.errorKey) && Arrays.equals(args, that.args);
   }

   @Override
   public int hashCode() {
      return Objects.hash(errorCode, errorKey) * 31 + Arrays.hashCode(args);
   }
}
