/*
 * Wraps one ZooKeeper client built from a connect string and session timeout, hands it to callers
 * and closes it; its default watcher ignores events.
 */
package com.ez.keeper.client;

import java.io.IOException;

import org.apache.zookeeper.ZooKeeper;

/**
 * The connection to a ZooKeeper server.
 */
public class ZkSession {

   private final ZooKeeper zooKeeper;

   public ZkSession(String connectString, int sessionTimeout) throws IOException {
      zooKeeper = new ZooKeeper(connectString, sessionTimeout, e -> {
      });
   }

   public ZooKeeper getZooKeeper() {
      return zooKeeper;
   }

   public void close() throws InterruptedException {
      zooKeeper.close();
   }

}
