/*
 * Routes each message that reaches a channel: websocket frames go to the shared Websocket, full
 * HTTP requests are looked up by their decoded path in a table of API handlers, /websocket goes to
 * the websocket handshake, and any other path is served as a file. Each branch settles who
 * releases the message. Frames and unknown messages are released here, API requests pass to their
 * handler, and the websocket and file branches release in a finally once they return. Writes left
 * unflushed during a read are flushed at read completion, and any exception is logged and the
 * channel closed.
 */
package com.pelvirex.janager.server;

import com.pelvirex.janager.FileManager;
import com.pelvirex.janager.LogManager;
import com.pelvirex.janager.request.Auth;
import com.pelvirex.janager.request.BaseRequest;
import com.pelvirex.janager.request.Information;
import com.pelvirex.janager.request.Permission;
import com.pelvirex.janager.request.Plugin;
import com.pelvirex.janager.request.Websocket;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpChunkedInput;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.stream.ChunkedFile;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * The one handler that every channel shares. The API paths go to their requests, /websocket to the
 * console, and any other path is a file under the web files folder.
 */
@ChannelHandler.Sharable
public class RequestHandler extends ChannelInboundHandlerAdapter {
    /**
     * Matched against the whole decoded path, so /auth/ does not find Auth and falls through to
     * the file branch; the table is filled in the constructor and only read afterwards.
     */
    private Map<String, BaseRequest> requests = new HashMap<>();
    // Created once: its constructor hooks into the server's log.
    private Websocket websocket = new Websocket();

    public RequestHandler() {
        requests.put("/auth", new Auth());
        requests.put("/information", new Information());
        requests.put("/permission", new Permission());
        requests.put("/plugin", new Plugin());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws IOException {
        if (msg instanceof WebSocketFrame) {
            try {
                websocket.handleFrame(ctx, (WebSocketFrame) msg);
            } finally {
                ReferenceCountUtil.release(msg);
            }
            return;
        }
        // A message that is neither a frame nor a full request is released and otherwise ignored,
        // with nothing written back.
        if (!(msg instanceof FullHttpRequest)) {
            ReferenceCountUtil.release(msg);
            return;
        }

        FullHttpRequest request = (FullHttpRequest) msg;
        // The query string is dropped and the rest percent-decoded before lookup, so /auth?x=1
        // finds /auth, and /%2e%2e/x reaches sendFile as /../x.
        String path = QueryStringDecoder.decodeComponent(new QueryStringDecoder(request.getUri()).path());
        BaseRequest baseRequest = requests.get(path);
        // BaseRequest.parse releases the request body itself.
        if (baseRequest != null) {
            baseRequest.parse(ctx, request);
            return;
        }
        // Both calls return before the release, so the request content stays readable while they
        // run.
        try {
            if (path.equals("/websocket")) {
                websocket.parse(ctx, request);
            } else {
                sendFile(ctx, request, path);
            }
        } finally {
            request.release();
        }
    }

    /**
     * Sends the file at the path under the web files folder, "/" meaning index.html; 404 for a
     * missing file or a path that leads out of that folder.
     */
    private void sendFile(ChannelHandlerContext ctx, FullHttpRequest request, String path) throws IOException {
        // Canonical forms resolve .. and links, and Path.startsWith compares whole name elements.
        // So /../server.properties lands beside the root and fails, as would a sibling folder
        // whose name merely begins with the root's name.
        File root = FileManager.getInstance().getWebFiles().getCanonicalFile();
        // A path keeps its leading slash, which File(parent, child) joins under root rather than
        // treating as absolute.
        File file = new File(root, path.equals("/") ? "index.html" : path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            // Missing files and escapes get the same 404, and the connection closes after it
            // whatever keep-alive asked for.
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND,
                    Unpooled.copiedBuffer("Not found\r\n", CharsetUtil.UTF_8));
            response.headers().set("Content-Length", response.content().readableBytes());
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            return;
        }

        String type = URLConnection.guessContentTypeFromName(file.getName());
        boolean keepAlive = HttpHeaders.isKeepAlive(request);
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.headers().set("Content-Type", type == null ? "application/octet-stream" : type);
        // The length taken from the file size lets a keep-alive client find where the body ends.
        response.headers().set("Content-Length", file.length());
        if (keepAlive) {
            response.headers().set("Connection", "keep-alive");
        }
        // The header is written without a flush; the writeAndFlush that follows sends it ahead of
        // the file's chunks.
        ctx.write(response);
        ChannelFuture future = ctx.writeAndFlush(new HttpChunkedInput(new ChunkedFile(file)));
        if (!keepAlive) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Websocket answers a ping with a write that nothing else flushes.
        ctx.flush();
    }

    /**
     * Exceptions from channelRead, such as the IOException from canonical path resolution, end
     * here; no HTTP error response is written before the close.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LogManager.getInstance().exception("RequestHandler", "An error occurs when handling a request", cause);
        ctx.close();
    }
}
