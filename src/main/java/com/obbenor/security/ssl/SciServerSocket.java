package com.obbenor.security.ssl;

import com.obbenor.woodstock.util.frame.log.LogService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

public class SciServerSocket extends SciVirtualSocket {
  
  private InetAddress bindAddr = null;
  private int backlog = 0;
  private int port = 0;
  private ServerSocket server = null;
  private String greeting = null;
  
	private static final String SSLUTIL_IS_NULL = "SciSSLUtil is null while requiring secure session!";
	private static final String INVALID_TYPE = "type is not SciType.FTPCMD or SciType.HTTP!";

  /**
   * Non secure Server Socket.
   * constructor generates a SciServerSocket that binds to port
   * on any local address.
   * 
   * @param port
   * @throws IOException
   * @throws SecurityException
   */
	public SciServerSocket(int port) throws IOException, SecurityException {
		super();
		
		this.port = port;
		
		if (LogService.out.debug)
			logDebug("Constructor :creating non secure server socket: " + " port: " + port);
		
		server = new ServerSocket(port);
	}
  
	/**
	 * Creates a server socket on a specified port.
	 * 
	 * A port of 0 creates a socket on any free port.
	 * 
	 * @param type
	 * @param port
	 * @param su
	 * @param requireSecure
	 * @param greeting
	 * @throws SciSSLException
	 * @throws IOException
	 */
	public SciServerSocket(String type, int port, SciSSLUtil su,
			boolean requireSecure, String greeting) throws SciSSLException,
			IOException {
		this(type, port, su, requireSecure, greeting, 50);
	}

	/**
	 * Creates a server socket on a specified port.
	 * 
	 * A port of 0 creates a socket on any free port.
	 * 
	 * @param port
	 * @param backlog
	 * @param su
	 * @param requireSecure
	 * @param greeting
	 * @throws SciSSLException
	 * @throws IOException
	 */
	public SciServerSocket(String type, int port, SciSSLUtil su,
			boolean requireSecure, String greeting, int backlog) throws SciSSLException,
			IOException {
		
		super();
		
		this.type = type;
		this.port = port;
		this.su = su;
		this.requireSecure = requireSecure;
		this.greeting = greeting;
		this.backlog = backlog;
		
		if (LogService.out.debug)
			logDebug("Constructor :creating server socket." 
					+ " type: " + type 
					+ " port: " + port 
					+ " SciSSLUtil: " + su 
					+ " requireSecure: " + requireSecure 
					+ " greeting: " + greeting 
					+ " backlog: " + backlog);

		if(requireSecure == true && su == null)
			throw new SciSSLException(SSLUTIL_IS_NULL);		
		
		if (su != null) {
			if (type.equalsIgnoreCase("FTPCMD")) {
				if (LogService.out.debug)
					logDebug("PROTOCOL " + type + ":setting non secure server socket");
				server = new ServerSocket(port, backlog);
			} else if (type.equalsIgnoreCase("HTTP") || type.equalsIgnoreCase("FTPDATA")) {
				if (LogService.out.debug)
					logDebug("PROTOCOL " + type + ":setting secure server socket");
				this.port = port;
				
				//Each accepted connection gets its SSLSocket from SSLUtil.
				server = new ServerSocket(port, backlog);

			} else {				
				throw new SciSSLException(INVALID_TYPE);
			}
		} else {
			if (type.equalsIgnoreCase("FTPCMD") || type.equalsIgnoreCase("FTPDATA")) {				
				if (LogService.out.debug)
					logDebug("PROTOCOL " + type + ":setting non secure ftp server socket");
				server = new ServerSocket(port, backlog);
			} else if (type.equalsIgnoreCase("HTTP")) {
				if (LogService.out.debug)
					logDebug("PROTOCOL " + type	+ ":setting non secure http server socket");
				server = new ServerSocket(port, backlog);
			} else {				
				throw new SciSSLException(INVALID_TYPE);
			}
		}
	}
	
	/**
	 * Forms connections from clients
	 * 
	 */
	public SciSocket accept() throws SciSSLException, IOException, InterruptedIOException {
		if(su != null) {
			try {
				socket = server.accept();
			} catch (InterruptedIOException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			}
		
			SciSocket sci = new SciSocket();

			if(type.equalsIgnoreCase("FTPCMD")) {
				if (LogService.out.debug)
					logDebug("accept(su not null):type = FTPCMD.");
				
				if (LogService.out.debug)
					logDebug("accept(su not null):setting regular Socket.");
								
				sci.setSocket(socket);
				if (greeting != null)
					new SciSendRecv("FTP", null, sci.getOutputStream()).reply(greeting);
			} else if(type.equalsIgnoreCase("HTTP") || type.equalsIgnoreCase("FTPDATA")) {
				sci.setSocket(socket);
				sci.setSSLUtil(su);
				sci.createSSLServerSocket();
				sci.setSecureActive(true);
			}

			sci.setSecureRequire(requireSecure);
			sci.setSSLUtil(su);
		
			return sci;
		} else {
			try {
				socket = server.accept();
			} catch (InterruptedIOException e) {
				throw e;
			} catch (IOException e) {
				throw new SciSSLException(e.getMessage());
			}

			SciSocket sci = new SciSocket();
			sci.setSecureActive(false);
			sci.setSocket(socket);
			sci.setSecureRequire(requireSecure);

			return sci;
		}
	}
	
	public int getLocalPort() {
		return server.getLocalPort();
	}
	
	public void setSoTimeout(int timeout) throws SocketException {
		server.setSoTimeout(timeout);
	}
  
	public void close() throws IOException {
		//Close the regular connection if required; each accepted connection closes its own TLS socket.
		if(server != null) 
			server.close();
	}	
	
	public InetAddress getInetAddress() {
		return server.getInetAddress();
	}
	
	@Override
	public String toString() {
		String s = null;
		s = "SciServerSocket: port:" + port + " backlog: " + backlog + " greeting: " + greeting;
		if(server != null)
			s += " Server Socket: " + server.toString();
		
		s += super.toString();
		return s;
	}
}
