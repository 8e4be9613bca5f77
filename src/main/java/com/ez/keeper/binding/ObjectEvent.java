/*
 * Describes one change to a mapped object for listeners: the kind of change, the object's id and
 * the arguments that belong to that kind.
 */
package com.ez.keeper.binding;

import java.util.Collections;
import java.util.List;

public class ObjectEvent {

   public static final String COPYRIGHT = "\n" + //
   "\n" + //
   "Licensed Materials - Property of Exemplar Systems\n" + //
   "5737-B16\n" + //
   "\u00c2\u00a9 Copyright Exemplar Systems 2003, 2016.\n" + //
   "US Government Users Restricted Rights - Use, duplication or disclosure\n" + //
   "restricted by GSA ADP Schedule Contract with Exemplar Systems.\n" + //
   "\n";

   public static enum Type {
      Created, Updated, Deleted
   }

   private Type type;
   private ObjectId id;
   /**
    * A read-only view of the caller's list. The session fills it as [new] for Created, [new, old]
    * for Updated and empty for Deleted.
    */
   private List<Object> args;
   private String description;

   public ObjectEvent(Type type, ObjectId id, List<Object> args) {
      if (type == null) throw new IllegalArgumentException("type");
      if (id == null) throw new IllegalArgumentException("id");
      if (args == null) throw new IllegalArgumentException("args");
      this.type = type;
      this.id = id;
      this.args = Collections.unmodifiableList(args);
      // Built once, from Object's default toString (class name and hash) plus the args, so
      // toString only returns this stored text.
      description = "[" + super.toString() + ", args=" + this.args + "]";
   }

   public Type getType() {
      return type;
   }

   public ObjectId getId() {
      return id;
   }

   public List<Object> getArgs() {
      return args;
   }

   public String toString() {
      return description;
   }

}
