/*
 * Plain record of an item's name, id, count and price; copyFrom overwrites all four from another.
 */
package unnamed;

public final class TradeItem
{

 public String name;
 public int id;
 public int count;

 public int price;

 public TradeItem()
 {
 }

 public final void copyFrom(TradeItem other)
 {
  name = other.name;
  id = other.id;
  count = other.count;
  price = other.price;
 }
}
