/*
 * Pulls a motion-JPEG feed over one HTTP GET and hands each JPEG to the base source stream as a
 * video frame. connect opens a Netty socket whose pipeline is an HTTP client codec followed by
 * ClientHandler. Once connected, the request is sent and ClientHandler parses the
 * multipart/x-mixed-replace body, passing each complete part to processSectionData. State changes
 * happen under the inherited mutex. Close, client disconnect, receive timeout, parse and socket
 * errors, and socket close all end in teardown, where a local teardown waits in TEARDOWN until the
 * channel's close listener moves it to OFFLINE.
 */
package com.albenex.pss.ivr.input;

import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.avstream.StaticImageWithMetadata;
import com.albenex.pss.avstream.timing.RtcAlignedNanoSource;
import com.albenex.pss.avstream.timing.StreamNanoSource;
import com.albenex.pss.avstream.timing.StreamSynchronizationLost;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCounted;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MjpegAvStream extends BaseSourceAvStream
{
    private static final Log LOG = Log.makeLog(); 

    /**
     * Compared with the media-type part of the response Content-Type, the text before the first
     * ';'.
     */
    private static final String CONTENT_TYPE = "multipart/x-mixed-replace";
    private static final String BOUNDARY_PARAMETER = "boundary=";

    /**
     * Lifecycle under mutex: OFFLINE to CONNECTING in connect, CONNECTING to PLAYING on the first
     * complete JPEG, CONNECTING or PLAYING to TEARDOWN on a local teardown while the channel
     * closes, and back to OFFLINE once the socket has closed or the connect failed.
     */
    private enum State
    {
        OFFLINE,
        CONNECTING,
        PLAYING,
        TEARDOWN,
    }
    
    /**
     * Used as the Netty event loop group for the socket and to queue reportStreamGone instead of
     * running it while teardown holds the mutex.
     */
    private final EventLoopGroup executor;
    private final  URI mjpegUri;
    private final InetSocketAddress inetAddress;
    private final String httpPath;
    /**
     * Replaced on the first frame of each connection; its time minus basePlaybackTime gives each
     * frame's playback time in milliseconds.
     */
    private StreamNanoSource timingSource;
    private State state = State.OFFLINE;
    /**
     * Set when the connect attempt completes, even on failure, and set to null when the socket
     * closes.
     */
    private Channel channel;
    private long basePlaybackTime;

    public MjpegAvStream(EventLoopGroup executor,
            CodecManager codecManager,
            URI mjpegUri)
    {
        super(executor, codecManager, mjpegUri.toString(), null);
        
        this.executor = executor;
        this.mjpegUri = mjpegUri;
        this.inetAddress = new InetSocketAddress(mjpegUri.getHost(), mjpegUri.getPort() == -1 ? 80 : mjpegUri.getPort());
        this.httpPath = mjpegUri.getRawQuery() == null ? mjpegUri.getRawPath() : mjpegUri.getRawPath() + "?" + mjpegUri.getRawQuery();
    }
    
    @Override
    public void close()
    {
        // A local teardown: the channel is closed and the state stays TEARDOWN until the close
        // listener reports the socket closed.
        teardown("explicit close", false);
    }
    
    @Override
    protected boolean isStreamAvailable()
    {
        // True only after the first full JPEG has arrived on the current connection, not merely
        // once the socket is open.
        return this.state == State.PLAYING;
    }

    @Override
    protected void connect()
    {
        // Calls while connecting, playing or waiting for a close are ignored; only OFFLINE starts
        // a new attempt.
        if (state != State.OFFLINE)
        {
            return;
        }

        this.state = State.CONNECTING;
        LOG.info("Connecting to %s", mjpegUri);
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(executor);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        bootstrap.handler(new ChannelInitializer<SocketChannel>()
        {
            @Override
            public void initChannel(SocketChannel ch) throws Exception
            {
                // The codec turns the byte stream into HttpResponse and HttpContent objects, so
                // ClientHandler must come after it.
                ch.pipeline().addLast("codec", new HttpClientCodec());
                ch.pipeline().addLast(new ClientHandler());
            }
        });
        
        ChannelFuture connectFuture = bootstrap.connect(inetAddress);
    
        // Runs when the connect attempt completes, success or failure; taking the mutex orders it
        // against teardown calls made while the connect was pending.
        connectFuture.addListener(connected -> {
            synchronized (mutex)
            {
                // Inside its own listener the future is already complete, so await returns at
                // once.
                ChannelFuture completedFuture = connectFuture.await();
                this.channel = completedFuture.channel();
                if (completedFuture.isSuccess())
                {
                    // Any later close of this socket, from the peer, an error or a local close,
                    // calls teardown with socketClosed=true, which finishes the move to OFFLINE.
                    this.channel.closeFuture().addListener(closed -> {
                        teardown(null, true);
                    });
                    // If teardown ran while the connect was pending, the state is now TEARDOWN, so
                    // the new channel is closed instead of being sent a request.
                    if (this.state == State.CONNECTING)
                    {
                        HttpRequest req = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, httpPath);
                        // The Host header carries the port only when the URI gave one explicitly.
                        req.headers().set(HttpHeaderNames.HOST, mjpegUri.getPort() == -1 ? inetAddress.getHostString()
                                : inetAddress.getHostString() + ":" + mjpegUri.getPort());
                        req.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
                        if (auth != null)
                        {
                            req.headers().set(HttpHeaderNames.AUTHORIZATION, auth.toBasicAuthHeader());
                        }
                        // The heartbeat timer starts before the request is written; every teardown
                        // call stops it.
                        startHeartbeatTimer();
                        this.channel.writeAndFlush(req);
                    }
                    else
                    {
                        teardown(null, false);
                    }
                }
                else
                {
                    // A failed future means the connect failed; teardown with socketClosed=true
                    // returns the state to OFFLINE so that a later connect can run.
                    String error = completedFuture.cause() == null ? "connect failed" : completedFuture.cause().toString();
                    teardown(error, true);
                }
            }
        });
    }
    
    @Override
    protected void stopIfRequired()
    {
        // Handled as a local teardown, the same as close.
        teardown("client disconnected", false);
    }

    /** Called on close, timeout, pipeline error or when the channel has closed */
    private void teardown(final String error, final boolean socketClosed)
    {
        synchronized (mutex)
        {
            // Stopped on every call, even when the stream is already OFFLINE.
            stopHeartbeatTimer();
            if (state == State.OFFLINE)
            {
                // already torn down
                return;
            }
            // Errors reported while already in TEARDOWN are not logged.
            if (error != null && state != State.TEARDOWN)
            {
                LOG.info("%s Error: %s", name, error);
            }
            else if (socketClosed)
            {
                LOG.info("%s Socket closed", name);
            }

            // Only a stream that has delivered frames reports itself gone, and the report is
            // queued on the executor rather than run under the mutex.
            if (state == State.PLAYING)
            {
                executor.execute(() -> reportStreamGone(error));
            }            
            // A closed socket ends the lifecycle: OFFLINE lets the next connect run. E.g. a local
            // teardown during connecting sets TEARDOWN; the connect listener then closes the
            // channel, and the close listener lands here.
            if (socketClosed)
            {
                this.channel = null;
                this.state = State.OFFLINE;
                handleOffline(false);
            }
            else
            {
                // client-initiated teardown
                this.state = State.TEARDOWN;
                // channel is still null when teardown runs before the connect completes; the
                // connect listener then sees TEARDOWN and closes the channel itself.
                if (this.channel != null)
                {
                    this.channel.close();
                }
            }
        }
    }

    /** States of the multipart response body parser. */
    enum ParseState
    {
        AWAIT_BOUNDARY,
        HEADER_NAME,
        HEADER_VALUE,
        SECTION_DATA,
    };

    /**
     * One instance per connection, created in initChannel, so parser state starts fresh on each
     * socket. SimpleChannelInboundHandler releases each message after channelRead0, so bytes kept
     * beyond that call must be retained.
     */
    private class ClientHandler extends SimpleChannelInboundHandler<HttpObject>
    {
        // for Content-Type=multipart/x-mixed-replace boundary
        private ByteBuf boundary;
        /**
         * The parser starts by awaiting the first boundary; bytes before the first '-' are
         * skipped.
         */
        private ParseState parseState = ParseState.AWAIT_BOUNDARY;
        private StringBuilder headerName = new StringBuilder();
        private StringBuilder headerValue = new StringBuilder();
        /**
         * Bytes of the current part still to read; set from its Content-Length header and reset to
         * 0 at each boundary.
         */
        private int contentRemaining;
        /**
         * Retained slices of the current JPEG, collected across HttpContent chunks until
         * Content-Length bytes have arrived.
         */
        private ArrayList<ByteBuf> fragments = new ArrayList<>();

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception
        {
            try
            {
                // Checked separately from HttpContent because one message can be both a response
                // and content.
                if (msg instanceof HttpResponse)
                {
                    HttpResponse response = (HttpResponse) msg;
                    parseHeader(response);
                }
    
                if (msg instanceof HttpContent)
                {
                    HttpContent content = (HttpContent) msg;
                    ByteBuf data = content.content();
                    parseContent(data);
                }
            }
            catch (Throwable t)
            {
                // Any failure, including the parser's IOExceptions, logs and tears the stream
                // down, closing the channel.
                LOG.error(t, "channelRead0 error");
                teardown(t.getMessage(), false);
            }
        }

        private void parseHeader(HttpResponse response) throws IOException
        {
            // Only 200 OK is accepted; any other status ends the stream through channelRead0's
            // teardown.
            if (!HttpResponseStatus.OK.equals(response.status()))
            {
                throw new IOException(String.format("Error response from server: " + response.status().reasonPhrase()));
            }
    
            String contentType = response.headers().get(HttpHeaderNames.CONTENT_TYPE);
            if (contentType == null)
            {
                throw new IOException("Content-Type header missing from server");
            }
    
            // The first element is the media type; later elements are parameters such as boundary.
            String[] ctBits = contentType.split(";");
            boundary = null;
            for (int i = 0; i < ctBits.length; i++)
            {
                String parameter = ctBits[i].trim();
                if (i == 0)
                {
                    if (!StringUtil.areEqual(parameter, CONTENT_TYPE))
                    {
                        throw new IOException("Wrong Content-Type; expected " + CONTENT_TYPE + " but got " + parameter);
                    }
                }
                else if (parameter.startsWith(BOUNDARY_PARAMETER))
                {
                    String token = parameter.substring(BOUNDARY_PARAMETER.length());
                    // A quoted token is unquoted; e.g. boundary="frame" yields the bytes
                    // --frame\r\n, which every part must begin with.
                    if (token.length() >= 2 && token.startsWith("\"") && token.endsWith("\""))
                    {
                        token = token.substring(1, token.length() - 1);
                    }
                    boundary = Unpooled.copiedBuffer(("--" + token + "\r\n").getBytes(StandardCharsets.US_ASCII));
                }
            }
    
            // Without a boundary no part could be found, so the response is rejected.
            if (boundary == null)
            {
                throw new IOException("boundary= missing from Content-Type");
            }
        }
    
        private void parseContent(ByteBuf data) throws IOException
        {
            // Loops until the chunk is used up; each state consumes what it can and keeps partial
            // progress in fields, so parsing resumes with the next chunk.
            while (data.isReadable())
            {
                switch (parseState)
                {
                case AWAIT_BOUNDARY:
                    // A readerIndex of 0 means no boundary bytes have matched yet, so leading
                    // non-'-' bytes, such as the CRLF after the previous JPEG, are skipped. If the
                    // chunk has no '-' at all, the rest of it is dropped.
                    if (boundary.readerIndex() == 0)
                    {
                        int boundaryStartPos = data.forEachByte(byteValue -> byteValue != '-');
                        if (boundaryStartPos == -1)
                        {
                            return;
                        }
                                    
                        data.readerIndex(boundaryStartPos);
                    }
                    // Matches as much of the boundary as this chunk holds, continuing from
                    // boundary's readerIndex. E.g. with --frame\r\n (9 bytes) and a chunk ending
                    // in --fr, 4 bytes match and readerIndex becomes 4, so the next chunk must
                    // start with ame\r\n.
                    int matchBytesCount = Math.min(data.readableBytes(), boundary.readableBytes());
                    ByteBuf matchSlice = data.slice(data.readerIndex(), matchBytesCount);
                    ByteBuf boundarySlice = matchBytesCount == boundary.readableBytes() ? boundary : boundary.slice(boundary.readerIndex(), matchBytesCount); 
                    // ByteBuf equality compares readable bytes, so a mismatch anywhere in the
                    // boundary, even mid-way, is an error.
                    if (!matchSlice.equals(boundarySlice))
                    {
                        throw new IOException("Missing boundary");
                    }
    
                    boundary.skipBytes(matchBytesCount);
                    data.skipBytes(matchBytesCount);
                    // The whole boundary has matched: it is rewound for the next part and the
                    // per-part header state is cleared.
                    if (boundary.readableBytes() == 0)
                    {
                        boundary.readerIndex(0);
                        headerName.setLength(0);
                        headerValue.setLength(0);
                        contentRemaining = 0;
                        parseState = ParseState.HEADER_NAME;
                    }
                    break;
    
    
                case HEADER_NAME:
                    // Scans for the end of the name, keeping name bytes across chunks: ':'
                    // switches to HEADER_VALUE inside the scan, '\n' ends the line and CR bytes
                    // are dropped.
                    int endPos = data.forEachByte(byteValue -> {
                        switch (byteValue)
                        {
                        case ':':
                            // colon separates header name and header value
                            parseState = ParseState.HEADER_VALUE;
                            return false;
                        case '\r':
                            // continue past CR
                            return true;
                        case '\n':
                            // end of header
                            return false;
                        default:
                            headerName.append((char) (byteValue & 0xff));
                            return true;
                        }   
                    });
                    // No terminator in this chunk: the partial name stays in headerName and the
                    // next chunk continues it.
                    if (endPos == -1)
                    {
                        // EOF; wait for more data
                        data.readerIndex(data.writerIndex());
                        break;
                    }

                    data.readerIndex(endPos + 1);
                    // A line ended by '\n' without ':' must be the empty line that ends the part's
                    // headers. It is rejected if contentRemaining is still 0, which means no
                    // Content-Length was seen.
                    if (parseState != ParseState.HEADER_VALUE)
                    {
                        if (headerName.length() == 0)
                        {
                            if (contentRemaining == 0)
                            {
                                throw new IOException("Empty section");
                            }
                            parseState = ParseState.SECTION_DATA;
                        }
                        else
                        {
                            throw new IOException("Malformed header " + headerName);
                        }
                    }
                    break;
    
                case HEADER_VALUE:
                    // Value bytes accumulate across chunks until '\n'; CRs are dropped, and the
                    // space after ':' is trimmed in processSectionHeader.
                    endPos = data.forEachByte(byteValue -> {
                        switch (byteValue)
                        {
                        case '\r':
                            // continue past CR
                            return true;
                        case '\n':
                            // end of header
                            return false;
                        default:
                            headerValue.append((char) (byteValue & 0xff));
                            return true;
                        }   
                    });
                    if (endPos == -1)
                    {
                        // EOF; wait for more data
                        data.readerIndex(data.writerIndex());
                        break;
                    }

                    data.readerIndex(endPos + 1);
                    // Each completed header line is applied before the buffers are cleared for the
                    // next line.
                    processSectionHeader();
                    headerName.setLength(0);
                    headerValue.setLength(0);
                    parseState = ParseState.HEADER_NAME;
                    break;
    
    
                case SECTION_DATA:
                    // Takes at most the bytes still owed to this part, leaving the rest of the
                    // chunk for the next boundary. E.g. Content-Length 5000 over chunks of 3000
                    // and 4000: 3000 are taken with 2000 owed, then 2000 are taken and 2000 stay
                    // in the chunk.
                    int bytesToProcess = Math.min(contentRemaining, data.readableBytes());
                    contentRemaining -= bytesToProcess;
                    // Retained because the chunk is released after channelRead0, while the slice
                    // must live until the frame is built.
                    fragments.add(data.slice(data.readerIndex(), bytesToProcess).retain());
                    data.skipBytes(bytesToProcess);
                    
                    if (contentRemaining == 0)
                    {
                        // all content has been received
                        ByteBuf frame = Unpooled.wrappedBuffer(1024, fragments.toArray(new ByteBuf[fragments.size()]));
                        fragments.clear();
    
                        // Ownership of frame passes to processSectionData, which either releases
                        // it or hands it on.
                        processSectionData(frame);
                        parseState = ParseState.AWAIT_BOUNDARY;
                    }
                    break;
                }
            }
        }
    
        private void processSectionHeader() throws IOException
        {
            String name = headerName.toString();
            String value = headerValue.toString().trim();
            
            // The header name is compared case-insensitively with "content-length", the form
            // HttpHeaderNames uses.
            if (HttpHeaderNames.CONTENT_LENGTH.toString().equalsIgnoreCase(name))
            {
                try
                {
                    // Sets the part's length; a non-numeric value becomes an IOException, which
                    // channelRead0 turns into a teardown.
                    contentRemaining = Integer.parseInt(value);
                }
                catch (Throwable t)
                {
                    throw new IOException("Invalid Content-Length: " + value);
                }
            }
        }
    
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
        {
            // Socket errors use a local teardown, which closes the channel.
            teardown("Socket error: " + cause.getMessage(), false);
        }   

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception
        {
            // Releases the slices of a JPEG that was still incomplete when the handler left the
            // pipeline, e.g. after the socket closed mid-frame.
            for (ByteBuf fragment : fragments)
            {
                fragment.release();
            }
            fragments.clear();
        }


    }
    
    /**
     * Processes a section payload consisting of an encoded Jpeg frame.
     * @param data section data, retained by caller - must be released here.
     */
    private void processSectionData(ByteBuf data)
    {
        // True while this method must still release data; it is cleared before each handoff so
        // that the finally block releases data at most once.
        boolean owned = true;
        try
        {
            synchronized (mutex)
            {
                switch (state)
                {
                // Frames that arrive after a teardown has begun or finished are dropped.
                case OFFLINE:
                case TEARDOWN:
                    owned = false;
                    data.release();
                    return;
                case CONNECTING:
                    // The first full JPEG of a connection starts playback: a fresh timing source
                    // and base time make playback times start near 0, and the JPEG's dimensions
                    // with dar set videoMeta. The case then falls through to PLAYING.
                    state = State.PLAYING;
                    timingSource = RtcAlignedNanoSource.getNewSource();
                    basePlaybackTime = timingSource.currentTimeMillis();
                    // When stream starts, select source stream dimensions and display aspect ratio
                    videoMeta = new RtspVideoStreamMetadata(StaticImageWithMetadata.getMetadataForJpeg(data, dar), 1000, null);
                case PLAYING:
                    break;
                }
            }
    
            // Milliseconds since the first frame; e.g. a frame 2.5 s after the first gets 2500.
            long playbackTime = timingSource.currentTimeMillis() - basePlaybackTime;
            // The frame meta carries data's release as its callback, so from here on the output
            // path owns data.
            owned = false;
            outputVideoFrame(new RtspFrameMeta(true, playbackTime, ((ReferenceCounted) data)::release), data, false);
        }
        catch (StreamSynchronizationLost e)
        {
            // A local teardown; the finally block releases data only if it had not yet been handed
            // off.
            teardown("stream synchronization lost", false);
        }
        finally
        {
            if (owned)
            {
                data.release();
            }
        }
    }

    @Override
    protected void receiveTimeout(int secsElapsed)
    {
        // The timeout is handled as a local teardown, and the elapsed seconds go into the logged
        // message.
        teardown("No frames received for " + secsElapsed + " seconds", false);
    }
}
