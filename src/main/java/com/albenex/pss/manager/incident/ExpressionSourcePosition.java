package com.albenex.pss.manager.incident;

/**
 * Where a part of an expression lies in the text it was parsed from: the whole source text and the
 * range of characters, with endPos exclusive.
 */
public class ExpressionSourcePosition
{
  public final String source;
  public final int startPos;
  public final int endPos;

  public ExpressionSourcePosition(String source, int startPos, int endPos)
  {
    this.source = source;
    this.startPos = startPos;
    this.endPos = endPos;
  }
}
