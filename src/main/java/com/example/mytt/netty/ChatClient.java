/*
 * Client for one Netty 3 TCP connection. start builds the bootstrap once, installs a pipeline
 * whose single handler forwards every event to the given listener, and begins connecting. The
 * handler records the channel on connect, and sendMessage, isConnected and closeChannel all act on
 * that recorded channel.
 */
package com.example.mytt.netty;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * 与服务器的 TCP 长连接
 */
public class ChatClient {
	/**
	 * Receives the events unchanged from the channel handler, so they are called on Netty's I/O
	 * threads.
	 */
	public interface MessageListener {
		void onMessageReceived(MessageEvent e);

		void channelConnected();

		void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e);

		void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e);

		void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e);
	}

	private ClientBootstrap bootstrap;
	private Channel channel;

	public void start(String host, int port, final MessageListener listener) {
		// Created only on the first start, so later calls reuse the same channel factory and its
		// two cached thread pools.
		if (bootstrap == null) {
			bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
					Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		}
		// Replaced on every start, so connections opened afterwards report to the newest listener.
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() {
				return Channels.pipeline(new SimpleChannelHandler() {
					@Override
					public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
						// The only place channel is assigned; before the first successful connect,
						// sendMessage drops data.
						channel = e.getChannel();
						listener.channelConnected();
					}

					@Override
					public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
						listener.onMessageReceived(e);
					}

					@Override
					public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
						listener.exceptionCaught(ctx, e);
					}

					@Override
					public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
						listener.writeComplete(ctx, e);
					}

					@Override
					public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
						listener.channelDisconnected(ctx, e);
					}
				});
			}
		});
		// Returns without waiting; the result of the connection arrives later through the handler.
		bootstrap.connect(new InetSocketAddress(host, port));
	}

	public void sendMessage(byte[] data) {
		if (channel != null && channel.isConnected()) {
			// wrappedBuffer wraps the array without copying it, so the caller should not change
			// the array until the write completes.
			channel.write(ChannelBuffers.wrappedBuffer(data));
		}
	}

	public boolean isConnected() {
		return channel != null && channel.isConnected();
	}

	public void closeChannel() {
		if (channel != null) {
			channel.close();
		}
	}
}
