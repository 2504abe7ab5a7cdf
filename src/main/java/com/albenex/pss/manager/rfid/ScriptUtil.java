/*
 * Runs a user-supplied Lua snippet on one input string in a fresh Lua 5.2 VM, which is given only
 * a small environment table and is bounded by memory and time limits. The snippet's scalar return
 * value comes back as a string. executeScriptProcess installs an instruction-count hook, builds
 * the environment from a few globals and the helper functions, applies the string.rep override,
 * wraps the script as a function of data, and converts its first result. checkScript runs a script
 * with a 5000 ms limit and compares the result with an expected value. mungeScript Base64-encodes
 * scripts before they are logged.
 */
package com.albenex.pss.manager.rfid;

import com.albenex.pss.util.Log;

import java.time.Instant;
import java.util.Base64;

import party.iroiro.luajava.Lua;
import party.iroiro.luajava.LuaException;
import party.iroiro.luajava.lua52.Lua52;
import party.iroiro.luajava.lua52.Lua52Natives;
import party.iroiro.luajava.value.LuaValue;

public class ScriptUtil
{
  private static final Log LOG = Log.makeLog();

  /**
   * Limits are checked only once per 100 VM instructions, so a script can run up to that many
   * instructions past a limit before it is stopped.
   */
  private static final int INSTRUCTIONS_PER_HOOK = 100;
  /**
   * Compared in kilobytes with the VM's GC count, and multiplied by 1024 (131072 bytes) as the
   * string.rep size cap.
   */
  private static final long SCRIPT_MAX_MEMORY_KB = 128;

  private record LibraryFunction( String name, String code ) {}

  /**
   * Each chunk returns a function that is bound into the script environment under its name.
   * byteOrderReverse walks two characters at a time from the end, so "A1B2C3" becomes "C3B2A1".
   * hexToDecimalString gives nil for odd-length input and turns "0A" into "10".
   */
  private static final LibraryFunction[] LIBRARY_FUNCTIONS = {
    new LibraryFunction("isHex", """
      return function(str)
          return str:match("^[0-9A-Fa-f]+\u0024") ~= nil
      end
      """),
    new LibraryFunction("byteOrderReverse", """
      return function(str)
          local reversed = ""
          for i = #str, 1, -2 do
              reversed = reversed .. str:sub(i-1, i)
          end
          return reversed
      end
      """),
    new LibraryFunction("hexToDecimalString", """
      return function(hex)
          if ( #hex % 2 ~= 0 ) then
              return nil
          end
          return tostring(tonumber(hex, 16))
      end
      """),
    new LibraryFunction("startsWith", """
      return function(str, start)
          return str:sub(1, #start) == start
      end
      """),
  };

  /**
   * The hook runs only between VM instructions, so one string.rep call could build a very large
   * string unchecked. Counts above 1024, or results larger than the memory cap, raise a Lua error
   * instead.
   */
  private static final String FUNCTION_OVERRIDES = """
    do
      local _orig_rep = string.rep
      local _len = string.len
      function string.rep(s, n, sep)
        if n > 1024 then error('String repetition too large') end
        if n >= 1 and _len(s) * n + (sep and _len(sep) or 0) * (n - 1) > %d then
          error('String repetition too large')
        end
        return _orig_rep(s, n, sep)
      end
    end
    """.formatted( SCRIPT_MAX_MEMORY_KB * 1024 );

  /**
   * Exactly one outcome is filled for a failed run (error only); a result mismatch carries both
   * result and error.
   */
  public static class RfidScriptCheckResultAdto {
    public String result;
    public String error;

    public RfidScriptCheckResultAdto() {
    }

    public RfidScriptCheckResultAdto(String result, String error) {
      this.result = result;
      this.error = error;
    }
  }

  /**
   * A null expected skips the comparison; any exception returns a null result with the exception
   * message as the error.
   */
  public static RfidScriptCheckResultAdto checkScript( String script, String initial, String expected )
  {
    String error = null;
    String result = null;

    try {
      result = executeScriptProcess( script, initial, 5000 );
      if ( expected != null && !expected.equals( result ) ) {
        error = String.format( "Expected '%s' but got '%s'", expected, result );
      }
    }
    catch ( Exception e ) {
      return new RfidScriptCheckResultAdto( null, e.getMessage() );
    }

    return new RfidScriptCheckResultAdto( result, error );
  }

  static LuaValue loadScript( Lua L, String chunk, String chunkName, LuaValue env ) throws LuaException
  {
    LuaValue load = L.get( "load" );

    // Mode "t" accepts only source text, not precompiled chunks, and env becomes the chunk's _ENV,
    // so only env's entries are visible as globals.
    LuaValue[] ret = load.call( chunk, chunkName, "t", env );

    // load returns nil plus a message on a compile error, so a second value means failure and is
    // rethrown as a RUNTIME LuaException.
    if ( ret.length > 1 )
    {
      throw new LuaException( LuaException.LuaError.RUNTIME, ret[1].toString() );
    }

    return ret[0];
  }

  public static String executeScriptProcess( String script, String data, long maxRunTimeMs ) throws LuaException
    {
      final Instant start = Instant.now();

      try
      {
        // try-with-resources closes the VM after every call, so no state carries over between
        // scripts.
        try( Lua L = new Lua52() )
        {
          L.openLibrary( "string" );
          L.openLibrary( "bit32" );
          L.openLibrary( "debug" );

          // Check for excessive memory or time usage
          L.register( "hook", ( state, args ) ->
          {
            // In the Lua 5.2 C API, 3 is LUA_GCCOUNT, which reports total VM memory in kilobytes,
            // including the opened libraries.
            int memUsed = ((Lua52Natives)L.getLuaNatives()).lua_gc(
              L.getMainState().getPointer(), 3, 0 );
            if ( memUsed >= SCRIPT_MAX_MEMORY_KB )
            {
              LOG.warn( "Script memory usage exceeded: %s KB script: %s",
                memUsed, mungeScript( script ) );
              // Raises a Lua error inside the running script, which surfaces from func.call as a
              // LuaException.
              state.error( "Script memory usage exceeded" );
              return new LuaValue[ 0 ];
            }

            final Instant now = Instant.now();
            if ( now.isAfter( start.plusMillis( maxRunTimeMs ) ) )
            {
              state.error( "Script execution time limit exceeded" );
              return new LuaValue[ 0 ];
            }

            return new LuaValue[ 0 ];
          } );

          // An empty event mask with a count makes the hook fire only on every 100th instruction.
          L.run( String.format( "debug.sethook( hook, \"\", %s )", INSTRUCTIONS_PER_HOOK ) );

          // The new table is popped as env; anything not copied into it, including load and debug,
          // cannot be reached by the script.
          L.newTable();
          LuaValue env = L.get();
          env.set( "string", L.get( "string" ) );
          env.set( "bit32", L.get( "bit32" ) );
          env.set( "error", L.get( "error" ) );
          env.set( "tostring", L.get( "tostring" ) );
          env.set( "tonumber", L.get( "tonumber" ) );

          // add library functions
          for ( LibraryFunction lib : LIBRARY_FUNCTIONS ) {
            LuaValue func = L.eval( lib.code )[0];
            env.set( lib.name(), func );
          }

          // override functions
          loadScript( L, FUNCTION_OVERRIDES, "safe_script", env ).call();

          // The script becomes the body of a function whose only parameter is data, so it must use
          // return, for example "return string.upper(data)".
          final String function = "return function( data )\n" + script + "\nend";

          LuaValue wrapped = loadScript( L, function, "script", env );

          // Calling the loaded chunk returns the inner function; only calling that with data runs
          // the script.
          LuaValue func = wrapped.call()[0];

          LuaValue[] res = func.call( data );

          // Only the first returned value is used; any extra values are ignored.
          if ( res.length > 0 )
          {
            LuaValue value = res[0];
            if ( value == null )
            {
              return null;
            }
            return switch ( value.type() )
            {
              case NIL, NONE -> null;
              // Numbers and booleans are turned into text, so returning 10 gives "10".
              case STRING, NUMBER, BOOLEAN -> value.toString();
              case TABLE -> throw new LuaException( LuaException.LuaError.RUNTIME,
                "Returning tables is not supported" );
              default -> throw new LuaException( LuaException.LuaError.RUNTIME,
                "Unsupported return type: " + value.type() );
            };
          }
          else
          {
            // A script that finishes without a return statement yields no values and ends up here.
            throw new LuaException( LuaException.LuaError.RUNTIME, "No result returned" );
          }
        }
      }
      catch ( LuaException e )
      {
        // Lua errors, including the limit errors from the hook, are logged with the encoded script
        // and rethrown unchanged.
        LOG.warn( "Lua error: %s\n script: %s", e.getMessage(), mungeScript( script ) );
        throw e;
      }
      catch ( Throwable e )
      {
        // Any other Throwable, Errors included, is logged and replaced by a generic UNKNOWN
        // LuaException, so callers never see its message.
        LOG.error( "Lua script generated Java error: %s\n script: %s",
          e.getMessage() != null ? e.getMessage() : e.toString(), mungeScript( script ) );
        throw new LuaException( LuaException.LuaError.UNKNOWN, "Failed. See logs." );
      }
    }

    /*
     * Return script formatted: trim, then base64 encoded, then wrapped in <<>> markers
     * when in error scenarios.
     */
    public static String mungeScript( String script )
    {
      // Null and empty input are returned as they are, without markers.
      if ( script == null || script.isEmpty() )
      {
        return script;
      }

      script = script.trim();
      // getBytes uses the platform default charset; "ab" becomes "<<YWI=>>".
      script = Base64.getEncoder().encodeToString(script.getBytes());
      return "<<" + script + ">>";
    }
  };
