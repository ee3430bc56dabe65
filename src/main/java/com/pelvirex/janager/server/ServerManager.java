/*
 * Starts and stops the embedded Netty server. load sets up authentication first, then binds on a
 * dedicated thread that blocks until the server channel closes, so the caller is not held up.
 * isStarted turns true only after the bind succeeds. stop removes the console appender registered
 * by Websocket and shuts down both event loop groups, but only once the server has started.
 */
package com.pelvirex.janager.server;

import com.pelvirex.janager.FileManager;
import com.pelvirex.janager.LogManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;

public class ServerManager {
    private static ServerManager instance = new ServerManager();
    private EventLoopGroup bossGroup, workerGroup;
    private boolean isStarted = false;

    public void load() {
        AuthenticationManager.getInstance().load();
        Thread t = new Thread(() -> {
        	LogManager.getInstance().info("ServerManager", "Starting HTTP request...");
            // One boss thread accepts connections, and the worker group uses Netty's default
            // thread count for I/O.
            bossGroup = new NioEventLoopGroup(1);
            workerGroup = new NioEventLoopGroup();
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ServerInitializer());
            try {
                // sync blocks until the port is bound and rethrows a bind failure, which lands in
                // the catch block and shuts both groups down.
                Channel channel = bootstrap.bind(FileManager.getInstance().PORT).sync().channel();
                isStarted = true;
                LogManager.getInstance().info("ServerManager", "Server is ready to listen requests on port " + FileManager.getInstance().PORT);
                // Blocks this thread until the server channel closes, for example after stop shuts
                // the groups down.
                channel.closeFuture().sync();
                LogManager.getInstance().info("ServerManager", "Server has shut down");
            } catch (Exception e) {
            	LogManager.getInstance().exception("ServerManager", "An error occurs", e);
                bossGroup.shutdownGracefully();
                workerGroup.shutdownGracefully();
            }
        });
        t.setName("Janager Server");
        t.start();
    }

    /**
     * Does nothing before a successful bind; the appender is found by the name Websocket gives it.
     */
    public void stop() {
        if (isStarted) {
            Logger logger = (Logger) org.apache.logging.log4j.LogManager.getRootLogger();
            Appender appender = logger.getAppenders().get("JanagerConsole");
            if (appender != null) {
                logger.removeAppender(appender);
            }
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    public boolean isStarted() {
        return isStarted;
    }

    public static ServerManager getInstance() {
        return instance;
    }
}
