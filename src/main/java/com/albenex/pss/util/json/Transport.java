/*
 * Turns objects into JSON text and back with Gson, choosing between two statically built Gson
 * setups by a version hint. A hint of 1 or less uses the setup whose Date adapter is built for
 * TRANSPORT_V1, and any higher hint uses the TRANSPORT_V2 one. Each setup holds a compact instance
 * and a pretty-printing one, and the pack overloads all funnel into the Writer-based pack. Any
 * failure inside Gson is wrapped in a TransportException, which logs itself when created.
 */
package com.albenex.pss.util.json;

import com.albenex.pss.javaagent.ClockSync;
import com.albenex.pss.manager.metadata.TypeAdapterUtil;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Date;

//@formatter:off
public class Transport {

  /**
   * Shared by the TransportException factories, which log every failure at the point the exception
   * is built.
   */
  private static final Log LOG = Log.makeLog();

  public static final int TRANSPORT_V1 = 1;
  public static final int TRANSPORT_V2 = 2;
  public static final int TRANSPORT_V3 = 3;
  public static final int TRANSPORT_ENUM_BASE = 5;

  //@formatter:off
  private static final int ENUM_COUNT = AuditEntry.EventType.values().length +
                                        AuditUser.UserType.values().length +
                                        Filesystem.FileSpaceCategory.values().length;

  /**
   * Adding or removing a constant in any of the three enums changes this value; with 10, 3 and 4
   * constants it would be 5 + 17 = 22.
   */
  public static final int VERSION = TRANSPORT_ENUM_BASE + ENUM_COUNT;

  //@formatter:on

  /**
   * Implemented by classes that need version-specific handling before sending and after receiving.
   */
  public interface PackForTransport {
    void packBeforeSending(Transport transport, int version) throws TransportException;

    void unpackAfterReceiving(Transport transport, int version) throws TransportException;
  }
  
  /**
   * Element 0 is compact and element 1 pretty-prints; the array is static, so every Transport
   * instance shares the same Gson objects.
   */
  private static final Gson[] GSON_V1;
  private static final Gson[] GSON_V2_ONO;

  static {
    // The builder is reused for the second instance, so setPrettyPrinting must come after the
    // first create() or both would pretty-print.
    // java.time values (e.g. in the configuration metadata sent to sites) go as their ISO text, as
    // in the metadata's own Gson.
    GsonBuilder sbr = TypeAdapterUtil.registerCommonTypeAdapters(new GsonBuilder())
        .registerTypeAdapter(Date.class, new JsonDateAdaptor(TRANSPORT_V1))
        .registerTypeAdapter(ClockSync.class, new ClockSync.Adapter())
        ;
    GSON_V1 = new Gson[] { sbr.create(), sbr.setPrettyPrinting().create() };
    
    // A new builder is used so the compact V2 instance does not inherit the pretty-printing set on
    // the first builder.
    sbr = TypeAdapterUtil.registerCommonTypeAdapters(new GsonBuilder())
        .registerTypeAdapter(Date.class, new JsonDateAdaptor(TRANSPORT_V2))
        .registerTypeAdapter(ClockSync.class, new ClockSync.Adapter())
        ;
    GSON_V2_ONO = new Gson[] { sbr.create(), sbr.setPrettyPrinting().create() };
  }

  //@formatter:off
  private Gson getGson(int versionHint, boolean multi) throws TransportException {
    
    Gson[] ac;
    
    // Hints of 0 or below also select V1, and 2, 3 and anything higher share the V2 setup.
    if (versionHint <= TRANSPORT_V1) {
      ac = GSON_V1;
    }
    else {
      ac = GSON_V2_ONO;
    }
    
    // index 1 holds the pretty-printing instance
    return multi ? ac[1] : ac[0];
  }

  /**
   * Returns null without calling Gson when StringUtil.isEmpty accepts json; otherwise it parses
   * with the compact instance, and any Throwable, including Errors, becomes an UNPACK_FAILED
   * exception carrying the full text.
   */
  public <T> T unpack(String json, Class<T> cl, int versionHint) throws TransportException {
    assert cl != null;
    T out = null;
    if (!StringUtil.isEmpty(json)) {
      Gson gson = getGson(versionHint, false);
      try {
        out = gson.fromJson(json, cl);
      }
      catch (Throwable x) {
        throw TransportException.unpackFailed(x, cl, json);
      }
    }

    return out;
  }

  /**
   * Unlike the String overload there is no empty check, and r is not closed here, so the caller
   * keeps ownership of it.
   */
  public <T> T unpack(Reader r, Class<T> cl, int versionHint) throws TransportException {
    assert cl != null;
    Gson gson = getGson(versionHint, false);
    T out = null;
    try {
      out = gson.fromJson(r, cl);
    }
    catch (Throwable x) {
      // The exception's json field holds this placeholder, not the data read.
      throw TransportException.unpackFailed(x, cl, "(from reader)");
    }

    return out;
  }

  /**
   * A null type makes Gson serialize by the runtime class of o.
   */
  public String pack(Object o, int versionHint) throws TransportException {
    return pack(o, null, false, versionHint);
  }

  public String pack(Object o, Type t, int versionHint) throws TransportException {
    return pack(o, t, false, versionHint);
  }

  /**
   * If o is null nothing is written, so the result is an empty string rather than "null".
   */
  public String pack(Object o, Type t, boolean pp, int versionHint) throws TransportException {
    StringWriter sw = new StringWriter();
    pack(sw, o, t, pp, versionHint);
    return sw.toString();
  }

  /**
   * An explicit t is needed for generic values whose runtime class has lost its type parameters;
   * pp picks the pretty-printing instance.
   */
  public void pack(Writer out, Object o, Type t, boolean pp, int versionHint) throws TransportException {
    Gson gson = getGson(versionHint, pp);
    if (o != null) {
      try {
        if (t == null) {
          gson.toJson(o, out);
        }
        else {
          gson.toJson(o, t, out);
        }
      }
      catch (Throwable x) {
        throw TransportException.packFailed(x, o);
      }
    }
  }
  
  //@formatter:on

  public static class TransportException extends Exception {

    private static final long serialVersionUID = -8253547239325516346L;

    public enum Err {
      PACK_FAILED,
      UNPACK_FAILED,
      ERR
    }

    /**
     * json holds the input only for unpack failures, and both json and clazz are null for pack
     * failures.
     */
    public final Err err;
    public final String json;
    public final Class<?> clazz;

    private TransportException(Throwable cause, String msg, String json, Class<?> clazz, Err err) {
      super(msg, cause);
      this.json = json;
      this.err = err;
      this.clazz = clazz;
    }

    public static TransportException unpackFailed(Throwable cause, Class<?> cl, String json) {
      // Only the message shortens the text to 100 characters; the json field keeps all of it.
      String msg = String.format("UnpackFailed[class=%s/text='%s']", cl.getSimpleName(), StringUtil.shorten(json, 100));
      LOG.error(cause, msg);
      return new TransportException(cause, msg, json, cl, Err.UNPACK_FAILED);
    }

    public static TransportException packFailed(Throwable cause, Object o) {
      // The message uses o's toString, and no json or class is recorded.
      String msg = String.format("PackFailed[object=%s]", o);
      LOG.error(cause, msg);
      return new TransportException(cause, msg, null, null, Err.PACK_FAILED);
    }

  }

}
//@formatter:on
