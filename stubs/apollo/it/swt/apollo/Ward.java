// Stand-in for the alarm server ("Apollo") that the SmartPager app talks to, for running and
// testing the app on this machine. This class is the server's logic: the ward's state, loaded from
// ward.json, and the frames it answers the app's requests with. Frames are '|' fields (1-based)
// with '^' sub-fields, laid out as the app's parsers read them.
package it.swt.apollo;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ward
{
   /** Where frames go: a STOMP destination such as "/topic/bed12345" and the frame's headers. */
   public interface Out
   {
      void send(String topic, Map<String, String> headers);
   }

   // Fields 1 to 45 of the configuration frame (12) by the names used in ward.json's settings.
   private static final String[] CONFIG = { null, null, null, null, "versionSP", null,
      "alarmShow", "sound", "adminPassword", "lowPercentBattery", "showBackgroundMode", "showStop", null,
      "disconnectionRingtone", "showBedList", "showChangeDepartment", "showPagerAssignment", "askConfirmTic",
      "askConfirmHelp", "activeRefused", "secondCloseDetail", "minSoundVolume", "activeShowMas",
      "genericAlarmSound", "mobileViewer", "brand", "silenceRoomMovement", "useApp", "urlApp", "extraApp",
      "slideAsTakeInCharge", "rejectAlarm", "hideBlueCode", "hideSilence", "hideBed", "hideAssignOnSound",
      "hideAllBeds", "hideActiveDevice", "hideHelpMeAlarm", "hideRealtimeAlarm", "hideChargeAlarm",
      "hideListAlarm", "doctorPager", "requestADTInfo", "askLog" };
   private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

   // ward.json
   String hospital;
   String spVersion;
   List<Department> departments = new ArrayList<>();
   List<User> users = new ArrayList<>();
   List<Pager> pagers = new ArrayList<>();
   Map<String, String> settings = new LinkedHashMap<>();

   // run time
   private transient Out out;
   private transient String pathSubscribe;
   private transient String httpBase;
   private transient List<Alarm> alarms;
   private transient Map<String, String[]> codeBlues;
   private transient Map<String, String> lastStatus;
   private transient Random random;
   private transient int sequence;

   static class Department { String name; List<Bed> beds = new ArrayList<>(); }
   static class Bed
   {
      int id; String name; String room; Patient patient = new Patient(); List<Device> devices = new ArrayList<>();
      transient String department; transient long silencedUntil;
   }
   static class Patient { String name = "", surname = "", id = "", notes = ""; }
   static class Device
   {
      int id; String name; int status = 100; int spStatus = 1; String message = ""; String since = "";
      int appType; String appUrl = "", appExtra = "", appCustom = "";
      Map<String, String> parameters = new LinkedHashMap<>();
   }
   static class User { String username, password, fullname; List<Integer> beds = new ArrayList<>(); }
   static class Pager
   {
      String pin, department, mac = "", user; boolean authorized = true;
      transient String realTime; transient Deque<String> tic, ticHelp;
      transient int countSent = -1; // the count of alarms not taken in charge last sent to this pager
   }
   static class Alarm
   {
      String guid, alarmId, title, dtAl, status = "1", tic = "", ticBy = "", ticAt = "", helpBy = "", helpAt = "";
      int priority, devId; boolean fromDevice; Bed bed;
      List<String> params = new ArrayList<>(), values = new ArrayList<>(), pagers = new ArrayList<>();
      Set<String> rejected = new HashSet<>();
   }

   public static Ward load(Path file, String pathSubscribe, String httpBase, Out out) throws IOException
   {
      Ward w;
      try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8))
      {
         w = new Gson().fromJson(r, Ward.class);
      }
      w.out = out;
      w.pathSubscribe = pathSubscribe;
      w.httpBase = httpBase;
      w.alarms = new ArrayList<>();
      w.codeBlues = new HashMap<>();
      w.lastStatus = new HashMap<>();
      w.random = new Random();
      for (Department d : w.departments)
         for (Bed b : d.beds)
            b.department = d.name;
      for (Pager p : w.pagers)
         w.init(p);
      return w;
   }

   // ---------------------------------------------------------------- requests on /topic/echo

   /** One request from a pager: its STOMP headers and body ("echo", or "alarm" for an alarm's receipt). */
   public synchronized void handle(Map<String, String> h, String body)
   {
      String pin = h.getOrDefault("pager", "");
      Pager p = pager(pin, h.get("dep"));
      if ("alarm".equals(body))
         return; // the pager got the alarm: nothing to answer
      for (String key : new String[] { "ip", "bed", "dev", "al", "sr", "ch", "chhl", "hl", "slAl", "rjAl", "rt", "up", "vers" })
      {
         if (!h.containsKey(key))
            continue;
         Alarm a = alarm(h.get("guid"));
         switch (key.equals("vers") ? key : key + ":" + h.get(key)) // vers carries the app's version
         {
            case "ip:1":
               List<String> deps = new ArrayList<>();
               for (Department d : departments)
                  deps.add(d.name);
               send("/topic/install", frame(10, h.get("mac"), String.join(",", deps), spVersion, hospital));
               break;
            case "ip:2":
               Pager byMac = find(pagers, x -> x.mac.equals(h.get("mac")));
               if (byMac == null)
               {
                  List<String> used = Arrays.asList(pins(pagers).split(","));
                  String newPin;
                  do
                     newPin = String.valueOf(10000 + random.nextInt(90000));
                  while (used.contains(newPin));
                  byMac = pager(newPin, null);
                  byMac.mac = h.get("mac");
               }
               byMac.department = department(h.get("dep"));
               send("/topic/install", frame(11, byMac.mac, byMac.pin));
               break;
            case "bed:1":
               boolean allBeds = "1".equals(h.get("showAllBed"));
               String dep = p != null ? p.department : department(h.get("dep"));
               List<String> beds = new ArrayList<>();
               for (Bed b : allBeds || p == null ? beds(x -> x.department.equals(dep)) : assigned(p))
                  beds.add(bedRecord(b));
               send("/topic/bed" + pin, list("bed", pin, dep, allBeds, beds));
               break;
            case "bed:2":
               Bed bed = bed(h.get("bedId"));
               boolean allDevices = "1".equals(h.get("showAllDev"));
               List<String> devices = new ArrayList<>();
               if (bed != null)
                  for (Device d : bed.devices)
                     if (allDevices || d.status == 100)
                        devices.add(join(bed.id, bed.name, d.id, d.name, d.status, d.spStatus, bed.patient.id, d.appType,
                              d.appUrl.startsWith("/") ? httpBase + d.appUrl : d.appUrl, d.appExtra, d.appCustom));
               send("/topic/dev" + pin, list("dev", pin, h.get("bedId"), allDevices, devices));
               break;
            case "dev:1":
            case "dev:1m":
               send("/topic/devDet" + pin, deviceDetail(bed(h.get("bedId")), h.getOrDefault("devId", "")));
               break;
            case "al:1":
               boolean allAlarms = "1".equals(h.get("showAllAl"));
               List<String> rows = new ArrayList<>();
               for (int i = alarms.size() - 1; i >= 0 && rows.size() < 50; i--)
               {
                  Alarm x = alarms.get(i);
                  if (isFor(x, pin))
                     rows.add(record(x, x.title, String.join(",", x.pagers), false));
                  else if (allAlarms && p != null && x.bed.department.equals(p.department))
                     rows.add(record(x, x.title, "", false));
               }
               send("/topic/al" + pin, list("al", pin, p == null ? "" : p.department, allAlarms, rows));
               break;
            case "al:2":
               if (p != null)
                  sendStatus(p, true);
               break;
            case "sr:1":
               Bed silenced = bed(h.get("bedId"));
               int seconds = Integer.parseInt(h.getOrDefault("srSec", "0"));
               if (silenced != null)
                  silenced.silencedUntil = System.currentTimeMillis() + seconds * 1000L;
               send("/topic/silence" + pin, frame("sr", pin, h.get("bedId"), silenced == null ? "" : silenced.name, seconds));
               break;
            case "sr:2":
               Bed woken = bed(h.get("bedId"));
               if (woken != null)
                  woken.silencedUntil = 0;
               break;
            case "ch:1":
               if (a != null && p != null)
               {
                  a.tic = "1";
                  a.ticBy = who(p);
                  a.ticAt = now();
                  String user = p.user == null ? "" : user(p.user).fullname;
                  for (Pager x : targets(a))
                     x.tic.add(String.join("^", a.guid, a.bed.name, p.pin, user, a.ticAt));
               }
               break;
            case "ch:11":
               saveAdt(p, h);
               break;
            case "hl:1":
               if (a != null && p != null)
               {
                  a.helpBy = "";
                  a.helpAt = "";
                  List<String> to = new ArrayList<>();
                  for (Pager x : pagers)
                     if (x == p || a.bed.department.equals(x.department))
                        to.add(x.pin);
                  send(pathSubscribe, frame(4, String.join(",", to), who(p), String.join("^", a.guid, a.title, a.bed.name, a.dtAl)));
               }
               break;
            case "chhl:1":
               String helpKey = h.get("guid");
               String[] what = a != null ? new String[] { a.title, a.bed.name } : codeBlues.get(helpKey);
               if (what != null && p != null)
               {
                  String at = now();
                  if (a != null)
                  {
                     a.helpBy = who(p);
                     a.helpAt = at;
                  }
                  for (Pager x : pagers)
                     if (x != p)
                        x.ticHelp.add(String.join("^", helpKey, who(p), at, what[0], what[1]));
               }
               break;
            case "hl:2":
               Bed blue = bed(h.get("bedid"));
               if (blue != null && p != null)
               {
                  String cb = "CB" + (++sequence);
                  codeBlues.put(cb, new String[] { "Code blue", blue.name });
                  send(pathSubscribe, frame(14, "", who(p), String.join("^", cb, "Code blue", blue.name + " " + blue.room, now())));
               }
               break;
            case "slAl:1":
               break; // the slide is only logged (printed) by the server
            case "rjAl:1":
               if (a != null)
                  a.rejected.add(pin);
               break;
            case "rt:1":
            case "rt:2":
               if (p != null)
                  p.realTime = h.getOrDefault("guidrt", h.get("guid"));
               break;
            case "rt:0":
               if (p != null)
                  p.realTime = null;
               break;
            case "up:1":
               List<String> entries = new ArrayList<>();
               for (Pager x : pagers)
               {
                  User u = x.user == null ? null : user(x.user);
                  List<String> names = new ArrayList<>();
                  for (Bed b : assigned(x))
                     names.add(b.name);
                  // as the app reads it: PIN^user^full name#bed$bed...
                  entries.add(x.pin + "^" + (u == null ? "" : u.username) + "^" + (u == null ? "" : u.fullname) + "#" + String.join("$", names));
               }
               send(pathSubscribe, frame(8, pin, String.join(",", entries)));
               break;
            case "vers":
               if (p != null)
               {
                  String[] f = new String[CONFIG.length];
                  for (int i = 0; i < f.length; i++)
                     f[i] = CONFIG[i] == null ? "" : settings.getOrDefault(CONFIG[i], "");
                  f[0] = "12";
                  f[1] = p.pin;
                  f[2] = hospital;
                  f[3] = p.department;
                  send(pathSubscribe, frame((Object[]) f));
               }
               break;
            default:
               break;
         }
         return;
      }
      // no request key: an echo, the pager is alive
   }

   // ---------------------------------------------------------------- the run's commands

   /**
    * One command of the run using the stand-in. A line without a keyword is a new alarm:
    * bed|title|priority|name=value,...|device (bed by id or name; priority 1 high, 2 medium,
    * 3 low, 4 technical, 5 code blue, 6 no connection; up to four parameters; the device id is
    * optional). The others: status|guid|code, device|bedId|devId|name, values|bedId|devId|name=value,...,
    * login|pin|username, logout|pin, message|pin|text. Returns what was done, or ERROR.
    */
   public synchronized String command(String line)
   {
      String[] c = line.trim().split("\\|", -1);
      String cmd = c[0].toLowerCase();
      try
      {
         switch (cmd)
         {
            case "status":
               Alarm a = alarm(c[1]);
               a.status = c[2];
               String to = String.join(",", a.pagers);
               send(pathSubscribe, frame(7, to, a.alarmId, a.status));
               if (a.status.equals("5") || a.status.equals("1"))
                  send(pathSubscribe, frame(a.status.equals("5") ? 6 : 5, to, a.bed.name + " " + a.bed.patient.surname, a.title, ""));
               return "STATUS " + a.guid + " " + a.status;
            case "device":
               Bed b = bed(c[1]);
               Device d = device(b, c[2]);
               if (d == null)
               {
                  d = new Device();
                  d.id = Integer.parseInt(c[2]);
                  b.devices.add(d);
               }
               d.name = c.length > 3 ? c[3] : d.name;
               d.status = 100;
               d.spStatus = 0;
               d.message = "New connection";
               d.since = now();
               send(pathSubscribe, frame(13, pins(forBed(b)), b.id, d.id, b.name, d.message, b.room, d.name));
               send(pathSubscribe, frame(16, ""));
               return "DEVICE " + b.id + " " + d.id;
            case "values":
               Device v = device(bed(c[1]), c[2]);
               v.parameters.putAll(pairs(c[3]));
               return "VALUES " + c[1] + " " + c[2];
            case "login":
            case "logout":
               Pager p = pager(c[1], null);
               User u = user(cmd.equals("login") ? c[2] : p.user);
               p.user = cmd.equals("login") ? u.username : null;
               send(pathSubscribe, frame(15, p.pin, cmd.equals("login") ? 1 : 0, u.username, u.fullname));
               return cmd.toUpperCase() + " " + p.pin + " " + u.username;
            case "message":
               send(pathSubscribe, frame(2, c[1], c[2], "Server"));
               return "MESSAGE " + c[1];
            case "alarm":
               c = Arrays.copyOfRange(c, 1, c.length);
               // fall through
            default:
               return newAlarm(c);
         }
      }
      catch (RuntimeException e)
      {
         return "ERROR " + line + " (" + e + ")";
      }
   }

   private String newAlarm(String[] c)
   {
      Alarm a = new Alarm();
      a.bed = bed(c[0]);
      if (a.bed == null)
         throw new IllegalArgumentException("no bed " + c[0]);
      a.title = clean(c[1]);
      a.priority = c.length > 2 && !c[2].isEmpty() ? Integer.parseInt(c[2]) : 1;
      if (c.length > 3)
         for (Map.Entry<String, String> e : pairs(c[3]).entrySet())
            if (a.params.size() < 4)
            {
               a.params.add(e.getKey());
               a.values.add(e.getValue());
            }
      a.fromDevice = c.length > 4 && !c[4].isEmpty();
      a.devId = a.fromDevice ? Integer.parseInt(c[4]) : 0;
      for (int i = 0; i < a.params.size(); i++)
      {
         Device d = a.fromDevice ? device(a.bed, c[4]) : source(a, a.params.get(i));
         if (d != null)
            d.parameters.put(a.params.get(i), a.values.get(i)); // the reading that raised the alarm
      }
      a.guid = "AL" + (100000 + ++sequence);
      a.alarmId = "B" + a.bed.id + "-D" + a.devId + "-" + a.guid;
      a.dtAl = now();
      for (Pager p : forBed(a.bed))
         a.pagers.add(p.pin);
      alarms.add(a);
      if (a.bed.silencedUntil > System.currentTimeMillis())
         return "ALARM " + a.guid + " silenced";
      Map<String, String> h = new LinkedHashMap<>();
      h.put("f", record(a, "0", String.join(",", a.pagers), false));
      h.put("alert", a.title);
      send(pathSubscribe, h);
      return "ALARM " + a.guid;
   }

   // ---------------------------------------------------------------- every second

   /** The status frames: one for every pager (field 2 empty) and one for each known pager. */
   public synchronized void tick()
   {
      send(pathSubscribe, frame(1, "", notAuthorized(), "", -1, 0, ""));
      for (Pager p : pagers)
         sendStatus(p, false);
   }

   // Field 5 carries the count only when the pager asked for it (al:2) or it changed since the
   // last one sent to that pager; -1 otherwise.
   private void sendStatus(Pager p, boolean asked)
   {
      int count = 0;
      for (Alarm a : alarms)
         if (isFor(a, p.pin) && !a.rejected.contains(p.pin) && !a.tic.equals("1") && a.status.equals("1"))
            count++;
      if (asked || count != p.countSent)
         p.countSent = count;
      else
         count = -1;
      Alarm rt = p.realTime == null ? null : alarm(p.realTime);
      String rtKey = rt == null ? "0" : "rt" + p.pin;
      Map<String, String> h = frame(1, p.pin, notAuthorized(), p.tic.isEmpty() ? "" : p.tic.poll(), count, rtKey,
            p.ticHelp.isEmpty() ? "" : p.ticHelp.poll());
      if (rt != null)
         h.put(rtKey, record(rt, rt.title, String.join(",", rt.pagers), true));
      send(pathSubscribe, h);
   }

   // ---------------------------------------------------------------- frames

   private void send(String topic, Map<String, String> headers)
   {
      // A status frame is told only when it differs from the last one for the same pager.
      String f = headers.get("f");
      boolean same = f.startsWith("1|") && f.equals(lastStatus.put(f.split("\\|", -1)[1], f));
      out.send(topic, headers);
      if (!same)
         ApolloServer.print("SENT " + topic + " " + ApolloServer.describe(headers));
   }

   private static Map<String, String> frame(Object... fields)
   {
      Map<String, String> h = new LinkedHashMap<>();
      h.put("f", join(fields));
      return h;
   }

   private static Map<String, String> list(String what, String pin, String of, boolean all, List<String> rows)
   {
      Map<String, String> h = frame(what, pin, of, all ? 1 : 0, rows.size());
      for (int i = 0; i < rows.size(); i++)
         h.put(what + i, rows.get(i));
      return h;
   }

   private static String join(Object... fields)
   {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < fields.length; i++)
         sb.append(i > 0 ? "|" : "").append(fields[i] == null ? "" : fields[i]);
      return sb.toString();
   }

   // Fields as Bed.setBed reads them; the device counters as the bed list's icons count them.
   private static String bedRecord(Bed b)
   {
      int[] n = new int[6]; // connected, waiting, new connection, error, not connected, offline
      for (Device d : b.devices)
      {
         switch (d.status)
         {
            case 100: n[d.spStatus == 0 ? 2 : 0]++; break;
            case 200: n[1]++; break;
            case 300: n[4]++; break;
            case 400: n[5]++; break;
            case 500: n[3]++; break;
            default: break;
         }
      }
      return join(b.id, b.name, b.room, b.department, b.patient.name, b.patient.surname,
            n[0], n[1], n[2], n[3], n[4], n[5], b.patient.id, b.patient.notes);
   }

   // As Device.setDeviceDetail reads it: from field 9 on, parameter name and value pairs. Device
   // id 0 ("dev" 1m) is every device of the bed at once.
   private static Map<String, String> deviceDetail(Bed b, String devId)
   {
      List<Object> f = new ArrayList<>(Arrays.asList("devDet", b == null ? "" : b.id, b == null ? "" : b.name, devId));
      List<Device> devices = new ArrayList<>();
      if (b != null)
         for (Device d : b.devices)
            if (devId.equals("0") || devId.equals(String.valueOf(d.id)))
               devices.add(d);
      if (devices.size() == 1)
         f.addAll(Arrays.asList(devices.get(0).name, devices.get(0).status, devices.get(0).message, devices.get(0).since));
      else
         f.addAll(Arrays.asList(b == null ? "" : b.name, devices.isEmpty() ? 0 : 100, devices.isEmpty() ? "Unknown device" : "", now()));
      for (Device d : devices)
         for (Map.Entry<String, String> e : d.parameters.entrySet())
         {
            f.add(devices.size() == 1 ? e.getKey() : d.name + " " + e.getKey());
            f.add(e.getValue());
         }
      return frame(f.toArray());
   }

   // Fields 1 to 43 as Allarme.setAllarme reads them. Live (real time), the parameters' values are
   // the device's values now.
   private String record(Alarm a, String first, String pagersField, boolean live)
   {
      List<Object> f = new ArrayList<>(Arrays.asList(first, pagersField, a.guid, a.bed.name, a.dtAl, now(), "guid=" + a.guid));
      int color = a.priority == 1 ? 2 : a.priority == 2 ? 1 : a.priority == 3 ? 3 : 4;
      for (int i = 0; i < 4; i++)
      {
         String name = i < a.params.size() ? a.params.get(i) : "";
         String value = i < a.params.size() ? a.values.get(i) : "";
         Device d = live ? source(a, name) : null;
         if (d != null)
            value = d.parameters.get(name);
         f.addAll(Arrays.asList(name, value, 0, name.isEmpty() ? 0 : color, name.isEmpty() ? "0" : "1"));
      }
      f.addAll(Arrays.asList(a.bed.department, a.priority, a.tic, a.status, hospital, a.dtAl, a.ticBy, a.ticAt,
            a.helpBy, a.helpAt, "", a.alarmId, "0", a.fromDevice ? a.bed.id : 0, a.devId, a.bed.patient.id));
      return join(f.toArray());
   }

   // ---------------------------------------------------------------- ADT (ch 11)

   private void saveAdt(Pager p, Map<String, String> h)
   {
      Bed b = find(beds(x -> true), x -> x.name.equals(h.get("bedname")));
      String id = h.getOrDefault("patientid", "");
      if (b == null)
         return;
      if (!id.isEmpty() && find(beds(x -> x != b), x -> x.patient.id.equals(id)) != null)
      {
         send(pathSubscribe, frame(2, p == null ? "" : p.pin, decode(h.get("patientmsgex")), b.name));
         return;
      }
      b.patient.name = decode(h.get("patientname"));
      b.patient.surname = decode(h.get("patientsurname"));
      b.patient.id = clean(id);
      b.patient.notes = decode(h.get("patientnotes"));
      send(pathSubscribe, frame(16, ""));
   }

   // The app sends characters above 0x80 as "_x<code>_;".
   private static String decode(String s)
   {
      Matcher m = Pattern.compile("_x(\\d+)_;").matcher(s == null ? "" : s);
      StringBuilder sb = new StringBuilder();
      while (m.find())
         m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
      m.appendTail(sb);
      return clean(sb.toString());
   }

   private static String clean(String s)
   {
      return s.replace('|', ' ').replace('^', ' ');
   }

   // ---------------------------------------------------------------- look-ups

   private Pager pager(String pin, String dep)
   {
      if (pin == null || !pin.matches("[1-9]\\d{4}"))
         return null;
      Pager p = find(pagers, x -> x.pin.equals(pin));
      if (p == null)
      {
         p = new Pager();
         p.pin = pin;
         pagers.add(init(p));
      }
      if (p.department == null || find(departments, d -> d.name.equals(dep)) != null)
         p.department = department(dep);
      return p;
   }

   // The department of that name, or the first one.
   private String department(String name)
   {
      Department d = find(departments, x -> x.name.equals(name));
      return (d != null ? d : departments.get(0)).name;
   }

   private Pager init(Pager p)
   {
      p.tic = new ArrayDeque<>();
      p.ticHelp = new ArrayDeque<>();
      return p;
   }

   // The beds of the pager's user, or with no user logged in, of the pager's department.
   private List<Bed> assigned(Pager p)
   {
      User u = p.user == null ? null : user(p.user);
      return beds(b -> u != null ? u.beds.contains(b.id) : b.department.equals(p.department));
   }

   private List<Pager> forBed(Bed b)
   {
      List<Pager> l = new ArrayList<>();
      for (Pager p : pagers)
         if (p.authorized && assigned(p).contains(b))
            l.add(p);
      return l;
   }

   // An alarm with no pager named is for every pager, as the app reads field 2.
   private List<Pager> targets(Alarm a)
   {
      List<Pager> l = new ArrayList<>();
      for (Pager p : pagers)
         if (isFor(a, p.pin))
            l.add(p);
      return l;
   }

   private static boolean isFor(Alarm a, String pin)
   {
      return a.pagers.isEmpty() || a.pagers.contains(pin);
   }

   private String notAuthorized()
   {
      List<String> l = new ArrayList<>();
      for (Pager p : pagers)
         if (!p.authorized)
            l.add(p.pin);
      return String.join(",", l);
   }

   private static String pins(List<Pager> l)
   {
      List<String> s = new ArrayList<>();
      for (Pager p : l)
         s.add(p.pin);
      return String.join(",", s);
   }

   private String who(Pager p)
   {
      return p.user == null ? p.pin : p.pin + " " + user(p.user).fullname;
   }

   private List<Bed> beds(Predicate<Bed> test)
   {
      List<Bed> l = new ArrayList<>();
      for (Department d : departments)
         for (Bed b : d.beds)
            if (test.test(b))
               l.add(b);
      return l;
   }

   private Bed bed(String idOrName)
   {
      return idOrName == null ? null : find(beds(x -> true), b -> String.valueOf(b.id).equals(idOrName) || b.name.equalsIgnoreCase(idOrName));
   }

   // The alarm's device, or the bed's first device that has this parameter.
   private static Device source(Alarm a, String param)
   {
      return find(a.bed.devices, d -> (!a.fromDevice || d.id == a.devId) && d.parameters.containsKey(param));
   }

   private static Device device(Bed b, String id)
   {
      return b == null ? null : find(b.devices, d -> String.valueOf(d.id).equals(id));
   }

   private Alarm alarm(String guid)
   {
      return guid == null ? null : find(alarms, a -> a.guid.equals(guid));
   }

   private User user(String username)
   {
      User u = find(users, x -> x.username.equalsIgnoreCase(username));
      if (u == null)
         throw new IllegalArgumentException("no user " + username);
      return u;
   }

   /** True for a user and password of the ward file (POST /loginfrompager). */
   public synchronized boolean login(String username, String password)
   {
      return find(users, u -> u.username.equalsIgnoreCase(username) && u.password.equals(password)) != null;
   }

   private static <T> T find(List<T> l, Predicate<T> test)
   {
      for (T t : l)
         if (test.test(t))
            return t;
      return null;
   }

   private static Map<String, String> pairs(String s)
   {
      Map<String, String> m = new LinkedHashMap<>();
      for (String pair : s.split(","))
         if (pair.contains("="))
            m.put(clean(pair.substring(0, pair.indexOf('=')).trim()), clean(pair.substring(pair.indexOf('=') + 1).trim()));
      return m;
   }

   private static String now()
   {
      return LocalDateTime.now().format(TIME);
   }
}
