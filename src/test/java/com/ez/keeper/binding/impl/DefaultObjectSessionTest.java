/*
 * Exercises DefaultObjectSession with ChildMapper, the WatchChildren example and ZkPath.relative2.
 * A server, one shared ZkSession and its raw client are set up once for the class, and each test
 * instance gets a fresh session that is closed after the test. Tests create nodes through the raw
 * client and read the resulting object events from blocking queues. Each poll waits at most 20
 * seconds, so a missing event fails an assertion instead of hanging.
 */
package com.ez.keeper.binding.impl;

import static com.ez.keeper.binding.ObjectEvent.Type.Created;
import static com.ez.keeper.binding.ObjectEvent.Type.Deleted;
import static com.ez.keeper.binding.ObjectEvent.Type.Updated;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.ez.keeper.binding.ObjectDescriptor;
import com.ez.keeper.binding.ObjectEvent;
import com.ez.keeper.binding.ObjectListener;
import com.ez.keeper.client.ZkPath;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.cache.CacheEvent;
import com.ez.keeper.client.cache.LocalCache;
import com.ez.keeper.example.WatchChildren;
import com.ez.keeper.example.WatchChildren.ChildMapper;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.*;
import org.apache.zookeeper.Watcher.WatcherType;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against a real ZooKeeper server in-process on a free loopback port; each test under roots of its
 * own. Events come in order on one thread, so a later event heard means an earlier one was dealt.
 */
@Timeout(60)
class DefaultObjectSessionTest {

   private static ServerCnxnFactory server;
   private static String connectString;
   private static ZkSession zk;
   private static ZooKeeper client;

   /**
    * Built when JUnit creates each test instance, which happens after the static startServer has
    * set zk; a new instance, and so a new session, serves each test.
    */
   private final DefaultObjectSession session = new DefaultObjectSession(zk);
   private final BlockingQueue<ObjectEvent> events = new LinkedBlockingQueue<ObjectEvent>();

   @BeforeAll
   static void startServer(@TempDir File dir) throws Exception {
      // Port 0 lets the system choose a free port; the factory accepts at most 10 client
      // connections.
      server = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
      // The temporary directory holds both snapshots and the transaction log, with a tick of 2000
      // ms.
      server.startup(new ZooKeeperServer(dir, dir, 2000));
      // Uses the port actually bound, since it is unknown until startup.
      connectString = "127.0.0.1:" + server.getLocalPort();
      zk = new ZkSession(connectString, 30000);
      client = zk.getZooKeeper();
   }

   @AfterAll
   static void stopServer() throws Exception {
      // The client closes first, while the server can still answer it.
      zk.close();
      server.shutdown();
   }

   @AfterEach
   void closeSession() {
      // Destroys this test's caches, so later tests' nodes reach none of its listeners.
      session.close();
   }

   private static void create(String path, String data) throws Exception {
      // Throws NodeExistsException if the path exists, so each test needs roots of its own.
      client.create(path, data.getBytes(UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
   }

   private static void bind(DefaultObjectSession s, String root) throws Exception {
      // The root starts with empty data, and the mapper is registered under the root path as its
      // name.
      create(root, "");
      s.registerObjectMapper(root, root, new ChildMapper());
   }

   private static void expect(BlockingQueue<ObjectEvent> q, ObjectEvent.Type type, String id, Object... args)
         throws InterruptedException {
      // Yields null when nothing arrived in time.
      ObjectEvent e = q.poll(20, TimeUnit.SECONDS);
      // Compares text so a failure shows both sides, e.g. "Updated /follow/a [2, 1]"; a null event
      // gives null, which fails against any expected text.
      assertEquals(type + " " + id + " " + Arrays.asList(args), e == null ? null : e.getType() + " " + e.getId()
            + " " + e.getArgs());
   }

   @Test
   void bindsTheNodesAlreadyThere() throws Exception {
      create("/bind", "");
      create("/bind/a", "1");
      create("/bind/b", "2");
      session.registerListener(events::add);
      session.registerObjectMapper("m", "/bind", new ChildMapper());
      // Nodes present at registration are reported as Created, a before b.
      expect(events, Created, "/bind/a", "1");
      expect(events, Created, "/bind/b", "2");
      // A second registration under the name "m" throws IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> session.registerObjectMapper("m", "/bind", new ChildMapper()));
   }

   /** The root is missing at first: the cache fills when it appears. */
   @Test
   void followsChanges() throws Exception {
      session.registerListener(events::add);
      // The mapper is registered before /follow exists.
      session.registerObjectMapper("m", "/follow", new ChildMapper());
      create("/follow", "");
      create("/follow/a", "1");
      expect(events, Created, "/follow/a", "1");
      client.setData("/follow/a", "2".getBytes(UTF_8), -1);
      // Updated carries the new data first, then the old.
      expect(events, Updated, "/follow/a", "2", "1");
      client.delete("/follow/a", -1);
      expect(events, Deleted, "/follow/a");
   }

   @Test
   void unregisteredListenerHearsNothingMore() throws Exception {
      BlockingQueue<ObjectEvent> gone = new LinkedBlockingQueue<ObjectEvent>();
      ObjectListener l = gone::add;
      session.registerListener(l);
      session.registerListener(events::add);
      bind(session, "/listen");
      // Removed before any child exists, so the later events must not reach it.
      session.unregisterListener(l);
      create("/listen/a", "1");
      create("/listen/b", "2");
      expect(events, Created, "/listen/a", "1");
      expect(events, Created, "/listen/b", "2");
      // The test checks gone only after b's event arrives, because the earlier a event was dealt
      // with before it.
      assertTrue(gone.isEmpty());

      // A listener unregisters itself on the cache thread while another thread registers a mapper.
      // A session of its own keeps a hang from stalling the other tests.
      ZkSession own = new ZkSession(connectString, 30000);
      DefaultObjectSession s = new DefaultObjectSession(own);
      // Held open so the listener stays blocked on the cache thread until the other mapper's
      // initialize runs.
      CompletableFuture<Void> initializing = new CompletableFuture<Void>();
      s.registerListener(new ObjectListener() {
         public void notify(ObjectEvent e) {
            gone.add(e);
            initializing.join();
            s.unregisterListener(this);
         }
      });
      bind(s, "/self");
      create("/other", "");
      create("/other/a", "1");
      create("/self/a", "1");
      // The listener has now recorded Created /self/a and waits in join.
      assertNotNull(gone.poll(20, TimeUnit.SECONDS));
      // initialize completes the future, releasing the listener to unregister itself while this
      // registration is still in progress.
      Thread registrar = new Thread(() -> s.registerObjectMapper("other", "/other", new ChildMapper() {
         public List<ObjectDescriptor> initialize(String rootPath, LocalCache cache) {
            initializing.complete(null);
            return super.initialize(rootPath, cache);
         }
      }));
      // A daemon thread does not keep the JVM alive if registration never returns.
      registrar.setDaemon(true);
      registrar.start();
      registrar.join(20000);
      // Registration must finish within the 20-second join.
      assertFalse(registrar.isAlive());
      // The listener heard nothing after its first event.
      assertTrue(gone.isEmpty());
      s.close();
      own.close();
   }

   @Test
   void unregisteredMapperStopsBinding() throws Exception {
      session.registerListener(events::add);
      bind(session, "/gone");
      bind(session, "/kept");
      session.unregisterObjectMapper("/gone");
      // removeAllWatches throws NoWatcherException only when /gone has no watch left, so the
      // cache's watch was removed.
      assertThrows(KeeperException.NoWatcherException.class, () -> client.removeAllWatches("/gone", WatcherType.Any, true));
      create("/gone/a", "1");
      create("/kept/a", "1");
      // /gone/a was created first, so /kept/a arriving as the next event shows /gone/a produced
      // none.
      expect(events, Created, "/kept/a", "1");
   }

   @Test
   void closeDestroysEveryCache() throws Exception {
      session.registerListener(events::add);
      bind(session, "/closed");
      session.close();
      // A closed session refuses both listeners and mappers with IllegalStateException.
      assertThrows(IllegalStateException.class, () -> session.registerListener(events::add));
      assertThrows(IllegalStateException.class, () -> session.registerObjectMapper("n", "/n", new ChildMapper()));

      // A second session over the same ZkSession still works after the first is closed.
      DefaultObjectSession other = new DefaultObjectSession(zk);
      BlockingQueue<ObjectEvent> heard = new LinkedBlockingQueue<ObjectEvent>();
      other.registerListener(heard::add);
      bind(other, "/after");
      create("/closed/a", "1");
      create("/after/a", "1");
      expect(heard, Created, "/after/a", "1");
      other.close();
      // By the time /after/a is heard, /closed/a was already dealt with, and the closed session
      // heard nothing.
      assertTrue(events.isEmpty());
   }

   @Test
   void examplePrintsEachChange() throws Exception {
      create("/example", "");
      create("/example/a", "1");
      // The test writes the example's input into stdin and reads its output from stdout.
      PipedOutputStream stdin = new PipedOutputStream();
      PipedInputStream stdout = new PipedInputStream();
      InputStream in = System.in;
      PrintStream out = System.out;
      System.setIn(new PipedInputStream(stdin));
      // Autoflush pushes each printed line into the pipe at once; both streams are restored in
      // finally.
      System.setOut(new PrintStream(new PipedOutputStream(stdout), true, "UTF-8"));
      Thread example = new Thread(() -> {
         try {
            // main blocks reading System.in until the stdin pipe is closed.
            WatchChildren.main(new String[] { connectString, "/example" });
         } catch (Exception ex) {
            throw new IllegalStateException(ex);
         }
      });
      try {
         example.start();
         BufferedReader lines = new BufferedReader(new InputStreamReader(stdout, UTF_8));
         // The output line is the type, the id and the args, and the existing child is printed at
         // start.
         assertEquals("Created /example/a [1]", lines.readLine());
         client.setData("/example/a", "2".getBytes(UTF_8), -1);
         assertEquals("Updated /example/a [2, 1]", lines.readLine());
         client.delete("/example/a", -1);
         // Deleted carries no args.
         assertEquals("Deleted /example/a []", lines.readLine());
         // Closing the pipe makes read return -1, so main closes its sessions and returns.
         stdin.close();
         example.join();
      } finally {
         System.setIn(in);
         System.setOut(out);
      }
   }

   @Test
   void relative2() {
      assertEquals("", ZkPath.relative2("/a/b", "/a/b"));
      assertEquals("c/d", ZkPath.relative2("/a/b", "/a/b/c/d"));
      assertEquals("a", ZkPath.relative2("/", "/a"));
      // "/a/bc" is not beneath "/a/b", because the prefix tested is "/a/b/".
      assertNull(ZkPath.relative2("/a/b", "/a/bc"));
      // An ancestor of the root is neither the root nor beneath it, so the result is null.
      assertNull(ZkPath.relative2("/a/b", "/a"));
   }

   /**
    * The mappers are asked in their names' order: "a" throws, "b" returns null, "c" answers. Each
    * listener throws once it has heard. Each cache reports the node, and "c" may read its own
    * before it caught up, so only the first event's type and id are sure.
    */
   @Test
   void failingMapperOrListenerStopsNoOther() throws Exception {
      BlockingQueue<ObjectEvent> second = new LinkedBlockingQueue<ObjectEvent>();
      for (BlockingQueue<ObjectEvent> q : Arrays.asList(events, second)) {
         // Each listener records the event and then throws; the other listener must still get it.
         session.registerListener(e -> {
            q.add(e);
            throw new IllegalStateException();
         });
      }
      create("/fail", "");
      session.registerObjectMapper("a", "/fail", new ChildMapper() {
         public ObjectDescriptor notify(CacheEvent e, LocalCache cache) {
            throw new IllegalStateException();
         }
      });
      session.registerObjectMapper("b", "/fail", new ChildMapper() {
         public ObjectDescriptor notify(CacheEvent e, LocalCache cache) {
            return null;
         }
      });
      session.registerObjectMapper("c", "/fail", new ChildMapper());
      // The one change must reach both queues, even though mappers "a" and "b" fail.
      create("/fail/a", "1");
      for (BlockingQueue<ObjectEvent> q : Arrays.asList(events, second)) {
         ObjectEvent e = q.poll(20, TimeUnit.SECONDS);
         assertEquals("Created /fail/a", e == null ? null : e.getType() + " " + e.getId());
      }
   }

}
