// Stand-in for the net.ser1.stomp client (no registry serves it), written here from its callers:
// a small STOMP 1.0 client over a plain socket.
package net.ser1.stomp;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.login.LoginException;

public class Client
{
   private final String host;
   private final int port;
   private final String login;
   private final String pass;
   private final Map<String, Listener> subscriptions = new ConcurrentHashMap<>();
   private final List<Listener> errorListeners = new CopyOnWriteArrayList<>();
   // Receipt ids that arrived and no sendW has taken yet; guarded by this.
   private final Set<String> receipts = new HashSet<>();
   private Socket socket;
   private OutputStream out;
   private volatile boolean connected;
   private int lastReceipt;

   // Only keeps the parameters; connect opens the connection. The callers catch both exceptions.
   public Client(String host, int port, String login, String pass) throws IOException, LoginException
   {
      this.host = host;
      this.port = port;
      this.login = login;
      this.pass = pass;
   }

   /**
    * Opens the socket, sends CONNECT and waits up to timeoutMs (for the socket as well) for
    * CONNECTED; an ERROR, a close or no answer throws IOException. With listen true a reader thread
    * then takes the incoming frames (subscriptions, receipts, errors); with false the client only
    * sends, as for a one-shot send followed by disconnect.
    */
   public void connect(boolean listen, int timeoutMs) throws IOException
   {
      Socket s = new Socket();
      InputStream in;
      try
      {
         s.connect(new InetSocketAddress(host, port), timeoutMs);
         s.setSoTimeout(timeoutMs);
         in = new BufferedInputStream(s.getInputStream());
         OutputStream o = new BufferedOutputStream(s.getOutputStream());
         Map<String, String> headers = new LinkedHashMap<>();
         headers.put("login", login);
         headers.put("passcode", pass);
         writeFrame(o, "CONNECT", headers, "");
         Frame reply = readFrame(in);
         if (!reply.command.equals("CONNECTED"))
            throw new IOException(reply.command + ": " + reply.headers.get("message"));
         s.setSoTimeout(0);
         synchronized (this)
         {
            socket = s;
            out = o;
            connected = true;
         }
      }
      catch (IOException e)
      {
         s.close();
         throw e;
      }
      if (listen)
      {
         Thread reader = new Thread(() -> receive(s, in), "stomp-reader");
         reader.setDaemon(true);
         reader.start();
      }
   }

   public boolean isConnected()
   {
      return connected;
   }

   // Sends DISCONNECT if connected, then closes the socket. Safe to call at any time.
   public synchronized void disconnect()
   {
      transmit("DISCONNECT", Collections.<String, String>emptyMap(), "");
      close(socket);
   }

   // MESSAGE frames whose destination equals this one go to the listener.
   public void subscribe(String destination, Listener listener)
   {
      subscriptions.put(destination, listener);
      transmit("SUBSCRIBE", frameHeaders(destination, Collections.singletonMap("ack", "auto")), "");
   }

   public void addErrorListener(Listener listener)
   {
      errorListeners.add(listener);
   }

   // A failed write closes the connection, so isConnected() turns false.
   public void send(String destination, String body, Map<String, String> headers)
   {
      transmit("SEND", frameHeaders(destination, headers), body);
   }

   /**
    * Sends with a receipt header and returns when the matching RECEIPT arrives, or when the
    * connection is closed. Needs the reader of connect(true, ...).
    */
   public synchronized void sendW(String destination, String body, Map<String, String> headers) throws InterruptedException
   {
      String id = "receipt-" + (++lastReceipt);
      Map<String, String> h = frameHeaders(destination, headers);
      h.put("receipt", id);
      transmit("SEND", h, body);
      while (connected && !receipts.remove(id))
         wait();
   }

   private static Map<String, String> frameHeaders(String destination, Map<String, String> extra)
   {
      Map<String, String> headers = new LinkedHashMap<>();
      headers.put("destination", destination);
      headers.putAll(extra);
      return headers;
   }

   private synchronized void transmit(String command, Map<String, String> headers, String body)
   {
      if (!connected)
         return;
      try
      {
         writeFrame(out, command, headers, body);
      }
      catch (IOException e)
      {
         close(socket);
      }
   }

   // Closes s if it is still this client's socket, and wakes any sendW.
   private synchronized void close(Socket s)
   {
      if (s == null || s != socket)
         return;
      connected = false;
      try
      {
         s.close();
      }
      catch (IOException e)
      {
         // already gone
      }
      notifyAll();
   }

   // Reader thread: dispatches frames until the socket closes.
   private void receive(Socket s, InputStream in)
   {
      try
      {
         while (true)
         {
            Frame f = readFrame(in);
            if (f.command.equals("MESSAGE"))
            {
               Listener l = subscriptions.get(f.headers.get("destination"));
               if (l != null)
                  l.message(f.headers, f.body);
            }
            else if (f.command.equals("ERROR"))
            {
               for (Listener l : errorListeners)
                  l.message(f.headers, f.body);
            }
            else if (f.command.equals("RECEIPT"))
            {
               synchronized (this)
               {
                  receipts.add(f.headers.get("receipt-id"));
                  notifyAll();
               }
            }
         }
      }
      catch (IOException e)
      {
         // closed by disconnect or by the server
      }
      finally
      {
         close(s);
      }
   }

   private static void writeFrame(OutputStream o, String command, Map<String, String> headers, String body) throws IOException
   {
      StringBuilder sb = new StringBuilder(command).append('\n');
      for (Map.Entry<String, String> h : headers.entrySet())
         sb.append(h.getKey()).append(':').append(h.getValue()).append('\n');
      sb.append('\n').append(body).append('\0');
      o.write(sb.toString().getBytes(StandardCharsets.UTF_8));
      o.flush();
   }

   private static Frame readFrame(InputStream in) throws IOException
   {
      Frame f = new Frame();
      do
         f.command = readUntil(in, '\n');
      while (f.command.isEmpty()); // end-of-lines between frames
      for (String line; !(line = readUntil(in, '\n')).isEmpty(); )
      {
         int colon = line.indexOf(':');
         if (colon > 0)
            f.headers.put(line.substring(0, colon), line.substring(colon + 1));
      }
      f.body = readUntil(in, '\0');
      return f;
   }

   private static String readUntil(InputStream in, char end) throws IOException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int c; (c = in.read()) != end; )
      {
         if (c < 0)
            throw new EOFException("connection closed");
         bytes.write(c);
      }
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
   }

   private static class Frame
   {
      String command;
      final Map<String, String> headers = new HashMap<>();
      String body;
   }
}
