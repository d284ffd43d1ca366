/*
 * Tests CSVDownloader.write: a header of column labels, then one line per element of the result.
 * Each field is followed by a comma and each line ends with CRLF. csv sets up the item, day and
 * price columns, with price at scale 2, collects the written bytes in memory and decodes them as
 * UTF-8.
 */
package nga.servlet.dsp.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.junit.jupiter.api.Test;

import nga.servlet.config.ResultInfo;
import nga.servlet.config.TargetInfo;
import nga.util.ConfigurationException;

/**
 * The rules of CSVDownloader's rows: quoting, date and number columns, and what the result may be.
 */
class CSVDownloaderTest {
  /**
   * Its getters match the column values. day is the same fixed day for every row.
   */
  public static class Row {
    private String item;
    private Date day = new GregorianCalendar(2024, 0, 31).getTime();
    private BigDecimal price;

    Row(String item, String price) {
      this.item = item;
      this.price = new BigDecimal(price);
    }

    public String getItem() { return item; }
    public Date getDay() { return day; }
    public BigDecimal getPrice() { return price; }
  }

  /**
   * value names the row property and label gives the header text. Any extra arguments are
   * attribute name, value pairs.
   */
  private static TargetInfo column(String value, String label, String... attributes) {
    TargetInfo ti = new TargetInfo();
    ti.setValue(value);
    ti.put("label", label);
    for (int i = 0; i < attributes.length; i += 2)
      ti.put(attributes[i], attributes[i + 1]);
    return ti;
  }

  private String csv(String quoteType, Object result) throws Exception {
    ResultInfo resultInfo = new ResultInfo();
    resultInfo.put("quote-type", quoteType);
    resultInfo.getTargetInfoList().add(column("item", "Item"));
    resultInfo.getTargetInfoList().add(column("day", "Day"));
    resultInfo.getTargetInfoList().add(column("price", "Price", "scale", "2"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The downloader only needs write(int), which copies each byte. isReady always says yes, and
    // the listener is ignored.
    new CSVDownloader().write(resultInfo, new ServletOutputStream() {
      public void write(int b) {
        bytes.write(b);
      }

      public boolean isReady() {
        return true;
      }

      public void setWriteListener(WriteListener listener) {
      }
    }, result);
    return bytes.toString("UTF-8");
  }

  /**
   * The first item holds a comma and quotes to exercise quoting. Prices of 1.239 and -1.239 come
   * out at scale 2 as 1.23 and -1.23, so digits are cut toward zero, not rounded half-up.
   */
  private static final Object ROWS = Arrays.asList(new Row("a,\"b\"", "1.239"), new Row("c", "-1.239"));

  @Test
  void quoteTypesQuoteTheirFields() throws Exception {
    // AUTO quotes only a field that needs it and doubles its inner quotes. STRING quotes every
    // non-number field, header included. NO writes the item raw, so its comma splits it. Numbers
    // are never quoted.
    assertEquals("Item,Day,Price,\r\n\"a,\"\"b\"\"\",2024/01/31,1.23,\r\nc,2024/01/31,-1.23,\r\n", csv("AUTO", ROWS));
    assertEquals("\"Item\",\"Day\",\"Price\",\r\n\"a,\"\"b\"\"\",\"2024/01/31\",1.23,\r\n\"c\",\"2024/01/31\",-1.23,\r\n",
        csv("STRING", ROWS));
    assertEquals("Item,Day,Price,\r\na,\"b\",2024/01/31,1.23,\r\nc,2024/01/31,-1.23,\r\n", csv("NO", ROWS));
  }

  @Test
  void arraysGiveTheSameRows() throws Exception {
    assertEquals(csv("NO", ROWS), csv("NO", new Row[] {new Row("a,\"b\"", "1.239"), new Row("c", "-1.239")}));
  }

  @Test
  void resultMustBeAListOrAnArray() throws Exception {
    // A null result gives only the header. A single Row, being neither a list nor an array, throws
    // a ConfigurationException.
    assertEquals("Item,Day,Price,\r\n", csv("NO", null));
    assertThrows(ConfigurationException.class, () -> csv("NO", new Row("a", "1")));
  }
}
