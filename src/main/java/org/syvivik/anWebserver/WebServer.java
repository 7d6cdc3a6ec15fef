/*
 * Runs a small blocking HTTP server on a chosen port using the Apache HttpCore classes. The
 * constructor builds one shared HttpService, whose handler lookup is the registry filled by
 * register. start launches a ListenerThread that accepts sockets and hands each one to a new
 * HTTPWorker thread. The worker binds an HTTP connection and lets the service parse the request,
 * call the matching handler and write the reply. stop interrupts the listener and waits for it to
 * end; workers already running finish on their own.
 */
package org.syvivik.anWebserver;

import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class WebServer {

    private static final String TAG = "WEBSERVER";
    public int port = 8080;
  	private BasicHttpProcessor httpproc = null;
  	private HttpService httpService;
  	private HttpRequestHandlerRegistry registry;  	
  	private HttpParams params;
	private HttpParams connParams;
	private ListenerThread listenerThread;

    public WebServer(int port){
    	this.port = port;
    	
    	this.httpproc = new BasicHttpProcessor();
		this.httpproc.addInterceptor(new ResponseDate());
		this.httpproc.addInterceptor(new ResponseServer());
		this.httpproc.addInterceptor(new ResponseContent());
		this.httpproc.addInterceptor(new ResponseConnControl());
		// NoConnectionReuseStrategy makes the service close each connection after one response, so
		// a worker's loop normally runs once.
		this.httpService = new HttpService(this.httpproc,
				new NoConnectionReuseStrategy(),
				new DefaultHttpResponseFactory());
		this.registry = new HttpRequestHandlerRegistry();
		this.httpService.setHandlerResolver(this.registry);
		
		this.params = new BasicHttpParams();
		// Reads time out after 5000 ms of silence, buffers are 8 KiB and Nagle's algorithm is off;
		// ORIGIN_SERVER is the value ResponseServer puts in the Server header.
		this.params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
				.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE,
						8 * 1024)
				.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
				.setParameter(CoreProtocolPNames.ORIGIN_SERVER,
						"TuboServer/1.1");
		this.httpService.setParams(this.params);
		
		this.connParams = new BasicHttpParams();
		this.connParams.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE,
                8 * 1024)
            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
    }
    
    /**
     * Handlers are resolved by the registry's URI patterns, so "*" matches every request; the
     * registry is shared by all workers.
     */
    public void register(String pattern,HttpRequestHandler h){
    	this.registry.register(pattern, h);
    }

    public synchronized void start() {
    	// A live listener is stopped first, so that the new one can bind the port.
    	if (this.isRunning()){
        	stop();
        }
        listenerThread = new ListenerThread();
        listenerThread.start();
    }

    /**
     * The listener sees the interrupt at its next loop check, at most about 2 s later because of
     * its accept timeout, and join blocks until its finally block has closed the server socket.
     */
    public synchronized void stop() {
        Log.i(TAG, "stop server");
        if (listenerThread!=null){
            listenerThread.interrupt();
            try {
				listenerThread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "interrupted when wait for webwerver stop", e);
			}
            listenerThread=null;
        }
    }

    public boolean isRunning(){
        return (listenerThread!=null && listenerThread.isAlive());
    }
    
    public String getServerUrl(){
        String localIp = this.getIPAddress();
        String url = null;
        if (localIp!=null){
            url = "http://"+localIp+":"+port;
        }
        return url;
    }
	
	public int getPort() {
		return this.port;
	}
	
    /**
     * Returns the first address, in interface enumeration order, that is neither loopback nor
     * link-local. It may be IPv4 or IPv6, and an error while listing interfaces gives null.
     */
    private String getIPAddress() {
    	try {
    		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
    		while (en.hasMoreElements()) {
    			NetworkInterface intf = en.nextElement();
    			Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
    			while (enumIpAddr.hasMoreElements()) {
    				InetAddress inetAddress = enumIpAddr.nextElement();
    				if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
    					return inetAddress.getHostAddress();
    				}
    			}
    		}
    	} catch (SocketException ex) {
    	}
    	return null;
    }

	class HTTPWorker extends Thread {
    	
    	private Socket socket;

		public HTTPWorker(Socket socket){
    		this.socket = socket;
            // Daemon workers do not keep the process alive, and stop does not join them.
            setDaemon(true);
    		this.setName("HTTPWorker-"+socket.getRemoteSocketAddress().toString());
    	}
    	
    	@Override
    	public void run(){
    		DefaultHttpServerConnection conn = null;
    		// ConnectionClosedException is caught ahead of the IOException it extends, so a client
    		// hanging up ends the worker quietly while other failures are logged.
    		try {
    			conn = new DefaultHttpServerConnection();
    			conn.bind(socket, connParams);
			
    			// Each pass handles one request with a fresh context. The loop ends when the
    			// connection is closed, by the reuse strategy or by the client, or when the worker
    			// is interrupted.
    			while (!Thread.interrupted() && conn.isOpen()) {				
    				HttpContext context = new BasicHttpContext();																	
    				httpService.handleRequest(conn, context);
    				if (conn.isOpen()) {
						conn.flush();
                        Log.d(TAG, "next request");
					}
    			}
    		}catch(ConnectionClosedException e){
    			
    		} catch (IOException e) {
    			Log.e(TAG, "exception when bind connection", e);
			} catch (HttpException e) {
    			Log.e(TAG, "exception when handle request", e);
			}finally {
    			Log.d(TAG, "Connection closed!"+socket.getRemoteSocketAddress().toString());
    			if (conn!=null){
	    			try {
						conn.shutdown();
					} catch (IOException e) {
						Log.e(TAG, "exception when shutdown connection", e);
					}
    			}
    			if (socket != null && !socket.isClosed()) {
					try {
						socket.close();
					} catch (IOException e) {
						Log.e(TAG, "Exception when close socket", e);
					}
    			}
    		}		
    	}
    }

    
    class ListenerThread extends Thread {

        public ListenerThread() {
            this.setName("WebServer-"+port);
        }

        public void run(){
        	ServerSocket server=null;
        	Socket socket=null;
			try {
				Log.i(TAG, "start server on:"+port);
				server = new ServerSocket(port);
				// With a 2000 ms accept timeout, accept throws SocketTimeoutException, an
				// InterruptedIOException, every 2 s without a client. That exception is ignored so
				// the loop can recheck the interrupt flag.
				server.setSoTimeout(2000);
		    	// Thread.interrupted clears the flag as it reads it; once the loop exits, the
		    	// finally block closes the server socket and frees the port.
		    	while (!Thread.interrupted()){
		    		try {
			    		socket = server.accept();
	    				Log.d(TAG, "client connected!"+socket.getRemoteSocketAddress().toString());
			    		HTTPWorker worker = new HTTPWorker(socket);
			    		worker.start();
			    		socket = null; // the worker owns it now
		    		} catch (InterruptedIOException e) {
		    		} catch (Exception e){
		    			Log.e(TAG, "error when wait for connect", e);
		    		}
		    	}			
			} catch (IOException e) {
				Log.e(TAG, "Exception when create socket", e);
			}finally{
				try {
	    			// socket is non-null here only if accept succeeded but the worker was not
	    			// started, for example because its constructor threw.
	    			if (socket!=null){
	    				socket.close();
	    			}
					server.close();
				} catch (Exception e) {
					Log.e(TAG, "Exception when close socket", e);
				}
			}    	
	    }    	
    }

}
