/*
 * A bean for one line of the example page, holding item, quantity, price and day. toString joins
 * the item and the quantity with a colon.
 */
package demo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * One line of the example's page, and its nested owner.
 */
public class Line {
  private String item;
  private int qty;
  /**
   * Built from a string, so the price keeps exactly two decimal places.
   */
  private BigDecimal price = new BigDecimal("1.25");
  /**
   * Calendar months count from zero, so this 0 is the first month.
   */
  private Date day = new GregorianCalendar(2024, 0, 31).getTime();

  public Line(String item) { this.item = item; }

  public String getItem() { return item; }
  public void setItem(String item) { this.item = item; }
  public int getQty() { return qty; }
  public void setQty(int qty) { this.qty = qty; }
  public BigDecimal getPrice() { return price; }
  public void setPrice(BigDecimal price) { this.price = price; }
  public Date getDay() { return day; }
  public void setDay(Date day) { this.day = day; }

  @Override
  public String toString() {
    // qty defaults to 0, so new Line("pen") prints "pen:0".
    return item + ":" + qty;
  }
}
