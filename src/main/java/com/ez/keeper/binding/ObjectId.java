package com.ez.keeper.binding;

/**
 * Identifies one object of a session. Two ids with the same value are equal.
 */
public final class ObjectId {

   private final String value;

   public ObjectId(String value) {
      if (value == null) throw new IllegalArgumentException("value");
      this.value = value;
   }

   public boolean equals(Object o) {
      return o instanceof ObjectId && value.equals(((ObjectId) o).value);
   }

   public int hashCode() {
      return value.hashCode();
   }

   public String toString() {
      return value;
   }

}
