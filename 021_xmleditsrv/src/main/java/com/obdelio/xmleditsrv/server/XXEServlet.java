/*
 * Serves WebSocket connections for the editor. On init it fetches the shared XXEServer from a
 * servlet-context attribute. Plain GET requests are answered with 501. Each upgraded connection
 * gets a new XXEWebSocket bound to that server.
 */
package com.obdelio.xmleditsrv.server;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;

import org.eclipse.jetty.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;

public class XXEServlet extends JettyWebSocketServlet
{
	/**
	 * Null if the context attribute was never set.
	 */
	private XXEServer xxeServer;

	public void init(ServletConfig servletConfig) throws ServletException
	{
		super.init(servletConfig);

		// The XXEServer instance is shared through the servlet context.
		xxeServer = (XXEServer) servletConfig.getServletContext().getAttribute(
			"com.obdelio.xmleditsrv.server.XXEServer.instance");
	}

	protected void doGet(HttpServletRequest request, 
		HttpServletResponse response)
		throws ServletException, IOException
	{
		// Requests that are not WebSocket upgrades get 501.
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, 
			"No implementation.");
	}

	protected void configure(JettyWebSocketServletFactory factory)
	{
		// Connections stay open through 12 hours of silence. Messages of either kind may reach
		// 10*1024*1024 = 10,485,760 bytes, with 64 KiB buffers.
		factory.setIdleTimeout(Duration.ofHours(12));
		factory.setInputBufferSize(65536);
		factory.setOutputBufferSize(65536);
		factory.setMaxBinaryMessageSize(10*1024*1024);
		factory.setMaxTextMessageSize(10*1024*1024);

        factory.setCreator(new JettyWebSocketCreator() {
			public Object createWebSocket(JettyServerUpgradeRequest request, 
				JettyServerUpgradeResponse response)
			{
				// The creator reads xxeServer only when a connection is upgraded, after init has
				// stored it. Every socket shares that one instance.
				return new XXEWebSocket(xxeServer);
			}
        });
	}
}
