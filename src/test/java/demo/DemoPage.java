/*
 * Holds the fields the demo requests bind into and display: text, numbers, a boolean, a date, a
 * nested Line, a list of Lines and a key-value list with a selected entry. The constructor fills
 * the collections, so an indexed parameter such as lines[1].qty lands on an entry that already
 * exists.
 */
package demo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nga.model.KeyValueList;

/**
 * The example's page: the fields that the request parameters bind into.
 */
public class DemoPage {
  private String name;
  private String code;
  /**
   * A primitive, so it stays 0 when no count is sent, while total stays null.
   */
  private int count;
  private Integer total;
  private BigDecimal price;
  private boolean active;
  private Date day;
  /**
   * There is no setter, so a parameter such as owner.item can only change this Line, never replace
   * it.
   */
  private Line owner = new Line("owner");
  private List<Line> lines = new ArrayList<Line>();
  private KeyValueList<String, String> colors = new KeyValueList<String, String>();

  public DemoPage() {
    lines.add(new Line("apple"));
    lines.add(new Line("pear, big"));
    colors.add("r", "red");
    colors.add("g", "green");
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getCode() { return code; }
  public void setCode(String code) { this.code = code; }
  public int getCount() { return count; }
  public void setCount(int count) { this.count = count; }
  public Integer getTotal() { return total; }
  public void setTotal(Integer total) { this.total = total; }
  public BigDecimal getPrice() { return price; }
  public void setPrice(BigDecimal price) { this.price = price; }
  public boolean isActive() { return active; }
  public void setActive(boolean active) { this.active = active; }
  public Date getDay() { return day; }
  public void setDay(Date day) { this.day = day; }
  public Line getOwner() { return owner; }
  public List<Line> getLines() { return lines; }
  public KeyValueList<String, String> getColors() { return colors; }
  /**
   * The colors list's selected entry; in the test, colors=1 shows g=green here.
   */
  public KeyValueList<String, String>.Entry getColor() { return colors.getSelected(); }
}
