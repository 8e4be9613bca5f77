/*
 * Carries one object's id, its current value and whether it was deleted. A mapper returns it, and
 * the session uses it to choose a Created, Updated or Deleted event. The id must be non-null; the
 * object may be null.
 */
package com.ez.keeper.binding;

public final class ObjectDescriptor {

   private ObjectId id;
   private Object object;
   private boolean deleted;
   
   public ObjectDescriptor(ObjectId id, Object object) {
      this(id, object, false);
   }
   
   public ObjectDescriptor(ObjectId id, Object object, boolean deleted) {
      if (id == null) throw new IllegalArgumentException("id");
      this.id = id;
      this.object = object;
      this.deleted = deleted;
   }
   
   public ObjectId getId() {
      return id;
   }
   
   public Object getObject() {
      return object;
   }
   
   public boolean isDeleted() {
      return deleted;
   }
   
}
