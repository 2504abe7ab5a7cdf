/*
 * Unchecked exception that carries only a message and no underlying cause.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.error;

public class CsvParseException extends RuntimeException {

  private static final long serialVersionUID = -3097667346233814111L;

  public CsvParseException(String message) {
    super(message);
  }
}
