package com.ez.keeper.client;

public final class ZkPath {

   private ZkPath() {
   }

   /**
    * The path of node relative to root: "" for root itself, null when node is not root nor beneath
    * it.
    */
   public static String relative2(String root, String node) {
      if (node.equals(root)) return "";
      String prefix = root.endsWith("/") ? root : root + "/";
      return node.startsWith(prefix) ? node.substring(prefix.length()) : null;
   }

}
