/*
 * Listens on a free loopback port whose number is passed to the service process as its parent-die
 * port. A single accept runs on its own HandlerThread and keeps that one connection open. close
 * shuts the connection and the listener, then quits and joins the thread, so start must have been
 * called first.
 */
package io.pelbenor.vpn_api;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

final class be$worker$sock_server extends ServerSocket
{
    public int m_port;
    final be$worker worker;
    Socket m_sock;
    private HandlerThread m_thread;
    public be$worker$sock_server(be$worker w) throws IOException {
        super(0, 1, InetAddress.getByName("127.0.0.1"));
	worker = w;
	if(isBound())
	{
	    m_port = getLocalPort();
	    worker.outer.zerr(5, "opened port "+m_port+" for self terminate");
	} else
	{
	    worker.outer.zerr(3, "failed creating socket not bound");
	}
    }
    public final void start()
    {
	worker.outer.zerr(5, "sock_server start");
	m_thread = new HandlerThread("sock_server_accept");
	m_thread.start();
	new Handler(m_thread.getLooper()).post(new Runnable(){
	    @Override public void run() {
		try {
		    m_sock = accept();
		    // Linger is off, so closing this socket does not block on unsent data.
		    m_sock.setSoLinger(false, 0);
		    m_sock.setTcpNoDelay(true);
		} catch(IOException e){}
	    }
	});
    }
    @Override public final void close()
    {
	try {
	    if(m_sock!=null)
		m_sock.close();
	    // Closing the listener makes a still-blocked accept throw, which ends the posted runnable
	    // so the join below can return.
	    super.close();
        } catch(IOException e){}
	if(!m_thread.quit())
	    worker.outer.zerr(3, "sock_server thread quit failed");
	try {
	    m_thread.join();
	} catch(InterruptedException e)
	{
	    worker.outer.zerr(3, "sock_server thread interrupt failed "+e);
	}
    }
}
