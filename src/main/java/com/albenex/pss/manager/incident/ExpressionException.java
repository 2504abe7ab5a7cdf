/*
 * Base checked exception for expression errors that carries source positions and can render the
 * source with a caret line under each marked character. toString and getAnnotatedSource both
 * delegate to buildPositionText, which takes the text from the first position only, so every
 * position is expected to refer to that same source.
 */
package com.albenex.pss.manager.incident;

import java.util.Arrays;
import java.util.List;

public abstract class ExpressionException extends Exception
{
  private static final long serialVersionUID = -6148845565372948971L;
  
  private transient List<ExpressionSourcePosition> positions;
  
  protected ExpressionException(String message, ExpressionSourcePosition... positions)
  {
    super(message);
    // With no positions passed this list is empty, which toString and getAnnotatedSource check
    // before rendering.
    this.positions = Arrays.asList(positions);
  }

  protected ExpressionException(String message, Throwable cause, ExpressionSourcePosition... positions)
  {
    super(message, cause);
    this.positions = Arrays.asList(positions);
  }

    
  public List<ExpressionSourcePosition> getPositions()
  {
    return positions;
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(super.toString());
    if (!positions.isEmpty())
    {
      sb.append('\n');
      buildPositionText(sb);
    }
    return sb.toString();
  }

  public String getAnnotatedSource()
  {
    StringBuilder sb = new StringBuilder();
    if (!positions.isEmpty())
    {
      buildPositionText(sb);
    }
    return sb.toString();
  }

  /**
   * Precondition: positions must not be empty. Lines split on \n, \r or \r\n, and a caret line
   * follows any line holding a marked index, its terminator included. Example: source "a+b\nc"
   * with a position 2..3 yields "a+b", "  ^", "c".
   */
  public void buildPositionText(StringBuilder sb)
  {
    String expression =  positions.get(0).source;
    int len = expression.length();
    int pos = 0;
    while (pos < len)
    {
      int lineStart = pos;
      int lineEnd = len;
      while (pos < len)
      {
        char c = expression.charAt(pos);
        if ((c == '\n') || (c == '\r'))
        {
          lineEnd = pos;
          pos++;
          if (pos < len)
          {
            if ((c == '\r') && (expression.charAt(pos) == '\n'))
            {
              pos++;
            }
          }
          break;
        }
        sb.append(c);
        pos++;
      }

      // does this contain anything of interest?
      boolean drawArrowLine = false;
      for (int i = lineStart; i <= lineEnd; i++)
      {
        if (matchesPosition(i))
        {
          drawArrowLine = true;
          break;
        }
      }
      if (drawArrowLine)
      {
        sb.append('\n');
        for (int i = lineStart; i < lineEnd; i++)
        {
          if (matchesPosition(i))
          {
            sb.append('^');
          }
          else
          {
            sb.append(' ');
          }
        }
        // A position sitting on the line break, or at the end of the text, gets a caret one column
        // past the last character.
        if (matchesPosition(lineEnd))
        {
          sb.append('^');
        }
      }

      if (pos < len)
      {
        sb.append('\n');
      }
    }
  }

  private boolean matchesPosition(int pos)
  {
    for (ExpressionSourcePosition p : positions)
    {
      // Ranges are half-open: startPos is marked and endPos is not.
      if ((pos >= p.startPos) && (pos < p.endPos))
      {
        return true;
      }
    }
    return false;
  }

}
