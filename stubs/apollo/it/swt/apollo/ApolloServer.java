// Stand-in for the alarm server ("Apollo") that the SmartPager app talks to, for running and
// testing the app on this machine. It serves on 127.0.0.1 only:
//  - an embedded ActiveMQ broker with a STOMP port (the app's TCPPORT, default 61613); the server
//    logic (Ward) takes the app's requests from /topic/echo and sends frames back as STOMP headers;
//  - HTTP (default 20010): POST /loginfrompager, POST /log, and POST /alarm (a command line, below);
//  - its standard input: one command a line, see Ward.command (an alarm: bed|title|priority|HR=120,...).
// Usage: ApolloServer [stompPort [httpPort [ward.json]]]. It prints READY when both ports listen,
// then one line for each request it receives (RECV), frame it sends (SENT) and command it runs.
// It stops at the end of its input.
package it.swt.apollo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.DeliveryMode;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ApolloServer
{
   /** The topic every pager subscribes to (the app's PATHSUBSCRIBE). */
   public static final String PATH_SUBSCRIBE = "/topic/smartpager";

   /** The log rows the app posted (POST /log). */
   private static final List<JsonElement> logRows = new ArrayList<>();

   public static void main(String[] args) throws Exception
   {
      int stompPort = args.length > 0 ? Integer.parseInt(args[0]) : 61613;
      int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 20010;
      String wardFile = args.length > 2 ? args[2] : "stubs/apollo/ward.json";

      BrokerService broker = new BrokerService();
      broker.setBrokerName("apollo");
      broker.setPersistent(false);
      broker.setUseJmx(false);
      broker.setAdvisorySupport(false);
      broker.addConnector("stomp://127.0.0.1:" + stompPort);
      broker.start();
      broker.waitUntilStarted();

      Connection jms = new ActiveMQConnectionFactory("vm://apollo?create=false").createConnection();
      jms.start();
      Session outSession = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageProducer producer = outSession.createProducer(null);
      producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      Ward ward = Ward.load(Paths.get(wardFile), PATH_SUBSCRIBE, "http://127.0.0.1:" + httpPort, (topic, headers) ->
      {
         // "/topic/X" is the JMS topic X; the headers go out as string properties.
         synchronized (producer)
         {
            try
            {
               TextMessage m = outSession.createTextMessage("");
               for (Map.Entry<String, String> h : headers.entrySet())
                  m.setStringProperty(h.getKey(), h.getValue());
               producer.send(outSession.createTopic(topic.substring("/topic/".length())), m);
            }
            catch (JMSException e)
            {
               print("ERROR sending to " + topic + ": " + e);
            }
         }
      });

      Session inSession = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
      inSession.createConsumer(inSession.createTopic("echo")).setMessageListener(m ->
      {
         try
         {
            Map<String, String> headers = new TreeMap<>();
            for (Enumeration<?> e = m.getPropertyNames(); e.hasMoreElements(); )
            {
               String name = (String) e.nextElement();
               if (!name.startsWith("JMSX"))
                  headers.put(name, m.getStringProperty(name));
            }
            String body = body(m);
            print("RECV /topic/echo " + describe(headers) + " body=" + body);
            ward.handle(headers, body);
         }
         catch (Exception e)
         {
            print("ERROR " + e);
         }
      });

      HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
      http.createContext("/", exchange -> serve(exchange, ward));
      http.start();

      Executors.newSingleThreadScheduledExecutor(r ->
      {
         Thread t = new Thread(r, "status");
         t.setDaemon(true);
         return t;
      }).scheduleAtFixedRate(() ->
      {
         try
         {
            ward.tick();
         }
         catch (RuntimeException e)
         {
            print("ERROR " + e);
         }
      }, 1, 1, TimeUnit.SECONDS);

      print("READY");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line; (line = in.readLine()) != null; )
         if (!line.isBlank())
            print(ward.command(line));

      http.stop(0);
      jms.close();
      broker.stop();
      System.exit(0);
   }

   private static void serve(HttpExchange ex, Ward ward) throws IOException
   {
      String path = ex.getRequestURI().getPath();
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      int code = 404;
      String answer = "";
      if (ex.getRequestMethod().equals("POST") && path.equals("/loginfrompager"))
      {
         Map<String, String> form = new HashMap<>();
         for (String pair : body.split("&"))
            if (pair.contains("="))
               form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
                     URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
         boolean ok = ward.login(form.getOrDefault("username", ""), form.getOrDefault("userpassword", ""));
         code = ok ? 200 : 401;
         answer = ok ? "OK" : "Forbidden";
         print("HTTP POST /loginfrompager username=" + form.get("username") + " userdepartment=" + form.get("userdepartment") + " -> " + code);
      }
      else if (ex.getRequestMethod().equals("POST") && path.equals("/log"))
      {
         try
         {
            JsonArray rows = JsonParser.parseString(body).getAsJsonArray();
            synchronized (logRows)
            {
               rows.forEach(logRows::add);
            }
            code = 200;
            print("HTTP POST /log " + rows.size() + " rows -> 200");
            for (JsonElement row : rows)
               print("LOG " + row);
         }
         catch (RuntimeException e)
         {
            code = 400;
            print("HTTP POST /log -> 400 " + e);
         }
      }
      else if (ex.getRequestMethod().equals("POST") && path.equals("/alarm"))
      {
         answer = ward.command(body.trim());
         code = answer.startsWith("ERROR") ? 400 : 200;
         print(answer);
      }
      byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream o = ex.getResponseBody())
      {
         o.write(bytes);
      }
   }

   // A STOMP SEND without content-length arrives as a TextMessage, with one as a BytesMessage.
   private static String body(Message m) throws JMSException
   {
      if (m instanceof TextMessage)
         return ((TextMessage) m).getText();
      if (m instanceof BytesMessage)
      {
         byte[] b = new byte[(int) ((BytesMessage) m).getBodyLength()];
         ((BytesMessage) m).readBytes(b);
         return new String(b, StandardCharsets.UTF_8);
      }
      return "";
   }

   static String describe(Map<String, String> headers)
   {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> h : headers.entrySet())
         sb.append(sb.length() == 0 ? "" : " ").append(h.getKey()).append('=').append(h.getValue());
      return sb.toString();
   }

   static synchronized void print(String line)
   {
      System.out.println(line.replace('\n', ' '));
      System.out.flush();
   }
}
