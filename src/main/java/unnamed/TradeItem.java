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

 public final void copyFrom(TradeItem c)
 {
  name = c.name;
  id = c.id;
  count = c.count;
  price = c.price;
 }
}
