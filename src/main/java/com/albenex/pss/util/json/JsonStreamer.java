/*
 * Streams Gson-serialized objects over a byte stream as separator-delimited frames. MessageWriter
 * encodes each object as UTF-8 JSON through FrameWriter into OutputStreamFramer, which escapes
 * separator and escape bytes and appends a separator after each message. MessageReader uses
 * InputFramer to give Gson each frame as its own bounded InputStream, undoing the escapes. The
 * reader drops bytes until it first sees a separator, so it can join a stream mid-way.
 * MessageIterable and MessageIterator wrap the reader for a for-each loop that closes it at end of
 * input, and main runs a two-thread demo over a pipe.
 */
package com.albenex.pss.util.json;

import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("resource")
public class JsonStreamer {
  private static final Log LOG = Log.makeLog();
  
  // During JSON streaming, escape '\n' and the escape character (ESC) if they
  // appear in the input, as these are the frame boundary characters we are
  // using. An escaped byte is written as ESC followed by the byte XORed with
  // FRAME_ESC_XOR. This tiny framework does not need or support using
  // non-ASCII characters as frame boundaries.
  
  private static final byte FRAME_SEP = 10;
  private static final byte FRAME_ESC = 27;
  /**
   * Byte 10 is sent as 27, 42 and byte 27 as 27, 59, since 10^32 = 42 and 27^32 = 59; neither
   * result is a frame byte, so escapes never create false boundaries.
   */
  private static final byte FRAME_ESC_XOR = 32;

  /**
   * FilterOutputStream routes array writes through write(int) one byte at a time, so every byte
   * the encoder produces passes the escape check.
   */
  private static class OutputStreamFramer extends FilterOutputStream {
    /**
     * Created only if trace logging is on when the framer is built; it collects a printable
     * rendering of written bytes until the next flush.
     */
    private StringBuffer debug = LOG.doTrace() ? new StringBuffer() : null;
    
    public OutputStreamFramer(OutputStream out) {
      super(out);
    }
    @Override
    public void write(int b) throws IOException {
      // b arrives sign-extended from a byte, negative for UTF-8 multibyte sequences, so those
      // bytes never match 10 or 27 and pass through unchanged.
      if (b == FRAME_SEP || b == FRAME_ESC) {
        out(FRAME_ESC);
        out((byte) (b ^ FRAME_ESC_XOR));
      } else {
        out((byte) b);
      }
    }
    public void newFrame() throws IOException {
      // Written through out() rather than write(), so the separator itself is not escaped.
      out(FRAME_SEP);
    }
    private void out(byte ch) throws IOException {
      out.write(ch);
      if (debug != null) {
        if (ch >= 32 && ch <= 126) {
          debug.append((char) ch);
        } else {
          debug.append(String.format("<%02x>", ch));
        }
      }
    }
    @Override
    public void flush() throws IOException {
      super.flush();
      if (debug != null && debug.length() > 0) {
        LOG.trace("Write: %s", debug);
        debug.setLength(0);
      }
    }
  }

  /**
   * The two-argument constructor lets one framer be handed to super and also kept in a field,
   * which cannot be done in a single constructor before super() returns.
   */
  private static class FrameWriter extends OutputStreamWriter {
    OutputStreamFramer framer;

    public FrameWriter(OutputStream out) throws IOException {
      this(out, new OutputStreamFramer(out));
    }
    
    public FrameWriter(OutputStream out, OutputStreamFramer framer) throws IOException {
      super(framer, "UTF-8");
      this.framer = framer;
      // Start with a frame separator so that the reader can sync.
      newFrame(false);
    }
    
    public void newFrame(boolean flush) throws IOException {
      // The Writer's internal encoder buffer must be pushed through to the
      // framer before the separator is written, so that all bytes of the
      // current message precede the frame boundary.
      callFlushBuffer();
      framer.newFrame();
      if (flush) {
        flush();
      }
    }
    private void callFlushBuffer() throws IOException {
      // Invokes OutputStreamWriter's non-public flushBuffer() via reflection,
      // which writes out the encoded bytes without flushing the underlying
      // stream.
      try {
        Method method = OutputStreamWriter.class.getDeclaredMethod("flushBuffer");
        method.setAccessible(true);
        method.invoke(this);
      } catch (Throwable t) {
        // Any reflection failure becomes an Error, because writing the separator without this step
        // could place it before the message's last encoded bytes.
        throw new Error("Error flushing writer internal buffer", t);
      }
    }
  }
  
  public static class MessageWriter {
    private Gson gson;
    private FrameWriter out;

    public MessageWriter(OutputStream os, GsonBuilder builder) throws IOException {
      if (builder == null) {
        gson = new Gson();
      } else {
        gson = builder.create();
      }
      out = new FrameWriter(os);
    }
    
    public MessageWriter(OutputStream os) throws IOException {
      this(os, null);
    }
    
    /**
     * One call yields one frame: the JSON of o, then a separator. Passing flush false lets several
     * messages accumulate before the underlying stream is flushed.
     */
    public void writeMessage(Object o, boolean flush) throws IOException {
      gson.toJson(o, out);
      out.newFrame(flush);
    }
    
    public void close() throws IOException {
      // Closing cascades through the framer to the stream passed in; no further separator is
      // written, but each message already ended with one.
      out.close();
    }
  }

  @SuppressWarnings("hiding")
  private static class InputFramer {
    private enum FramerState {
      unsynced,
      synced,
      synced_escape,
    }

    private InputStream in;
    private boolean endOfFile = false;
    private FramerState state = FramerState.unsynced;
    private int discards;

    protected InputFramer(InputStream in) {
      this.in = in;
    }
    
    /**
     * Returns null only after an earlier frame has reached end of input; otherwise the stream
     * yields decoded bytes up to the next separator and then -1, so a buffering reader above it
     * cannot read into the following frame.
     */
    public InputStream nextFrame() {
      if (endOfFile) {
        return null;
      } else {
        return new InputStream() {
          private boolean endOfFrame = false;
          private int charactersDelivered = 0;
          private StringBuffer debug = LOG.doTrace() ? new StringBuffer() : null;

          @Override
          public int read() throws IOException {
            // Loops because separators and escape bytes produce no output; each pass consumes one
            // raw byte and either returns a decoded byte or reads on.
            while (!endOfFrame && !endOfFile) {
              int ch = in.read();
              endOfFile = ch < 0;
              if (debug != null) {
                if (endOfFile) {
                  log();
                } else {
                  if (ch >= 32 && ch <= 126) {
                    debug.append((char) ch);
                  } else {
                    debug.append(String.format("<%02x>", ch));
                  }
                }
              }
              if (endOfFile) {
                return -1;
              }
              switch (state) {
              case unsynced:
                // Bytes before the first separator belong to a partial frame and are dropped, for
                // example when the reader joins a stream mid-message.
                if (ch == FRAME_SEP) {
                  logDiscards();
                  state = FramerState.synced;
                } else {
                  ++discards;
                }
                break;
              case synced:
                if (ch == FRAME_ESC) {
                  state = FramerState.synced_escape;
                } else if (ch == FRAME_SEP) {
                  // A separator ends the frame only once something has been delivered, so
                  // consecutive separators never produce an empty frame; reading just continues.
                  endOfFrame = charactersDelivered > 0;
                } else {
                  ++charactersDelivered;
                  return ch;
                }
                break;
              case synced_escape:
                state = FramerState.synced;
                ++charactersDelivered;
                // Restores the escaped byte, e.g. 27 followed by 42 gives 42^32 = 10.
                return ch ^ FRAME_ESC_XOR;
              default:
                throw new AssertionError();
              }
              if (endOfFrame) {
                log();
              }
            }
            // Reached once the frame or the whole input has ended; later calls keep returning -1.
            return -1;
          }
          @Override
          public void close() throws IOException {
            // Only flushes the trace log; the shared underlying stream stays open for later
            // frames, so closing the JsonReader after each message leaves the connection usable.
            log();
          }
          private void log() {
            if (debug != null && debug.length() > 0) {
              LOG.trace("Read: %s", debug);
              debug.setLength(0);
            }
          }
        };
      }
    }
    
    public void close() throws IOException {
      logDiscards();
      in.close();
    }
    
    private void logDiscards() {
      if (discards > 0) {
        LOG.warn("discarded %s bytes due to lack of frame sync", discards);
        discards = 0;
      }
    }
  }

  public static class MessageReader {
    private Gson gson;
    private InputFramer framer;

    public MessageReader(InputStream is, GsonBuilder builder) {
      if (builder == null) {
        gson = new Gson();
      } else {
        gson = builder.create();
      }
      framer = new InputFramer(is);
    }

    public MessageReader(InputStream is) {
      this(is, null);
    }

    /**
     * Returns null at end of input, either when nextFrame returns null or when the last frame
     * yields no bytes, since Gson returns null for a reader already at end of input.
     */
    public <T> T readMessage(Class<T> class_) throws IOException {
      InputStream frame = framer.nextFrame();
      if (frame == null) {
        return null;
      } else {
        InputStreamReader isr = new InputStreamReader(frame, "UTF-8");
        JsonReader in = new JsonReader(isr);
        try {
          return gson.fromJson(in, class_);
        } finally {
          in.close();
        }
      }
    }
    
    public void close() throws IOException {
      framer.close();
    }

    /**
     * Each iterator from the returned iterable shares this reader, so a second iterator continues
     * where the first stopped rather than starting over.
     */
    public <T> Iterable<T> readMessages(Class<T> class_) {
      return new MessageIterable<T>(this, class_);
    }
  }
  
  private static class MessageIterable<T> implements Iterable<T> {
    private MessageReader r;
    private Class<T> class_;

    public MessageIterable(MessageReader r, Class<T> class_) {
      this.r = r;
      this.class_ = class_;
    }
    
    @Override
    public Iterator<T> iterator() {
      return new MessageIterator<T>(this);
    }
    
    private T readMessage() throws IOException {
      T obj = r.readMessage(class_);
      if (obj == null) {
        // End of input closes the reader, so a for-each loop that runs to the end needs no
        // explicit close.
        close();
      }
      return obj;
    }
    
    public void close() throws IOException {
      r.close();
    }
	}
  
  private static class MessageIterator<T> implements Iterator<T> {
    private MessageIterable<T> i;
    /**
     * A message read ahead by hasNext and held for next(); null means nothing is buffered.
     */
    private T next;

    public MessageIterator(MessageIterable<T> i) {
      this.i = i;
    }
    
    @Override
    public boolean hasNext() {
      if (next == null) {
        try {
          // An IOException is dropped here, leaving next null, so a read failure just makes
          // hasNext return false.
          next = i.readMessage();
        } catch (IOException e) {}
      }
      return next != null;
    }
    
    @Override
    public T next() {
      try {
        T m;
        if (next != null) {
          m = next;
          next = null;
        } else {
          m = i.readMessage();
        }
        // Both end of input and an IOException reach the caller as NoSuchElementException.
        if (m == null) {
          throw new NoSuchElementException();
        }
        return m;
      } catch (IOException e) {
        throw new NoSuchElementException();
      }
    }
    
    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  protected static class TestMessage {
    /**
     * Shared by all instances, so each message built with a timestamp gets a distinct, increasing
     * sequence number, even across threads.
     */
    private static AtomicInteger nextSequenceNumber = new AtomicInteger();
    private int sequenceNumber;
    private long timestamp;

    @SuppressWarnings("unused")
    protected TestMessage() {
      // unmarshalling constructor: do nothing
    }

    public TestMessage(long timestamp) {
      sequenceNumber = nextSequenceNumber.getAndIncrement();
      this.timestamp = timestamp;
    }
    
    @Override
    public String toString() {
      return getClass().getSimpleName() + ": " + sequenceNumber + " - " + timestamp;
    }
  }

  /**
   * A writer thread sends ten timestamped messages 500 ms apart through a 4096-byte pipe, and a
   * reader thread logs, for each one, the time since the previous arrival and since the message
   * was created.
   */
  public static void main(String[] args) {
    try {
      final PipedInputStream is = new PipedInputStream(4096);
      final OutputStream os = new PipedOutputStream(is);
      
      Thread reader = new Thread(new Runnable() {
        @Override
        public void run() {
          long lastTimestamp = System.currentTimeMillis();
          try {
            for (TestMessage m : new MessageReader(is).readMessages(TestMessage.class)) {
              long now = System.currentTimeMillis();
              LOG.info("%s [+%4s]: %s [+%4s]", now, now - lastTimestamp, m, now - m.timestamp);
              lastTimestamp = now;
            }
          } catch (Throwable e) {
            e.printStackTrace();
          }
        }
      }, "reader");
      Thread writer = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            MessageWriter out = new MessageWriter(os);
            try {
              for (int i = 0; i < 10; ++i) {
                // Flush is requested only for even i (0, 2, 4, 6, 8), so half the messages
                // exercise the non-flushing path.
                out.writeMessage(new TestMessage(System.currentTimeMillis()), (i % 2 == 0));
                if (i < 9) {
                  Thread.sleep(500);
                }
              }
            } finally {
              // Closing the writer closes the pipe, and once the remaining frames are drained the
              // reader sees end of input and its loop ends.
              out.close();                    
            }
          } catch (Throwable e) {
            e.printStackTrace();
          } 
        }
      }, "writer");
      
      reader.start();
      writer.start();
      
      writer.join();
      reader.join();
      
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
