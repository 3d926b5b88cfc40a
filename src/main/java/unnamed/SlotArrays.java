/*
 * Holds two parallel arrays of the given size, one value and one element per slot.
 */
package unnamed;

public final class SlotArrays {
   public final Object[] values;
   public final SlotElement[] elements;

   public SlotArrays(int size, DispatchContext context) {
      this.values = new Object[size];
      this.elements = new SlotElement[size];
   }
}
